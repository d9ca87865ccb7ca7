package com.elbetec.praxis_app.account;

import android.content.SharedPreferences;

import storage.PreferenceStore;

/**
 * Login state, legacy credentials and the push registration id. Everything is read from and
 * written to the app's preferences on every call, so wiping the preferences (MyApplication.clear)
 * logs the user out.
 */
public class AccountInfo {

    private static final String KEY_LOGGED_IN = "account_info_logged_in";
    private static final String KEY_USER_ID = "account_info_user_id";
    private static final String KEY_TOKEN = "account_info_token";
    private static final String KEY_MOBILE_ID = "account_info_mobile_id";
    private static final String KEY_REGISTRATION_ID = "account_info_registration_id";

    private static final AccountInfo instance = new AccountInfo();

    public static AccountInfo getInstance() {
        return instance;
    }

    /**
     * Never null; its userId is null while no credentials are stored, its token and mobile id are
     * "" (the account reads an empty token as "no legacy token").
     */
    public UserCredentials getCredentials() {
        SharedPreferences prefs = PreferenceStore.getPreferences();
        return new UserCredentials(prefs.getString(KEY_USER_ID, null), prefs.getString(KEY_TOKEN, ""), prefs.getString(KEY_MOBILE_ID, ""));
    }

    public void setCredentials(UserCredentials credentials) {
        PreferenceStore.getPreferences().edit()
                .putString(KEY_USER_ID, credentials.getUserId())
                .putString(KEY_TOKEN, credentials.getToken())
                .putString(KEY_MOBILE_ID, credentials.getMobileId())
                .apply();
    }

    public void logIn() {
        PreferenceStore.getPreferences().edit().putBoolean(KEY_LOGGED_IN, true).apply();
    }

    public boolean isLoggedIn() {
        return PreferenceStore.getPreferences().getBoolean(KEY_LOGGED_IN, false);
    }

    /**
     * The FCM token last sent to the server, "" when none.
     */
    public String getRegistrationId() {
        return PreferenceStore.getPreferences().getString(KEY_REGISTRATION_ID, "");
    }

    public void setRegistrationId(String registrationId) {
        PreferenceStore.getPreferences().edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }
}
