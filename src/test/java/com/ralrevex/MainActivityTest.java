/*
 * Exercises the launcher screen: loading the category list, caching it encrypted, falling back to
 * that cache, reporting offline and failed loads, starting the downloader service, and opening
 * shared bhajan links. The bg_uri system property sets the server base address. Pointing it at
 * port 1 on the loopback, where nothing is expected to answer, shows which results come from the
 * cache alone. launch builds the screen and lets posted work finish before the list is read.
 */
package com.ralrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.fenvoza.libs.Utils;
import com.ralrevex.services.BhajansDownloaderService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * Names of the three sample categories in server order, expected after any successful load or
     * cache read.
     */
    static final List<String> SAMPLE_CATEGORIES = Arrays.asList("Morning bhajans", "Evening bhajans", "Festival bhajans");

    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private List<String> categories(MainActivity activity) {
        return rows((ListView) activity.findViewById(R.id.lv_categories), "name_en");
    }

    @Test
    public void firstLaunchCachesTheCategoriesEncrypted_andTheNextListsThemWithoutTheServer() throws Exception {
        server.trickle = true;
        assertEquals(SAMPLE_CATEGORIES, categories(launch(null)));
        // Reads the raw cache file: it must not contain the plain category name, yet decrypting it
        // with the app's password must reveal it.
        String cached = Utils.convertStreamToString(app.openFileInput("categories"));
        assertFalse(cached.contains("Morning"));
        assertTrue(Security.decrypt(cached, Constants.getEncryptDecryptPassword()).contains("Morning"));

        // With the server unreachable, the second launch can only get the same three names from
        // the cached file.
        System.setProperty("bg_uri", "http://127.0.0.1:1/");
        assertEquals(SAMPLE_CATEGORIES, categories(launch(null)));
    }

    @Test
    public void firstLaunchOfflineOrWithoutAnAnswerShowsWhy() {
        // Offline with no cache, the list is empty and the offline toast shows.
        network(-1, 0);
        assertEquals(0, categories(launch(null)).size());
        assertEquals("Internet not available", ShadowToast.getTextOfLatestToast());

        // With Wi-Fi but no reachable server, the list stays empty and the load-failure toast
        // replaces the offline one.
        network(android.net.ConnectivityManager.TYPE_WIFI, 0);
        System.setProperty("bg_uri", "http://127.0.0.1:1/");
        assertEquals(0, categories(launch(null)).size());
        assertEquals("Failed to load Categories", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchStartsTheDownloaderUnlessOpenedFromItsNotification() {
        // A plain launch starts the downloader service. A launch whose started_from extra is
        // "notification" starts none, so getNextStartedService returns null.
        launch(null);
        assertEquals(BhajansDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        launch(new Intent(app, MainActivity.class).putExtra("started_from", "notification"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharedLinkOpensThatBhajansLyrics_andUpListsItsCategory() {
        server.trickle = true;
        // The link carries id 102 and the title. The screen resolves it into a lyrics screen whose
        // extras hold the English title and the category image URL under the server base.
        launch(appLink(MainActivity.class, Constants.getBhajanUrl("102", "Morning Prayer")));
        BhajanLyricsActivity lyrics = startNext(BhajanLyricsActivity.class).get();
        assertEquals(BhajanLyricsActivity.class.getName(), lyrics.getIntent().getComponent().getClassName());
        assertEquals("Morning Prayer", lyrics.getIntent().getStringExtra("title_en"));
        assertEquals(Constants.getBgUri() + "includes/images/categories/morning.jpg", lyrics.getIntent().getStringExtra("image_url"));
        // The up intent from that lyrics screen must reopen the Morning bhajans category with both
        // of its bhajans.
        BhajanListActivity list = Robolectric.buildActivity(BhajanListActivity.class, lyrics.getSupportParentActivityIntent()).setup().get();
        idle();
        assertEquals("Morning bhajans", list.getTitle().toString());
        assertEquals(Arrays.asList("Wake Up O Lord", "Morning Prayer"), rows(list.findViewById(R.id.lv_bhajans), "title_en"));
    }

    @Test
    public void linkWithoutTitleOpensNothing_andAnUnknownIdFailsTheBhajan() {
        // A bhajan URL with an id but no title starts nothing, and the normal category list still
        // loads.
        MainActivity activity = launch(appLink(MainActivity.class, Constants.getBgUri() + "bhajan/id/102"));
        assertNull(nextStartedActivity());
        assertEquals(SAMPLE_CATEGORIES, categories(activity));

        // An id the server does not know starts nothing and shows the bhajan failure toast, while
        // the categories still load.
        activity = launch(appLink(MainActivity.class, Constants.getBhajanUrl("999", "None")));
        assertNull(nextStartedActivity());
        assertEquals("Failed to load Bhajan", ShadowToast.getTextOfLatestToast());
        assertEquals(SAMPLE_CATEGORIES, categories(activity));
    }
}
