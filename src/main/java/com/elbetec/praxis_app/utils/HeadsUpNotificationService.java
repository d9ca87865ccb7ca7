/*
 * Shows an incoming-call style notification for a video consultation and stops the service sixty
 * seconds later. onStartCommand reads the push payload bundle from the start intent. It builds
 * broadcast intents for the decline and "already there" actions. It also builds an accept intent,
 * which receiveCallActionIntent turns into an activity launch when a payload is present.
 * createChannel runs before the notification is posted, so the high-importance ringtone channel
 * exists when notify is called. Without a payload no notification is shown, but the delayed
 * stopSelf is still scheduled.
 */
package com.elbetec.praxis_app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSScreeningCallActivity;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.core.Observable;

public class HeadsUpNotificationService extends Service {
    private final String CHANNEL_ID = "Videosprechstunde";
    private final String CHANNEL_NAME = "Videosprechstunde";

    public static final String TAG = "HeadsUpNotificationService";
    public static final int VS_NOTIFICATION_ID = 120;

    /**
     * Android vibration format: alternating off and on durations in milliseconds, starting with a
     * zero delay. Both the builder and the channel use it.
     */
    private static final long[] VIBRATION_PATTERN = new long[] {0, 400, 800, 600, 800, 800, 800, 1000, 800, 1200, 800};

    /**
     * These keys and values are shared with HeadsUpNotificationActionReceiver. FCM_DATA_KEY
     * carries the payload bundle, and CALL_RESPONSE_ACTION_KEY holds one of the three action
     * values below.
     */
    public static final String FCM_DATA_KEY = "praxisapp.monks.de.fcm_data_key";
    public static final String CALL_RESPONSE_ACTION_KEY = "praxisapp.monks.de.call_response_action_key";
    public static final String CALL_RECEIVE_ACTION = "praxisapp.monks.de.call_receive_action_key";
    public static final String CALL_CANCEL_ACTION = "praxisapp.monks.de.call_cancel_action_key";
    public static final String ALREADY_CANCEL_ACTION = "praxisapp.monks.de.call_already_action_key";


    public HeadsUpNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so the service is used only through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system can restart this START_STICKY service with a null intent. In that case data
        // stays null and no notification is posted.
        Bundle data = null;
        if ((intent != null) && (intent.getExtras() != null)) {
            data = intent.getBundleExtra(FCM_DATA_KEY);
            Log.d(TAG, "data " + data);
        }

