package com.selberia.radioBlackMetal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// =================================================================================================
/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio into the
 * public folder for that kind of sound, adds the copy to the media store marked as that kind and
 * makes it the default. Broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

    private static final String Prefix = "com.selberia.radioBlackMetal.SetRingtoneService.";
    private static final String AudioItemExtra = Prefix + "AUDIO_ITEM";
    private static final String AudioFolderExtra = Prefix + "AUDIO_FOLDER";
    private static final String RingtoneTypeExtra = Prefix + "RINGTONE_TYPE";
    private static final String BroadcastRingtoneSet = Prefix + "RINGTONE_SET";
    private static final String BroadcastError = Prefix + "ERROR";

    // =====================================================================================
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    // =====================================================================================
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AudioItemExtra);
        String assetFolder = intent.getStringExtra(AudioFolderExtra);
        // RingtoneManager's types: 1 ringtone, 2 notification, 4 alarm.
        int type = intent.getIntExtra(RingtoneTypeExtra, RingtoneManager.TYPE_RINGTONE);
        String result = BroadcastError;
        try {
            File folder = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES);
            folder.mkdirs();
            File file = new File(folder, Uri.parse(item.uri).getLastPathSegment());
            try (InputStream in = openAudio(item, assetFolder);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BroadcastRingtoneSet;
        } catch (IOException | SecurityException e) {
            // SecurityException: the app may not write system settings.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    // =====================================================================================
    /**
     * An asset path is relative to the playlist's asset folder when one is set, as the screen
     * opens it; a remote file is read from its server.
     */
    private InputStream openAudio(AudioItem item, String assetFolder) throws IOException {
        if (item.isAsset()) {
            boolean inFolder = (assetFolder != null) && (assetFolder.length() > 0);
            return getAssets().open(inFolder ? assetFolder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }
}
