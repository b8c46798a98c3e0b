/*
 * Stores every cached file of the app as an encrypted XML document of flat elements whose
 * attributes carry the fields, and holds the category list as a process-wide singleton. The
 * constructor reads only the saved "categories" file, so a new process sees the list as it was
 * last saved. loadCategories replaces the list in memory from the server, saveCategories persists
 * it, and writeAllFile merges the chunk files of the categories currently in memory, so it covers
 * only the categories loaded or read before it runs. readFile and writeFile are the shared codec
 * that BhajanDb, VirtualDatabase and SearchController also use.
 */
package com.ralrevex.data;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.fenvoza.libs.Utils;
import com.ralrevex.Constants;
import com.ralrevex.R;
import com.ralrevex.Security;
import com.ralrevex.utils.HttpFetcher;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The categories as the background downloader knows them (name_en, name_hi, category_id,
 * image_url, last_bhajan_id), kept in the encrypted file "categories" that both main screens read.
 */
public class CategoryStore {

    private static final String LOG_TAG = "CategoryStore";
    private static CategoryStore instance;

    /** True while the downloader is updating the files. */
    public static boolean updating = false;

    public ArrayList<HashMap<String, String>> categories = new ArrayList<>();
    /**
     * Maps category_id to its position in categories and is rebuilt together with it; a duplicate
     * id maps to its last position.
     */
    public HashMap<String, Integer> categoryIndexes = new HashMap<>();
    private final Context context;

    private CategoryStore(Context context) {
        this.context = context;
        setCategories(readFile(context, "categories", "category"));
    }

    public static synchronized CategoryStore getInstance(Context context) {
        if (instance == null) {
            instance = new CategoryStore(context.getApplicationContext());
        }
        return instance;
    }

    private void setCategories(ArrayList<HashMap<String, String>> list) {
        HashMap<String, Integer> indexes = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            indexes.put(list.get(i).get("category_id"), i);
        }
        // Both fields get new objects rather than being edited in place, so a reader that already
        // holds the old list keeps a consistent copy.
        categories = list;
        categoryIndexes = indexes;
    }

    /** Replaces the categories with the server's list; keeps them when the server gives none. */
    public void loadCategories() {
        String json = new HttpFetcher().fetch(Constants.getBgUri() + "android_api/get_categories/"
                + context.getString(R.string.url_function_param));
        try {
            // HttpFetcher gives "" on any failure, and new JSONArray("") throws, so an unreachable
            // server ends in the catch and keeps the current list; one entry lacking a key also
            // throws, so a partial list is never installed.
            JSONArray array = new JSONArray(json);
            ArrayList<HashMap<String, String>> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json_category = array.getJSONObject(i);
                HashMap<String, String> category = new HashMap<>();
                category.put("name_en", json_category.getString("category_name_en"));
                category.put("name_hi", json_category.getString("category_name_hi"));
                category.put("category_id", json_category.getString("category_id"));
                // image_url keeps the server's path as given; SearchController prefixes it with
                // getBgUri.
                category.put("image_url", json_category.getString("image_path"));
                category.put("last_bhajan_id", json_category.getString("last_bhajan_id"));
                list.add(category);
            }
            setCategories(list);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "categories not loaded: " + e);
        }
    }

    public void saveCategories() {
        writeFile(context, "categories", "categories", "category", categories);
    }

    /** Gathers the chunk files category_<id>_<n> of every category into the file "all". */
    public void writeAllFile() {
        ArrayList<HashMap<String, String>> all = new ArrayList<>();
        for (HashMap<String, String> category : categories) {
            String category_id = category.get("category_id");
            // Chunks are numbered from 1; the first missing number ends the walk, so e.g. chunks
            // 1, 2 and 4 contribute only 1 and 2.
            for (int n = 1; context.getFileStreamPath("category_" + category_id + "_" + n).exists(); n++) {
                for (HashMap<String, String> bhajan : readFile(context, "category_" + category_id + "_" + n, "bhajan")) {
                    // category_id and file_number let a hit in "all" be traced back to its chunk
                    // file, as SearchController.openBhajan does.
                    bhajan.put("category_id", category_id);
                    bhajan.put("file_number", String.valueOf(n));
                    all.add(bhajan);
                }
            }
        }
        // Every chunk's maps are held in memory until this single write.
        writeFile(context, "all", "bhajans", "bhajan", all);
    }

    /** The attributes of each element named tag in an encrypted XML file; none if it is missing. */
    public static ArrayList<HashMap<String, String>> readFile(Context context, String name, String tag) {
        ArrayList<HashMap<String, String>> elements = new ArrayList<>();
        try {
            // A missing file throws FileNotFoundException, an IOException, and gives an empty
            // list; a file that fails to decrypt becomes "", which also ends in an empty list,
            // whether the parser finishes or throws.
            String xml = Security.decrypt(Utils.convertStreamToString(context.openFileInput(name)),
                    Constants.getEncryptDecryptPassword());
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Nesting is ignored: every element with this name counts, at any depth, and only
                // its attributes are kept, while text content is dropped.
                if (event == XmlPullParser.START_TAG && parser.getName().equals(tag)) {
                    HashMap<String, String> element = new HashMap<>();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    elements.add(element);
                }
            }
        } catch (IOException | XmlPullParserException e) {
            // Elements parsed before the error stay in the list, so a truncated document gives a
            // partial result.
            Log.i(LOG_TAG, name + " not read: " + e);
        }
        return elements;
    }

    /** Writes the elements as an encrypted XML file in the format that the screens read. */
    public static void writeFile(Context context, String name, String root, String tag,
                                 List<HashMap<String, String>> elements) {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", root);
            for (HashMap<String, String> element : elements) {
                serializer.startTag("", tag);
                for (Map.Entry<String, String> attribute : element.entrySet()) {
                    // Null values are left out, so such a key reads back as absent, just as get
                    // reports for it.
                    if (attribute.getValue() != null) {
                        serializer.attribute("", attribute.getKey(), attribute.getValue());
                    }
                }
                serializer.endTag("", tag);
            }
            serializer.endTag("", root);
            serializer.endDocument();
            // MODE_PRIVATE replaces the whole file, so the list written becomes its entire
            // content.
            FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            // getBytes uses the default charset, but Base64 output is ASCII, so the bytes are the
            // same under any charset.
            fos.write(Security.encrypt(writer.toString(), Constants.getEncryptDecryptPassword()).getBytes());
            fos.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, name + " not written: " + e);
        }
    }
}
