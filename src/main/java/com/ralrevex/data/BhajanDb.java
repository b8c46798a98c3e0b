/*
 * Holds the merged list of all bhajans in memory as a process-wide singleton and keeps favourites
 * in SharedPreferences, keyed by bhajan id. Each reload and each change of favourites rebuilds
 * category_favourite from the in-memory list, so that file follows both the latest download and
 * the latest favourites. lookup and matches do a case-insensitive substring search over the titles
 * and lyrics.
 */
package com.ralrevex.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All bhajans, from the file "all" that the downloader writes, and the favourites. The file
 * "category_favourite", which the favourites row opens, is kept in step with the favourites.
 */
public class BhajanDb {

    private static BhajanDb instance;

    private final Context context;
    private final SharedPreferences favourites;
    /**
     * Replaced as a whole by reload. lookup hands out these same maps, so a caller that changes a
     * result changes this list too.
     */
    private ArrayList<HashMap<String, String>> bhajans = new ArrayList<>();

    private BhajanDb(Context context) {
        this.context = context;
        favourites = context.getSharedPreferences("favourites", Context.MODE_PRIVATE);
        reload();
    }

    public static synchronized BhajanDb getInstance(Context context) {
        if (instance == null) {
            // The application context is held so that the singleton keeps no Activity alive.
            instance = new BhajanDb(context.getApplicationContext());
        }
        return instance;
    }

    public void reload() {
        bhajans = CategoryStore.readFile(context, "all", "bhajan");
        // Rewriting after a reload drops favourites whose bhajans left the file from
        // category_favourite, while their preference entries stay.
        writeFavourites();
    }

    /** Whether the query is part of the bhajan's titles or lyrics, ignoring case. */
    public static boolean matches(HashMap<String, String> bhajan, String query) {
        // Both sides are lowercased in the default locale; an empty query matches every bhajan
        // that has any of the three fields, since contains("") is true.
        String q = query.toLowerCase();
        for (String key : new String[]{"title_en", "title_hi", "lyrics"}) {
            String value = bhajan.get(key);
            if (value != null && value.toLowerCase().contains(q)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<HashMap<String, String>> lookup(String query) {
        ArrayList<HashMap<String, String>> found = new ArrayList<>();
        for (HashMap<String, String> bhajan : bhajans) {
            if (matches(bhajan, query)) {
                found.add(bhajan);
            }
        }
        return found;
    }

    public boolean isFavourite(String bhajan_id) {
        // Only the key's presence counts; the stored boolean is never read.
        return favourites.contains(bhajan_id);
    }

    public void addFavourite(String bhajan_id) {
        // commit writes synchronously, so the preference is in place before the file is rebuilt
        // from it.
        favourites.edit().putBoolean(bhajan_id, true).commit();
        writeFavourites();
    }

    public void removeFavourite(String bhajan_id) {
        favourites.edit().remove(bhajan_id).commit();
        writeFavourites();
    }

    private void writeFavourites() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (HashMap<String, String> bhajan : bhajans) {
            if (isFavourite(bhajan.get("bhajan_id"))) {
                list.add(bhajan);
            }
        }
        // Root bhajans, elements bhajan: the same shape that readFile with tag "bhajan" reads
        // back.
        CategoryStore.writeFile(context, "category_favourite", "bhajans", "bhajan", list);
    }
}
