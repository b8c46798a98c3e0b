/*
 * Connects a SearchView to two ListViews: opening the search shows the results list and hides the
 * categories, and closing swaps them back. Every change of query text runs a fresh in-memory
 * lookup through BhajanDb and pushes it into the adapter given by setAdapter, keeping the same
 * list in found so that a tapped position maps back to its bhajan. open builds the Intent for
 * either the video screen or the lyrics screen and adds the category's display names and image
 * from CategoryStore. refresh does nothing until setSearchView has been called, and results stay
 * unshown until setAdapter has been called.
 */
package com.ralrevex.helpers;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.ralrevex.BhajanLyricsActivity;
import com.ralrevex.CategoryAdapter;
import com.ralrevex.Connectivity;
import com.ralrevex.Constants;
import com.ralrevex.activities.BhajanLyricsYouTubeActivity2;
import com.ralrevex.data.BhajanDb;
import com.ralrevex.data.CategoryStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search over all bhajans on the main screen: while the search view is open the results list
 * takes the place of the categories list, and a result opens the bhajan.
 */
public class SearchController implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        View.OnClickListener {

    private final Activity activity;
    private final ListView results;
    private final ListView categories;
    private SearchView searchView;
    private CategoryAdapter adapter;
    /**
     * Kept the same as the adapter's list, so a position from onItemSelected indexes both alike.
     */
    private ArrayList<HashMap<String, String>> found = new ArrayList<>();

    public SearchController(Activity activity, ListView results, ListView categories) {
        this.activity = activity;
        this.results = results;
        this.categories = categories;
    }

    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
        searchView.setOnQueryTextListener(this);
        searchView.setOnSearchClickListener(this);
        searchView.setOnCloseListener(this);
    }

    public void setAdapter(CategoryAdapter adapter) {
        this.adapter = adapter;
    }

    /** Runs the current query again, after the bhajans were reloaded. */
    public void refresh() {
        if (searchView != null) {
            // Sending the current text through onQueryTextChange runs lookup again against the
            // reloaded bhajans.
            onQueryTextChange(searchView.getQuery().toString());
        }
    }

    /** The search view opens. */
    @Override
    public void onClick(View view) {
        results.setVisibility(View.VISIBLE);
        categories.setVisibility(View.GONE);
    }

    @Override
    public boolean onClose() {
        results.setVisibility(View.GONE);
        categories.setVisibility(View.VISIBLE);
        // False lets the SearchView also do its default close, clearing and collapsing the field.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // An empty query shows no results instead of every bhajan, which matches would give for
        // "".
        found = query.length() == 0 ? new ArrayList<HashMap<String, String>>()
                : BhajanDb.getInstance(activity).lookup(query);
        if (adapter != null) {
            adapter.updateResults(found);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // False leaves submit to the SearchView's default handling, since results already follow
        // each keystroke.
        return false;
    }

    public void onItemSelected(int position) {
        open(found.get(position));
    }

    /** Opens a bhajan of the chunk file category_<id>_<n>. */
    public void openBhajan(String category_id, String bhajan_id, String file_number) {
        // Only that one chunk file is read; if the id is not in it, nothing opens.
        for (HashMap<String, String> bhajan : CategoryStore.readFile(activity,
                "category_" + category_id + "_" + file_number, "bhajan")) {
            if (bhajan_id.equals(bhajan.get("bhajan_id"))) {
                // category_id is set from the argument so that open can find the category.
                bhajan.put("category_id", category_id);
                open(bhajan);
                return;
            }
        }
    }

    /** Opens the bhajan's screen as MainActivity's BhajanDetailsTask chooses it. */
    private void open(HashMap<String, String> bhajan) {
        // The video screen needs media_type Y, Wi-Fi or mobile of 3G speed or better, and
        // load_videos not turned off (it defaults to true); any other case opens the lyrics
        // screen.
        boolean video = "Y".equals(bhajan.get("media_type")) && Connectivity.isConnectedFast(activity)
                && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("load_videos", true);
        Intent intent = new Intent(activity, video ? BhajanLyricsYouTubeActivity2.class : BhajanLyricsActivity.class);
        for (String key : new String[]{"title_hi", "title_en", "lyrics", "bhajan_id", "external_video_id",
                "media_type", "lang", "category_id"}) {
            // A key missing from the map is still put, as a null extra.
            intent.putExtra(key, bhajan.get(key));
        }
        CategoryStore store = CategoryStore.getInstance(activity);
        Integer index = store.categoryIndexes.get(bhajan.get("category_id"));
        // A category absent from the store, e.g. before the categories file exists, leaves out the
        // name and image extras.
        if (index != null) {
            HashMap<String, String> category = store.categories.get(index);
            intent.putExtra("category_name_en", category.get("name_en") + " bhajans");
            intent.putExtra("category_name_hi", category.get("name_hi") + " भजन");
            // The stored image path is joined to the server root.
            intent.putExtra("image_url", Constants.getBgUri() + category.get("image_url"));
        }
        activity.startActivity(intent);
    }
}
