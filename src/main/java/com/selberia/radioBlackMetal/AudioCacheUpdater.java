package com.selberia.radioBlackMetal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// =================================================================================================
/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, for a
 * download that finished after the service moved to another cache file, and saves that file;
 * says SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    // =====================================================================================
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // =====================================================================================
    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.selberia.radioBlackMetal.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selberia.radioBlackMetal.extra.KEY");
        String result = "SAVED";
        try {
            // The file's map may still be open in the registry; then that copy is the one kept.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            map.setPath(key, intent.getStringExtra("com.selberia.radioBlackMetal.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | ClassNotFoundException e) {
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.selberia.radioBlackMetal.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
