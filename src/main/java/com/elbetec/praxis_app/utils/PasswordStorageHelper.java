package com.elbetec.praxis_app.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import codec.Base64Codec;

import javax.crypto.SecretKey;

import keystore.CipherSettings;
import keystore.CryptoCipher;
import keystore.KeyStoreHelper;

/**
 * Secure byte storage (KeystoreService keeps its "securekey" here). Each value is encrypted with a
 * key from the app's keystore helper and kept in private preferences. When no key can be had, the
 * value is kept as plain Base64 and marked so.
 */
public class PasswordStorageHelper {
    private static final String PREFS_NAME = "password_storage";
    private static final String KEY_ALIAS = "password_storage_key";
    private static final char[] KEY_PASSWORD = "PASSWORD_STORAGE".toCharArray();

    private final SharedPreferences prefs;
    private final CryptoCipher cipher = new CryptoCipher(CipherSettings.DEFAULT_SETTINGS);
    private final SecretKey key;

    public PasswordStorageHelper(Application app) {
        prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        KeyStoreHelper helper = new KeyStoreHelper(app);
        SecretKey loaded = helper.containsAlias(KEY_ALIAS) ? helper.loadKey(KEY_ALIAS, KEY_PASSWORD) : null;
        key = loaded != null ? loaded : helper.createKey(KEY_ALIAS, KEY_PASSWORD);
    }

    /**
     * The stored bytes, or null when nothing is stored or they cannot be decrypted.
     */
    public byte[] getData(String name) {
        String stored = prefs.getString(name, null);
        if (stored == null) {
            return null;
        }
        if (prefs.getBoolean(name + "_plain", false)) {
            return Base64Codec.decode(stored);
        }
        String encoded = key != null ? cipher.decrypt(stored, key) : null;
        return encoded != null ? Base64Codec.decode(encoded) : null;
    }

    public void setData(String name, byte[] data) {
        String encoded = Base64Codec.encode(data);
        String encrypted = key != null ? cipher.encrypt(encoded, key) : null;
        prefs.edit()
                .putString(name, encrypted != null ? encrypted : encoded)
                .putBoolean(name + "_plain", encrypted == null)
                .apply();
    }

    public void remove(String name) {
        prefs.edit().remove(name).remove(name + "_plain").apply();
    }
}
