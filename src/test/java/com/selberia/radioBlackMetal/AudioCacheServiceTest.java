package com.selberia.radioBlackMetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name the tests build.
     */
    private static final String P = "com.selberia.radioBlackMetal.";
    /**
     * Body of the good download; tests compare the cached file against it as a string.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by all tests to start services, gather broadcasts and poll conditions with a timeout.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled with the broadcasts for the actions passed to listen in setUp; find scans it.
     */
    private List<Intent> received;
    private HttpServer server;
    /**
     * Scheme, host and real port of the local server, so a URI is base plus a path.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the base URI reads back once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 200 answer with an audio MIME type, the only answer here that should end up cached.
        server.createContext("/a.mp3", exchange -> answer(exchange, 200, "audio/mpeg", AUDIO));
        // A 200 status with an HTML type, so the MIME check, and not the status, must reject it.
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/plain", "no".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            // A byte every 20 ms, until the client goes away or 2 s have passed.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length of 100 matches the loop, so the body is complete only if every
            // byte is written.
            exchange.sendResponseHeaders(200, 100);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(i);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the downloader hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Listening starts before any service is started, so no broadcast from the test can be
        // missed.
        received = host.listen(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED",
                P + "AudioCache.broadcast.ERROR", P + "FileDownloader.broadcast.PROGRESS",
                P + "FileDownloader.broadcast.CANCELLED", P + "AudioCacheLoader.broadcast.LOADED");
    }

    @After
    public void tearDown() {
        // The host is closed before the server stops; stop(0) waits no time for open exchanges.
        host.close();
        server.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length from the body, so the client knows where each answer ends.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Waits up to 10 s for the match, then looks it up again, because the wait only reports
     * whether the match came; a failed wait fails the test through the assertion.
     */
    private Intent awaitBroadcast(String action, String key, String value) {
        host.await(() -> find(action, key, value) != null, 10000);
        Intent intent = find(action, key, value);
        assertTrue("no " + action + " " + value, intent != null);
        return intent;
    }

    /**
     * Gives the first matching broadcast or null; the call on the expected value copes with a
     * broadcast that lacks the extra.
     */
    private Intent find(String action, String key, String value) {
        for (Intent intent : received) {
            if ((P + action).equals(intent.getAction()) && value.equals(intent.getStringExtra(P + "extra." + key))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The action name is appended to the prefix, so "DOWNLOAD" becomes the
     * AudioCache.action.DOWNLOAD intent, and the URI rides in FROM_URI.
     */
    private void start(String action, String fromUri) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                             .putExtra(P + "extra.FROM_URI", fromUri));
    }

    /** As the screen does when it binds: the service works against its cache file. */
    private AudioCacheService service(String cacheFile) {
        // Drops any in-memory cache under this name, so the service starts from what the file
        // holds.
        AudioCacheService.putCache(cacheFile, null);
        AudioCacheService service = host.service(AudioCacheService.class);
        service.switchCache(cacheFile, false);
        return service;
    }

    @Test
    public void downloadGivesCachedFileAndSavedCacheThenAlreadyInCacheThenDelete() throws Exception {
        // Goes through a whole lifecycle on one URI: first download, repeat download, then delete.
        AudioCacheService service = service("dl.dat");
        String uri = base + "/a.mp3";
        start("DOWNLOAD", uri);
        Intent downloaded = awaitBroadcast("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri);
        // The service reports where it stored the file in TO_PATH; it must sit in the service's
        // directory and hold the served bytes.
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(service.getDirectory(), file.getParent());
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(file.toPath())));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.isCached(uri));
        // Reading the cache file only after SAVED ensures the saver has finished writing it.
        awaitBroadcast("AudioCache.broadcast.SAVED", "FILENAME", "dl.dat");
        assertTrue(AudioCacheLoader.read(app, "dl.dat").isCached(uri));

        // A second request for a cached URI is answered from the cache, with the same path, and
        // makes no new transfer.
        start("DOWNLOAD", uri);
        assertEquals(file.getPath(), awaitBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", uri)
                                          .getStringExtra(P + "extra.TO_PATH"));

        // A local file goes without a network too.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the network gone, DELETE must still remove the file and clear the cached flag.
        start("DELETE", uri);
        awaitBroadcast("AudioCache.broadcast.DELETED", "FROM_URI", uri);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    /** The cache file as the saver last wrote it lists the URI as downloaded. */
    private boolean savedAsCached(String cacheFile, String uri) {
        // Errors count as not cached, so this can be polled while the file is still missing or
        // being written.
        try {
            return AudioCacheLoader.read(app, cacheFile).isCached(uri);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void downloadAfterAlreadyInCacheSavesTheCacheAndStopsTheForeground() {
        // Checks that a download finishing after an ALREADY_IN_CACHE answer still leaves the
        // foreground state and saves the map.
        AudioCacheService service = service("again.dat");
        String uri = base + "/a.mp3";
        // The query string makes a distinct URI that the server still answers from the /a.mp3
        // context, since contexts match by path.
        String other = base + "/a.mp3?2";
        start("DOWNLOAD", uri);
        awaitBroadcast("AudioCache.broadcast.SAVED", "FILENAME", "again.dat");
        start("DOWNLOAD", uri);
        awaitBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", uri);
        start("DOWNLOAD", other);
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED", "FROM_URI", other);
        // Both must hold together: the foreground is stopped and the saved file already lists the
        // new URI.
        assertTrue(host.await(() -> shadowOf(service).isForegroundStopped()
                                    && savedAsCached("again.dat", other), 10000));
    }

    @Test
    public void downloadWithoutNetworkAnswersFalseAndStopsTheForeground() {
        AudioCacheService service = service("offline.dat");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Without a network, download answers false at once instead of queueing, and leaves the
        // foreground.
        assertFalse(service.download(base + "/a.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteOfDownloadWhoseFileIsGoneClearsTheFlagAndGivesReady() {
        AudioCacheService service = service("gone.dat");
        String uri = base + "/a.mp3";
        start("DOWNLOAD", uri);
        // The file is removed behind the service's back before the DELETE request.
        assertTrue(new File(awaitBroadcast("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri)
                                .getStringExtra(P + "extra.TO_PATH")).delete());
        start("DELETE", uri);
        // A delete of a missing file still resets the item to READY and clears its file flag.
        assertTrue(host.await(() -> service.getItem(uri).state == CacheItem.CacheState.READY, 10000));
        assertFalse(service.getItem(uri).fileAvailable);
    }

    @Test
    public void notFoundAndHtmlAnswersGiveError() {
        AudioCacheService service = service("err.dat");
        // Both a 404 and an HTML page must end in ERROR, without leaving a file named after the
        // path, such as missing.mp3.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String uri = base + path;
            start("DOWNLOAD", uri);
            host.await(() -> service.getItem(uri).state == CacheItem.CacheState.ERROR, 10000);
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(new File(service.getDirectory(), path.substring(1)).exists());
        }
        // The error text travels in the FILE extra, and each failure has its own message.
        awaitBroadcast("AudioCache.broadcast.ERROR", "FILE", "HTTP 404 Not Found");
        awaitBroadcast("AudioCache.broadcast.ERROR", "FILE", "Unacceptable MIME type: text/html; charset=utf-8");
    }

    @Test
    public void cancelDuringDownloadGivesCancelled() {
        AudioCacheService service = service("cancel.dat");
        String uri = base + "/slow.mp3";
        start("DOWNLOAD", uri);
        // Waiting for the first progress broadcast puts the cancel in the middle of the transfer.
        awaitBroadcast("FileDownloader.broadcast.PROGRESS", "FROM_URI", uri);
        // The cancel goes to FileDownloader, not to the cache service, and carries the current
        // time in TIMESTAMP.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                             .putExtra(P + "extra.FROM_URI", uri)
                             .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
        awaitBroadcast("FileDownloader.broadcast.CANCELLED", "FROM_URI", uri);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        // After a cancel, the partial file at the planned path must be gone.
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsOwnCacheFile() throws Exception {
        // Checks that the switch of caches mid-transfer does not lose the finished download.
        AudioCacheService service = service("first.dat");
        String uri = base + "/slow.mp3";
        start("DOWNLOAD", uri);
        awaitBroadcast("FileDownloader.broadcast.PROGRESS", "FROM_URI", uri);
        // The cache is switched while the slow download is still running.
        AudioCacheService.putCache("second.dat", null);
        service.switchCache("second.dat", false);
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri);
        // The finished download is written to the cache file that was current when it started, and
        // the new map gets no entry for it.
        assertTrue(AudioCacheLoader.read(app, "first.dat").isCached(uri));
        assertFalse(service.hasEntry(uri));
    }

    @Test
    public void saveThenLoadGivesSameEntries() {
        // No cache is switched here, so the SAVE_CACHE intent names its file explicitly.
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setProgress("http://x/1.mp3", 42, CacheItem.CacheState.STOPPED);
        // This flag comes back as fileAvailable after the load.
        service.setFlag("http://x/1.mp3", true);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                             .putExtra(P + "extra.FILENAME", "saved.dat"));
        awaitBroadcast("AudioCache.broadcast.SAVED", "FILENAME", "saved.dat");
        // As after a restart of the app, only the file holds the entries.
        AudioCacheService.putCache("saved.dat", null);
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                          .putExtra(P + "extra.FILENAME", "saved.dat");
        app.startService(load);
        // The load is reported by AudioCacheLoader's own LOADED broadcast, not by the cache
        // service's.
        awaitBroadcast("AudioCacheLoader.broadcast.LOADED", "FILENAME", "saved.dat");
        CacheItem item = AudioCacheService.getCache("saved.dat").getItem("http://x/1.mp3");
        assertEquals(CacheItem.CacheState.STOPPED, item.state);
        assertEquals(42, item.progress);
        assertTrue(item.fileAvailable);
        // It is not the current file, and it loads again all the same.
        AudioCacheService.putCache("saved.dat", null);
        app.startService(load);
        // Loading done is seen as the cache for this name being held again.
        assertTrue(host.await(() -> AudioCacheService.getCache("saved.dat") != null, 10000));
    }

    @Test
    public void changeWhileTheSaverRunsIsSavedNextTime() throws Exception {
        AudioCacheService service = service("busy.dat");
        // The first change is made and its save begun directly, without an intent.
        service.setState("http://x/1.mp3", CacheItem.CacheState.QUEUED);
        service.save("busy.dat");
        // The 5 ms pause lets the saver start before the second change is made.
        Thread.sleep(5);
        service.setState("http://x/2.mp3", CacheItem.CacheState.QUEUED);
        awaitBroadcast("AudioCache.broadcast.SAVED", "FILENAME", "busy.dat");
        // An ONLY_IF_CHANGED request must save again because of the change made during the first
        // save.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                             .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // Only AudioCache.broadcast.SAVED among the listened actions ends in SAVED, so two means
        // two saves.
        assertTrue(host.await(() -> received.stream().filter(intent -> intent.getAction().endsWith("SAVED")).count() == 2, 10000));
    }

    @Test
    public void mergeLoadFoldsOtherFileInAndDeletesIt() throws Exception {
        AudioCacheService service = service("main.dat");
        service.setState("http://x/main.mp3", CacheItem.CacheState.QUEUED);
        // A separate map holding one downloaded URI is written to its own file to act as the file
        // to merge.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("http://x/other.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, "other.dat", other);
        // The loader is asked to merge other.dat into the current cache and then delete it.
        app.startService(new Intent(app, AudioCacheLoader.class)
                             .putExtra(P + "extra.FILENAME", "other.dat")
                             .putExtra(P + "extra.MERGE_AND_DELETE", true));
        awaitBroadcast("AudioCache.broadcast.LOADED", "FILENAME", "other.dat");
        // Entries from both files must be present after the merge.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("http://x/other.mp3").state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://x/main.mp3").state);
        assertTrue(host.await(() -> !app.getFileStreamPath("other.dat").exists(), 10000));
        // After the deletion, the service records in its preferences that other.dat was not found.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.dat", false));
    }

    @Test
    public void mapPastItsSizeDropsOldestEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map of capacity 2 whose callback records each evicted URI with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File file = new File(map.createPath("http://x/1.mp3"));
        // createPath only gives a path, so its folders must be made before the file is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        map.setPath("http://x/1.mp3", file.getPath());
        map.setFlag("http://x/1.mp3", true);
        map.setState("http://x/2.mp3", CacheItem.CacheState.QUEUED);
        assertTrue(map.hasEntry("http://x/1.mp3"));
        // The third entry exceeds the capacity of 2, so the first-added entry, 1.mp3, is dropped.
        map.setState("http://x/3.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasEntry("http://x/1.mp3"));
        assertTrue(map.hasEntry("http://x/2.mp3") && map.hasEntry("http://x/3.mp3"));
        // The file is deleted off the test thread, so the callback is polled for.
        assertTrue(host.await(() -> !deleted.isEmpty(), 10000));
        assertEquals("http://x/1.mp3 true", deleted.get(0));
        assertFalse(file.exists());
    }
}
