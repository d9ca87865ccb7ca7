/*
 * Shows a waiting label and polls OVSService until the practice calls, then starts
 * OVSVideoActivity with the room in the "room" extra and finishes. A notification id passed in the
 * intent is cancelled on creation. MyApplication's isOVSLobbyVisible flag is true only between
 * onResume and onPause. A failed wait is only logged: the stream has ended, so the label stays and
 * no further polling happens.
 */
package com.elbetec.praxis_app.videochat.activities;

import common.ServiceLocator;
import common.Strings;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.videochat.server.OVSService;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * The waiting room of the practice's own video consultation. While it is shown, incoming call
 * pushes are not announced (MyApplication.isOVSLobbyVisible); it waits for the practice's call
 * through OVSService and then opens the call.
 */
public class OVSLobbyActivity extends ToolbarActivity {
    private static final String TAG = "OVSLobby";
    public static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("ovs_title"));
        toolbar.setDisplayHomeAsUpEnabled(true);

        // Opened from the call notification: that notification is done.
        int notificationId = getIntent().getIntExtra("notificationId", -1);
        // getIntExtra returns the default -1 when the extra is absent, so nothing is cancelled
        // when the screen was not opened with a notification id.
        if (notificationId != -1) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
        }

        LabelView waitingLbl = new LabelView(this);
        waitingLbl.applyStyles("label.black.centered");
        waitingLbl.setMargin(YogaEdge.ALL, LayoutUtils.dp(24));
        waitingLbl.setText(Strings.get("ovs_lobby_waiting"));
        root.appendChild(waitingLbl);

        // waitForCall emits from a background scheduler; observeOn moves the result to the main
        // thread, where startActivity and finish must run.
        disposables.add(ServiceLocator.getInstance().get(OVSService.class).waitForCall()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(room -> {
                    startActivity(new Intent(this, OVSVideoActivity.class).putExtra("room", room));
                    // Finishing removes the lobby from the back stack, so leaving the call does
                    // not return to an already answered waiting room.
                    finish();
                }, err -> Log.e(TAG, "waiting for the call failed: " + err.getMessage())));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(
                YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume and cleared before super.onPause, so the flag is true only
        // while this screen is in the foreground.
        MyApplication.instance.isOVSLobbyVisible = true;
    }

    @Override
    protected void onPause() {
        MyApplication.instance.isOVSLobbyVisible = false;
        super.onPause();
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }
}
