/*
 * Robolectric tests of Radio169083_PlaylistManager's load, save, expand and cancel requests. Each
 * request is a start intent carrying a file name and a maximum age, and send() returns the first
 * broadcast that arrives after it as "ACTION STATUS". Each test can then check that answer and the
 * manager's static current playlist and status. Playlists come from PlaylistTest.playlist or from
 * the app's resource arrays, and files go to the app's private files directory.
 */
package com.selberia.radioBlackMetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use this prefix, while extras use the different one below.
     */
    private static final String A = "com.selberia.radioBlackMetal.Radio169083.PlaylistManager.";
    private static final String X = "com.selberia.radioBlackMetal.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private List<Intent> received;

    @Before
    public void listen() {
        received = host.listen(A + "broadcast.PLAYLIST_LOADED", A + "broadcast.PLAYLIST_NOT_LOADED",
                               A + "broadcast.PLAYLIST_EXPANDED", A + "broadcast.PLAYLIST_SAVED", A + "broadcast.ERROR");
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Every request carries a file name and a maximum age in milliseconds.
     */
    private Intent request(String action, String filename, long maxAge) {
        Intent intent = new Intent(A + "action." + action, null, app, Radio169083_PlaylistManager.class);
        intent.putExtra(X + "FILENAME", filename);
        intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** Starts the request and gives the broadcast that answers it, as "ACTION STATUS". */
    private String send(Intent intent) {
        // The count before the start marks where the answer will be in the list.
        int before = received.size();
        app.startService(intent);
        assertTrue(host.await(() -> received.size() > before, 5000));
        Intent answer = received.get(before);
        // Stripping the prefix and "broadcast." leaves the name, and a missing STATUS shows as
        // "null".
        return answer.getAction().substring(A.length() + 10) + " " + answer.getStringExtra(X + "STATUS");
    }

    @Test
    public void savedPlaylistLoadsBackEqual() {
        // Each field set below differs from the builder's result, so the load must carry it all
        // back.
        Playlist saved = PlaylistTest.playlist("Radio169083/radio_playlist_0", 3);
        saved.name = "Radio";
        saved.assetFolder = "music";
        saved.items.get(1).type = AudioItem.TrackType.LIVE_STREAM;
        saved.items.get(2).trackName = "Ep";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Moves to a current track so that its index is also checked after the load.
        saved.next(Playlist.AdvanceReason.MANUAL);
        Radio169083_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("PLAYLIST_SAVED null", send(request("SAVE", "p.json", 0)));
        assertEquals(PlaylistStatus.SAVED, Radio169083_PlaylistManager.getStatus(app));
        // Clearing the current playlist forces the load to come from the file.
        Radio169083_PlaylistManager.setCurrentPlaylist(null);

        // A file written just now is within the 60000 ms age, so the load reports FRESH.
        assertEquals("PLAYLIST_LOADED null", send(request("LOAD", "p.json", 60000)));
        assertEquals(PlaylistStatus.FRESH, Radio169083_PlaylistManager.getStatus(app));
        Playlist loaded = Radio169083_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.name, loaded.name);
        assertEquals(saved.assetFolder, loaded.assetFolder);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.shuffleMode, loaded.shuffleMode);
        assertEquals(saved.repeatMode, loaded.repeatMode);
        assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws IOException {
        // A missing file is NOT_FOUND, while a file whose timestamp is 1000 counts as older than
        // the allowed age and is STALE.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(request("LOAD", "none.json", 60000)));
        try (OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1000}".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED STALE", send(request("LOAD", "old.json", 60000)));
    }

    @Test
    public void expandBuildsTheStationsFromTheArraysAndSavesThem() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Radio169083/radio_playlist_0";
        // The builder result with only an id set is the current playlist that EXPAND fills.
        Radio169083_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = request("EXPAND", "r.json", 0);
        // Four parallel resource arrays give each track's file, title, description and type.
        intent.putExtra(X + "FILES_RES_ID", R.array.Radio169083_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Radio169083_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio169083_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio169083_track_types);
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        assertEquals("PLAYLIST_EXPANDED null", send(intent));
        // Saving after expanding sends a second broadcast, PLAYLIST_SAVED.
        assertTrue(host.await(() -> received.size() == 2, 5000));
        assertEquals(A + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Radio169083_PlaylistManager.getStatus(app));
        assertTrue(new File(app.getFilesDir(), "r.json").exists());

        Playlist expanded = Radio169083_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Radio169083_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Radio169083_track_titles);
        // One item per entry of the files array, with files and titles at the same index.
        assertEquals(files.length, expanded.size());
        assertEquals(files[1], expanded.getItem(1).uri);
        assertEquals(titles[1], expanded.getItem(1).title);
        assertTrue(expanded.getItem(0).type.isLiveStream());
    }

    @Test
    public void emptyFilenameIsAnError() {
        // An empty name fails both a load and a save; the playlist is set first, so the save fails
        // on the name.
        assertEquals("ERROR ERROR_LOADING", send(request("LOAD", "", 0)));
        Radio169083_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("p", 1));
        assertEquals("ERROR ERROR_SAVING", send(request("SAVE", "", 0)));
    }

    @Test
    public void cancelDuringLoadCancelsIt() throws Exception {
        // The manager's read of a pipe waits for its writer, which cancels before it writes.
        File pipe = new File(app.getFilesDir(), "slow.json");
        pipe.getParentFile().mkdirs();
        // mkfifo must exist on the machine running the test and return 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Radio169083_PlaylistManager manager = host.service(Radio169083_PlaylistManager.class);
        Intent cancel = new Intent(A + "action.CANCEL", null, app, Radio169083_PlaylistManager.class);
        Thread writer = new Thread(() -> {
            // Opening a FIFO for writing blocks until a reader opens it, so this waits for the
            // manager's read to begin.
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                // The cancel is delivered straight to onStartCommand while the load is in
                // progress.
                manager.onStartCommand(cancel, 0, 99);
                out.write("{\"timestamp\": 1000}".getBytes("UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread cannot keep the test run alive if it stays blocked.
        writer.setDaemon(true);
        writer.start();
        // The cancelled load is reported as an ERROR with status CANCELLED_LOADING.
        assertEquals("ERROR CANCELLED_LOADING", send(request("LOAD", "slow.json", 0)));
    }
}
