package com.elbetec.praxis_app.utils;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * Usage events of the app. Firebase Analytics is not part of this build, so the events go to the
 * log only.
 */
public class FirebaseService {

    private static final String TAG = "FirebaseService";

    public FirebaseService(Application application) {
    }

    /**
     * Starts the default FirebaseApp, which FirebaseMessaging needs, from the google-services
     * values in the resources. This build carries none, so a local app without an API key is
     * started instead: Firebase then never contacts a server and push tokens stay empty.
     */
    public void init(Context context) {
        if (FirebaseApp.getApps(context).isEmpty() && FirebaseApp.initializeApp(context) == null) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:0:android:0")
                    .setProjectId("local")
                    .setApiKey("none")
                    .build());
        }
    }

    public void logEvent(String name) {
        logEvent(name, new Bundle());
    }

    public void logEvent(String name, String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        logEvent(name, b);
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }
}
