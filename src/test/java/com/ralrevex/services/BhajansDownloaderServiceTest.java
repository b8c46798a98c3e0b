/*
 * Runs BhajansDownloaderService against server.data and checks what each run leaves behind. That
 * means the chunk files named category_<id>_<n>, the saved categories with their last_bhajan_id,
 * the combined all file, BhajanDb lookups, the new-bhajans notification and the repeating alarm.
 * Tests edit server.data between runs, which changes the next answers. They also delete the chunk
 * files first, so any chunk found afterwards was written by the later run.
 */
package com.ralrevex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ralrevex.AppTestBase;
import com.ralrevex.activities.MainActivity;
import com.ralrevex.data.BhajanDb;
import com.ralrevex.data.CategoryStore;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class BhajansDownloaderServiceTest extends AppTestBase {

    /**
     * The category index counts from 0 in server order, so bhajans(0) is Morning (id 1) and
     * bhajans(1) is Evening (id 2).
     */
    private JSONArray bhajans(int category) throws Exception {
        return server.data.getJSONArray("categories").getJSONObject(category).getJSONArray("bhajans");
    }

    /**
     * Builds a full record titled "Song <id>". Without its lyrics, a download of its category
     * fails, as the retry test shows.
     */
    private static JSONObject bhajan(int id) throws Exception {
        return new JSONObject().put("bhajan_id", String.valueOf(id)).put("title_en", "Song " + id).put("title_hi", "Geet " + id)
                .put("lang", "hi").put("media_type", "N").put("external_video_id", "").put("external_image_id", "").put("lyrics", "la");
    }

    /** A new category, Holi (id 4), on the server with this bhajan. */
    private void addHoli(JSONObject bhajan) throws Exception {
        server.data.getJSONArray("categories").put(new JSONObject().put("category_id", "4").put("category_name_en", "Holi")
                .put("category_name_hi", "Holi").put("image_path", "holi.jpg").put("bhajans", new JSONArray().put(bhajan)));
    }

    private int bhajansIn(String file) {
        return CategoryStore.readFile(app, file, "bhajan").size();
    }

    /**
     * Removes only chunk files such as category_2_1, keeping the categories and all files.
     */
    private void deleteChunks() {
        for (String file : app.fileList()) {
            if (file.matches("category_\\d+_\\d+")) {
                app.deleteFile(file);
            }
        }
    }

    /**
     * Returns the notification with id 2, or null when none was posted.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    @Test
    public void firstRunDownloadsEveryCategory_notifies_writesAll_andSchedulesTheNextRun() throws Exception {
        runDownloader(new Intent(app, BhajansDownloaderService.class));
        // A first run treats every category as new: Morning and Evening get two bhajans each, and
        // Festival gets one.
        assertEquals(2, bhajansIn("category_1_1"));
        assertEquals(2, bhajansIn("category_2_1"));
        assertEquals(1, bhajansIn("category_3_1"));
        // Morning's last_bhajan_id is its highest bhajan id, 102, as the server computes it.
        assertEquals("102", CategoryStore.readFile(app, "categories", "category").get(0).get("last_bhajan_id"));

        Notification notification = notification();
        assertEquals("New bhajan(s) added", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("new bhajans added :  Morning,  Evening,  Festival", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("notification", opens.getStringExtra("started_from"));

        // The all file holds every category's bhajans: 2 + 2 + 1 = 5.
        assertEquals(5, bhajansIn("all"));
        assertEquals("Song of Lights", BhajanDb.getInstance(app).lookup("lights").get(0).get("title_en"));

        // The alarm repeats every six hours and first fires about six hours from now, within a
        // minute.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(6 * 3600 * 1000L, alarm.getIntervalMs());
        assertEquals(System.currentTimeMillis() + 6 * 3600 * 1000L, alarm.getTriggerAtMs(), 60000);
    }

    @Test
    public void onlyNewOrChangedCategoriesAreDownloaded_andABigOneFillsSeveralFiles() throws Exception {
        runDownloader(new Intent());
        deleteChunks();
        // Evening gains ids 1000 to 1059, which is 60 bhajans, and Holi is new. Morning and
        // Festival are unchanged and are not rewritten.
        for (int id = 1000; id < 1060; id++) {
            bhajans(1).put(bhajan(id));
        }
        addHoli(bhajan(401));
        runDownloader(new Intent());
        assertFalse(app.getFileStreamPath("category_1_1").exists());
        assertFalse(app.getFileStreamPath("category_3_1").exists());
        // Evening now has 2 + 60 = 62 bhajans: the first file takes 51 and the second takes the
        // other 11.
        assertEquals(51, bhajansIn("category_2_1"));
        assertEquals(11, bhajansIn("category_2_2"));
        assertEquals(1, bhajansIn("category_4_1"));
        assertEquals("new bhajans added :  Evening,  Holi", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, BhajanDb.getInstance(app).lookup("Song 1059").size());
    }

    @Test
    public void aFailedDownloadKeepsTheOldIdAndIsRetried_andTheCategoryIdExtraForcesADownload() throws Exception {
        runDownloader(new Intent());
        deleteChunks();
        // The record without lyrics goes into Morning and into the new Holi. Morning's chunk is
        // not written and its last_bhajan_id stays 102, so the next run retries it.
        JSONObject broken = bhajan(103);
        broken.remove("lyrics");
        bhajans(0).put(broken);
        addHoli(broken);
        runDownloader(new Intent());
        assertFalse(app.getFileStreamPath("category_1_1").exists());
        assertEquals("102", CategoryStore.getInstance(app).categories.get(0).get("last_bhajan_id"));

        // Both categories hold this same object, so restoring its lyrics repairs both. The retry
        // then writes Morning with 3 bhajans and Holi with 1.
        broken.put("lyrics", "la");
        runDownloader(new Intent());
        assertEquals(3, bhajansIn("category_1_1"));
        assertEquals(1, bhajansIn("category_4_1"));

        // A category_id extra downloads that category even though it is unchanged, so Festival (id
        // 3) is written. Evening's chunk, deleted earlier and unchanged since, stays absent.
        runDownloader(new Intent().putExtra("category_id", "3"));
        assertTrue(app.getFileStreamPath("category_3_1").exists());
        assertFalse(app.getFileStreamPath("category_2_1").exists());
    }

    @Test
    public void whenNothingChangedOrTheServerIsDownAMissingAllFileIsWritten() throws Exception {
        runDownloader(new Intent());
        app.deleteFile("all");
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The base URL now points at the loopback port that the fetcher test shows answering
        // nothing, and newProcess follows. The run must still write all with the 5 saved bhajans,
        // post no notification and keep the 3 saved categories.
        System.setProperty("bg_uri", "http://127.0.0.1:1/");
        newProcess();
        runDownloader(new Intent());
        assertEquals(5, bhajansIn("all"));
        assertNull(notification());
        assertEquals(3, CategoryStore.getInstance(app).categories.size());
    }

    @Test
    public void bootCompletedStartsTheDownloader() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The manifest must register exactly one BOOT_COMPLETED receiver, which is built by class
        // name and handed the broadcast directly.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
        receiver.onReceive(app, boot);
        assertEquals(BhajansDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
