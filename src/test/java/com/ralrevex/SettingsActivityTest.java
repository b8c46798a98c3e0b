/*
 * Tests both settings screens, the one in com.ralrevex and the one in com.ralrevex.activities,
 * through one shared routine, because they offer the same actions and differ in the mail address.
 * click fires a preference's click listener directly and returns the activity that started, or
 * null if none did. Further tests check that the video checkboxes write the default shared
 * preferences the list screen reads, and the add-bhajan page's back handling.
 */
package com.ralrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestBase {

    private Intent click(PreferenceActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        // Calls the listener directly instead of clicking a list row, so a preference with no
        // listener would throw NullPointerException here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return nextStartedActivity();
    }

    /** Rate, share, e-mail and add bhajan, as both settings screens offer them. */
    private void checkActions(Class<? extends PreferenceActivity> screen, String mailTo) {
        PreferenceActivity settings = Robolectric.buildActivity(screen).setup().get();
        Intent rate = click(settings, "rate_app");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate must open a VIEW intent on the market details URI for the app's package.
        assertEquals(Uri.parse("market://details?id=com.ralrevex"), rate.getData());

        Intent share = click(settings, "share_app");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("Share app with...", share.getStringExtra(Intent.EXTRA_TITLE));
        // Share goes through a chooser whose wrapped intent's text must end with the app's store
        // page link.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.ralrevex"));

        Intent mail = click(settings, "email_us");
        assertEquals("Send mail using...", mail.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(mailTo, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals(AddBhajanActivity.class.getName(), click(settings, "add_bhajan").getComponent().getClassName());
        // Offline, add_bhajan starts nothing and shows the offline toast instead.
        network(-1, 0);
        assertNull(click(settings, "add_bhajan"));
        assertEquals("Internet not available", ShadowToast.getTextOfLatestToast());

        // With checkActivities on, Robolectric refuses intents that no activity resolves, and no
        // store app is present; the rate action must cope with that and start nothing.
        shadowOf(app).checkActivities(true);
        assertNull(click(settings, "rate_app"));
    }

    @Test
    public void actionsOpenTheStoreTheChoosersAndTheAddForm() {
        checkActions(SettingsActivity.class, "info@hymnsite.example");
    }

    @Test
    public void theOtherMainScreensSettingsOfferTheSameActions() {
        // The other main screen's settings menu item opens its own settings screen, which then
        // gets the same checks.
        com.ralrevex.activities.MainActivity main =
                Robolectric.buildActivity(com.ralrevex.activities.MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(com.ralrevex.activities.SettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        checkActions(com.ralrevex.activities.SettingsActivity.class, "info@songbook.example");
    }

    @Test
    public void theVideoBoxesChangeWhatTheScreensRead() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference loadVideos = (CheckBoxPreference) settings.findPreference("load_videos");
        CheckBoxPreference autoStart = (CheckBoxPreference) settings.findPreference("auto_start_videos");
        // Both boxes start checked. Unchecking them writes straight through to the default shared
        // preferences.
        assertTrue(loadVideos.isChecked() && autoStart.isChecked());
        loadVideos.setChecked(false);
        autoStart.setChecked(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("auto_start_videos", true));

        // With load_videos now off, the video bhajan in row 0 opens the plain lyrics screen.
        BhajanListActivity list = openCategory(0);
        ((ListView) list.findViewById(R.id.lv_bhajans)).performItemClick(null, 0, 0);
        assertEquals(BhajanLyricsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addBhajanLoadsItsPage_andBackGoesBackInTheWebViewOrCloses() {
        AddBhajanActivity add = Robolectric.buildActivity(AddBhajanActivity.class).setup().get();
        WebView web = add.findViewById(R.id.webView1);
        assertEquals("http://www.devotional-songs.example/add", shadowOf(web).getLastLoadedUrl());
        // While the web view reports history, back steps back inside it and the activity stays
        // open. Once it reports none, back finishes the activity.
        shadowOf(web).setCanGoBack(true);
        add.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(add.isFinishing());
        shadowOf(web).setCanGoBack(false);
        add.onBackPressed();
        assertTrue(add.isFinishing());
    }
}
