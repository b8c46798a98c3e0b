/*
 * Tests the second video lyrics screen, reached by launching the other main screen with a shared
 * link to bhajan 101 and building the activity it starts. The tests check the shown lyrics, their
 * colour and the player state, and the bhajan image saved to the files dir. They also check the
 * share, copy and zoom buttons, the favourite toggle stored in BhajanDb and listed under the
 * favourites row, and the fullscreen and rotation layout. The favourite test calls newProcess
 * between steps, so state must be read back from BhajanDb rather than from objects of an earlier
 * run.
 */
package com.ralrevex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevex.AppTestBase;
import com.ralrevex.BhajanListActivity;
import com.ralrevex.Constants;
import com.ralrevex.R;
import com.ralrevex.data.BhajanDb;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class BhajanLyricsYouTubeActivity2Test extends AppTestBase {

    /**
     * Lyrics of bhajan 101 as the sample data holds them; the share and copy text ends with them.
     */
    private static final String LYRICS = "Jago prabhu jago\nthe sun is rising\nthe birds are singing";

    /** The screen as the other main screen opens a shared link to the video bhajan on Wi-Fi. */
    private ActivityController<BhajanLyricsYouTubeActivity2> open() {
        // Only the side effect matters: the link makes the main screen start the lyrics screen,
        // which startNext then builds.
        Robolectric.buildActivity(MainActivity.class,
                appLink(MainActivity.class, Constants.getBhajanUrl("101", "Wake Up O Lord"))).setup();
        idle();
        return startNext(BhajanLyricsYouTubeActivity2.class);
    }

    private static String player(BhajanLyricsYouTubeActivity2 activity) {
        return ((TextView) activity.findViewById(R.id.player)).getText().toString();
    }

    private static int icon(BhajanLyricsYouTubeActivity2 activity) {
        // Reads which drawable resource the favourite button shows, to tell the filled heart from
        // the outline.
        return shadowOf(((ImageButton) activity.findViewById(R.id.ib_favourite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheLyricsInDarkGrey_playsTheVideo_andSavesTheImage() throws Exception {
        BhajanLyricsYouTubeActivity2 activity = open().get();
        assertEquals("Jago Prabhu", activity.titleView.getText().toString());
        assertEquals(LYRICS, activity.lyricsView.getText().toString());
        assertEquals(Color.DKGRAY, activity.lyricsView.getCurrentTextColor());
        assertEquals("Playing video vid101", player(activity));
        // The image is fetched in the background and saved as bhajan_image_101. The test polls
        // until the file has bytes, then it must match stubs/bhajan_image.png byte for byte.
        File image = app.getFileStreamPath("bhajan_image_101");
        waitFor(() -> image.length() > 0);
        assertArrayEquals(Files.readAllBytes(new File("stubs/bhajan_image.png").toPath()), Files.readAllBytes(image.toPath()));

        // With auto_start_videos off, a newly opened screen only reports the video as ready.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_start_videos", false).commit();
        assertEquals("Video vid101 ready to play", player(open().get()));
    }

    @Test
    public void shareCopyAndZoomButtons() {
        BhajanLyricsYouTubeActivity2 activity = open().get();
        String text = Constants.getHeaderToShare("101", "Wake Up O Lord") + LYRICS;
        // Share goes through a chooser whose wrapped intent carries the header plus the lyrics;
        // copy puts the same text on the clipboard.
        activity.shareButton.performClick();
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        activity.copyButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // On this screen zoom steps are 5 pixels: 20 goes up to 25, and two steps down reach 15.
        // The third step down is refused, so 15 is the floor; at 295 a step up is refused, so 295
        // is the ceiling.
        activity.lyricsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        activity.zoomInButton.performClick();
        assertEquals(25f, activity.lyricsView.getTextSize(), 0.01);
        activity.zoomOutButton.performClick();
        activity.zoomOutButton.performClick();
        activity.zoomOutButton.performClick();
        assertEquals(15f, activity.lyricsView.getTextSize(), 0.01);
        activity.lyricsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 295);
        activity.zoomInButton.performClick();
        assertEquals(295f, activity.lyricsView.getTextSize(), 0.01);
    }

    @Test
    public void favouriteButtonToggles_evenBeforeAnythingLoadedTheFavourites_andTheFavouritesRowListsThem() throws Exception {
        // Keeps the link intent so that the same screen can be rebuilt from it after newProcess.
        Intent link = open().getIntent();
        newProcess();
        // A fresh install's link, or a new process, starts the screen before the main screen loads the favourites.
        BhajanLyricsYouTubeActivity2 activity = Robolectric.buildActivity(BhajanLyricsYouTubeActivity2.class, link).setup().get();
        // Not yet a favourite, so the outline icon shows; one click turns it into a favourite with
        // the filled icon.
        assertEquals(R.drawable.ic_favorite_border, icon(activity));
        activity.favouriteButton.performClick();
        assertEquals(R.drawable.ic_favorite, icon(activity));
        // After another newProcess, BhajanDb still marks 101 as a favourite and a freshly opened
        // screen shows the filled icon, so the click was stored.
        newProcess();
        assertTrue(BhajanDb.getInstance(app).isFavourite("101"));
        assertEquals(R.drawable.ic_favorite, icon(open().get()));

        runDownloader(new Intent());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView categories = main.findViewById(R.id.listView_categories);
        // Row 0 of the main screen's categories is the favourites entry. Its intent names
        // "favourite bhajans", and the list built from it shows only bhajan 101.
        categories.performItemClick(null, 0, 0);
        Intent favourites = nextStartedActivity();
        assertEquals("favourite bhajans", favourites.getStringExtra("category_name_en"));
        BhajanListActivity list = Robolectric.buildActivity(BhajanListActivity.class, favourites).setup().get();
        assertEquals(Collections.singletonList("Wake Up O Lord"), rows(list.findViewById(R.id.lv_bhajans), "title_en"));

        // Clicking again on the earlier activity removes the favourite and restores the outline
        // icon, and a rebuilt favourites list is empty.
        activity.favouriteButton.performClick();
        assertFalse(BhajanDb.getInstance(app).isFavourite("101"));
        assertEquals(R.drawable.ic_favorite_border, icon(activity));
        list = Robolectric.buildActivity(BhajanListActivity.class, favourites).setup().get();
        assertEquals(Collections.emptyList(), rows(list.findViewById(R.id.lv_bhajans), "title_en"));
    }

    @Test
    public void fullscreenHidesTheLyricsPane_andRotationFollowsTheRules() {
        ActivityController<BhajanLyricsYouTubeActivity2> controller = open();
        BhajanLyricsYouTubeActivity2 activity = controller.get();
        View player = activity.findViewById(R.id.player);
        View lyrics = activity.findViewById(R.id.fl_lyrics);
        LinearLayout panes = activity.findViewById(R.id.youTubeLinearLayout);
        // Enters fullscreen, then rotates to landscape; while fullscreen, the panes stay stacked
        // vertically.
        player.performClick();
        assertEquals(View.GONE, lyrics.getVisibility());
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange delivers the landscape configuration to the running activity.
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(LinearLayout.VERTICAL, panes.getOrientation());

        // Leaving fullscreen in landscape shows the lyrics again and puts the panes side by side.
        player.performClick();
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        assertEquals(LinearLayout.HORIZONTAL, panes.getOrientation());
        assertTurnSplitsAndStacks(controller, panes, player, lyrics);
        // After the shared rotation checks, the lyrics pane's layout height must be 0.
        assertEquals(0, lyrics.getLayoutParams().height);
        // Entering and leaving fullscreen once more must still leave both panes shown with height.
        player.performClick();
        player.performClick();
        assertShownWithHeight(player, lyrics);
    }
}
