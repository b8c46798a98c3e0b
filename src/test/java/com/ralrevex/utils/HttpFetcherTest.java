/*
 * Checks that HttpFetcher.fetch reads the ten-digit length and the whole trickled body, decrypts
 * it to the categories JSON and moves the progress dialog to 100. An unknown category, an empty
 * answer or a loopback address outside the test server each give an empty string.
 */
package com.ralrevex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.ralrevex.AppTestBase;
import com.ralrevex.Constants;

import org.junit.Test;

public class HttpFetcherTest extends AppTestBase {

    @Test
    public void readsTheLengthAndDecryptsTheBody_andGivesNothingOnAnyFailure() {
        ProgressDialog progress = new ProgressDialog(app);
        server.trickle = true;
        String json = new HttpFetcher().fetch(Constants.getBgUri() + "android_api/get_categories/key", progress);
        assertTrue(json.startsWith("[{") && json.contains("\"Festival\""));
        assertEquals(100, progress.getProgress());
        assertEquals("", new HttpFetcher().fetch(Constants.getBgUri() + "android_api/get_bhajans/Unknown-bhajans/key"));
        assertEquals("", new HttpFetcher().fetch(Constants.getBgUri() + "android_api/update_bhajan_count/key/999"));
        assertEquals("", new HttpFetcher().fetch("http://127.0.0.1:1/android_api/get_categories/key"));
    }
}
