/*
 * Creates two looping stream files under target/station/live and serves them, launches the radio
 * screen, taps the first station and waits until the audio service plays. It then prints what the
 * screen shows and saves the drawn window as a PNG. The service binds and port 8169 are the same
 * as in RadioScreenTest, so the screen finds its stations and services the same way.
 */
package com.selberia.radioBlackMetal;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The start command's example (README), left out of the default test run: runs the stations'
 * server stand-in, launches the radio screen under Robolectric, plays the first station, prints
 * what the screen shows and writes a PNG of its window to target/radio.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRadio {

    @Test
    public void start() throws Exception {
        // The files go under target, so they stay after the run; mkdirs creates the folders if
        // they are absent.
        File live = new File("target/station/live");
        live.mkdirs();
        Files.write(new File(live, "black.mp3").toPath(), new byte[417]);
        // Both stations get a stream file, so either row can be played.
        Files.write(new File(live, "metal.mp3").toPath(), new byte[417]);
        HttpServer server = StationServer.start(8169, live.getParent(), 128, "Band - Song");
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost().serveBind(new Intent(
                "com.selberia.radioBlackMetal.audio.action.START", null, app, AudioService.class))
                .serveBind(new Intent(app, AudioCacheService.class));

        ActivityController<Radio169083> controller = Robolectric.buildActivity(Radio169083.class).setup();
        Radio169083 screen = controller.get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Each wait fails the run after 10 seconds.
        assertTrue(host.await(() -> rows.getChildCount() == 2, 10000));
        rows.getChildAt(0).performClick();
        assertTrue(host.await(() -> host.service(AudioService.class).isPlaying(), 10000));

        System.out.println("Toolbar title: " + screen.getSupportActionBar().getTitle());
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Station " + (i + 1) + ": " + ((TextView) rows.getChildAt(i)).getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        // Pause is visible only while playing, so this prints which state the screen shows.
        System.out.println("Button shown: " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                                               ? "pause" : "play"));
        View window = screen.getWindow().getDecorView();
        // The qualifiers give a 360 by 640 dp screen at xhdpi, two pixels per dp; the bitmap takes
        // the decor view's laid-out size, and NATIVE graphics mode makes draw fill it with real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/radio.png")) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/radio.png");

        // Teardown in the same order as the tests: screen, then services, then server.
        controller.pause().stop().destroy();
        host.close();
        server.stop(0);
    }
}
