package com.elbetec.praxis_app.therapies.models;

import android.util.Log;

/**
 * The therapy feed, reloaded when a therapy push arrives. Its server source is not part of this
 * app, so it holds no entries.
 */
public class TherapyFeed {

    private static final String TAG = "TherapyFeed";

    public TherapyFeed() {
    }

    public void reload() {
        Log.d(TAG, "reload: the feed has no source");
    }

    public void clean() {
        Log.d(TAG, "clean");
    }
}
