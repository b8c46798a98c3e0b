// Stand-in for the YouTube Android Player API's player view (see YouTubePlayer.java). It plays
// nothing: it initialises at once and shows which video it was asked to play or cue. A tap on it
// toggles fullscreen, as the real player's fullscreen button does.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinHeight(200);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Ignores the key and always succeeds at once, whereas the API's view initialises
        // asynchronously and can fail.
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private class Player implements YouTubePlayer, View.OnClickListener {
        private OnFullscreenListener fullscreenListener;
        private boolean fullscreen;

        /**
         * Ignores the flag, whereas the API's player changes its fullscreen handling by it.
         */
        @Override
        public void addFullscreenControlFlag(int flag) {
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
            setOnClickListener(this);
        }

        @Override
        public void loadVideo(String videoId) {
            setText("Playing video " + videoId);
        }

        @Override
        public void cueVideo(String videoId) {
            setText("Video " + videoId + " ready to play");
        }

        @Override
        public void onClick(View view) {
            fullscreen = !fullscreen;
            fullscreenListener.onFullscreen(fullscreen);
        }
    }
}
