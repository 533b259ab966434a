/*
 * Runs the two info lookups to their end and checks what their listener receives:
 * ShoutcastInfoTask for a live stream and FileInfoTask for a file. Both listeners store the item
 * and the result in the two fields, which the assertions then read. finish waits for the
 * background work, then idles the main looper so the listener call posted there has run.
 */
package com.selberia.radioBlackMetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Written by the listeners; JUnit makes a new instance for each test, so both fields start
     * null.
     */
    private AudioItem resultItem;
    private Object result;

    /** Runs a lookup to its end and hands its result to the listener on the main thread. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until the background part is done; the result is then delivered on the main
        // looper, which the next line runs.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatsComeFromTheStationServerAndNoServerGivesNull() throws Exception {
        File live = temp.newFolder("station", "live");
        Files.write(new File(live, "black.mp3").toPath(), new byte[417]);
        // Port 0 takes a free port, read back below to build the URL; the title contains a comma
        // to show it survives the comma-separated status line.
        HttpServer server = StationServer.start(0, live.getParent(), 128, "Band - Song, live");
        AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort()
                                       + "/live/black.mp3", "Station", null, AudioItem.TrackType.LIVE_STREAM);
        ShoutcastInfoListener listener = (audioItem, stats) -> {
            resultItem = audioItem;
            result = stats;
        };
        // Opening the stream and reading one byte makes the server count one listener before the
        // statistics are fetched; the stream stays open until the lookup has finished.
        try (InputStream stream = new URL(item.uri).openStream()) {
            stream.read();
            finish(new ShoutcastInfoTask(listener, item).execute(item.uri));
        }
        StreamStats stats = (StreamStats) result;
        assertSame(item, resultItem);
        // With one open stream from one address, current, peak and unique listeners are 1, the
        // status is 1, the limit is the 32 the server reports, the bitrate is 128 and the title
        // comes back whole.
        assertEquals("1 1 1 32 1 128 Band - Song, live", stats.currentListeners + " "
                     + stats.streamStatus + " " + stats.peakListeners + " " + stats.maxListeners + " "
                     + stats.uniqueListeners + " " + stats.bitrate + " " + stats.getSongTitle());

        // With the server gone, the lookup fails and the listener still gets the item, with null
        // as the statistics.
        server.stop(0);
        finish(new ShoutcastInfoTask(listener, item).execute(item.uri));
        assertSame(item, resultItem);
        assertNull(result);
    }

    @Test
    public void fileTagsComeBackThroughFileInfoTask() throws Exception {
        AudioItem item = new AudioItem("http://127.0.0.1/song.mp3", "", "Liner notes",
                                       AudioItem.TrackType.FILE);
        // The shadow retriever keys metadata by data source, so the tags belong to this URI and
        // nothing is fetched.
        DataSource source = DataSource.toDataSource(item.uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1994");
        finish(new FileInfoTask((audioItem, info) -> {
            resultItem = audioItem;
            result = info;
        }, item).execute(item.uri));
        MediaFileInfo info = (MediaFileInfo) result;
        assertSame(item, resultItem);
        // Title, artist, album and year come from the tags, and the description comes from the
        // item's own third argument.
        assertEquals("Song Band Album 1994 Liner notes", info.getTitle() + " " + info.getArtist() + " "
                     + info.getAlbum() + " " + info.getYear() + " " + info.getDescription());
    }
}