        try {
            Intent acceptIntent = new Intent(this, HeadsUpNotificationActionReceiver.class);
            acceptIntent.putExtra(CALL_RESPONSE_ACTION_KEY, CALL_RECEIVE_ACTION);
            acceptIntent.putExtra(FCM_DATA_KEY, data);
            acceptIntent.setAction("RECEIVE_CALL");

            // With a payload, the broadcast accept intent is replaced by a direct activity launch,
            // chosen by whether the payload holds a token.
            if (data != null) {
                acceptIntent = receiveCallActionIntent(data);
            }

            Intent cancelIntent = new Intent(this, HeadsUpNotificationActionReceiver.class);
            cancelIntent.putExtra(CALL_RESPONSE_ACTION_KEY, CALL_CANCEL_ACTION);
            cancelIntent.putExtra(FCM_DATA_KEY, data);
            cancelIntent.setAction("CANCEL_CALL");

            Intent alreadyCallIntent = new Intent(this, HeadsUpNotificationActionReceiver.class);
            alreadyCallIntent.putExtra(CALL_RESPONSE_ACTION_KEY, ALREADY_CANCEL_ACTION);
            alreadyCallIntent.putExtra(FCM_DATA_KEY, data);
            alreadyCallIntent.setAction("ALREADY_CALL");

            PendingIntent.getBroadcast(this, 1200, acceptIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Distinct request codes and actions keep each PendingIntent separate, so
            // FLAG_UPDATE_CURRENT on one does not overwrite another's extras.
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 1201, cancelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent alreadyPendingIntent = PendingIntent.getBroadcast(this, 1202, alreadyCallIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Intent fullScreenIntent = new Intent(this, OVSLobbyActivity.class);
            // The full-screen intent and the "OK" action wrap acceptIntent. It is an activity
            // intent only when data is present, which is also the only case in which the
            // notification is built.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 1200, acceptIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // On Android 8 and later, a notification on a channel that does not exist is not
            // shown, so the channel is created first.
            createChannel();


            NotificationCompat.Builder builder = null;

            if (data != null) {

                // Max priority, the CALL category and a full-screen intent let the system show
                // this as a heads-up or full-screen call. The 60000 ms timeout removes it after 60
                // s, the same delay as the stopSelf timer below.
                builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                        .setContentTitle("Ihre Praxis ruft Sie an")
                        .setContentText("Betreten Sie den Warteraum bitte für die Videosprechstunde")
                        .setSmallIcon(R.drawable.ic_yes_g)
                        .setColor(getResources().getColor(R.color.teal_g))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setVibrate(VIBRATION_PATTERN)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_phone_g))
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setFullScreenIntent(fullScreenPendingIntent, true)
                        .addAction(R.drawable.ic_no_phone_g, "Ablehnen", cancelPendingIntent)
                        .addAction(R.drawable.ic_yes_g, "Schon da", alreadyPendingIntent)
                        .addAction(R.drawable.ic_yes_g, "OK →", fullScreenPendingIntent)
                        .setTimeoutAfter(60000);
            }

            Notification notification = (builder != null) ? builder.build() : null;

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id means a new call replaces any earlier call notification. The same id
            // travels in the launch intent as "notificationId".
            if (notification != null) mNotificationManager.notify(VS_NOTIFICATION_ID, notification);

            // Each start schedules its own 60-second timer. stopSelf() takes no start id, so the
            // first timer to fire stops the service regardless of later starts.
            Observable.just("cancel_notif").subscribeOn(Schedulers.io()).delay(60, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).doOnNext((String str) -> {
                stopSelf();
            }).subscribe();
        } catch (Exception e) {
            // Any failure while building or posting is only logged, and START_STICKY is still
            // returned.
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed, then with a
        // null intent.
        return START_STICKY;
    }

    /**
     * With a non-empty "token" this opens the external screening activity with a direct-entry URL.
     * The token is inserted as is, and the name is URI-encoded, for example "A B" becomes
     * "&name=A%20B". An absent or empty name drops that parameter. Without a token it opens the
     * lobby activity.
     */
    private Intent receiveCallActionIntent(Bundle data) {
        String token = data.getString("token");
        Intent intent;

        if ((token != null) && !token.isEmpty()) {
            String name = data.getString("name");
            String url;
            if ((name != null) && !name.isEmpty()) {
                url = "https://telemed.example/videosprechstunde/patient/direct?userTAN=" + token + "&name=" + Uri.encode(name) + "&agb=1&autoAccept=1";
            } else {
                url = "https://telemed.example/videosprechstunde/patient/direct?userTAN=" + token + "&agb=1&autoAccept=1";
            }

            // NEW_TASK is needed because the launch comes from a notification, outside any
            // activity task. CLEAR_TOP removes activities above an existing instance.
            intent = new Intent(this, ExternalOVSScreeningCallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("external_vs_url", url);
            intent.putExtra("external_vs_token", token);
        }
        else {
            intent = new Intent(this, OVSLobbyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Log.d(TAG, "OVSLobbyActivity Intent");
        }
        intent.putExtra("notificationId", VS_NOTIFICATION_ID);

        return intent;
    }

    /**
     * Once a channel exists, recreating it with the same id keeps its first importance, sound and
     * vibration. Only the name and description can change, so these settings take effect only on
     * first creation.
     */
    public void createChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

        // Configure the notification channel.
        channel.setShowBadge(true);
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setDescription("Call Notifications"); // Set the description of the channel
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);

        channel.enableVibration(true);
        channel.setVibrationPattern(VIBRATION_PATTERN);

        // The ring stream and voice-communication usage make the ringtone follow ringer volume
        // rather than notification volume.
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_RING)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build());

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
    }
}
