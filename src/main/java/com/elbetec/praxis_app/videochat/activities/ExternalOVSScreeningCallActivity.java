package com.elbetec.praxis_app.videochat.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elbetec.praxis_app.core.activities.ToolbarActivity;

/**
 * An accepted call of the browser-based video consultation: closes the call notification
 * ("notificationId") and opens the call page ("external_vs_url", built with the TAN
 * "external_vs_token") in the browser.
 */
public class ExternalOVSScreeningCallActivity extends ToolbarActivity {
    private static final String TAG = "ExternalOVS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int notificationId = getIntent().getIntExtra("notificationId", -1);
        if (notificationId != -1) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
        }
        String url = getIntent().getStringExtra("external_vs_url");
        if (url != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "no browser for the video consultation");
            }
        }
        finish();
    }
}
