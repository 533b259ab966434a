/*
 * Robolectric tests of AudioService playback as the screen sees it. Setup binds to the service
 * with a start intent, keeps the bound instance and gives it a three-track playlist, and each test
 * then sends PLAY, PAUSE, NEXT or STOP intents. events() flattens the broadcasts into "NAME text"
 * strings, so a test can wait for one and also compare the whole sequence in order. Robolectric's
 * ShadowMediaPlayer stands behind playback, and one test has it report a server error partway in.
 */
package com.selberia.radioBlackMetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.selberia.radioBlackMetal.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /** Each broadcast as its name and its text: "STATE_CHANGED Playing". */
    private List<Intent> received;
    private AudioService service;

    @Before
    public void bindAsTheScreenDoes() throws Exception {
        // Listening starts before the bind, so the broadcasts of the first play are caught.
        received = host.listen(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                               P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 3);
        host.serveBind(start);
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder whose service reference yields the bound
                // AudioService.
                service = (AudioService)((ServiceBinder)binder).service.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Binding completes asynchronously, so the test waits up to 5 s for the connection.
        assertTrue(host.await(() -> service != null, 5000));
        // Tracks are "Track 0" to "Track 2", so the now-playing text names the index.
        service.setPlaylist(PlaylistTest.playlist("p", 3));
    }

    private Intent intent(String action, int trackIndex) {
        // Actions that do not pick a track pass -1 as the index.
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        return intent;
    }

    @After
    public void close() {
        host.close();
    }

    /** The broadcasts so far, each as "NAME text". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : received) {
            String text = intent.getStringExtra(P + "extra.STATE") + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                          + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            // The substring removes the prefix and "broadcast.", 10 characters; absent extras join
            // as "null" and are removed, so a STATE of "Playing" gives "STATE_CHANGED Playing".
            events.add(intent.getAction().substring(P.length() + 10) + " " + text.replace("null", ""));
        }
        return events;
    }

    private void await(String event) {
        assertTrue(event, host.await(() -> events().contains(event), 5000));
    }

    @Test
    public void playPauseResumeAndStop() {
        app.startService(intent("PLAY", 1));
        await("STATE_CHANGED Playing");
        // A first play announces the text and track before going through Preparing to Playing.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Track 1", "TRACK_CHANGED ", "STATE_CHANGED Preparing",
                                   "STATE_CHANGED Playing"), events());
        received.clear();
        app.startService(intent("PAUSE", -1));
        // Waiting for each state before the next intent keeps the events in order.
        await("STATE_CHANGED Paused");
        app.startService(intent("PLAY", 1));
        await("STATE_CHANGED Playing");
        // The paused track goes on; nothing is prepared again.
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), events());
        app.startService(intent("STOP", -1));
        await("STATE_CHANGED Stopped");
        // After a stop the service holds no track and its position is -1.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextPastTheLastTrackWithRepeatAllPlaysTheFirst() {
        // Playing the last track with repeat all makes NEXT wrap to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        app.startService(intent("PLAY", 2));
        await("STATE_CHANGED Playing");
        received.clear();
        app.startService(intent("NEXT", -1));
        await("STATE_CHANGED Playing");
        // received was cleared, so the first event is the one for the wrapped track.
        assertEquals("NOW_PLAYING_TEXT_CHANGED Track 0", events().get(0));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playerErrorGivesErrorAndStopped() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A 180000 ms track with no preparation delay that fails 1 ms into playback.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(180000, 0);
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            return info;
        });
        app.startService(intent("PLAY", 0));
        await("STATE_CHANGED Stopped");
        // The error must be the event just before Stopped.
        assertEquals(events().indexOf("STATE_CHANGED Stopped") - 1, events().indexOf("ERROR Unable to play Track 0"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAPlaylistNotHeldPlaysAfterItsLoad() throws Exception {
        // The playlist is saved only to a file, so the service does not hold it yet.
        new Playlist.PlaylistLoader(PlaylistTest.playlist("other", 3)).save(app, "other.json");
        Intent play = intent("PLAY", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", "other");
        // Along with the unknown playlist id, PLAY carries a pending intent that loads it through
        // the playlist manager.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Radio169083_PlaylistManager.createLoadIntent(app, "other.json"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        await("STATE_CHANGED Playing");
        // The service plays the loaded playlist at the requested index, not the one set up
        // earlier.
        assertEquals("other", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(events().contains("NOW_PLAYING_TEXT_CHANGED Track 2"));
    }
}
