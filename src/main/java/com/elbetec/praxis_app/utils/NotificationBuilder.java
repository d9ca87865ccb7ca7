/*
 * Posts app notifications that accumulate. Each notify call adds its message to a list and reposts
 * the single id 100500: one message shows as big text, several as an inbox-style group summary
 * with a count. The list lives in the shared getInstance object until clearMessages empties it. A
 * tap opens the given intent, or MainActivity, through a back stack of its parent activities. The
 * channel is created on first use only, so the sound and vibration flags of that first call decide
 * its behaviour.
 */
package com.elbetec.praxis_app.utils;

import common.Strings;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class NotificationBuilder {
    private static final String TAG = "NotificationBuilder";
    static NotificationBuilder instance;

    private static final String NOTIFICATION_CHANNEL_ID = "my_notification_channel";

    public static long[] VIBRATION_PATTERN = new long[]{200, 200, 200};

    private static Object lock = new Object();


    public NotificationBuilder() {
        this.messages = new ArrayList<>();

    }

    /**
     * Grows with every notify call and is reset only by clearMessages.
     */
    private List<String> messages;

    public void notify(String msg, Intent intent, Context context) {
        this.notify(context.getString(R.string.app_name), msg, intent, context);
    }

    public void notify(String title, String msg, Intent intent, Context context) {
        // Sound and vibration default to on; they matter only if this call creates the channel.
        this.notify(title, msg, intent, context, true, true);
    }

    public void notify(String title, String msg, Intent intent, Context context, boolean playSound, boolean vibrate) {

        String channelId = NOTIFICATION_CHANNEL_ID;

        this.messages.add(msg);
        if (intent == null) {
            // With no intent given, MainActivity is opened, clearing activities above an existing
            // instance.
            intent = createIntent(context);
        }

        intent.setAction("hello.android.developers");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The back stack adds the declared parent activities of the intent's target, so navigating
        // up passes through them.
        stackBuilder.addNextIntentWithParentStack(intent);
        intent.putExtra("extra_navigation_type", "navigation_up");

        // The request code is the current time truncated to int, so each call gets its own
        // PendingIntent. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

        Log.d(TAG, "notis: " + messages.toString());
        // For example, three stored messages give three inbox lines, the summary "3 " plus the
        // localized word, the number 3, and the latest msg as the expanded title.
        if (messages.size() == 1) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(msg);

            mBuilder.setStyle(style);
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            // Moves events into the expanded layout
            for (String eachMessage : messages) {
                inboxStyle.addLine(eachMessage);
            }

            inboxStyle.setSummaryText(messages.size() + " " + Strings.getString("notification_message_name")).setBigContentTitle(msg);

            mBuilder.setGroup("praxis_app");
            mBuilder.setGroupSummary(true);
            //Number of new notifications
            mBuilder.setNumber(messages.size());

            mBuilder.setStyle(inboxStyle);
        }

        mBuilder.setColor(context.getResources().getColor(R.color.teal_g));
        mBuilder.setSmallIcon(R.drawable.ic_notification_basic);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(msg);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelName = Strings.getString("app_name");

        // An existing channel is reused unchanged, so later playSound and vibrate values do not
        // affect it.
        NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelId);
        if (mChannel == null) {
            Log.d(TAG, "creating notification channel");
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            mChannel =
                    new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription("");
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (vibrate) {
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(VIBRATION_PATTERN);
            }

            if (playSound) {
                mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            }
            mNotificationManager.createNotificationChannel(mChannel);
        }


            // The fixed id replaces the previously posted notification instead of adding a new
            // one.
            mNotificationManager.notify(100500, mBuilder.build());


    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Lazily created shared instance; injectInstance can replace it.
     */
    public static NotificationBuilder getInstance() {
        if (instance == null) {
            instance = new NotificationBuilder();
        }
        return instance;
    }

    public static void injectInstance(NotificationBuilder realInstance) {
        instance = realInstance;
    }

    /**
     * Starts a new list, so the next notify shows the single big-text style again.
     */
    public void clearMessages() {
        this.messages = new ArrayList<>();
    }
}
