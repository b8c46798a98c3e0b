/*
 * Shows one bhajan's title and lyrics, with text sizing, sharing, copying and a Facebook like
 * button. onCreate reads every value from the launching intent's extras into fields, and the share
 * intent, the copy action and the Up intent all reuse those fields later. Text size changes come
 * from three places: the zoom-in and zoom-out buttons and a pinch gesture. All three change
 * tv_Lyrics in pixel units and keep the size strictly between 15 and 300. The pinch path goes from
 * onTouch to the ScaleGestureDetector, then to simpleOnScaleGestureListener.onScale.
 */
package com.ralrevex;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.LikeView;
import android.support.v7.widget.ShareActionProvider;

import java.util.Map;

public class BhajanLyricsActivity extends AppCompatActivity implements
        OnTouchListener {

    private final String MY_ACTIVITY = "BhajanLyricsActivity";
    TextView tv_Lyrics;
    TextView tv_TitleHi;
    LikeView like_view;
    ScaleGestureDetector scaleGD;
    String title_hi;
    String lyrics;
    String bhajan_id;
    ZoomControls zoom_controls;
    String lang;
    String category_name_en;
    String category_name_hi;
    String category_id;
    String category_image_url;

    String title_en;

    /**
     * Raw map keyed by language code. onCreate only checks whether a key maps to null; it never
     * reads the stored value.
     */
    Map langs;

    CallbackManager callbackManager;

    /**
     * Builds a plain-text ACTION_SEND intent with the share header and then the lyrics. Call it
     * only after onCreate has filled bhajan_id, title_en and lyrics.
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
     * Up navigation rebuilds the list screen from the category extras this screen received, so the
     * list reopens on the same category and does not start empty.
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
        // Forwards each result to the Facebook CallbackManager so the SDK can finish flows it
        // started from this screen, such as the like button's.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before setContentView inflates the layout that contains the
        // LikeView.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.activity_bhajan_lyrics);
        // Keeps the display awake while this window is shown, so the lyrics stay readable during
        // long reading.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tv_TitleHi = (TextView) findViewById(R.id.tv_TitleHi);
        tv_Lyrics = (TextView) findViewById(R.id.tv_Lyrics);
        like_view = (LikeView) findViewById(R.id.like);
        zoom_controls = (ZoomControls) findViewById(R.id.zoom_controls);

        // Every field below comes from these extras, and a missing key gives null.
        Bundle bundle = getIntent().getExtras();

        this.title_hi = bundle.getString("title_hi");
        this.lyrics = bundle.getString("lyrics");
        this.bhajan_id = bundle.getString("bhajan_id");
        this.title_en = bundle.getString("title_en");
        category_name_en = bundle.getString("category_name_en");
        category_name_hi = bundle.getString("category_name_hi");
        category_id = bundle.getString("category_id");
        category_image_url = bundle.getString("image_url");

        // Offline, the like button is removed from the layout with GONE rather than left without
        // an object to like.
        if (Connectivity.isConnected(getApplicationContext())) {
            like_view.setObjectIdAndType(Constants.getBhajanUrl(bhajan_id, title_en),
                    LikeView.ObjectType.PAGE);
        } else {
            like_view.setVisibility(View.GONE);
        }

        tv_TitleHi.setText(title_hi);
        tv_Lyrics.setText(lyrics);
        // The touch listener returns true, so it consumes every touch on the lyrics. Pinch events
        // are fed to scaleGD from there.
        tv_Lyrics.setOnTouchListener(this);
        scaleGD = new ScaleGestureDetector(this, new simpleOnScaleGestureListener(this));

        lang = bundle.getString("lang");
        langs = Constants.getAvailableLangs();

        // This sets a first title. The language check below then sets the title that stays.
        setTitle(title_hi);
        // A language that is not in the map gets the bundled font on the title and lyrics, and the
        // window title uses the English name.
        if (langs.get(lang) == null) {
            Typeface khadiFont = Typeface.createFromAsset(getAssets(),
                    "fonts/DroidIndia.ttf");

            tv_Lyrics.setTypeface(khadiFont);
            tv_TitleHi.setTypeface(khadiFont);

            setTitle(title_en);
        } else {
            setTitle(title_hi);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The view count update runs on a new background thread so it does not block onCreate on
        // the UI thread. Its result is not awaited or checked.
        if (Connectivity.isConnected(this)) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Constants.update_bhajan_count(BhajanLyricsActivity.this, bhajan_id);
                }
            });
            t.start();
        }
        zoom_controls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // currentFontSize + 10
                float currentFontSize = tv_Lyrics.getTextSize();

                // The bounds are exclusive. At 40px a click gives 50px, but at 295px the new size
                // 305px fails the test and nothing changes.
                if (currentFontSize + 10 > 15 && currentFontSize + 10 < 300) {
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

                // At 25px the new size would be 15px, which is not above 15, so the size stays. At
                // 60px it drops to 50px.
                if (currentFontSize - 10 > 15 && currentFontSize - 10 < 300) {
                    tv_Lyrics.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            currentFontSize - 10);
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_bhajan_lyrics, menu);

        MenuItem actionShareItem = menu.findItem(R.id.menu_item_share);

        // The share provider is attached only when the inflated item is a SupportMenuItem. The
        // share text is fixed when the menu is created.
        if (actionShareItem instanceof SupportMenuItem) {
            mShareActionProvider = new ShareActionProvider(
                    MenuItemCompat.getActionView(actionShareItem).getContext());

            mShareActionProvider.setShareIntent(getDefaultIntent());
            ((SupportMenuItem) actionShareItem)
                    .setSupportActionProvider(mShareActionProvider);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled;
        int itemId = item.getItemId();

        // Copying uses the same header plus lyrics text as sharing, through the older text-only
        // ClipboardManager API.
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

        // DOWN starts the detector's gesture. MOVE reaches the detector only when two or more
        // fingers are down, and then the parent is blocked from taking the gesture as a scroll. UP
        // gives scrolling back to the parent.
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
     * Static nested class that holds an explicit reference to the activity so it can resize
     * tv_Lyrics.
     */
    public static class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final BhajanLyricsActivity activity;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The new size is the current size times the pinch factor. For example, 100px × 1.2
            // gives 120px, which is applied. A result of 15px or less, or 300px or more, is
            // ignored.
            float size = activity.tv_Lyrics.getTextSize() * detector.getScaleFactor();
            if(size > 15F && size < 300F)
                activity.tv_Lyrics.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            return true;
        }

        public simpleOnScaleGestureListener(BhajanLyricsActivity activity) {
            this.activity = activity;
        }
    }
}
