/*
 * Holds one stored key record: an RSA-encrypted key in Base64 plus the ids my_pk_id and
 * partner_pk_id, a user type and a date. getKey unwraps the key with the patient private key
 * fetched from CryptoService through ServiceLocator, recording in Crashlytics whether a private
 * key was found and whether decryption produced bytes. Fields default to -1, "Patient", an empty
 * string and the creation time until set.
 */
package com.elbetec.praxis_app.core.services.crypto;

import common.ServiceLocator;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbetec.praxis_app.core.services.CryptoService;

import codec.Base64Codec;

import rsa.RsaCryptor;

import java.security.PrivateKey;
import java.util.Date;

public class CryptoKeyBundle {
    public long id = -1;
    Long uid;
    public String userType = "Patient";
    public long my_pk_id = -1;
    public long partner_pk_id = -1;
    public String encryptedKey = "";
    public Date date = new Date();
    /**
     * Marked transient, so Java serialization skips it, and it has no getter or setter here.
     */
    public transient String encryptedPartnerKey = "";

    public Date getDate() {
        return date;
    }
    public String getEncryptedKey() {
        return encryptedKey;
    }
    public long getId() {
        return id;
    }

    /**
     * Always decrypts with the stored patient private key, whatever userType holds; returns null
     * when that key is missing or RSA decryption returns null.
     */
    public byte[] getKey(){
        PrivateKey k = ServiceLocator.getInstance().get(CryptoService.class).getStoredPatientPrivateKey();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        if (k != null){
            Log.d("chat:", "got private key "+k.getAlgorithm()+" :: "+k.getFormat());
            crashlytics.setCustomKey("gotPrivateKey", "yes");
            // encryptedKey is Base64-decoded to raw bytes first, then decrypted with the private
            // key.
            byte[] aesKey = new RsaCryptor().decrypt(Base64Codec.decodeRaw(encryptedKey), k);
            if (aesKey == null){
                Log.d("chat:", "cannot restore key from bundle "+encryptedKey);
                crashlytics.setCustomKey("keyDecrypted", "no");
            }else{
                crashlytics.setCustomKey("keyDecrypted", "yes");
            }
            return aesKey;
        }else{
            Log.d("chat:", "no private key");
            crashlytics.setCustomKey("gotPrivateKey", "no");
        }
        return null;
    }

    public long getMy_pk_id() {
        return my_pk_id;
    }
    public long getPartner_pk_id() {
        return partner_pk_id;
    }
    public Long getUid() {
        return uid;
    }
    public String getUserType() {
        return userType;
    }

    public void setDate(Date date) {
        this.date = date;
    }
    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setMy_pk_id(long my_pk_id) {
        this.my_pk_id = my_pk_id;
    }
    public void setPartner_pk_id(long partner_pk_id) {
        this.partner_pk_id = partner_pk_id;
    }
    public void setUid(Long uid) {
        this.uid = uid;
    }
    public void setUserType(String userType) {
        this.userType = userType;
    }
}
