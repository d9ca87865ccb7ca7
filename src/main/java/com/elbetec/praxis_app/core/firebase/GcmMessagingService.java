/*
 * Receives Firebase Cloud Messaging pushes and token refreshes and turns them into app updates and
 * system notifications. onMessageReceived reloads the account and marks a message as in time when
 * it was sent less than a minute ago. It then hands the data map to createNotification. That
 * method first handles an optional action, then picks one content type by key precedence:
 * treatment_id, then chat_id, then id. It reloads the matching data source and builds an Intent
 * for the notification. A notification is posted only when an Intent was built. onNewToken passes
 * new tokens to GcmManager and keeps a local copy.
 */
package com.elbetec.praxis_app.core.firebase;

import io.reactivex.rxjava3.schedulers.Schedulers;

import common.ServiceLocator;

import storage.PreferenceStore;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.therapies.activities.TherapyNotificationListActivity;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.HeadsUpNotificationService;
import com.elbetec.praxis_app.utils.NotificationBuilder;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Map;

public class GcmMessagingService extends FirebaseMessagingService {

    /**
     * Payload keys read in createNotification to tell chat, therapy and plain message pushes
     * apart.
     */
    final static public String CHAT_ID = "chat_id";
    final static public String DATA_ID = "id";
    final static public String TREATMENT_ID = "treatment_id";
    final static public String MESSAGE = "message";

    static final String TAG = "FCM:Messaging";

    final public static String TOKEN_TAG = "monks.pa.firebase.token";

    //get firebase token
    public static String getToken() {
        // Returns the token saved by onNewToken, or an empty string before any token has arrived.
        return PreferenceStore.getPreferences().getString(TOKEN_TAG, "");
    }

    void createNotification(Map<String, String> data, boolean inTime){

        Log.d(TAG, "GCM Message received: " + data.toString());

        // The text stays empty when the payload has no message key, so a notification then shows
        // only the prefix added below.
        String message = "";
        Log.d(TAG, "data: " + data);
        if (data.containsKey(MESSAGE)) {
            message = data.get(MESSAGE);
        }

        Intent intent = null;

        // The clean_account and force_update actions do not return, so the content handling below
        // still runs for the same payload. Only video-call ends the method here.
        if( data.containsKey("action") ) {
            final String action = data.get("action");
            if( action.equals("clean_account") ) {
                Log.d(TAG, "need update account!");
                AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
                accountSource.reload();
            }
            else if( action.equals("force_update") ) {
                AppMessageService appMessageService = ServiceLocator.getInstance().get(AppMessageService.class);
                appMessageService.sync();
            }
            else if( action.equals("video-call") ) {
                Intent headsUpIntent = new Intent(this, HeadsUpNotificationService.class);
                Bundle dataBundle = new Bundle();
                // Copies the whole payload into a Bundle, so the heads-up service receives every
                // key and not just the action.
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    dataBundle.putString(entry.getKey(), entry.getValue());
                }
                headsUpIntent.putExtra("praxisapp.monks.de.fcm_data_key", dataBundle);
                // Solange die OVS-Lobby sichtbar ist, wird nichts weiter angezeigt.
                if( MyApplication.instance.isOVSLobbyVisible){
                    return;
                }
                // Wenn die neue Remote Notification nicht mehr hinreichend aktuell ist, wird diese nur lokal angezeigt
                if(inTime) {
                    startService(headsUpIntent);
                } else {
                    NotificationBuilder.getInstance().notify("VIDEOSPRECHSTUNDE: Ihre Äztin / Ihr Arzt hat vesucht, Sie anzurufen.", null, this);
                }
                return;
            }
        }

