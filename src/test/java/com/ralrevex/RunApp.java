/*
 * Runs the launcher screen against a locally started server and reports what it rendered; it
 * prints and draws but asserts nothing. The bg_uri property carries the server address into the
 * app. The finally block clears it and stops the server, so a failed run leaves neither behind for
 * later tests in the same JVM.
 */
package com.ralrevex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.BhajanServer;

/**
 * Not a test: the host's part of a run by hand. It starts the stand-in server with the sample
 * data, points the app at it, launches the launcher screen on an empty files dir, waits for the
 * download, prints the rows that the screen shows and saves its picture to target/main-screen.png.
 * Run it with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        BhajanServer server = new BhajanServer();
        System.setProperty("bg_uri", server.start());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.lv_categories);
            // Polls up to 100 times until the adapter is set. Each pass sleeps 100 ms of real time
            // for the download thread, then advances the main looper 100 ms. It gives up after
            // about 10 seconds and carries on with whatever the screen shows.
            for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // One more second on the main looper lets UI work queued after the adapter was set
            // finish before anything is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("Screen: " + activity.getTitle());
            // A toast is printed only if one was shown, such as a load failure.
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                // Each row is cast to a ViewGroup whose children are all cast to TextView; a row
                // holding any other kind of view would throw ClassCastException.
                ViewGroup row = (ViewGroup) list.getChildAt(i);
                StringBuilder text = new StringBuilder("Row " + (i + 1) + ":");
                for (int j = 0; j < row.getChildCount(); j++) {
                    text.append(" ").append(((TextView) row.getChildAt(j)).getText());
                }
                System.out.println(text);
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes its size from the laid-out decor view; NATIVE graphics mode makes
            // draw render real pixels into it.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            FileOutputStream out = new FileOutputStream("target/main-screen.png");
            // The quality argument has no effect for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Picture: target/main-screen.png");
        } finally {
            server.stop();
            System.clearProperty("bg_uri");
        }
    }
}
