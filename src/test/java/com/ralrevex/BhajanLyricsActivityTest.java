/*
 * Checks the plain lyrics screen by reaching it as a user does: open a category, click a row, then
 * build the activity from the intent the list started. The tests cover the shown lyrics and the
 * view count sent to the server, and the choice between the plain and the video screen by
 * connection type and the load_videos preference. They also cover zoom bounds, copy and share
 * text, the like button, fonts by language and up navigation. sharedText is static so the video
 * screen's test can reuse it.
 */
package com.ralrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.facebook.share.widget.LikeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class BhajanLyricsActivityTest extends AppTestBase {

    /** The screen that a tap on this bhajan of this category opens, and its intent. */
    private Intent tap(int category, int bhajan) {
        // Opens the list first so that the click runs the list's own routing, which picks the
        // target screen from the current network and settings.
        BhajanListActivity list = openCategory(category);
        ((ListView) list.findViewById(R.id.lv_bhajans)).performItemClick(null, bhajan, bhajan);
        // Returns the intent without building its activity, so callers can change the network
        // between taps or build the screen several times.
        return nextStartedActivity();
    }

    private BhajanLyricsActivity open(int category, int bhajan) {
        BhajanLyricsActivity lyrics = Robolectric.buildActivity(BhajanLyricsActivity.class, tap(category, bhajan)).setup().get();
        // Runs posted work so later reads see filled views; the view count report may still be in
        // flight, hence waitFor below.
        idle();
        return lyrics;
    }

    private static String text(BhajanLyricsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOnABhajanShowsItsLyrics_andTheServerCountsTheView() throws Exception {
        BhajanLyricsActivity lyrics = open(0, 1);
        assertEquals("Prabhat Vandana", text(lyrics, R.id.tv_TitleHi));
        assertEquals("With folded hands\nwe greet the dawn", text(lyrics, R.id.tv_Lyrics));
        // The view count is sent asynchronously, so the test polls until the server has an entry
        // for bhajan 102 and then expects exactly one view.
        waitFor(() -> server.viewCounts.containsKey("102"));
        assertEquals(Integer.valueOf(1), server.viewCounts.get("102"));
    }

    @Test
    public void aVideoBhajanGetsThisScreenOnASlowConnectionOrWithVideosOff() {
        // Bhajan 0 of category 0 is a video bhajan. On EDGE it opens the plain screen and on LTE
        // the video screen; with load_videos off it opens the plain screen again, even on LTE.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(BhajanLyricsActivity.class.getName(), tap(0, 0).getComponent().getClassName());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(BhajanLyricsYouTubeActivity.class.getName(), tap(0, 0).getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("load_videos", false).commit();
        assertEquals(BhajanLyricsActivity.class.getName(), tap(0, 0).getComponent().getClassName());
    }

    @Test
    public void zoomButtonsStepTenPixelsWithinTheBounds() {
        BhajanLyricsActivity lyrics = open(0, 1);
        ZoomControls zoom = lyrics.findViewById(R.id.zoom_controls);
        // The test relies on child 0 of the zoom controls being zoom-out and child 1 zoom-in.
        View zoomOut = zoom.getChildAt(0);
        View zoomIn = zoom.getChildAt(1);
        // Sizes are set in raw pixels so the 10-pixel steps can be checked exactly. 30 goes up to
        // 40, then down twice to 20, and a third step down stays at 20, so 20 is the floor.
        lyrics.tv_Lyrics.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        zoomIn.performClick();
        assertEquals(40f, lyrics.tv_Lyrics.getTextSize(), 0.01);
        zoomOut.performClick();
        zoomOut.performClick();
        assertEquals(20f, lyrics.tv_Lyrics.getTextSize(), 0.01);
        zoomOut.performClick();
        assertEquals(20f, lyrics.tv_Lyrics.getTextSize(), 0.01);
        // From 285 one step reaches 295 and the next step is refused, so 295 is the ceiling.
        lyrics.tv_Lyrics.setTextSize(TypedValue.COMPLEX_UNIT_PX, 285);
        zoomIn.performClick();
        assertEquals(295f, lyrics.tv_Lyrics.getTextSize(), 0.01);
        zoomIn.performClick();
        assertEquals(295f, lyrics.tv_Lyrics.getTextSize(), 0.01);
    }

    @Test
    public void copyAndShareCarryTheHeaderAndTheLyrics() throws Exception {
        BhajanLyricsActivity lyrics = open(0, 1);
        // The expected text is the share header for bhajan 102 followed directly by the lyrics,
        // with nothing in between.
        String text = Constants.getHeaderToShare("102", "Morning Prayer") + "With folded hands\nwe greet the dawn";
        lyrics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_copy));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text, sharedText(lyrics));
    }

    /** The text that the share item sends when the user chooses a share target. */
    static String sharedText(Activity activity) throws Exception {
        // Finds the action bar's menu in the window, opens the share item's submenu, then performs
        // its first entry as if the user had chosen that target.
        MenuBuilder menu = (MenuBuilder) find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        menu.performIdentifierAction(R.id.menu_item_share, 0);
        menu.performItemAction(menu.findItem(R.id.menu_item_share).getSubMenu().getItem(0), 0);
        // The started intent must be an ACTION_SEND aimed at SHARE_TARGET; its EXTRA_TEXT is
        // returned for comparison.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(SHARE_TARGET, sent.getComponent());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void likeViewIsBoundToTheBhajanOnline_andHiddenOffline() {
        Intent intent = tap(0, 1);
        // Built from the tapped intent while online, the like button carries the bhajan's public
        // URL for id 102.
        BhajanLyricsActivity online = Robolectric.buildActivity(BhajanLyricsActivity.class, intent).setup().get();
        assertEquals(Constants.getBhajanUrl("102", "Morning Prayer"), ((LikeView) online.findViewById(R.id.like)).getText().toString());
        // The same intent, built again after going offline, hides the like button entirely.
        network(-1, 0);
        BhajanLyricsActivity offline = Robolectric.buildActivity(BhajanLyricsActivity.class, intent).setup().get();
        assertEquals(View.GONE, offline.findViewById(R.id.like).getVisibility());
    }

    @Test
    public void aLanguageWithoutDefaultFontGetsTheBundledFontAndTheEnglishTitle() {
        // The Hindi bhajan keeps its Hindi title. Category 1's first bhajan gets its English title
        // and a different typeface, and its lyrics and Hindi-title views share that typeface.
        BhajanLyricsActivity hindi = open(0, 1);
        assertEquals("Prabhat Vandana", hindi.getTitle().toString());
        BhajanLyricsActivity sanskrit = open(1, 0);
        assertEquals("Lamp of the Evening", sanskrit.getTitle().toString());
        assertNotEquals(hindi.tv_Lyrics.getTypeface(), sanskrit.tv_Lyrics.getTypeface());
        assertEquals(sanskrit.tv_Lyrics.getTypeface(), sanskrit.tv_TitleHi.getTypeface());
    }

    @Test
    public void upGoesBackToTheCategoryWithTheSameExtras() {
        Intent opened = tap(0, 1);
        BhajanLyricsActivity lyrics = Robolectric.buildActivity(BhajanLyricsActivity.class, opened).setup().get();
        // The parent intent must target the list screen and carry all four category extras
        // unchanged, so going up reopens the same category.
        Intent up = lyrics.getSupportParentActivityIntent();
        assertEquals(BhajanListActivity.class.getName(), up.getComponent().getClassName());
        assertEquals("Morning bhajans", up.getStringExtra("category_name_en"));
        for (String key : new String[]{"category_name_en", "category_name_hi", "category_id", "image_url"}) {
            assertEquals(opened.getStringExtra(key), up.getStringExtra(key));
        }
    }
}
