package com.ralrevex;

import android.util.TypedValue;
import android.view.ScaleGestureDetector;

/**
 * Pinch-zoom handler for BhajanLyricsActivity's lyrics view.
 */
public class BhajanLyricsActivity$simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{

    final BhajanLyricsActivity activity;

    @Override
    public boolean onScale(ScaleGestureDetector scalegesturedetector)
    {
        // The current pixel size is scaled by the gesture factor, for example 40 px × 1.1 = 44 px.
        // Results outside 15 to 300 are dropped.
        float f = activity.tv_Lyrics.getTextSize() * scalegesturedetector.getScaleFactor();
        if(f > 15F && f < 300F)
            activity.tv_Lyrics.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        return true;
    }

    public BhajanLyricsActivity$simpleOnScaleGestureListener(BhajanLyricsActivity bhajanlyricsactivity)
    {
        super();
        activity = bhajanlyricsactivity;
    }
}
