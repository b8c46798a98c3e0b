package com.ralrevex;

import android.util.TypedValue;
import android.view.ScaleGestureDetector;

/**
 * Pinch-zoom handler for BhajanLyricsYouTubeActivity's lyrics view.
 */
public class BhajanLyricsYouTubeActivity$simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{

    final BhajanLyricsYouTubeActivity activity;

    @Override
    public boolean onScale(ScaleGestureDetector scalegesturedetector)
    {
        // Pixel size times the gesture factor, for example 50 px × 0.9 = 45 px. Results at or
        // beyond 15 or 300 leave the size unchanged.
        float f = activity.tv_Lyrics.getTextSize() * scalegesturedetector.getScaleFactor();
        if(f > 15F && f < 300F)
            activity.tv_Lyrics.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        return true;
    }

    public BhajanLyricsYouTubeActivity$simpleOnScaleGestureListener(BhajanLyricsYouTubeActivity bhajanlyricsyoutubeactivity)
    {
        super();
        activity = bhajanlyricsyoutubeactivity;
    }
}
