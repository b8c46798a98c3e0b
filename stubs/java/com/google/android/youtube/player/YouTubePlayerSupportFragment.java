// Stand-in for the YouTube Android Player API's support fragment (see YouTubePlayer.java): a
// fragment whose view is the stand-in YouTubePlayerView.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new YouTubePlayerView(inflater.getContext());
    }

    /**
     * This call needs the view to exist already, whereas the API's fragment also accepts earlier
     * calls.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        ((YouTubePlayerView) getView()).initialize(developerKey, listener);
    }
}
