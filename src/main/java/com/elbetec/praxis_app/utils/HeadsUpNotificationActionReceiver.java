/*
 * Handles a tap on a button of the call notification: the pressed button comes in as an extra from
 * HeadsUpNotificationService, only the receive action starts the lobby, and the cleanup afterwards
 * runs whatever the action was.
 */
package com.elbetec.praxis_app.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;

/**
 * The actions of the video call notification. Each one removes the notification and stops
 * HeadsUpNotificationService; accepting also opens the waiting room.
 */
public class HeadsUpNotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives null; calling equals on the constant then just yields false and
        // falls through to the cleanup.
        String action = intent.getStringExtra(HeadsUpNotificationService.CALL_RESPONSE_ACTION_KEY);
        Log.d(HeadsUpNotificationService.TAG, "call action: " + action);

        if (HeadsUpNotificationService.CALL_RECEIVE_ACTION.equals(action)) {
            Intent lobby = new Intent(context, OVSLobbyActivity.class);
            // NEW_TASK is needed because a receiver's context is no activity; CLEAR_TOP reuses a
            // lobby already on the stack.
            lobby.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            lobby.putExtra("notificationId", HeadsUpNotificationService.VS_NOTIFICATION_ID);
            context.startActivity(lobby);
        }

        // Runs for every action, including null or unknown ones.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(HeadsUpNotificationService.VS_NOTIFICATION_ID);
        context.stopService(new Intent(context, HeadsUpNotificationService.class));
    }
}