        // Key precedence: a payload carrying both treatment_id and chat_id is handled as a therapy
        // message only.
        if (data.containsKey(TREATMENT_ID)) {
            FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
            firebaseService.logEvent("Therapy Message received");

            String id = data.get(TREATMENT_ID);

            TherapyFeed therapyFeed = ServiceLocator.getInstance().get(TherapyFeed.class);
            therapyFeed.reload();

            intent = getIntent(TherapyNotificationListActivity.class);
            intent.putExtra("therapy_id", id);
            intent.putExtra("clear_notifications", true);

            // The prefix is added only on the content paths. A payload with none of the content
            // keys keeps a null Intent and shows nothing.
            message = getString(R.string.label_new_message) + ":\n" + message;
        } else if (data.containsKey(CHAT_ID)) {
            FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
            firebaseService.logEvent("Chat Message received");

            Log.d(TAG, "chat id: " + data.get(CHAT_ID));

            ChatService chatService = ServiceLocator.getInstance().get(ChatService.class);
            chatService.reloadRemotely(false);

            // When the chat screen is visible, no Intent is built and no system notification
            // appears. The open chat is told through an AppMessageEvent instead.
            if(!MyApplication.instance.isChatVisible) {
                Log.d(TAG, "creating notification");
                intent = getIntent(TabActivity.class);
                intent.putExtra("tab_to_open", "chat");
                intent.putExtra("clear_notifications", true);

                message = "Chat" + ":\n" + message;
            }
            else
            {
                ServiceLocator.getInstance().get(AppMessageService.class).post(
                        new AppMessageEvent("chat_push_received").type("chat").desc(message)
                );
            }

        } else if (data.containsKey(DATA_ID)) {
            FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
            firebaseService.logEvent("message_received_via_push");

            MessageSource messageSource = ServiceLocator.getInstance().get(MessageSource.class);
            messageSource.forceReloadRemotely(false);

            String messageId = data.get(DATA_ID);

            // open that specific message and mark it as received.
            try {
                // A non-numeric id throws here before the Intent is built, so the catch leaves
                // intent null and no notification is posted. The remote reload above has already
                // started by then.
                long id = Long.parseLong(messageId);

                intent = getIntent(MessageActivity.class);
                intent.putExtra("clear_notifications", true);
                intent.putExtra("message_id", id);

                Message msg = new Message();
                msg.message_id = id;

                if (data.containsKey("kid_id")) {
                    msg.patient_id = data.get("kid_id");
                }

                Log.d(TAG, "msg: marking as received: " + data);
                // Runs on the IO scheduler. The Disposable is added to the application's
                // collection, so the subscription is tracked beyond this call.
                Disposable disposable = messageSource.markAsReceivedRX(msg)
                    .subscribeOn(Schedulers.io())
                    .subscribe(result -> {
                        Log.d(TAG, "msg: message_marked_as_received");
                    	ServiceLocator.getInstance().get(FirebaseService.class).logEvent("message_marked_as_received");
                        },
                        e -> {
                        	ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error_by_receive_message", "message", e.getMessage());
                        },
                        ()-> Log.d(TAG, "msg: receive message listener is disposed")
                    );
                MyApplication.instance.disposables.add(disposable);


            } catch (Exception e) {
                // do nothing. if the message_id is not an integer, then just skip.
            }

            // The prefix is added even when parsing failed, but it then goes unused because intent
            // is null.
            message = "Nachricht" + ":\n" + message;
        }


        // A payload with only an action, such as clean_account, reaches this point with a null
        // Intent and produces no notification.
        if( intent != null ) {
            Log.d(TAG, "Im NotificationBuilder");
            NotificationBuilder.getInstance().notify(message, intent, this);
        }
    }

    Intent getIntent(Class<?> cls){
        return new Intent(this, cls);
    }

    /**
     * @see FirebaseMessagingService#onMessageReceived(RemoteMessage)
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Always reload the account if a notification comes in
        ServiceLocator.getInstance().get(AccountSource.class).reload();

        // Calculate the difference between message sent an now
        // If more than 60 seconds in the past, we will not allow to open an HeadsUpNotification
        long difference = Math.abs(System.currentTimeMillis() - remoteMessage.getSentTime());
        // Example: a message sent 75 s ago gives 75000 ms, which is not under 60000. A video call
        // is then shown as a plain local notification instead of starting the heads-up service.
        // Math.abs also keeps a sent time slightly in the future inside the window.
        boolean differenceIsInTime = difference < 60000;

        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "FCM message recieved from: " + from + " with data: " + data + ", "
                        + difference + " milliseconds ago, with priority "
                        + remoteMessage.getPriority() + ", original Prio: "
                        + remoteMessage.getOriginalPriority());
        createNotification(data, differenceIsInTime);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        GcmManager gcmManager = GcmManager.getInstance();
        // The flag is cleared first, so a later syncRegistrationId still uploads if the send below
        // is skipped, for example because the user is logged out or an upload is already running.
        gcmManager.storeRegistrationIsSentToServer(false);
        // The token is stored as the registration id at once. syncRegistrationId then sees no
        // token change, so the cleared flag is what triggers its upload.
        AccountInfo.getInstance().setRegistrationId(token);

        if(AccountInfo.getInstance().isLoggedIn()) {
            gcmManager.sendRegistrationIdToBackend(token);
        }

        // store the token at least locally.
        PreferenceStore.getPreferences().edit()
                .putString(TOKEN_TAG, token).apply();
    }
}
