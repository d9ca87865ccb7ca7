/*
 * Keeps the push token registered with the backend for the logged-in account and records in
 * preferences whether the upload succeeded. syncRegistrationId fetches the current Firebase token
 * and decides whether an upload is needed. sendRegistrationIdToBackend starts the upload through
 * the account and raises a sending flag. The outcome arrives later as a "push" event on
 * AppMessageService. The subscription made in the constructor turns that event into the stored
 * flag and the stored registration id, and it clears sending. A single shared instance is created
 * lazily.
 */
package com.elbetec.praxis_app.core.firebase;

import common.ServiceLocator;

import storage.PreferenceStore;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;

public class GcmManager
{
    /**
     * Created on the first getInstance call. Because the constructor subscribes, each instance
     * adds one event handler.
     */
    static GcmManager instance;

    private static final String GCM_REG_ID_UPLOADED = "gcm_reg_id_uploaded";

    static final String TAG = "FCM:Manager";

    private GcmManager(){
        // Field initializers run before this constructor body, so sending is already false when
        // the subscription starts, even though it is declared further down.
        ServiceLocator.getInstance().get(AppMessageService.class).getSubject()
                .filter(e->e.type.equals("push"))
                .subscribe( e->{
                    // On success, the event's description is stored as the last uploaded token.
                    // syncRegistrationId later compares the current token against it.
                    if( e.message.equals("push_token_updated") ) {
                        storeRegistrationIsSentToServer(true);
                        AccountInfo.getInstance().setRegistrationId(e.description);
                        sending = false;
                    }
                    if( e.message.equals("cannot_update_push_token") ) {
                        storeRegistrationIsSentToServer(false);
                        sending = false;
                    }
                },
                    t->{
                        Log.d(TAG, "error by push update: " + t.getMessage());
                    },
                    ()->{}
            );
    }
    /**
     * Guards against overlapping uploads. It is set in sendRegistrationIdToBackend and cleared
     * only by the two push events handled above, so calls made in between return without sending.
     */
    private Boolean sending = false;

    public static GcmManager getInstance(){
        if (instance == null) {
            instance = new GcmManager();
        }
        return instance;
    }

    public boolean isRegistrationSentToServer(){
        // The default is false, so a fresh install counts as not yet sent.
        boolean isSendToServer = PreferenceStore.getPreferences().getBoolean(GCM_REG_ID_UPLOADED, false);
        Log.d(TAG, "check if FCM registration sent: " + isSendToServer);
        return isSendToServer;
    }

    // register the push token if not already done.
    public void syncRegistrationId(Boolean forceResend){

        Log.d(TAG, "syncing Push token");

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // The stored flag alone can request an upload; the checks below can only
                    // switch the need on, never off.
                    boolean sendTokenToServer = !isRegistrationSentToServer();
                    Log.d(TAG, "let's begin: need? " + sendTokenToServer);

                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult();
                    if(token.isEmpty()) {
                        Log.e(TAG, "token is empty");
                        return;
                    }

                    // check if something changed, and need to send the token to the server
                    String tokenLastUpload = AccountInfo.getInstance().getRegistrationId();
                    // Example: the flag says sent, the stored id is empty and the token is "abc".
                    // Both checks then set the need, so an upload follows if the user is logged
                    // in.
                    if(tokenLastUpload.isEmpty()) {
                        Log.d(TAG, "stored regid is empty, thus need to resend...");
                        sendTokenToServer = true;
                    }
                    if ( !token.equals(tokenLastUpload)) {
                        Log.d(TAG, "it seems like token ist just refreshed, need to resend...");
                        sendTokenToServer = true;
                    }

                    AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);

                    // if, and only if the user is logged in then we upload the token to the server.
                    if (accountSource.lastKnownAccount.isReady) {
                        Log.d(TAG, "push token exists, and user logged in. need to resend? " + sendTokenToServer);

                        // forceResend skips the need check, but not the login check above or the
                        // sending guard inside sendRegistrationIdToBackend.
                        if(sendTokenToServer || forceResend) {
                            Log.d(TAG, "send token to the server");
                            sendRegistrationIdToBackend(token);
                        }
                    }
                });
    }

    public void sendRegistrationIdToBackend(String pushToken) {
        if(sending){
            return;
        }
        sending = true;
        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
        accountSource.lastKnownAccount.updatePushToken(pushToken);
    }

    /**
     * onNewToken calls this with false, so the next sync treats the token as not yet uploaded.
     */
    public void storeRegistrationIsSentToServer(boolean registered){
        Log.d(TAG, "storing FCM registration flag: " + registered);
        PreferenceStore.getPreferences().edit().putBoolean(GCM_REG_ID_UPLOADED, registered).apply();
    }
}
