/*
 * Answers a search within one category as a Cursor. Each call reads and decrypts that category's
 * file through CategoryStore.readFile, filters with BhajanDb.matches, fills in an image URL for
 * each hit and copies the requested columns into a MatrixCursor. Nothing is cached, so every query
 * reflects the file as it is at that moment.
 */
package com.ralrevex;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.ralrevex.data.BhajanDb;
import com.ralrevex.data.CategoryStore;

import java.util.HashMap;

/**
 * Looks a query up in the bhajans of one category, from its cached file category_<id>.
 */
public class VirtualDatabase {

    private static final String[] COLUMNS = {"title_en", "title_hi", "lyrics", "bhajan_id",
            "external_video_id", "media_type", "lang", "image_url"};

    private final Context context;
    private final String category_id;
    private final String image_url;

    public VirtualDatabase(Context context, String category_id, String image_url) {
        this.context = context;
        this.category_id = category_id;
        this.image_url = image_url;
    }

    /** The matching bhajans with the given columns (all when null), or null when none match. */
    public Cursor getMatchingBhajans(String query, String[] columns) {
        // Passing null selects every column in COLUMNS, in that order.
        if (columns == null) {
            columns = COLUMNS;
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        // The file is read on every query; a missing or unreadable file yields no rows, and so a
        // null result.
        for (HashMap<String, String> bhajan : CategoryStore.readFile(context, "category_" + category_id, "bhajan")) {
            if (!BhajanDb.matches(bhajan, query)) {
                continue;
            }
            // the image as BhajanListActivity.DrawView makes it
            String media_type = bhajan.get("media_type");
            // Y rows get a video thumbnail from YouTube keyed by external_video_id, D rows a
            // preview image keyed by external_image_id, and all others the category image given to
            // the constructor.
            if ("Y".equals(media_type)) {
                bhajan.put("image_url", "http://img.youtube.com/vi/" + bhajan.get("external_video_id") + "/0.jpg");
            } else if ("D".equals(media_type)) {
                bhajan.put("image_url", "http://static2.dmcdn.net/static/video/" + bhajan.get("external_image_id") + ":jpeg_preview_medium.jpg");
            } else {
                bhajan.put("image_url", image_url);
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // A column absent from the map becomes null in the row; e.g. asking for
                // {"title_en", "x"} yields rows of [title, null].
                row[i] = bhajan.get(columns[i]);
            }
            cursor.addRow(row);
        }
        // Null rather than an empty cursor, so callers must check for null before reading.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        return cursor;
    }
}
