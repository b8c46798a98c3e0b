/*
 * Base class for Robolectric tests that drive the app's screens from end to end. Before each test
 * it starts a BhajanServer and points Constants.getBgUri at it through the bg_uri property, runs
 * AsyncTasks on the calling thread, clears the CategoryStore and BhajanDb singletons, puts the
 * device on Wi-Fi and registers an app that accepts shared plain text; after each test it stops
 * the server and clears the property. The helpers start screens the way the system would, read
 * list contents, wait for work on other threads and run the downloader service synchronously.
 */
package com.ralrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralrevex.data.BhajanDb;
import com.ralrevex.data.CategoryStore;
import com.ralrevex.services.BhajansDownloaderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.BhajanServer;

/**
 * Each test runs the app against its own stand-in server with the sample data, on Wi-Fi, with
 * AsyncTasks run in place and the app's singletons made anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** An app on the device that takes shared text. */
    protected static final ComponentName SHARE_TARGET = new ComponentName("com.example.chat", "com.example.chat.Share");

    protected BhajanServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new BhajanServer();
        // start gives the server's root address, which every URL the app builds then starts from.
        System.setProperty("bg_uri", server.start());
        // Each task's work runs at once on the calling thread instead of a pool, so tests need no
        // waiting for AsyncTasks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The singletons are static and outlive a test within the same JVM, so each test clears
        // them before any screen is built.
        newProcess();
        // Wi-Fi makes isConnectedFast true; the subtype is never checked for Wi-Fi, so 0 serves.
        network(ConnectivityManager.TYPE_WIFI, 0);
        // The filter holds what a share Intent carries, ACTION_SEND with CATEGORY_DEFAULT and
        // text/plain, so a share resolves to SHARE_TARGET.
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(SHARE_TARGET);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(SHARE_TARGET, share);
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that later tests do not inherit this server's address.
        System.clearProperty("bg_uri");
    }

    /** Connects the device to a network of this type; a negative type takes it offline. */
    protected void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what Connectivity reads as offline; e.g. network(TYPE_MOBILE,
        // NETWORK_TYPE_EDGE) gives connected but not fast.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    protected static void idle() {
        // Runs everything due on the paused main looper, including results posted back by tasks
        // and pending layout passes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the screen out as its next frame does; then each of these views shows, above 0 px high. */
    protected static void assertShownWithHeight(View... views) {
        idle();
        for (View view : views) {
            // isShown also needs every ancestor to be visible, so a pane hidden through its parent
            // fails here.
            assertTrue(view + " is " + view.getHeight() + " px high", view.isShown() && view.getHeight() > 0);
        }
    }

    /**
     * Turns the screen to landscape, where the panes stand side by side at half the width each,
     * and back to portrait, where they stack at full width and both show.
     */
    protected static void assertTurnSplitsAndStacks(ActivityController<?> controller, LinearLayout panes, View player, View lyrics) {
        Activity activity = controller.get();
        // +land adds landscape to the current qualifiers; configurationChange then hands the new
        // configuration to the activity as the system would.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals(LinearLayout.HORIZONTAL, panes.getOrientation());
        // The expected width is halved with integer division, so an odd width rounds down, e.g.
        // 801 px gives 400.
        assertEquals(width / 2, player.getLayoutParams().width);
        assertEquals(width / 2, lyrics.getLayoutParams().width);

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(LinearLayout.VERTICAL, panes.getOrientation());
        // In portrait only the player's width is checked against the full width; the lyrics pane
        // must merely show with a height above 0.
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), player.getLayoutParams().width);
        assertShownWithHeight(player, lyrics);
    }

    /** Waits up to five seconds for work on other threads, such as the server's counts. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 50 rounds of 100 ms make the five seconds; the loop ends early once the condition holds
        // and returns quietly on timeout, so the caller has to assert the condition afterwards.
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
            // Idling each round lets main-looper callbacks from that work run.
            idle();
        }
    }

    /** Opens the category as a tap on its row of the launcher screen does. */
    protected BhajanListActivity openCategory(int row) {
        // setup takes the launcher screen through create, start, resume and visible before the
        // click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((ListView) main.findViewById(R.id.lv_categories)).performItemClick(null, row, row);
        // Robolectric records started activities instead of launching them, so startNext builds
        // the recorded Intent.
        return startNext(BhajanListActivity.class).get();
    }

    /** Starts the screen that the app last asked for, as the system would, and lets it settle. */
    protected <T extends Activity> ActivityController<T> startNext(Class<T> screen) {
        // getNextStartedActivity removes the Intent it returns, so the next call gets the start
        // after it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, nextStartedActivity()).setup();
        idle();
        return controller;
    }

    /** The value under this key of each row of the list. */
    protected static List<String> rows(ListView list, String key) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list without an adapter yields an empty result rather than an exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each item must be a map; a missing key throws NullPointerException at toString and
            // fails the test.
            rows.add(((HashMap<?, ?>) adapter.getItem(i)).get(key).toString());
        }
        return rows;
    }

    /** An App Links intent that opens this screen on a shared link. */
    protected Intent appLink(Class<?> screen, String url) {
        Bundle data = new Bundle();
        data.putString("target_url", url);
        return new Intent(app, screen).putExtra("al_applink_data", data);
    }

    /** Runs the downloader once on this thread, as the system runs a started IntentService. */
    protected BhajansDownloaderService runDownloader(Intent intent) throws Exception {
        BhajansDownloaderService service = Robolectric.buildService(BhajansDownloaderService.class, intent).create().get();
        // onHandleIntent is protected, so reflection reaches it; calling it directly does the work
        // on the test thread rather than on the service's worker thread.
        java.lang.reflect.Method onHandleIntent = BhajansDownloaderService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        return service;
    }

    /** Makes the app's singletons anew, as a new process would. */
    protected static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{CategoryStore.class, BhajanDb.class}) {
            // Each class's private static instance field is set to null, so the next getInstance
            // builds a new object that reads the files again.
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The first view of this type in the tree, such as an action bar's SearchView. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // Depth-first in child order, so the first match in layout order wins; null when the tree
        // has none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
