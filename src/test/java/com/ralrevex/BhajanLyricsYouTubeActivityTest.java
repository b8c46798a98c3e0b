/*
 * Covers the video lyrics screen reached by clicking the video bhajan in the first category. The
 * player view is read as a TextView whose text reports what the player was told to do, so the
 * tests can check autoplay, readiness and failure. Tests check the lyrics and the view count,
 * fullscreen toggling and rotation layout through the base's shared assertions, the zoom, copy,
 * share and like features shared with the plain screen, and the failure toast.
 */
package com.ralrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.facebook.share.widget.LikeView;
import com.google.android.youtube.player.YouTubeInitializationResult;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class BhajanLyricsYouTubeActivityTest extends AppTestBase {

    /** The video screen as a tap on the video bhajan "Wake Up O Lord" opens it on Wi-Fi. */
    private ActivityController<BhajanLyricsYouTubeActivity> open() {
        BhajanListActivity list = openCategory(0);
        ((ListView) list.findViewById(R.id.lv_bhajans)).performItemClick(null, 0, 0);
        // startNext builds the activity the list just started; the controller is returned so a
        // test can drive configuration changes.
        return startNext(BhajanLyricsYouTubeActivity.class);
    }

    private static String player(BhajanLyricsYouTubeActivity activity) {
        return ((TextView) activity.findViewById(R.id.youtube_fragment)).getText().toString();
    }

    @Test
    public void aVideoBhajanShowsItsLyricsAndPlaysTheVideo_andTheViewIsCounted() throws Exception {
        BhajanLyricsYouTubeActivity activity = open().get();
        assertEquals("Jago prabhu jago\nthe sun is rising\nthe birds are singing", activity.tv_Lyrics.getText().toString());
        assertEquals("Jago Prabhu", activity.getTitle().toString());
        // Autoplay is on by default, so the player reports that it is playing bhajan 101's video.
        assertEquals("Playing video vid101", player(activity));
        // The view count is sent in the background; poll until bhajan 101 has an entry, then
        // expect one.
        waitFor(() -> server.viewCounts.containsKey("101"));
        assertEquals(Integer.valueOf(1), server.viewCounts.get("101"));

        // With auto_start_videos off, a freshly opened screen only reports the video as ready.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_start_videos", false).commit();
        assertEquals("Video vid101 ready to play", player(open().get()));
    }

    @Test
    public void fullscreenHidesTheLyrics_andRotationSplitsOrStacksThePanes() {
        ActivityController<BhajanLyricsYouTubeActivity> controller = open();
        BhajanLyricsYouTubeActivity activity = controller.get();
        View player = activity.findViewById(R.id.youtube_fragment);
        View lyrics = activity.findViewById(R.id.scrollView);
        // Each click on the player toggles fullscreen. The first click hides the lyrics and gives
        // the player the full height; the second shows the lyrics again and sets the player height
        // back to 0.
        player.performClick();
        assertEquals(View.GONE, lyrics.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        player.performClick();
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        assertEquals(0, player.getLayoutParams().height);
        // After leaving fullscreen, both panes must still be shown with height; the controller is
        // passed on so the rotation check can rotate the running screen.
        assertShownWithHeight(player, lyrics);
        assertTurnSplitsAndStacks(controller, activity.findViewById(R.id.all_linear_layout), player, lyrics);
    }

    @Test
    public void zoomCopyShareAndLikeWorkAsOnThePlainScreen() throws Exception {
        BhajanLyricsYouTubeActivity activity = open().get();
        // The expected copy and share text is the header for bhajan 101 plus the screen's own
        // lyrics field.
        String text = Constants.getHeaderToShare("101", "Wake Up O Lord") + activity.lyrics;
        float size = activity.tv_Lyrics.getTextSize();
        ((ZoomControls) activity.findViewById(R.id.zoom_controls)).getChildAt(1).performClick();
        assertEquals(size + 10, activity.tv_Lyrics.getTextSize(), 0.01);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_copy));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text, BhajanLyricsActivityTest.sharedText(activity));
        assertEquals(Constants.getBhajanUrl("101", "Wake Up O Lord"), ((LikeView) activity.findViewById(R.id.like)).getText().toString());
    }

    @Test
    public void aFailedPlayerSaysSo() {
        BhajanLyricsYouTubeActivity activity = open().get();
        // Called directly with a null provider to simulate the player failing to start. The screen
        // must toast the failure and keep the lyrics visible.
        activity.onInitializationFailure(null, YouTubeInitializationResult.SERVICE_MISSING);
        assertEquals("Failed to load video", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.tv_Lyrics.isShown());
    }
}
