/*
 * Shows a bhajan's title and lyrics next to an embedded YouTube player, with buttons to share,
 * copy, zoom and mark the bhajan as a favourite. onCreate reads the bhajan from the intent extras,
 * wires the buttons, starts player initialization and sets the first split of the screen between
 * player and lyrics. The shared fullScreen flag links onFullscreen and onConfigurationChanged:
 * while it is set, orientation changes leave the layout alone, and leaving fullscreen calls
 * onConfigurationChanged to rebuild the split. Lyrics text size is kept in pixels and changed both
 * by the zoom buttons and by pinch gestures, which onTouch passes to a ScaleGestureDetector.
 */
package com.ralrevex.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevex.Connectivity;
import com.ralrevex.Constants;
import com.ralrevex.R;
import com.ralrevex.data.BhajanDb;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * The activity registers itself as the lyrics view's touch listener, the player's initialization
 * listener and the player's fullscreen listener, so all of those callbacks land in the methods
 * below.
 */
public class BhajanLyricsYouTubeActivity2 extends YouTubeBaseActivity implements View.OnTouchListener, YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener {
    String titleEn;
    TextView titleView;
    TextView lyricsView;
    AppCompatImageButton copyButton;
    AppCompatImageButton shareButton;
    AppCompatImageButton zoomInButton;
    AppCompatImageButton zoomOutButton;
    AppCompatImageButton favouriteButton;
    ScaleGestureDetector gestureDetector;
    /**
     * These fields are filled from the intent extras in onCreate; bhajanId and titleEn also build
     * the share and copy header and key the favourites lookups.
     */
    String lyrics;
    String bhajanId;
    String externalVideoId;
    String mediaType;
    String categoryNameEn;
    String categoryNameHi;
    String categoryId;
    String imageUrl;

    /**
     * Assigned in onCreate; onFullscreen and onConfigurationChanged read its layout params, so
     * they rely on onCreate having run first.
     */
    private YouTubePlayerView youTubePlayerView;
    private final String TAG="BhajanLyricsYouTubeActivity2";


    /**
     * The share text is the header from Constants followed by the lyrics, the same text the copy
     * button puts on the clipboard.
     */
    private Intent createShareIntent() {
        // The header is joined directly to the lyrics with no separator, and a null lyrics extra
        // would be appended as the text "null" by Java string concatenation.
        String text = Constants.getHeaderToShare(bhajanId, titleEn) + lyrics;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");

        return shareIntent;
    }

    /**
     * Each scale event multiplies the current pixel size, so steps compound: 40px at factor 1.1
     * becomes 44px. Only sizes strictly between 15 and 300 are applied; a step outside that range
     * is dropped and the size stays at the last accepted value.
     */
    public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float size = lyricsView.getTextSize() * detector.getScaleFactor();
            if (size > 15 && size < 300) {
                lyricsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }

