/*
 * Exercises MainActivity under Robolectric through each way it can be opened: a plain first
 * launch, an offline launch, the search box, push messages and shared links. Each test builds a
 * fresh activity with launch. It then asserts on what the screen lists, which toast or dialog
 * appears, and which activity or service is started, reading these back from the shadow
 * application in the order they were queued. Tests that search or open a bhajan by id call
 * runDownloader before launching.
 */
package com.ralrevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.fenvoza.libs.Utils;
import com.ralrevex.AddBhajanActivity;
import com.ralrevex.AppTestBase;
import com.ralrevex.BhajanListActivity;
import com.ralrevex.BhajanLyricsActivity;
import com.ralrevex.Constants;
import com.ralrevex.R;
import com.ralrevex.Security;
import com.ralrevex.services.BhajansDownloaderService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * These are the expected rows of the category list, in order. The favourites row comes first,
     * then each saved category shown as its name_en plus " bhajans", so the stored
     * name_en="Evening" appears as "Evening bhajans".
     */
    private static final List<String> ROWS = Arrays.asList("favourite bhajans", "Morning bhajans", "Evening bhajans", "Festival bhajans");

    /**
     * setup() takes the activity through create, start and resume, and a null intent gives a
     * launch with no extras. idle runs before the activity is handed back, ahead of any assertion.
     */
    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Builds an intent shaped as a push message delivers it: started_from "gcm" and a message_type
     * that selects the action. Callers add the extras that type reads.
     */
    private Intent push(String type) {
        return new Intent(app, MainActivity.class).putExtra("started_from", "gcm").putExtra("message_type", type);
    }

    private static List<String> categories(MainActivity activity) {
        return rows(activity.findViewById(R.id.listView_categories), "name_en");
    }

    @Test
    public void firstLaunchSavesAndListsTheCategories_andATapOpensOne() throws Exception {
        MainActivity activity = launch(null);
        assertEquals(ROWS, categories(activity));
        // The saved categories file is encrypted with the app's password, so it is decrypted here
        // to check that Evening was stored.
        String saved = Security.decrypt(Utils.convertStreamToString(app.openFileInput("categories")), Constants.getEncryptDecryptPassword());
        assertTrue(saved.contains("name_en=\"Evening\""));
        assertEquals(BhajansDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ((ListView) activity.findViewById(R.id.listView_categories)).performItemClick(null, 2, 2);
        Intent opened = nextStartedActivity();
        assertEquals(BhajanListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Evening bhajans", opened.getStringExtra("category_name_en"));
        assertEquals("2", opened.getStringExtra("category_id"));
        assertEquals(Constants.getBgUri() + "includes/images/categories/evening.jpg", opened.getStringExtra("image_url"));
    }

    @Test
    public void offlineFirstLaunchSaysSo_andTheNotificationDoesNotStartTheDownloader() {
        network(-1, 0);
        launch(null);
        assertEquals("Internet not available", ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_WIFI, 0);
        launch(null);
        // Clearing the services started so far means the assertNull below sees only what the
        // notification launch starts. That launch lists the categories without starting the
        // downloader.
        shadowOf(app).clearStartedServices();
        assertEquals(ROWS, categories(launch(new Intent(app, MainActivity.class).putExtra("started_from", "notification"))));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void searchListsBhajansOfEveryCategory_opensThem_andBackClosesSearchFirst() throws Exception {
        runDownloader(new Intent());
        MainActivity activity = launch(null);
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        ListView results = activity.findViewById(R.id.listView_search);
        // Opening the search box swaps the category list for the result list.
        search.setIconified(false);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listView_categories).getVisibility());
        search.setQuery("evening", false);
        assertEquals(Arrays.asList("Lamp of the Evening", "Evening Aarti"), rows(results, "title_en"));
        // More than title_en is matched, since only two of the five results for "the" contain it
        // in the English title. Results come in category order, Morning first and Festival last.
        search.setQuery("the", false);
        assertEquals(Arrays.asList("Wake Up O Lord", "Morning Prayer", "Lamp of the Evening", "Evening Aarti", "Song of Lights"),
                rows(results, "title_en"));

        // The same row opens the YouTube lyrics screen on the default network, but opens the plain
        // lyrics screen once the connection is mobile EDGE.
        results.performItemClick(null, 0, 0);
        assertEquals(BhajanLyricsYouTubeActivity2.class.getName(), nextStartedActivity().getComponent().getClassName());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        results.performItemClick(null, 0, 0);
        Intent lyrics = nextStartedActivity();
        assertEquals(BhajanLyricsActivity.class.getName(), lyrics.getComponent().getClassName());
        assertEquals("Morning bhajans", lyrics.getStringExtra("category_name_en"));

        search.setQuery("", false);
        // While the search is open, back first closes it and shows the categories again without
        // finishing. Only the next back finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listView_categories).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushMessagesShowADialog_openAPageOrItsHtml_orABhajan() throws Exception {
        launch(push("notification").putExtra("show_dialog", true).putExtra("dialog_title", "News").putExtra("dialog_message", "New songs"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News", shadowOf(dialog).getTitle().toString());
        assertEquals("New songs", shadowOf(dialog).getMessage().toString());

        launch(push("url").putExtra("url", "http://www.devotional-songs.example/news"));
        AddBhajanActivity page = startNext(AddBhajanActivity.class).get();
        assertEquals("http://www.devotional-songs.example/news", shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());

        // An html_code push opens the same screen as a url push, but loads the markup as data with
        // a base URL rather than as an address.
        launch(push("html_code").putExtra("html_code", "<p>Aarti at seven</p>"));
        page = startNext(AddBhajanActivity.class).get();
        assertEquals("<p>Aarti at seven</p>",
                shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data);

        // The downloader runs first so that the bhajan push can find bhajan 201 of category 2 and
        // open its lyrics with its title.
        runDownloader(new Intent());
        launch(push("bhajan").putExtra("category_id", "2").putExtra("bhajan_id", "201").putExtra("file_number", "1"));
        Intent bhajan = nextStartedActivity();
        assertEquals(BhajanLyricsActivity.class.getName(), bhajan.getComponent().getClassName());
        assertEquals("Lamp of the Evening", bhajan.getStringExtra("title_en"));
    }

    @Test
    public void sharedLinkOpensTheBhajan_andAnUnknownIdFailsOnceListed() {
        // With trickle set, every answer arrives in two parts, so the link is resolved over a slow
        // answer.
        server.trickle = true;
        launch(appLink(MainActivity.class, Constants.getBhajanUrl("102", "Morning Prayer")));
        assertEquals("Morning Prayer", nextStartedActivity().getStringExtra("title_en"));

        shadowOf(app).clearStartedServices();
        // Id 999 is in no server category, so loading fails with a toast, nothing opens and the
        // category list is shown instead.
        MainActivity activity = launch(appLink(MainActivity.class, Constants.getBhajanUrl("999", "None")));
        assertEquals("Failed to load Bhajan", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedActivity());
        assertEquals(ROWS, categories(activity));
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
