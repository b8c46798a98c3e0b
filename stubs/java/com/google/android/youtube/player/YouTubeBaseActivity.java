// Stand-in for the YouTube Android Player API's base activity (see YouTubePlayer.java): a plain
// Activity, since the stand-in player needs no service connection.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
