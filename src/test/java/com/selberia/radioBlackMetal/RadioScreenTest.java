/*
 * Drives the radio screen under Robolectric against a local station server and the real audio and
 * cache services. Each test starts the server over a temporary folder, wires the two services'
 * binds through ServiceHost, launches the screen and waits for its two rows. Every wait goes
 * through ServiceHost.await, which delivers started-service intents and idles the main looper
 * between checks. The tests then act as a user would, or call the screen's handlers directly, and
 * check the views, the service state, the saved playlist JSON and the share intents.
 */
package com.selberia.radioBlackMetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** What the radio screen does, each as a user does it: taps, menu items, long presses. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * A fresh folder for each test, which JUnit deletes afterwards, so station files from one test
     * never reach another.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceHost host;
    private ActivityController<Radio169083> controller;

    @Before
    public void startServer() throws Exception {
        // The server is given the parent, station, so paths are relative to it: /live/black.mp3 is
        // a looping stream and /song.mp3 a download sent once.
        File live = temp.newFolder("station", "live");
        Files.write(new File(live, "black.mp3").toPath(), new byte[417]);
        Files.write(new File(live.getParentFile(), "song.mp3").toPath(), new byte[4096]);
        // Port 8169 matches the station URLs the screen lists, as the share assertions show;
        // bitrate 128 and the title come back in the stream statistics.
        server = StationServer.start(8169, live.getParent(), 128, "Band - Song");
        // ServiceHost answers a bind only for an intent equal to one passed here, and skips the
        // start Robolectric records for that bind; without these the screen's binds would get no
        // binder.
        host = new ServiceHost().serveBind(new Intent("com.selberia.radioBlackMetal.audio.action.START",
                null, app, AudioService.class)).serveBind(new Intent(app, AudioCacheService.class));
    }

    @After
    public void stop() {
        // The screen goes down first, while the services it is bound to still exist; host.close
        // then destroys them, and the server stops last with no delay.
        controller.pause().stop().destroy();
        host.close();
        server.stop(0);
    }

    private Radio169083 launch() {
        // setup() runs create, start and resume, but the rows appear only once the playlist has
        // loaded, so the launch also waits for both of them.
        controller = Robolectric.buildActivity(Radio169083.class).setup();
        await(() -> rows().getChildCount() == 2);
        return controller.get();
    }

    private void await(BooleanSupplier condition) {
        // Fails the test if the condition is not met within 10 seconds.
        assertTrue(host.await(condition, 10000));
    }

    private RecyclerView rows() {
        return controller.get().findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService player() {
        // Returns the instance ServiceHost holds, creating it on the first call.
        return host.service(AudioService.class);
    }

    private void playFirstStation() {
        rows().getChildAt(0).performClick();
        // Ready only when the service plays and the screen has also swapped play for pause.
        await(() -> player().isPlaying() && shows(R.id.pause));
    }

    /** Long-presses a row and picks an entry of its track menu. */
    private void trackMenu(int row, int entry) {
        // The long press opens a framework AlertDialog listing the track's actions; entry is the
        // index of the item clicked in it.
        rows().getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }

    private String sharedText() {
        // Takes the next started activity off the shadow's queue, so each call consumes one share.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void handle(int group, int index) {
        // Builds a menu item whose group is the handler group and whose item id is the row index,
        // then runs ServiceHost so any intents the handler started reach the services.
        controller.get().onContextItemSelected(new RoboMenu(app).add(group, index, 0, ""));
        host.run();
    }

    @Test
    public void opensWithTitleStationsAndControlsAndSavesTheListAsJson() throws Exception {
        Radio169083 screen = launch();
        assertEquals("Radio Black Metal", screen.getSupportActionBar().getTitle());
        assertEquals("Black Radio", ((TextView) rows().getChildAt(0)).getText());
        assertEquals("Metal Radio", ((TextView) rows().getChildAt(1)).getText());
        // Before anything plays, only play and stop are shown.
        assertTrue(shows(R.id.play) && shows(R.id.stop) && !shows(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        // The list is saved asynchronously, so the test waits for the file before reading it.
        await(() -> new File(app.getFilesDir(), "Radio169083_playlist.json").exists());
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(),
                "Radio169083_playlist.json").toPath())).contains("Black Radio"));
    }

    @Test
    public void tappedStationPlaysPausesWithBlinkingTimeResumesAndStops() {
        launch();
        playFirstStation();
        assertTrue(text(R.id.track_title).contains("Black Radio"));
        controller.get().findViewById(R.id.pause).performClick();
        await(() -> player().isPaused() && shows(R.id.play));
        // While paused, the elapsed time blinks: seeing it invisible at some point shows the
        // blinking started.
        await(() -> controller.get().findViewById(R.id.time_current).getVisibility() == View.INVISIBLE);
        controller.get().findViewById(R.id.play).performClick();
        await(() -> player().isPlaying() && shows(R.id.pause) && shows(R.id.time_current));
        controller.get().findViewById(R.id.stop).performClick();
        await(() -> player().isStopped() && shows(R.id.play) && !shows(R.id.pause));
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndKeepsModes() {
        Radio169083 screen = launch();
        playFirstStation();
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share text is "Listening to", the station name, then its stream URL.
        assertEquals("Listening to Black Radio http://127.0.0.1:8169/live/black.mp3", sharedText());

        File json = new File(app.getFilesDir(), "Radio169083_playlist.json");
        await(json::exists);
        // Deleting the saved list first shows that refresh writes it again, not just the save made
        // at launch.
        json.delete();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        await(() -> json.exists() && rows().getChildCount() == 2);

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        // Both modes are also stored as strings in the AudioActivity preferences; joining them
        // checks both in one assertion, here "SHUFFLE ALL_TRACKS".
        assertEquals("SHUFFLE ALL_TRACKS", app.getSharedPreferences("com.selberia.radioBlackMetal.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", "") + " " + app.getSharedPreferences(
                "com.selberia.radioBlackMetal.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));
        // The indicators go on from the modes that are set: shuffle off, repeat all to off.
        View shuffle = new View(app);
        // A detached View carrying the indicator's id is enough, since onClick is called with it
        // directly.
        shuffle.setId(R.id.indicator_shuffle);
        screen.onClick(shuffle);
        View repeat = new View(app);
        repeat.setId(R.id.indicator_repeat);
        screen.onClick(repeat);
        // After one click each: shuffle goes to SEQUENTIAL, and repeat goes from ALL_TRACKS to
        // OFF.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> player().isStopped() && shows(R.id.play));
    }

    @Test
    public void trackMenuShowsTheStreamStatsAndSharesTheStation() {
        launch();
        trackMenu(0, 0);
        // The track menu is itself an AlertDialog; waiting for the support-library AlertDialog
        // skips it and finds the info dialog, which shows once the statistics arrive.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        // The title ends with the song title the server was started with, and the stats text
        // carries its bitrate setting.
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString()
                   .endsWith("Band - Song"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                   .contains("Bitrate: 128 kbps"));
        info.dismiss();
        // Row 1, entry 1 shares the second station without playing it.
        trackMenu(1, 1);
        assertEquals("Listening to Metal Radio http://127.0.0.1:8169/live/metal.mp3", sharedText());
    }

    @Test
    public void rotationKeepsTheStatusTextAndTheOpenInfoDialog() {
        launch();
        playFirstStation();
        String status = text(R.id.track_title);
        trackMenu(0, 0);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // recreate destroys the activity and builds a new one, as a rotation does; the status text
        // and the open dialog must come back in the new instance.
        controller.recreate();
        assertEquals(status, text(R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString()
                   .startsWith("Black Radio"));
    }

    /**
     * The list as the screen saved it last time, which it loads in place of the arrays: this item,
     * then the Black Radio station.
     */
    private void savePlaylist(AudioItem first) throws Exception {
        // Builds a playlist with this screen's id and class name and saves it under the file name
        // the screen reads at launch.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Radio169083/radio_playlist_0";
        builder.activityClassName = Radio169083.class.getName();
        Playlist playlist = builder.build();
        playlist.items.add(first);
        playlist.items.add(new AudioItem("http://127.0.0.1:8169/live/black.mp3", "Black Radio", "",
                                         AudioItem.TrackType.LIVE_STREAM));
        new Playlist.PlaylistLoader(playlist).save(app, "Radio169083_playlist.json");
    }

    @Test
    public void tappedAssetRowPlays() throws Exception {
        // A relative path of the FILE type, played from the app's assets.
        savePlaylist(new AudioItem("tones/silence.mp3", "Silence", "", AudioItem.TrackType.FILE));
        launch();
        playFirstStation();
        assertTrue(text(R.id.track_title).contains("Silence"));
    }

    @Test
    public void trackHandlerGroupsReachTheCacheAndPlaybackServices() throws Exception {
        // The song sits outside live/, so the server sends it once, as a download the cache can
        // finish.
        savePlaylist(new AudioItem("http://127.0.0.1:8169/song.mp3", "Song", "", AudioItem.TrackType.FILE));
        launch();
        // The same instance the screen is bound to, so its cache map shows the screen's requests.
        AudioCacheService cache = host.service(AudioCacheService.class);
        String song = "http://127.0.0.1:8169/song.mp3";

        // Group 12 on row 0 starts caching the song and group 13 cancels it; the cancel gets
        // through because ServiceHost does not wait for a busy worker.
        handle(12, 0);
        handle(13, 0);
        await(() -> cache.cacheMap.getState(song) == CacheItem.CacheState.CANCELLED);
        // A second group 12 runs the download to the end, and the cached file then sits at the
        // service's path for the URL.
        handle(12, 0);
        await(() -> cache.isCached(song));
        File file = new File(cache.getPath(song));
        assertTrue(file.exists());
        // Group 19 deletes the cached file.
        handle(19, 0);
        await(() -> !file.exists());

        // Groups 14, 16, 15 and 17 on row 1, the Black Radio stream, play, pause, resume and stop
        // it, each awaited before the next.
        handle(14, 1);
        await(() -> player().isPlaying());
        handle(16, 1);
        await(() -> player().isPaused());
        handle(15, 1);
        await(() -> player().isPlaying());
        handle(17, 1);
        await(() -> player().isStopped());

        // Group 11 on the song both caches and plays it, so the current item is the song URL.
        handle(11, 0);
        await(() -> cache.isCached(song) && player().isPlaying()
                    && song.equals(player().getCurrentItem().uri));
        // Group 18 stops playback and leaves the song with no cache state.
        handle(18, 0);
        await(() -> player().isStopped()
                    && cache.cacheMap.getState(song) == CacheItem.CacheState.NONE);
    }
}
