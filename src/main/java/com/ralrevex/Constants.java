/*
 * Gathers the server address, keys, the bhajan link format and two blocking server calls. Every
 * server URL is built from getBgUri, so setting the bg_uri system property sends all of them
 * elsewhere at once. update_bhajan_count and downloadBhajanImage wait on the network and swallow
 * IOExceptions, so they belong on a background thread and tell the caller nothing about failure.
 */
package com.ralrevex;

import android.content.Context;
import android.util.Log;

import com.fenvoza.libs.HttpClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Constants {

    private static final String MY_CLASS = "Constants";

    /** The bhajan server, ending in "/"; the system property bg_uri points it elsewhere. */
    public static String getBgUri() {
        // The property is read on every call, so a value set after start-up takes effect at once.
        return System.getProperty("bg_uri", "http://www.hymnsite.example/");
    }

    /** Key of the server's answers. */
    public static String getCommunicationKey() {
        return "bhajans-communication-key";
    }

    /** Key of the files that the app caches. */
    public static String getEncryptDecryptPassword() {
        return "bhajans-file-password";
    }

    public static String getGoogleKey() {
        return "bhajans-google-api-key";
    }

    /** Hours between two runs of the background downloader. */
    public static int getUpdateIntervalHours() {
        return 6;
    }

    /** The languages that the default font shows; others get the bundled font. */
    public static Map<String, String> getAvailableLangs() {
        // A new map on each call, so a caller may change the result without affecting others.
        Map<String, String> langs = new HashMap<String, String>();
        langs.put("hi", "Hindi");
        langs.put("en", "English");
        return langs;
    }

    /** The bhajan's page; MainActivity reads the id back from between "/id/" and "/title/". */
    public static String getBhajanUrl(String bhajan_id, String title_en) {
        // title_en must not be null, since trim throws before the catch, which takes only
        // UnsupportedEncodingException; if encoding fails, the raw title is used as the slug.
        String slug = title_en;
        try {
            // Example: " Om Jai Jagdish " trims and lowers to "om jai jagdish", encodes to
            // "om+jai+jagdish" and becomes "om-jai-jagdish"; a literal + in a title was already
            // encoded as %2B, so only spaces turn into dashes.
            slug = URLEncoder.encode(title_en.trim().toLowerCase(), "UTF-8").replace("+", "-");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return getBgUri() + "bhajan/id/" + bhajan_id + "/title/" + slug;
    }

    public static String getHeaderToShare(String bhajan_id, String title_en) {
        return title_en + "\n" + getBhajanUrl(bhajan_id, title_en) + "\n\n";
    }

    /** Tells the server that the bhajan was viewed. */
    public static void update_bhajan_count(Context context, String bhajan_id) {
        try {
            // Only the response code is used, and only for the log line.
            int code = new HttpClient(getBgUri() + "android_api/update_bhajan_count/"
                    + context.getString(R.string.api_key) + "/" + bhajan_id).get().getResponseCode();
            Log.i(MY_CLASS, "view of bhajan " + bhajan_id + " counted: " + code);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Saves the bhajan's image from the server into the private file bhajan_image_<id>. */
    public static void downloadBhajanImage(Context context, String bhajan_id) {
        try {
            InputStream in = new URL(getBgUri() + "android_api/get_bhajan_image/"
                    + context.getString(R.string.api_key) + "/" + bhajan_id).openStream();
            // MODE_PRIVATE replaces any earlier image saved under the same id.
            FileOutputStream out = context.openFileOutput("bhajan_image_" + bhajan_id, Context.MODE_PRIVATE);
            byte[] buffer = new byte[4096];
            int read;
            // Bytes are written as they arrive, so the whole image is never held in memory.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
