/*
 * Stores RSA key pairs and numeric key ids in the app's shared preferences, with a map in front so
 * each tag is decoded from preferences once and then served from memory. Private keys are
 * encrypted with a keystore-held secret key, and a companion "<tag>_b" boolean records whether the
 * stored string is ciphertext, so plaintext entries keep loading. The constructor picks the
 * keystore alias from the account known at that moment, so an instance created before the account
 * is ready uses a different secret key than one created after. clear empties the cache and the
 * known preference entries, then creates a new spare pair.
 */
package com.elbetec.praxis_app.core.services.crypto;

import keystore.CipherSettings;
import keystore.CryptoCipher;
import keystore.KeyStoreHelper;

import common.ServiceLocator;

import android.content.SharedPreferences;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.services.CryptoService;

import storage.PreferenceStore;

import codec.Base64Codec;

import rsa.RsaCryptor;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class SecureStorage {
    private final SecretKey secKey;
    private final CryptoCipher crypto;
    /**
     * Values are Long ids, PrivateKey or PublicKey objects keyed by tag; the getters' casts rely
     * on each tag holding only one kind.
     */
    private final Map<String, Object> cache = new HashMap<>();
    private final RsaCryptor cryptor = new RsaCryptor();

    public SecureStorage(){
        KeyStoreHelper helper = new KeyStoreHelper(MyApplication.getAppContext());
        // the key alias depends on the account once it is ready
        String keyAlias =  "mks23pa5cppk19";
        Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        // The user id is appended only for a ready account, e.g. userId 42 gives the fixed prefix
        // followed by "42".
        if (account != null && account.isReady){
            keyAlias += account.userId;
        }
        if (!helper.containsAlias(keyAlias)){

            // The secret key is created on first use of this alias and loaded on every later
            // construction.
            secKey = helper.createKey(keyAlias, "KEYSTORE_PASSWORD".toCharArray());
        } else {
            secKey = helper.loadKey(keyAlias, "KEYSTORE_PASSWORD".toCharArray());
        }
        crypto = new CryptoCipher(CipherSettings.DEFAULT_SETTINGS);
    }

    public void clear(){
        cache.clear();
        SharedPreferences.Editor editor = PreferenceStore.getPreferences().edit();

        // user private key stuff
        editor.remove(CryptoService.UserType.USER.getKeyIdTag());
        editor.remove(CryptoService.UserType.USER.getPublicKeyTag());
        editor.remove(CryptoService.UserType.USER.getPrivateKeyTag());

        // patient key
        editor.remove(CryptoService.UserType.PATIENT.getKeyIdTag());
        editor.remove(CryptoService.UserType.PATIENT.getPublicKeyTag());
        editor.remove(CryptoService.UserType.PATIENT.getPrivateKeyTag());
        editor.remove("spare_puk");
        editor.remove("spare_prk");
        editor.remove("spare_prk_b");
        editor.remove("crypto_patient_private_key_b");

        editor.apply();

        // apply() updates the in-memory preferences at once, so the spare-pair check below sees
        // the removed entries and generates a fresh "spare" pair.
        Log.d("cry:", "secure storage cleaned: "+cache);

        // recreate spare user keys
        prepareSpareKeyPair("spare");
    }

    /**
     * Moves plaintext private keys to encrypted form; the flag is written only after encryption
     * succeeds, so a failure leaves the readable plaintext in place for getPrivateKey.
     */
    public void encryptPrivateKey(){
        if(!PreferenceStore.getPreferences().getBoolean("crypto_patient_private_key_b", false)){
            String prk = PreferenceStore.getPreferences().getString("crypto_patient_private_key", null);
            if(prk != null && !prk.isEmpty()){
                String cipher = crypto.encrypt(prk, secKey);
                if (cipher != null && !cipher.isEmpty()) {
                    PreferenceStore.getPreferences().edit().putString("crypto_patient_private_key", cipher).apply();
                    PreferenceStore.getPreferences().edit().putBoolean("crypto_patient_private_key_b", true).apply();
                }
            }
        }

        if(!PreferenceStore.getPreferences().getBoolean("spare_prk_b", false)){
            String prk = PreferenceStore.getPreferences().getString("spare_prk", null);
            if(prk != null && !prk.isEmpty()){
                String cipher = crypto.encrypt(prk, secKey);
                if (cipher != null && !cipher.isEmpty()) {
                    PreferenceStore.getPreferences().edit().putString("spare_prk", cipher).apply();
                    PreferenceStore.getPreferences().edit().putBoolean("spare_prk_b", true).apply();
                }
            }
        }
    }

    /**
     * A stored -1 cannot be told apart from a missing entry; both return null, and only found ids
     * are cached.
     */
    public Long getId(String tag){
        if (cache.containsKey(tag)){
            return (Long) cache.get(tag);
        }

        Long id = PreferenceStore.getPreferences().getLong(tag, -1);
        Log.d("cry:", "key id miss, got from filesystem: "+id);
        if (id != -1){
            cache.put(tag, id);
            return id;
        }
        return null;
    }

    public PrivateKey getPrivateKey(String privateKeyTag){
        if(cache.containsKey(privateKeyTag)){
            Log.d("chat:", "got cached private key");
            return (PrivateKey)cache.get(privateKeyTag);
        }

        String serialized = PreferenceStore.getPreferences().getString(privateKeyTag, null);
        if (serialized != null && !serialized.isEmpty()) {
            Log.d("chat:", "got stored private key ("+privateKeyTag+")");
            // Decrypts only when the flag says ciphertext; a failed decrypt leaves null or empty
            // and the method returns null.
            if(PreferenceStore.getPreferences().getBoolean(privateKeyTag+"_b", false)){
                serialized = crypto.decrypt(serialized, secKey);
            }
            if(serialized != null && !serialized.isEmpty()) {
                PrivateKey k = cryptor.decodePrivateKey(Base64Codec.decode(serialized));
                // A key that fails to decode is not cached, so the next call reads preferences
                // again.
                if (k != null) {
                    cache.put(privateKeyTag, k);
                }
                return k;
            }
        }
        return null;
    }

    /**
     * Public keys are stored as plain Base64 and decoded straight from the string; unlike private
     * keys, an empty string still reaches the decoder.
     */
    public PublicKey getPublicKey(String publicKeyTag){
        if(cache.containsKey(publicKeyTag)){
            return (PublicKey)cache.get(publicKeyTag);
        }

        String serialized = PreferenceStore.getPreferences().getString(publicKeyTag, null);
        if (serialized != null) {
            PublicKey k = cryptor.decodePublicKey(serialized);
            if (k != null) {
                cache.put(publicKeyTag, k);
            }
            return k;
        }
        return null;
    }

    public void prepareSpareKeyPair(String keyTag){
        PublicKey puk = getPublicKey(keyTag+"_puk");
        PrivateKey prk = getPrivateKey(keyTag+"_prk");

        // If either half is missing both are regenerated, overwriting the half that existed.
        if(prk != null && puk != null){
            Log.d("cry:", "spare key pair already exists");
        }else{
            KeyPair pair = cryptor.generateKeyPair();
            if (pair != null) {
                setPrivateKey(keyTag + "_prk", pair.getPrivate());
                setPublicKey(keyTag + "_puk", pair.getPublic());
                Log.d("cry:", "spare key pair just created");
            } else {
                Log.e("cry:", "failed to create spare key pair");
            }
        }
    }

    /**
     * uid is unboxed by putLong, so a null uid throws NullPointerException.
     */
    public void setId(String tag, Long uid){
        PreferenceStore.getPreferences().edit().putLong(tag, uid).apply();
        cache.put(tag, uid);
    }

    public void setPrivateKey(String privateKeyTag, PrivateKey pk){
        Log.d("SecureStorage", "setting private for key: "+privateKeyTag);
        byte[] encodedPrivate = cryptor.encodePrivateKey(pk);
        // If encoding fails nothing is stored and the cache is left unchanged.
        if(encodedPrivate != null){
            String cipher = crypto.encrypt(Base64Codec.encode(encodedPrivate), secKey);
            if(cipher != null && !cipher.isEmpty()){
                PreferenceStore.getPreferences().edit().putString(privateKeyTag, cipher).apply();
                PreferenceStore.getPreferences().edit().putBoolean(privateKeyTag+"_b", true).apply();
            }else{
                // When encryption yields nothing, Base64 plaintext is stored with the flag set to
                // false so reads skip decryption.
                PreferenceStore.getPreferences().edit().putString(privateKeyTag, Base64Codec.encode(encodedPrivate)).apply();
                PreferenceStore.getPreferences().edit().putBoolean(privateKeyTag+"_b", false).apply();
            }
            cache.put(privateKeyTag, pk);
        }
    }

    public void setPublicKey(String publicKeyTag, PublicKey pk){
        byte[] encodedPublic = cryptor.encodePublicKey(pk);
        if (encodedPublic != null) {
            PreferenceStore.getPreferences().edit().putString(publicKeyTag, Base64Codec.encode(encodedPublic)).apply();
        }
        // Cached even when encoding failed, so the key works in this session but would not be
        // found after restart.
        cache.put(publicKeyTag, pk);
    }
}