            // Returning true even when the size was rejected tells the detector the movement was
            // handled, so a rejected step is discarded instead of being added into the next scale
            // factor.
            return true;
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // The failure reason in result is not inspected; the user only sees a short toast and the
        // player stays empty.
        Toast.makeText(this, "Failed to load video", Toast.LENGTH_SHORT).show();
    }


    /**
     * FULLSCREEN_FLAG_CUSTOM_LAYOUT means the player does not resize itself when entering
     * fullscreen, which is why onFullscreen hides the lyrics and resizes the player view by hand.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        //To control the player
        player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
        //To get event call back for full screen mode
        player.setOnFullscreenListener(this);
        //To load and play video on player
        if (!wasRestored) {

            //Getting SharedPreferences object, for fetching auto_start_videos from Shared Preferences

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference defaults to true, so videos play at once unless the user turned
            // auto-start off. The enclosing wasRestored check skips loading after a restore, so
            // playback is not restarted from the beginning.
            boolean auto_start = sharedPref.getBoolean("auto_start_videos", true);

            //either load and play the video, or only cue it without playing
            if (auto_start) {
                // loadVideo starts playback, while cueVideo only prepares the video and waits for
                // the user to press play.
                player.loadVideo(externalVideoId);
            } else {
                player.cueVideo(externalVideoId);
            }
        }
    }


    /**
     * Written only in onFullscreen and read in onConfigurationChanged, where a true value skips
     * the orientation layout.
     */
    boolean fullScreen = false;


    //event callback for full screen mode

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // The flag must be updated before onConfigurationChanged is called below, or that call
        // would return early while still seeing the old fullscreen value.
        fullScreen = isFullscreen;
        FrameLayout flLyrics = (FrameLayout) findViewById(R.id.fl_lyrics);
        ViewGroup.LayoutParams playerViewParams = youTubePlayerView.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();

        // The display size is only logged in this method; the fullscreen sizing uses MATCH_PARENT
        // instead.
        int width = display.getWidth();
        int height = display.getHeight();

        Log.i(TAG, "Device Width : " + width + ", Device Height : " + height);

        if (isFullscreen) {
            //FULL SCREEN
            Log.i(TAG, "FULL SCREEN ON");
            // Removing the lyrics frame leaves the player as the only child, so MATCH_PARENT lets
            // it cover the whole layout.
            flLyrics.setVisibility(View.GONE);
            playerViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playerViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            //Hide Status Bar
            View decorView = getWindow().getDecorView();
            // With IMMERSIVE_STICKY added, the status and navigation bars stay hidden, and a swipe
            // only shows them for a moment before they hide again.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            //NOT FULL SCREEN

            Log.i(TAG, "FULL SCREEN OFF");

            //UN-Hide Status Bar
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);

            // The lyrics pane and system bars are restored here, and the player gets back the
            // split that a turn to the current orientation makes.
            flLyrics.setVisibility(View.VISIBLE);
            Log.i(TAG, "fl_lyrics set to visible");
            onConfigurationChanged(getResources().getConfiguration());


        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // In fullscreen the split is not rebuilt, so rotating the device does not bring the lyrics
        // pane back; onFullscreen rebuilds it on exit.
        if (fullScreen) return;

        LinearLayout mLayout = (LinearLayout) findViewById(R.id.youTubeLinearLayout);
        FrameLayout flLyrics = (FrameLayout) findViewById(R.id.fl_lyrics);

        Display display = getWindowManager().getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();

        Log.i(TAG, "Width : " + width + " height : " + height);

        ViewGroup.LayoutParams playerViewParams = youTubePlayerView.getLayoutParams();

        LinearLayout.LayoutParams linearParams = null;

        // In landscape the layout runs side by side and the player and lyrics frame each get half
        // the display width, e.g. 1920px wide gives 960px to each, both at full height.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i(TAG, "ORIENTATION_LANDSCAPE");
            mLayout.setOrientation(LinearLayout.HORIZONTAL);

            int widthOfPlayer = width / 2;
            int heightOfPlayer = LinearLayout.LayoutParams.MATCH_PARENT;

            linearParams = new LinearLayout.LayoutParams(widthOfPlayer, heightOfPlayer);
            playerViewParams.width = widthOfPlayer;
            playerViewParams.height = heightOfPlayer;

            linearParams = new LinearLayout.LayoutParams(widthOfPlayer, heightOfPlayer);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i(TAG, "ORIENTATION_PORTRAIT");
            mLayout.setOrientation(LinearLayout.VERTICAL);

            int widthOfPlayer = width;
            int heightOfPlayer = LinearLayout.LayoutParams.WRAP_CONTENT;

            linearParams = new LinearLayout.LayoutParams(widthOfPlayer, heightOfPlayer);
            playerViewParams.width = widthOfPlayer;
            playerViewParams.height = heightOfPlayer;

            widthOfPlayer = width;
            heightOfPlayer = 0;
            // In portrait the lyrics frame gets height 0 with weight 1, so it fills whatever
            // vertical space is left below the full-width, wrap-content player.
            linearParams = new LinearLayout.LayoutParams(
                    widthOfPlayer,
                    heightOfPlayer, 1);
        } else {
            // For any other orientation value the current layout is kept unchanged.
            return;
        }
        flLyrics.setLayoutParams(linearParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bhajan_lyrics_you_tube2);

        titleView = (TextView) findViewById(R.id.bhajan_title_hi);
        titleView.setTextColor(Color.DKGRAY);
        lyricsView = (TextView) findViewById(R.id.bhajan_lyrics);
        lyricsView.setTextColor(Color.DKGRAY);

        shareButton = (AppCompatImageButton) findViewById(R.id.ib_share);
        copyButton = (AppCompatImageButton) findViewById(R.id.ib_copy);
        zoomInButton = (AppCompatImageButton) findViewById(R.id.ib_zoom_in);
        zoomOutButton = (AppCompatImageButton) findViewById(R.id.ib_zoom_out);
        favouriteButton = (AppCompatImageButton) findViewById(R.id.ib_favourite);
        // Keeps the display awake while this activity is in the foreground, for reading or
        // watching without the screen turning off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The activity must be started with extras; if there are none, getExtras returns null and
        // the next line throws.
        Bundle extras = getIntent().getExtras();
        String titleHi = extras.getString("title_hi");
        lyrics = extras.getString("lyrics");
        bhajanId = extras.getString("bhajan_id");
        titleEn = extras.getString("title_en");
        externalVideoId = extras.getString("external_video_id");
        mediaType = extras.getString("media_type");
        categoryNameEn = extras.getString("category_name_en");
        categoryNameHi = extras.getString("category_name_hi");
        categoryId = extras.getString("category_id");
        imageUrl = extras.getString("image_url");

        lyricsView.setText(lyrics);
        titleView.setText(titleHi);
        // Routing lyrics touches through onTouch is what lets pinch gestures reach the gesture
        // detector created next.
        lyricsView.setOnTouchListener(this);

        gestureDetector = new ScaleGestureDetector(this, new PinchZoomListener());

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = createShareIntent();
                startActivity(Intent.createChooser(intent, "Share with..."));
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText(
                        "Bhajan Ganga",
                        Constants.getHeaderToShare(bhajanId, titleEn) + lyrics
                );
                clipboardManager.setPrimaryClip(clip);
                Toast.makeText(BhajanLyricsYouTubeActivity2.this,
                        "copied to clipboard",
                        Toast.LENGTH_SHORT).show();
            }
        });

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press adds 5px, applied only while the result stays strictly between 10 and
                // 300, e.g. 295px becomes 300px and is rejected, leaving 295px.
                float size = lyricsView.getTextSize() + 5;
                if (size > 10 && size < 300) {
                    lyricsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press removes 5px under the same bounds, so 15px becomes 10px and is
                // rejected; the button's lower bound is 10 while pinch stops at 15.
                float size = lyricsView.getTextSize() - 5;
                if (size > 10 && size < 300) {
                    lyricsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        });

        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BhajanDb bhajanDb = BhajanDb.getInstance(BhajanLyricsYouTubeActivity2.this);
                // The stored state is read on every click and flipped, and the icon is set to
                // match the new state, so the button stays in step with the database.
                if (bhajanDb.isFavourite(bhajanId)) {
                    bhajanDb.removeFavourite(bhajanId);
                    favouriteButton.setImageResource(R.drawable.ic_favorite_border);
                } else {
                    bhajanDb.addFavourite(bhajanId);
                    favouriteButton.setImageResource(R.drawable.ic_favorite);
                }
            }
        });


        youTubePlayerView = (YouTubePlayerView) findViewById(R.id.player);
        // initialize the player with the YouTube API key
        youTubePlayerView.initialize(Constants.getGoogleKey(), this);

        LinearLayout mLayout = (LinearLayout) findViewById(R.id.youTubeLinearLayout);
        FrameLayout flLyrics = (FrameLayout) findViewById(R.id.fl_lyrics);

        Display display = getWindowManager().getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();

        ViewGroup.LayoutParams playerViewParams = youTubePlayerView.getLayoutParams();

        Configuration newConfig = getResources().getConfiguration();
        // Only landscape is adjusted at creation, using the same half-width split as
        // onConfigurationChanged; in portrait the layout from the XML file is kept as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i(TAG, "ORIENTATION_LANDSCAPE");
            mLayout.setOrientation(LinearLayout.HORIZONTAL);

            int widthOfPlayer = width / 2;
            int heightOfPlayer = LinearLayout.LayoutParams.MATCH_PARENT;

            playerViewParams.width = widthOfPlayer;
            playerViewParams.height = heightOfPlayer;

            LinearLayout.LayoutParams linearParams =
                    new LinearLayout.LayoutParams(widthOfPlayer, heightOfPlayer);

            flLyrics.setLayoutParams(linearParams);

        }

        // download image if network exists
        if (Connectivity.isConnected(getApplicationContext())) {

            // The download runs on a separate thread to keep network work off the main thread. It
            // is only started when the device was connected at creation, and nothing here waits
            // for its result.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Constants.downloadBhajanImage(BhajanLyricsYouTubeActivity2.this, bhajanId);
                }
            }).start();
        }
        // Sets the initial icon from the stored favourite state; the click listener above keeps it
        // updated afterwards.
        if (BhajanDb.getInstance(this).isFavourite(bhajanId)) {
            favouriteButton.setImageResource(R.drawable.ic_favorite);
        } else {
            favouriteButton.setImageResource(R.drawable.ic_favorite_border);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.bhajan_lyrics, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector only gets ACTION_DOWN and multi-finger ACTION_MOVE events. Single-finger
        // moves, up, cancel and other actions such as a second finger going down all return
        // without reaching it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "ACTION_DOWN");
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    // While two or more fingers move, ancestors of the lyrics view are asked not
                    // to intercept, so the pinch is not taken over as a scroll; the request is
                    // cleared again on up or cancel.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.getParent().requestDisallowInterceptTouchEvent(false);
                Log.i(TAG, "ACTION_UP|ACTION_CANCEL");
                return true;
            default:
                // Do Nothing
                return true;
        }
        gestureDetector.onTouchEvent(event);
        // The listener returns true on every path, so the lyrics view consumes all touches it
        // receives.
        return true;
    }


}
