/*
 * Drives the category screen through the shared test base. Each test opens a category, or builds
 * the screen from a hand-made intent, then reads the shown titles back from the list with titles.
 * The tests cover the first download and its cache file, a re-sync after the server data grows,
 * the settings menu item, the offline path with no cache, and the search box. Server state such as
 * data and searchesNotFound lives on the shared server field, so a test sets or reads it around
 * the action that uses it.
 */
package com.ralrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class BhajanListActivityTest extends AppTestBase {

    /**
     * Reads the title_en column of each row the bhajan list shows right now, in display order, so
     * assertions compare what the user sees.
     */
    static List<String> titles(BhajanListActivity list) {
        return rows((ListView) list.findViewById(R.id.lv_bhajans), "title_en");
    }

    @Test
    public void tapOnACategoryDownloadsAndCachesItsBhajans() {
        server.trickle = true;
        assertEquals(Arrays.asList("Wake Up O Lord", "Morning Prayer"), titles(openCategory(0)));
        // The download must also leave a file named category_1 in the app's files dir, matching
        // the category id "1" that the first sample category uses.
        assertTrue(app.getFileStreamPath("category_1").exists());
    }

    @Test
    public void syncDownloadsAgain_andSettingsOpensTheSettings() throws Exception {
        BhajanListActivity list = openCategory(0);
        // Appends a third bhajan to the first category's server data after the first load. Only a
        // fresh download triggered by the sync item can then make "Sunrise" appear.
        server.data.getJSONArray("categories").getJSONObject(0).getJSONArray("bhajans").put(new JSONObject()
                .put("bhajan_id", "103").put("title_en", "Sunrise").put("title_hi", "Suryoday").put("lang", "hi")
                .put("media_type", "N").put("external_video_id", "").put("external_image_id", "").put("lyrics", "la"));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync_bhajans_from_server));
        // Lets the sync's background work and its posted callbacks finish before the rows are
        // read.
        idle();
        assertEquals(Arrays.asList("Wake Up O Lord", "Morning Prayer", "Sunrise"), titles(list));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings_in_bhajan_list_activity));
        assertEquals(SettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineWithoutCacheSaysSo() {
        Intent intent = new Intent(app, BhajanListActivity.class).putExtra("category_name_en", "Morning bhajans")
                .putExtra("category_name_hi", "Prabhat").putExtra("category_id", "1").putExtra("image_url", "x");
        // Goes offline before the screen is built, with no cache file present, so the screen has
        // nothing to show.
        network(-1, 0);
        BhajanListActivity list = Robolectric.buildActivity(BhajanListActivity.class, intent).setup().get();
        assertEquals(Collections.emptyList(), titles(list));
        assertEquals("Internet not available", ShadowToast.getTextOfLatestToast());
        // Typing and then clearing a query on an empty list must leave it empty and must not fail.
        SearchView search = find(list.getWindow().getDecorView(), SearchView.class);
        search.setQuery("prayer", false);
        search.setQuery("", false);
        assertEquals(Collections.emptyList(), titles(list));
    }

    @Test
    public void searchShowsTheMatches_clearingRestores_andAMissIsReported() throws Exception {
        BhajanListActivity list = openCategory(0);
        SearchView search = find(list.getWindow().getDecorView(), SearchView.class);
        // An upper-case query still matches "Morning Prayer", so the filter ignores case; clearing
        // the query restores both rows in their original order.
        search.setQuery("PRAYER", false);
        assertEquals(Collections.singletonList("Morning Prayer"), titles(list));
        search.setQuery("", false);
        assertEquals(Arrays.asList("Wake Up O Lord", "Morning Prayer"), titles(list));

        // A query that matches no title empties the list and reports the miss to the server as
        // categoryId/query. The report happens in the background, so waitFor polls until it
        // arrives.
        search.setQuery("xyz abc", false);
        assertEquals(Collections.emptyList(), titles(list));
        waitFor(() -> !server.searchesNotFound.isEmpty());
        assertEquals(Collections.singletonList("1/xyz abc"), server.searchesNotFound);
    }
}
