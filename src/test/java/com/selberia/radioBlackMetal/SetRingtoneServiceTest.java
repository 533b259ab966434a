/*
 * Checks that SetRingtoneService copies a bundled tone into the notifications folder, adds it to
 * the media store, makes it the default notification sound and broadcasts RINGTONE_SET. It also
 * checks that a tone the service cannot read gives an ERROR broadcast instead. A small in-memory
 * provider registered for the media authority keeps the values the service inserts, and
 * ServiceHost delivers the start and collects the broadcasts.
 */
package com.selberia.radioBlackMetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The service's intent extras and broadcast actions all share this prefix.
     */
    private static final String Prefix = "com.selberia.radioBlackMetal.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    private void setAs(String asset, int type) {
        // AUDIO_FOLDER names the folder the asset is looked up in, together with the asset's name.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(Prefix + "AUDIO_ITEM", new AudioItem(asset, "Quiet", null, AudioItem.TrackType.FILE))
                .putExtra(Prefix + "AUDIO_FOLDER", "tones")
                .putExtra(Prefix + "RINGTONE_TYPE", type));
    }

    @After
    public void close() {
        // Unregisters the broadcast receiver and destroys the service, so neither carries into a
        // later test.
        host.close();
    }

    @Test
    public void assetBecomesDefaultNotificationSoundAndUnreadableTrackGivesError() {
        // The media store: one row, and audio as its type, which RingtoneManager checks.
        ContentValues[] row = new ContentValues[1];
        // Every insert returns id 7 on the URI it was given, so the default sound URI checked
        // below is the external audio URI plus /7.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return "audio/mpeg"; }
            public Uri insert(Uri uri, ContentValues values) {
                // The one-element array lets the anonymous provider hand the inserted values back
                // to the test.
                row[0] = values;
                return ContentUris.withAppendedId(uri, 7);
            }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        // Listening starts before the first request, so no broadcast is missed.
        List<Intent> received = host.listen(Prefix + "RINGTONE_SET", Prefix + "ERROR");

        setAs("silence.mp3", RingtoneManager.TYPE_NOTIFICATION);
        // Each request gives one broadcast; waiting for the count to reach one, then two, pairs
        // each broadcast with its request.
        assertTrue(host.await(() -> received.size() == 1, 5000));
        assertEquals(Prefix + "RINGTONE_SET", received.get(0).getAction());
        assertEquals("content://media/external/audio/media/7",
                     RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
        File copy = new File(row[0].getAsString(MediaStore.MediaColumns.DATA));
        // The copy's folder, its length in bytes and both flags are joined into one string: it
        // must sit in the notifications folder, match the asset's size and be marked as a
        // notification only.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS + " 417 true false", copy.getParentFile().getName()
                     + " " + copy.length() + " " + row[0].getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)
                     + " " + row[0].getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        // An asset name the service cannot read, so it must broadcast ERROR.
        setAs("missing.mp3", RingtoneManager.TYPE_NOTIFICATION);
        assertTrue(host.await(() -> received.size() == 2, 5000));
        assertEquals(Prefix + "ERROR", received.get(1).getAction());
    }
}
