package com.selberia.radioBlackMetal;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

// =================================================================================================
/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) into that file of the
 * app's files folder; says SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    // =====================================================================================
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // =====================================================================================
    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must show itself while it works.
        startForeground(R.id.audio_download_notification, notification(this));
        String filename = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FILENAME");
        String result = "SAVED";
        try {
            write(this, filename, AudioCacheService.getCache(filename));
        } catch (IOException e) {
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.selberia.radioBlackMetal.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selberia.radioBlackMetal.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // =====================================================================================
    /**
     * The map is locked while written, so the service cannot change it half way.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, MODE_PRIVATE))) {
            synchronized (map) {
                out.writeObject(map);
            }
        }
    }

    // =====================================================================================
    /**
     * On the channel AudioCacheService creates; the cache file work runs when downloads end, so
     * it takes over the downloads' notification.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                   .setContentTitle(context.getString(R.string.app_name))
                   .setSmallIcon(android.R.drawable.stat_sys_download_done)
                   .build();
    }
}
