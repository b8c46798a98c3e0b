// Stand-in for the YouTube Android Player API's initialisation result (see YouTubePlayer.java).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /**
     * This is the only value, whereas the API's enum has many more.
     */
    SERVICE_MISSING
}
