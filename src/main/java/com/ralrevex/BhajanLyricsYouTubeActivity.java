/*
 * Shows a bhajan's lyrics next to an embedded YouTube player. It supports the same zoom, pinch,
 * share, copy and like features as the lyrics-only screen. onCreate reads the intent extras into
 * fields and starts the player fragment's initialization. The player calls back into this
 * activity: initialization success loads or cues the video and registers the activity as the
 * fullscreen listener. onFullscreen, onConfigurationChanged and the end of onCreate all edit the
 * player view's layout params in place. They split the screen in half side by side in landscape,
 * and stack the player and lyrics in portrait.
 */
package com.ralrevex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.LikeView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import android.support.v7.widget.ShareActionProvider;

import java.util.Map;

/**
 * Acts as the player's initialization listener, its fullscreen listener and the lyrics' touch
 * listener. Each of these callbacks reads fields that onCreate sets.
 */
public class BhajanLyricsYouTubeActivity extends AppCompatActivity implements
        YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener,
        OnTouchListener {

    private final String MY_ACTIVITY = "BhajanLyricsYouTube";
    private YouTubePlayerSupportFragment youTubePlayerFragment;
    TextView tv_Lyrics;
    LikeView like_view;
    ScaleGestureDetector scaleGD;
    /**
     * Assigned in onCreate, but player initialization reads the key from Constants directly.
     */
    String api_key;
    String lyrics;
    /**
     * ID passed to the player's loadVideo or cueVideo once initialization succeeds.
     */
    String external_video_id;
    String media_type;
    String bhajan_id;
    String category_name_en;
    String category_name_hi;
    String category_id;
    String category_image_url;
    String title_en;

    ZoomControls zoom_controls;
    CallbackManager callbackManager;

    /**
     * Plain-text share intent made of the header and then the lyrics. It is valid only after
     * onCreate has set bhajan_id, title_en and lyrics.
     */
    private Intent getDefaultIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, Constants.getHeaderToShare(bhajan_id, title_en) + lyrics);
        intent.setType("text/plain");

        return intent;
    }

    private ShareActionProvider mShareActionProvider;

    /**
     * Up returns to the list screen with the same category extras, so the list reopens on the
     * category the user came from.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Intent parentIntent = new Intent(this, BhajanListActivity.class);
        parentIntent.putExtra("category_name_en", category_name_en);
        parentIntent.putExtra("category_name_hi", category_name_hi);
        parentIntent.putExtra("category_id", category_id);
        parentIntent.putExtra("image_url", category_image_url);
        return parentIntent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the Facebook SDK handle results of activities it launched, such as the like
        // button's flow.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On a rotation, rearranges the player and the lyrics ScrollView using the current display
     * size. It depends on youTubePlayerFragment, which onCreate sets.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LinearLayout all_linear_layout = (LinearLayout) findViewById(R.id.all_linear_layout);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        Log.i(MY_ACTIVITY, "Width : " + width + " height : " + height);

        // The player view's existing params object is changed in place, not replaced.
        ViewGroup.LayoutParams params = youTubePlayerFragment.getView().getLayoutParams();
        // In landscape the layout becomes horizontal and each side gets half the width. On a
        // 1920px-wide display the player and ScrollView are each 960px wide and fill the height.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i(MY_ACTIVITY, "ORIENTATION_LANDSCAPE");
            all_linear_layout.setOrientation(LinearLayout.HORIZONTAL);
            params.width = width / 2;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(width / 2, LinearLayout.LayoutParams.MATCH_PARENT));
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i(MY_ACTIVITY, "ORIENTATION_PORTRAIT");
            all_linear_layout.setOrientation(LinearLayout.VERTICAL);
            params.width = width;
            params.height = 0; // so that scrollView can grab enough space
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(width, 0, 1));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before the layout containing the LikeView is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.activity_youtube_bhajan_lyrics);
        tv_Lyrics = (TextView) findViewById(R.id.tv_Lyrics);
        like_view = (LikeView) findViewById(R.id.like);
        zoom_controls = (ZoomControls) findViewById(R.id.zoom_controls);

        // Keeps the screen on while the video and lyrics are shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle bundle = getIntent().getExtras();

        String title_hi = bundle.getString("title_hi");
        lyrics = bundle.getString("lyrics");
        bhajan_id = bundle.getString("bhajan_id");
        title_en = bundle.getString("title_en");
        external_video_id = bundle.getString("external_video_id");
        media_type = bundle.getString("media_type");
        category_name_en = bundle.getString("category_name_en");
        category_name_hi = bundle.getString("category_name_hi");
        category_id = bundle.getString("category_id");
        category_image_url = bundle.getString("image_url");

        // The like target is the bhajan's page address built from its ID and English title. It is
        // set whether or not the device is online.
        like_view.setObjectIdAndType(Constants.getBhajanUrl(bhajan_id, title_en),
                LikeView.ObjectType.PAGE);

        tv_Lyrics.setText(lyrics);
        // The listener consumes all touches on the lyrics and feeds pinch gestures to scaleGD.
        tv_Lyrics.setOnTouchListener(this);
        scaleGD = new ScaleGestureDetector(this, new simpleOnScaleGestureListener(this));

        // Getting the Google API Key
        api_key = Constants.getGoogleKey();
        String lang = bundle.getString("lang");

        Map langs = Constants.getAvailableLangs();
        // A language that is not in the map gets the bundled font and the English title. The code
        // also tries to apply that font to the action bar's title view.
        if (langs.get(lang) == null) {
            setTitle(title_en);
            Typeface khadiFont = Typeface.createFromAsset(getAssets(),
                    "fonts/DroidIndia.ttf");
            tv_Lyrics.setTypeface(khadiFont);

            // In case this is not reflected in the actionBar.
            int actionBarTitleId = 0;
            // The title view is found by the platform's resource name. If the lookup or the
            // TextView cast fails, the exception is only logged and the title keeps its default
            // typeface.
            try {
                actionBarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
                TextView actionBarTitle = (TextView) findViewById(actionBarTitleId);
                actionBarTitle.setTypeface(khadiFont);
            } catch (Exception e) {
                Log.e(MY_ACTIVITY, "Failed to obtain action bar title reference");
            }
        } else {
            setTitle(title_hi);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Initializing the YouTube player fragment
        youTubePlayerFragment = (YouTubePlayerSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);
        // Initialization is asynchronous. The result arrives later in onInitializationSuccess or
        // onInitializationFailure on this activity.
        youTubePlayerFragment.initialize(Constants.getGoogleKey(), this);

        LinearLayout all_linear_layout = (LinearLayout) findViewById(R.id.all_linear_layout);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        Display display = getWindowManager().getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();

        ViewGroup.LayoutParams params = youTubePlayerFragment.getView().getLayoutParams();
        // Only landscape is adjusted at startup, with the same half-and-half split as
        // onConfigurationChanged. In portrait the inflated layout's sizes stay as they are.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i(MY_ACTIVITY, "ORIENTATION_LANDSCAPE");
            all_linear_layout.setOrientation(LinearLayout.HORIZONTAL);
            params.width = width / 2;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(width / 2, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        zoom_controls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // currentFontSize + 10
                float currentFontSize = tv_Lyrics.getTextSize();

                // The bounds are exclusive. At 290px a zoom-in would give 300px, which fails the
                // test, so the size stays.
                if(currentFontSize + 10 > 15 && currentFontSize + 10 < 300 ) {
                    tv_Lyrics.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            currentFontSize + 10);
                }
            }
        });

        zoom_controls.setOnZoomOutClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // currentFontSize - 10
                float currentFontSize = tv_Lyrics.getTextSize();

                // At 24px a zoom-out would give 14px, which is below the 15px floor, so the click
                // is ignored.
                if(currentFontSize - 10 > 15 && currentFontSize - 10 < 300 ) {
                    tv_Lyrics.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            currentFontSize - 10);
                }
            }
        });
        // The count update runs on a separate thread only when connected, so onCreate does not
        // wait on it.
        if (Connectivity.isConnected(getApplicationContext())) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    Constants.update_bhajan_count(BhajanLyricsYouTubeActivity.this, bhajan_id);
                }
            });
            t.start();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_bhajan_lyrics, menu);

        MenuItem actionShareItem = menu.findItem(R.id.menu_item_share);

        // The share provider is wired in only when the item is a SupportMenuItem. The share text
        // is fixed when the menu is built.
        if (actionShareItem instanceof SupportMenuItem) {
            mShareActionProvider = new ShareActionProvider(
                    MenuItemCompat.getActionView(actionShareItem).getContext());

            mShareActionProvider.setShareIntent(getDefaultIntent());

            ((SupportMenuItem) actionShareItem)
                    .setSupportActionProvider(mShareActionProvider);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called by the player because of the custom-layout fullscreen flag, so this activity must
     * resize the views itself.
     */
    @Override
    public void onFullscreen(boolean isFullScreen) {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        ViewGroup.LayoutParams params = youTubePlayerFragment.getView().getLayoutParams();
        // Entering fullscreen hides the lyrics and makes the player fill its parent both ways.
        if (isFullScreen) {
            scrollView.setVisibility(View.GONE);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {

            // Leaving fullscreen shows the lyrics again and restores the size the current
            // orientation needs. In landscape that is half the width at full height. In portrait
            // it is full width with height 0, as in onConfigurationChanged.
            scrollView.setVisibility(View.VISIBLE);

            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = width / 2;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                params.width = width;
                params.height = 0; // so that scrollView can grab enough space
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult result) {
        // The failure reason in result is not examined. The user only sees a short toast, and the
        // lyrics stay usable.
        Toast.makeText(this, "Failed to load video", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {

        // With this flag the player leaves layout changes on entering and leaving fullscreen to
        // onFullscreen.
        player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
        player.setOnFullscreenListener(this);

        // A restored player keeps its own state, so the video is set only on a fresh start.
        if (!wasRestored) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference defaults to true, so without a saved setting the video loads and
            // starts playing. When the setting is false, cueVideo only prepares the video and
            // waits for the user to press play.
            boolean auto_start = settings.getBoolean("auto_start_videos", true);

            if (auto_start) {
                player.loadVideo(external_video_id);
            } else {
                player.cueVideo(external_video_id);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled;
        int itemId = item.getItemId();

        // Copies the same header plus lyrics text used for sharing and confirms it with a toast.
        if (itemId == R.id.menu_item_copy) {

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(Constants.getHeaderToShare(bhajan_id, title_en) + lyrics);
            Toast.makeText(this, "copied to clipboard", Toast.LENGTH_SHORT).show();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // DOWN starts the detector's gesture. MOVE with two or more fingers blocks the parent from
        // scrolling and feeds the detector. UP hands scrolling back to the parent.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scaleGD.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    scaleGD.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Allow ScrollView to intercept touch events.
                view.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        // Handle TextView's touch events.
        return true;
    }

    /**
     * Static nested class that holds the activity explicitly so it can resize tv_Lyrics.
     */
    public static class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final BhajanLyricsYouTubeActivity activity;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The new size is the current size times the scale factor. For example, 200px × 0.9
            // gives 180px, which is applied. A size outside the open range 15 to 300 is dropped.
            float size = activity.tv_Lyrics.getTextSize() * detector.getScaleFactor();
            if(size > 15F && size < 300F)
                activity.tv_Lyrics.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            return true;
        }

        public simpleOnScaleGestureListener(BhajanLyricsYouTubeActivity activity) {
            this.activity = activity;
        }
    }
}
