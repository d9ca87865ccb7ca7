package com.elbetec.praxis_app.core.services;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import common.ActionResult;
import common.ServiceLocator;

import storage.PreferenceStore;

import json.JsonBuilder;
import json.JsonObject;
import json.JsonObject.JsonType;

import android.util.Log;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.core.database.CryptoKeyBundleDao;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.core.services.crypto.SecureStorage;
import com.elbetec.praxis_app.utils.KeystoreService;

import network.ConnectivityService;

import codec.Base64Codec;

import rsa.RsaCryptor;

import dates.DateFormatter;
import collections.ListUtils;
import collections.MapBuilder;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;

/**
 * Nested steps are fetched from ServiceLocator instead of being called on this, so the chains run
 * against whichever CryptoService instance is registered there, with that instance's scheduler and
 * storage.
 */
public class CryptoService {
    private static final String TAG = "cry:";
    /**
     * A bundle counts as expired once its date plus this many days lies before now. A bundle dated
     * day 0 is usable until day 60 and is replaced from day 61 on. This applies both to cached
     * bundles and to freshly downloaded ones in getLatestKeyBundle.
     */
    private static final int bundleValidDays = 60;

    /**
     * Generates keypairs, imports and exports keys, and encrypts or decrypts small payloads such
     * as 32-byte symmetric keys; this class checks its encrypt, decrypt and import results for
     * null before using them.
     */
    private final RsaCryptor cryptor = new RsaCryptor();
    /**
     * Holds the patient keypair, the doctor public key, their server ids and the spare pair, each
     * addressed by a tag string. prepare and the download methods read back from it after writing,
     * so a stored key is confirmed before it enters a result.
     */
    private final SecureStorage storage = new SecureStorage();
    /**
     * Each log() call pushes a copy of the whole step map, so a subscriber receives the full
     * progress so far and not just the one step that changed.
     */
    public Subject<LinkedHashMap<String, String>> logObservable = PublishSubject.create();
    /**
     * Maps each step name to its status. A step logged again keeps its first position and only
     * gets the new status, for example check_symmetric going from empty to ok. Only check(c, true)
     * replaces the map, so a tracked prepare on its own keeps adding to the previous run's
     * entries.
     */
    private LinkedHashMap<String, String> log = new LinkedHashMap<>();
    /**
     * Static, so it is shared by every instance. It is set just before uploadKeyPair starts and
     * cleared when an upload result is emitted or by clear(). While it is true, any other prepare
     * chain skips its own upload.
     */
    private static boolean exporting = false;
    /**
     * Backed by one thread per instance. prepare, prepareForDecryption and combineWithSymmetricKey
     * move onto it, so the storage checks and writes of overlapping chains run one at a time
     * instead of interleaving.
     */
    private final Scheduler singleThreadPrepareScheduler;
    /**
     * Static. Becomes true once prepare has stored a spare or freshly generated pair. From then on
     * prepare turns a failed keypair download into SUCCESS with message revoke_cancelled, so the
     * stored pair is kept and not replaced. Only clear() resets it.
     */
    private static boolean keyPairExists = false;

    /**
     * Preference key. It is false right after a pair is created locally, and true after a complete
     * download, an upload that returned an id, or the server reporting an existing non-revoked
     * key. prepare uploads only while it is false.
     */
    public static String isKeypairExportedTag = "crypto_is_keypair_exported";
    public static String isKeypairExistsTag = "crypto_is_keypair_exists";

    public enum LogLevel {
        INFO,
        SUCCESS,
        ERROR
    }

    /**
     * USER is the doctor side and PATIENT the local user. The value is sent as the owner or
     * recipient type and is matched against a bundle's userType; the tags name both storage slots
     * and ActionResult keys.
     */
    public enum UserType {
        USER("User"), PATIENT("Patient");
        private final String value;

        UserType(String value) {
            this.value = value;
        }

        public String getKeyIdTag() {
            return (this == USER ? "crypto_doctor_public_key_id" : "crypto_patient_public_key_id");
        }

        public String getPrivateKeyTag() {
            return (this == USER ? "crypto_doctor_private_key" : "crypto_patient_private_key");
        }

        public String getPublicKeyTag() {
            return (this == USER ? "crypto_doctor_public_key" : "crypto_patient_public_key");
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Each instance gets its own single-thread executor. The spare pair prepared here under the
     * name spare is what prepare later looks up under spare_puk and spare_prk, before it falls
     * back to generating a pair itself.
     */
    public CryptoService() {
        singleThreadPrepareScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
        String spareName = "spare";
        storage.prepareSpareKeyPair(spareName);
    }

    // API methods
    // all result here return status success error etc
    public Observable<ActionResult> check(ActionResult c) {
        return check(c, false);
    }

    /**
     * Waits for the keystore secret key before running prepare, so a tracked run logs
     * check_symmetric first. combineWithSymmetricKey emits the same ActionResult it was given, so
     * on failure input already carries error_cannot_get_secret_key as its message and only the
     * status is set again here.
     */
    public Observable<ActionResult> check(ActionResult c, boolean track) {
        if (c == null) {
            // The message must not be null, because prepare calls equals on it when it looks for
            // crypto_new_key_required.
            c = new ActionResult("", ActionResult.ResultStatus.SUCCESS);
        }

        if (track) {
            // A fresh map per tracked check means logObservable subscribers see only this run's
            // steps.
            log = new LinkedHashMap<>();
            log("check_symmetric", "");
        }

        final ActionResult input = c;

        return combineWithSymmetricKey(c).flatMap(v -> {
            ActionResult r = (ActionResult)v;
            if (r.status == ActionResult.ResultStatus.SUCCESS) {
                if (track) {
                    log("check_symmetric", "ok");
                }
                // The registered instance is used instead of this, so its scheduler and storage
                // serve the rest of the run.
                return ServiceLocator.getInstance().get(CryptoService.class).prepare(r, track);
            }

            if (track) {
                log("check_symmetric", "error_no_symmetric");
            }
            input.status = ActionResult.ResultStatus.ERROR;
            return Observable.just(input);
        });
    }

    public Observable<ActionResult> prepare(ActionResult c) {
        return prepare(c, false);
    }

    /**
     * Stages run in a fixed order: attach the account, resolve the doctor key, resolve the patient
     * keypair, upload it if it is not yet exported, self-test the keys when tracking, then attach
     * both key ids from storage. From the keypair stage on, a stage works only on SUCCESS, so an
     * earlier ERROR reaches the subscriber with its message unchanged. A caller message of
     * crypto_new_key_required forces the doctor key to be downloaded again.
     */
    public Observable<ActionResult> prepare(ActionResult c, boolean track) {
        if (c == null) {
            // WAIT is only a placeholder. The doctor key stage sets SUCCESS or ERROR on every path
            // it takes.
            c = new ActionResult("autocreated", ActionResult.ResultStatus.WAIT);
        }

        final ActionResult input = c;

        // observeOn moves all later stages onto the single prepare thread, whatever thread the
        // account source emits on.
        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount().observeOn(singleThreadPrepareScheduler).map(acc -> {
            Log.i(TAG, "using thread: " + Thread.currentThread());
            // Stored under acc so the doctor key stage can read the account's doctor.
            input.put("acc", (Account)acc);
            return input;
        }).flatMap(pre -> {
            ActionResult r = (ActionResult)pre;

            if (track) {
                log("check_doctor_pk", "");
            }

            // The stored id tells which doctor key is cached, and the account's doctor.publicKeyId
            // tells which one is current. For example, stored 5 and current 7 means the cached key
            // is stale and a download follows.
            Long savedDoctorPublicKeyId = storage.getId(UserType.USER.getKeyIdTag());
            Long needDoctorPublicKeyId = null;
            // With no doctor on the account the needed id stays null, which ends the run just
            // below.
            Doctor doctor = ((Account)r.get("acc")).doctor;
            if (doctor != null) {
                needDoctorPublicKeyId = doctor.publicKeyId;
            }
            // The cached doctor key is read up front so the local path further down can reuse it
            // without another storage call.
            PublicKey docKey = storage.getPublicKey(UserType.USER.getPublicKeyTag());

            // Without a doctor key id nothing can be encrypted for the doctor, so the run ends
            // here as ERROR, and the later stages see that status and skip.
            if (needDoctorPublicKeyId == null) {
                // doctor has no public key id
                Log.d(TAG, TAG + " doctor has no pk id");
                r.status = ActionResult.ResultStatus.ERROR;
                if (track) {
                    log("check_doctor_pk", "doctor_has_no_pkid");
                }
                r.message = "doctor_has_no_pkid";
                return Observable.just(r);
            }

            // Any missing piece, an id mismatch or a caller asking for a new key triggers a
            // download. The last check calls equals on the message, so the message must not be
            // null.
            if (docKey == null || savedDoctorPublicKeyId == null || !savedDoctorPublicKeyId.equals(needDoctorPublicKeyId) || r.message.equals("crypto_new_key_required")) {
                Log.d(TAG, TAG + " need to download doctor PK");
                if (track) {
                    log("check_doctor_pk", "doctor_has_no_pk");
                    log("download_doctor_pk", "");
                }

                // downloadPublicKey writes the key and id to storage itself. This map reads them
                // back before putting them into the result, so success here means storage can
                // actually return the key.
                return downloadPublicKey(UserType.USER, r).map(res -> {
                    ActionResult r2 = (ActionResult)res;
                    if (r2.status == ActionResult.ResultStatus.SUCCESS) {
                        // check result, try again import
                        Log.d(TAG, TAG + " download success, check it");
                        if (track) {
                            log("download_doctor_pk", "ok");
                            log("import_doctor_pk", "");
                        }

                        Long pubkeyId = storage.getId(UserType.USER.getKeyIdTag());
                        PublicKey pk = storage.getPublicKey(UserType.USER.getPublicKeyTag());
                        if (pk != null) {
                            Log.d(TAG, TAG + " just downloaded doctor PK successfully saved locally");
                            // Key and id go under the USER tags, where the self-test, bundle
                            // creation in getLatestKeyBundle and reencryptAllLocal look for them.
                            r2.put(UserType.USER.getPublicKeyTag(), pk);
                            r2.put(UserType.USER.getKeyIdTag(), pubkeyId);
                            if (track) {
                                log("import_doctor_pk", "ok");
                            }
                        }
                        else {
                            r2.status = ActionResult.ResultStatus.ERROR;
                            if (track) {
                                log("import_doctor_pk", "fail");
                            }
                            r2.message = "error_cannot_import_doc_pk";
                        }
                    }
                    else if (r2.status == ActionResult.ResultStatus.ERROR) {
                        // download doctor key failed
                        if (track) {
                            log("download_doctor_pk", "fail");
                        }
                    }
                    return r2;
                });
            }

            Log.d(TAG, TAG + " got doctor PK locally, using this");
            // The incoming status may still be WAIT, so the local path sets SUCCESS explicitly
            // before the keypair stage checks it.
            r.status = ActionResult.ResultStatus.SUCCESS;
            r.put(UserType.USER.getPublicKeyTag(), docKey);
            r.put(UserType.USER.getKeyIdTag(), savedDoctorPublicKeyId);
            if (track) {
                log("check_doctor_pk", "ok");
                log("doctor_pk_loaded_locally", "ok");
            }

            return Observable.just(r);
        }).flatMap(d -> {
            ActionResult r = (ActionResult)d;
            if (r.status == ActionResult.ResultStatus.SUCCESS) {
                if (track) {
                    log("check_my_pk", "");
                }
                // check if my keys is okay
                Long savedPatientPublicKeyId = storage.getId(UserType.PATIENT.getKeyIdTag());
                PublicKey patPublicKey = storage.getPublicKey(UserType.PATIENT.getPublicKeyTag());
                PrivateKey patPrivateKey = storage.getPrivateKey(UserType.PATIENT.getPrivateKeyTag());

                // All three values are required. A stored pair without its server id is treated
                // like no pair and sent down the download path.
                if (patPublicKey == null || patPrivateKey == null || savedPatientPublicKeyId == null) {
                    // there is no patient key stored or it's broken
                    if (track) {
                        log("check_my_pk", "cannot_get_locally");
                        log("download_my_pk", "");
                    }
                    // try to redownload it
                    return ServiceLocator.getInstance().get(CryptoService.class).downloadKeyPair(r).map(res -> {
                        ActionResult r2 = (ActionResult)res;
                        Log.d(TAG, TAG + " download complete: " + r2.status + " " + r2.message);

                        if (r2.status == ActionResult.ResultStatus.SUCCESS) {
                            if (track) {
                                log("download_my_pk", "ok");
                                log("import_my_pk", "");
                            }
                            // check result, try again import
                            Log.d(TAG, TAG + " download my keypair successfull, check");

                            PublicKey publicKey = storage.getPublicKey(UserType.PATIENT.getPublicKeyTag());
                            PrivateKey privateKey = storage.getPrivateKey(UserType.PATIENT.getPrivateKeyTag());
                            if (publicKey != null && privateKey != null) {
                                // downloaded keypair is imported successfully
                                Log.d(TAG, TAG + " checked ok");
                                // The pair and its id go under the PATIENT tags, where the
                                // self-test and bundle creation read them from the result.
                                r2.put(UserType.PATIENT.getPublicKeyTag(), publicKey);
                                r2.put(UserType.PATIENT.getPrivateKeyTag(), privateKey);
                                Long patPublicKeyId = storage.getId(UserType.PATIENT.getKeyIdTag());
                                r2.put(UserType.PATIENT.getKeyIdTag(), patPublicKeyId);
                                if (track) {
                                    log("import_my_pk", "ok");
                                }
                            }
                            else {
                                // we cannot import keypair stored on the server
                                r2.status = ActionResult.ResultStatus.ERROR;
                                if (track) {
                                    log("import_my_pk", "fail");
                                }
                                r2.message = "error_import_keypair";
                            }
                        }

                        // Both failure kinds end with the same message. An import failure is
                        // renamed to error_download_keypair here, and a missing server keypair
                        // already carries it, so the next stage creates a pair in either case. Any
                        // other failure message, such as a missing secret key, passes on unchanged
                        // and no pair is created.
                        if (r2.status == ActionResult.ResultStatus.ERROR) {
                            if (r2.message.equals("error_import_keypair")) {
                                // if we cannot import existing key (there is one)
                                // this is an error
                                Log.d(TAG, TAG + " error import keypair");

                                r2.message = "error_download_keypair";
                            }
                            else {
                                // if we cannot download keys that does not exists
                                // try to generate new ones
                                if (track) {
                                    log("download_my_pk", "fail");
                                }
                            }
                        }

                        // a keypair was already generated, keep it instead of generating a new one
                        if (keyPairExists) {
                            // This overrides the outcome above in every case, including a
                            // successful download whose message is replaced. Because the message
                            // is then no longer error_download_keypair, the next stage creates no
                            // pair.
                            r2.status = ActionResult.ResultStatus.SUCCESS;
                            r2.message = "revoke_cancelled";
                            Log.d(TAG, TAG + " revoke keypair cancelled");
                        }

                        return r2;
                    }).flatMap(res2 -> {
                        ActionResult r2 = (ActionResult)res2;
                        // Generation runs only for this exact status and message. The new pair's
                        // server id is not stored here; uploadKeyPair stores it once the server
                        // accepts the key.
                        if (r2.status == ActionResult.ResultStatus.ERROR && r2.message.equals("error_download_keypair")) {
                            // could not download non-existing key
                            // generate new pair, upload it to the server and save locally
                            if (track) {
                                log("generating_my_pk", "");
                            }
                            Log.d(TAG, TAG + " need to generate new keypair " + Thread.currentThread());

                            // A spare pair is used if storage returns both halves; otherwise a new
                            // pair is generated here, and the log line records the current thread.
                            PublicKey patPublicKeyTmp = storage.getPublicKey("spare_puk");
                            PrivateKey patPrivateKeyTmp = storage.getPrivateKey("spare_prk");
                            if (patPublicKeyTmp != null && patPrivateKeyTmp != null){
                                Log.d(TAG, TAG + " keypair used from spare " + Thread.currentThread());
                            } else {
                                KeyPair keyPair = cryptor.generateKeyPair();
                                patPublicKeyTmp = keyPair.getPublic();
                                patPrivateKeyTmp = keyPair.getPrivate();
                                Log.d(TAG, TAG + " keypair is just generated " + Thread.currentThread());
                            }

                            if (patPublicKeyTmp != null && patPrivateKeyTmp != null) {
                                // Once stored, the pair counts as existing. keyPairExists stops
                                // later failed downloads from replacing it, and the exported flag
                                // is set to false so the upload stage of this same run sends it to
                                // the server.
                                storage.setPublicKey(UserType.PATIENT.getPublicKeyTag(), patPublicKeyTmp);
                                storage.setPrivateKey(UserType.PATIENT.getPrivateKeyTag(), patPrivateKeyTmp);

                                keyPairExists = true;
                                PreferenceStore.getDefault().edit().putBoolean(isKeypairExportedTag, false).apply();

                                r2.status = ActionResult.ResultStatus.SUCCESS;
                                // The message is cleared so the SUCCESS result does not keep the
                                // download error text.
                                r2.message = "";
                                r2.put(UserType.PATIENT.getPublicKeyTag(), patPublicKeyTmp);
                                r2.put(UserType.PATIENT.getPrivateKeyTag(), patPrivateKeyTmp);
                                if (track) {
                                    log("generating_my_pk", "ok");
                                }
                            }
                            else {
                                if (track) {
                                    log("generating_my_pk", "fail");
                                }
                                r2.message = "cannot_generate_keypair";
                            }
                        }
                        return Observable.just(r2);
                    });
                }
                else {
                    // Pair and id were all found locally, so no server request is made for the
                    // patient keys.
                    Log.d(TAG, TAG + " got local keypair, using it");
                    r.put(UserType.PATIENT.getPublicKeyTag(), patPublicKey);
                    r.put(UserType.PATIENT.getPrivateKeyTag(), patPrivateKey);
                    r.put(UserType.PATIENT.getKeyIdTag(), savedPatientPublicKeyId);
                    if (track) {
                        log("check_my_pk", "ok");
                        log("my_pk_loaded_locally", "ok");
                    }
                }
            }
            return Observable.just(r);
        }).flatMap(a -> {
            ActionResult r = (ActionResult)a;

            // Read at this point because the keypair stage may have just set it, to false for a
            // new pair or to true for a complete download.
            boolean exported = PreferenceStore.getDefault().getBoolean(isKeypairExportedTag, false);
            if (r.status == ActionResult.ResultStatus.SUCCESS && !exported) {
                Log.d(TAG, TAG + " keypair must be uploaded to the server or it's in uploading now");
                if (track) {
                    log("uploading_my_pk", "");
                }
                // A separate ActionResult receives the secret key and the upload request and
                // response, so r keeps only the keys gathered so far. The upload outcome is copied
                // into r afterwards.
                return combineWithSymmetricKey(new ActionResult("", ActionResult.ResultStatus.SUCCESS)).flatMap(res -> {
                    ActionResult r2 = (ActionResult)res;

                    // Checked only after the secret key arrives, because another chain may have
                    // started or finished an upload while this one waited.
                    if (exporting) {
                        Log.d(TAG, TAG + " skip PARALLEL exporting");
                        // r is emitted as it is, still SUCCESS, without waiting for the other
                        // upload. Its final key-id stage may then find no patient id stored yet.
                        return Observable.just(r);
                    } else {
                        // Пока я был тут, уже в другом потоке экспортировали, но выполнение сюда не вошло. Надо тут проверить
                        if (PreferenceStore.getDefault().getBoolean(isKeypairExportedTag, false)) {
                            Log.d(TAG, TAG + " skip PARALLEL exporting: " + "Already exported!");
                            return Observable.just(r);
                        }
                    }

                    // r2 carries the secret key only if combineWithSymmetricKey reached state OK;
                    // uploadKeyPair reads it under secret_key.
                    if (r2.status == ActionResult.ResultStatus.SUCCESS) {
                        if (track) {
                            log("uploading_my_pk", "");
                        }
                        Log.d(TAG, "marking as exporting");
                        exporting = true;
                        // Upload status and message are copied into r, so a failed upload turns
                        // the whole prepare result into ERROR and the later stages skip. exporting
                        // is cleared in doOnNext, which runs only when the upload emits a result.
                        return ServiceLocator.getInstance().get(CryptoService.class).uploadKeyPair(r2).map(x -> { r.status = ((ActionResult) x).status; r.message = ((ActionResult) x).message; return r; }).doOnNext(res3 -> {
                            ActionResult r3 = (ActionResult)res3;
                            if (track) {
                                if (r3.status == ActionResult.ResultStatus.SUCCESS) {
                                    log("uploading_my_pk", "ok");
                                } else {
                                    log("uploading_my_pk", "fail");
                                }
                            }
                            Log.d(TAG, "marking as NOT exporting");
                            exporting = false;
                        });
                    }

                    // Without the secret key, r passes on unchanged and still SUCCESS. The
                    // exported flag stays false, so the upload is tried again on the next prepare.
                    if (track) {
                        log("uploading_my_pk", "fail");
                    }

                    return Observable.just(r);
                });
            }

            return Observable.just(r);
        }).doOnNext(e -> {
            ActionResult r = (ActionResult)e;
            if (r.status == ActionResult.ResultStatus.SUCCESS && track) {
                log("check_my_keys_work", "");
                log("check_my_keys_encrypt", "");

                // Keys are taken from the result, so the test checks what this run resolved and
                // not what storage holds now.
                PublicKey patPublicKey = (PublicKey)r.get(UserType.PATIENT.getPublicKeyTag());
                PrivateKey patPrivateKey = (PrivateKey)r.get(UserType.PATIENT.getPrivateKeyTag());

                if (patPublicKey != null && patPrivateKey != null) {
                    // A fixed short plaintext is encrypted with the patient public key and
                    // decrypted with the private key. Getting non-null bytes back is what counts
                    // as working; the content is only logged.
                    byte[] test = "lalal12!".getBytes(StandardCharsets.UTF_8);
                    byte[] etest = cryptor.encrypt(test, patPublicKey);
                    if (etest != null) {
                        log("check_my_keys_encrypt", "ok");
                        log("check_my_keys_decrypt", "");
                        Log.d(TAG, "cry: encrypt ok");
                        byte[] dtest = cryptor.decrypt(etest, patPrivateKey);
                        if (dtest != null) {
                            log("check_my_keys_work", "ok");
                            log("check_my_keys_decrypt", "ok");
                            Log.d(TAG, "cry: decrypt test successful: " + new String(dtest, StandardCharsets.UTF_8));
                        }
                        else {
                            Log.d(TAG, "cry: WARN cannot decrypt");
                            log("check_my_keys_work", "fail");
                            log("check_my_keys_decrypt", "fail");
                        }
                    }
                    else {
                        Log.d(TAG, "cry: WARN cannot encrypt");
                        log("check_my_keys_encrypt", "fail");
                    }
                }

                // Only encryption can be tested with the doctor key, since no doctor private key
                // is held. A null ciphertext leaves this step with its empty status.
                log("check_doctor_keys_work", "");
                // check if we can successfully encrypt data with doctors key
                PublicKey docPublicKey = (PublicKey)r.get(UserType.USER.getPublicKeyTag());
                if (docPublicKey != null) {
                    byte[] test = "lalal12!".getBytes(StandardCharsets.UTF_8);
                    byte[] etest = cryptor.encrypt(test, docPublicKey);
                    if (etest != null) {
                        Log.d(TAG, "cry: doctor PK works: " + etest.length + " bytes");
                        log("check_doctor_keys_work", "ok");
                    }
                }
                else {
                    log("check_doctor_keys_work", "fail");
                }
            }
        }).map(a2 -> {
            // Ids are read from storage and not from r, because the upload stage may have stored
            // the patient key id after the keypair stage ran. A new pair whose upload did not run,
            // for example because another chain was exporting, has no id yet and ends here as
            // error_crypto_key_ids_missing.
            ActionResult r = (ActionResult)a2;
            if (r.status == ActionResult.ResultStatus.SUCCESS) {
                if (track) {
                    log("check_key_ids", "");
                }
                Long doctorPublicKeyId = storage.getId(UserType.USER.getKeyIdTag());
                Long patientPublicKeyId = storage.getId(UserType.PATIENT.getKeyIdTag());

                if (doctorPublicKeyId == null || patientPublicKeyId == null) {
                    r.status = ActionResult.ResultStatus.ERROR;
                    r.message = "error_crypto_key_ids_missing";
                    if (track) {
                        log("check_key_ids", "fail");
                    }
                }
                else {
                    Log.d(TAG, TAG + " got doctor key id " + doctorPublicKeyId + ", patient key id: " + patientPublicKeyId);

                    // Both ids are placed in the result for callers such as getLatestKeyBundle and
                    // reencryptAllLocal, which read them from there.
                    r.put(UserType.USER.getKeyIdTag(), doctorPublicKeyId);
                    r.put(UserType.PATIENT.getKeyIdTag(), patientPublicKeyId);
                    if (track) {
                        log("check_key_ids", "ok");
                    }
                }
            }
            return r;
        });
    }

    /**
     * Removes every stored key and id and every cached bundle, and resets both static flags.
     * Preference flags such as isKeypairExportedTag are not touched here.
     */
    public void clear() {
        storage.clear();
        DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().deleteAll();
        exporting = false;
        keyPairExists = false;
    }

    /**
     * Cached bundles are deleted only after prepare succeeds. On failure they are kept and the
     * failure message is logged.
     */
    public Observable<ActionResult> clearCachedKeyBundles(ActionResult c) {
        return prepare(c).doOnNext(a -> {
            ActionResult r = (ActionResult)a;
            if (r.status == ActionResult.ResultStatus.SUCCESS) {
                Log.d(TAG, "deleted cached key bundles");
                DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().deleteAll();
            }
            else {
                Log.d(TAG, "cached key bundles are NOT deleted: " + r.message);
            }
        });
    }

    // send to backend required data which allows to decrypt them
    public Observable<ActionResult> createKeyBundle(ActionResult res) {
        // Precondition: res holds key_bundle with both ids and both wrapped keys set.
        // withLatestFrom subscribes to the account source before Observable.just emits, so this
        // chain emits nothing unless getLastReadyAccount has a value ready at subscription.
        return Observable.just(res).withLatestFrom(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), (pre, acc) -> {
            ActionResult r = (ActionResult)pre;
            r.put("acc", (Account) acc);
            return r;
        }).flatMap(p -> {
            ActionResult r = (ActionResult)p;
            Log.d(TAG, TAG + " performing createKeyBundle server request");
            Account acc = (Account)r.get("acc");

            CryptoKeyBundle bundle = (CryptoKeyBundle)r.get("key_bundle");
            // Two wrapped copies of the same symmetric key are sent, one encrypted for the
            // patient's key id and one for the partner's, so the holder of either matching private
            // key can recover it.
            JsonObject keyBundle = JsonBuilder.object()
                    .put("wrapped_keys", JsonBuilder.array()
                            .add(JsonBuilder.object()
                                    .put("public_key_id", bundle.my_pk_id)
                                    .put("key_enc", bundle.encryptedKey).build())
                            .add(JsonBuilder.object().put("public_key_id", bundle.partner_pk_id)
                                    .put("key_enc", bundle.encryptedPartnerKey).build())
                            .build())
                    .build();
            JsonObject d = JsonBuilder.object().put("key_bundle", keyBundle).build();
            r.put("request", d);

            // The body is handed over under the request key of the same result, and the response
            // JSON is read back from json below.
            return ServiceLocator.getInstance().get(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling("POST", "patient_api/v1/crypto/key_bundles", "new_access_token", r);
        }).map(rre -> {
            ActionResult rr = (ActionResult)rre;
            // Any non-ERROR status is first lowered to ERROR and raised back to SUCCESS only when
            // the response carries a bundle id. That id is written into the same CryptoKeyBundle
            // object, so the caller can save it under the server id.
            if (rr.status != ActionResult.ResultStatus.ERROR) {
                rr.status = ActionResult.ResultStatus.ERROR;
                JsonObject result = (JsonObject)rr.get("json");
                Log.d(TAG, TAG + " got createKeyBundle json: " + result.toString());
                Long bundleServerId = result.get("key_bundle").get("id").asLong();

                if (bundleServerId != null) {
                    Log.d(TAG, TAG + " got server id result: " + bundleServerId);
                    CryptoKeyBundle receivedServerBundle = (CryptoKeyBundle)rr.get("key_bundle");
                    receivedServerBundle.id = bundleServerId;
                    rr.status = ActionResult.ResultStatus.SUCCESS;
                }
            }
            return rr;
        });
    }

    // download specific keyBundle by ID
    public Observable<ActionResult> downloadKeyBundle(long keyBundleId, ActionResult ca) {
        if (ca == null) {
            ca = new ActionResult("autocreated", ActionResult.ResultStatus.WAIT);
        }
        final ActionResult c = ca;
        c.put("bundle_id", keyBundleId);

        return Observable.just(c).withLatestFrom(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), (r, a) -> {
            ActionResult res = (ActionResult)r;
            res.put("acc", (Account) a);
            return res;
        }).flatMap(r -> {
            ActionResult res = (ActionResult)r;
            Account acc = (Account)res.get("acc");
            // bundle_id was stored as a boxed long above, so this cast unboxes it.
            long bundleId = (long)res.get("bundle_id");

            Log.d(TAG, TAG + " performing downloadKeyBundle " + bundleId + " server request");
            return ServiceLocator.getInstance().get(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/key_bundles/" + bundleId, "new_access_token", res);
        }).map(rre -> {
            ActionResult rr = (ActionResult)rre;
            if (rr.status != ActionResult.ResultStatus.ERROR) {
                rr.status = ActionResult.ResultStatus.ERROR;
                JsonObject result = (JsonObject)rr.get("json");
                Log.d(TAG, TAG + " got downloadKeyBundle json: " + result);

                JsonObject wrappedKey = result.get("wrapped_key");
                String encryptedKey = wrappedKey.get("key_enc").asString();
                String dateString = wrappedKey.get("updated_at").asString();
                String userType = result.get("key_bundle").get("owner_type").asString();
                Long doctorPublicKeyId = wrappedKey.get("public_key_id").asLong();

                // Any missing field ends the parse as ERROR with error_bundle_inconsistent, before
                // anything is stored.
                if (encryptedKey == null || dateString == null || userType == null || doctorPublicKeyId == null) {
                    rr.message = "error_bundle_inconsistent";
                    return rr;
                }

                Long myPublicKeyId = (Long)rr.get(UserType.PATIENT.getKeyIdTag());

                CryptoKeyBundle bundle = new CryptoKeyBundle();
                bundle.id = keyBundleId;
                bundle.encryptedKey = encryptedKey;
                bundle.userType = userType;
                // The wrapped key's public_key_id names the key it was encrypted for, so it goes
                // into my_pk_id and is compared with the patient's own key id below.
                bundle.my_pk_id = doctorPublicKeyId;

                // The date is parsed with milliseconds and a zone offset. If parsing fails, the
                // bundle keeps the date a new CryptoKeyBundle starts with.
                Date date = DateFormatter.parse(dateString, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
                if (date != null) {
                    bundle.date = date;
                }

                // Saved before the usability check, so a bundle for another key, or one that
                // cannot be unwrapped, is still cached locally under its id.
                saveBundleLocally(bundle);

                // Put into the result before the checks, so a caller can inspect even an unusable
                // bundle.
                rr.put("key_bundle", bundle);

                // getKey unwraps the symmetric key; a null result means the bundle cannot be used
                // with the current keys.
                byte[] decryptedKey = bundle.getKey();
                if (!doctorPublicKeyId.equals(myPublicKeyId) || decryptedKey == null) {
                    Log.d(TAG, TAG + " this keyBundle is correctly loaded, but cannot be used (does match to current account key pair? " + doctorPublicKeyId.equals(myPublicKeyId));
                    rr.status = ActionResult.ResultStatus.ERROR;
                    rr.message = "key_bundle_cannot_be_used";
                    return rr;
                }
                Log.d(TAG, TAG + " keyBundle parced successfully: " + decryptedKey.length + " bytes");
                rr.status = ActionResult.ResultStatus.SUCCESS;
            }

            return rr;
        });
    }

    /**
     * Result messages: error_download_keypair when the server holds no keypair, and
     * error_import_keypair on every other path through the parse, including the successful one, so
     * callers must look at the status. Storage is written step by step, so a failure after the
     * private key import still leaves that new private key stored.
     */
    public Observable<ActionResult> downloadKeyPair(ActionResult c) {
        if (c == null) {
            c = new ActionResult("autocreated", ActionResult.ResultStatus.WAIT);
        }

        Log.d(TAG, TAG + " try to download keypair from server");

        // withLatestFrom pairs the secret-key result with the current account, under the same
        // account-availability rule as createKeyBundle.
        return combineWithSymmetricKey(c).withLatestFrom(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), (r, a) -> {
            ActionResult res = (ActionResult)r;
            res.put("acc", (Account) a);

            return res;
        }).flatMap(r -> {
            ActionResult res = (ActionResult)r;
            // Without the secret key decryption cannot happen, so no request is sent and the error
            // from combineWithSymmetricKey is passed on.
            if (res.status == ActionResult.ResultStatus.ERROR) {
                return Observable.just(res);
            }

            Log.d(TAG, TAG + " performing downloadPrivateKeys server request");
            return ServiceLocator.getInstance().get(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/private_keys", "new_access_token", res);
        }).map(rre -> {
            ActionResult rr = (ActionResult)rre;
            if (rr.status != ActionResult.ResultStatus.ERROR) {
                rr.status = ActionResult.ResultStatus.ERROR;
                JsonObject result = (JsonObject)rr.get("json");

                Log.d(TAG, TAG + " got keypair result: " + Thread.currentThread() + " " + result.toString());
                // A JSON null keypair means the server holds none. prepare answers this by using a
                // spare or generated pair.
                if (result.get("keypair").type == JsonType.NULL) {
                    rr.message = "error_download_keypair"; // no keypair on the server
                }
                else {
                    Log.d(TAG, TAG + " result is success, import keys");

                    byte[] secretKey = (byte[])rr.get("secret_key");
                    String hextext = result.get("keypair").get("private_key").get("ciphertext").asString();
                    if (hextext != null) {
                        Log.d(TAG, "hex key is ok: " + hextext.length());

                        // The ciphertext arrives hex-encoded. It is decoded to bytes and then
                        // decrypted with the keystore secret key, the same kind of key
                        // uploadKeyPair encrypts with.
                        byte[] enckey = Base64Codec.hexDecode(hextext);
                        Base64Codec.DecryptResult decoded = Base64Codec.decrypt(enckey, secretKey);

                        if (decoded != null) {
                            byte[] encodedPrivateKey = decoded.data;
                            Log.d(TAG, "prk is decrypted: " + encodedPrivateKey.length);
                            PrivateKey importedPrivateKey = cryptor.importPrivateKey(encodedPrivateKey);
                            if (importedPrivateKey != null) {
                                Log.d(TAG, "imported prk ok");
                                // ok, prk is imported
                                storage.setPrivateKey(UserType.PATIENT.getPrivateKeyTag(), importedPrivateKey);
                                rr.put(UserType.PATIENT.getPrivateKeyTag(), importedPrivateKey);
                                // The public key arrives as text under key and is imported
                                // separately; the private key is already stored at this point.
                                String puk = result.get("keypair").get("public_key").get("key").asString();
                                if (puk != null) {
                                    PublicKey pk = cryptor.importPublicKey(puk);
                                    if (pk != null) {
                                        Log.d(TAG, "imported public ok");
                                        storage.setPublicKey(UserType.PATIENT.getPublicKeyTag(), pk);
                                        rr.put(UserType.PATIENT.getPublicKeyTag(), pk);
                                        Long pkid = result.get("keypair").get("public_key").get("id").asLong();
                                        if (pkid != null) {
                                            Log.d(TAG, "id is okay");
                                            storage.setId(UserType.PATIENT.getKeyIdTag(), pkid);
                                            rr.status = ActionResult.ResultStatus.SUCCESS;
                                            // Only a full import of private key, public key and id
                                            // marks the pair as exported.
                                            PreferenceStore.getDefault().edit().putBoolean(isKeypairExportedTag, true).apply();
                                        }
                                        else {
                                            Log.e(TAG, TAG + " cannot get pk id, this is error too");
                                        }
                                    }
                                    else {
                                        Log.e(TAG, TAG + " pk exists, but import failed");
                                    }
                                }
                                else {
                                    Log.e(TAG, TAG + " error - cannot get pk from parcel");
                                }
                            }
                            else {
                                Log.e(TAG, TAG + " error - prk is decrypted, but import failed");
                            }
                        }
                        else {
                            Log.e(TAG, TAG + " error - cannot decrypt private key");
                        }
                    }
                    rr.message = "error_import_keypair";
                }
            }

            return rr;
        });
    }

    /**
     * Asks the server for the newest bundle addressed to the given recipient type. For USER the
     * recipient id is the doctor's userID, or 0 when the account has no doctor; for PATIENT it is
     * the account's own userId. The bundle is returned under key_bundle but not saved here, and
     * its userType and partner id are not set.
     */
    public Observable<ActionResult> downloadLatestKeyBundle(UserType type, ActionResult ca) {
        if (ca == null) {
            ca = new ActionResult("autocreated", ActionResult.ResultStatus.WAIT);
        }
        final ActionResult c = ca;
        c.put("type", type);

        return Observable.just(c).withLatestFrom(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), (r, a) -> {
            ActionResult res = (ActionResult)r;
            res.put("acc", (Account) a);
            return res;
        }).flatMap(r -> {
            ActionResult res = (ActionResult)r;
            Log.d(TAG, TAG + " performing downloadLatestKeyBundle server request");
            UserType type1 = (UserType)res.get("type");

            Account acc = (Account)res.get("acc");
            String aid = acc.userId;
            if (type1 == UserType.USER) {
                aid = "0";
                Doctor doctor = acc.doctor;
                if (doctor != null) {
                    aid = doctor.userID;
                }
            }

            // recipient[id] and recipient[type] carry the id chosen above and the type value User
            // or Patient.
            Map params = MapBuilder.create()
                    .put("recipient[id]", aid)
                    .put("recipient[type]", type1.getValue()).build();
            res.put("request", params);
            Log.d(TAG, "latest key bundle params: " + params);

            return ServiceLocator.getInstance().get(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/key_bundles/latest", "new_access_token", res);
        }).map(rre -> {
            ActionResult rr = (ActionResult)rre;
            // As in the other parsers, the status drops to ERROR and returns to SUCCESS only when
            // all four fields are present. A missing field returns ERROR with the incoming message
            // unchanged.
            if (rr.status != ActionResult.ResultStatus.ERROR) {
                rr.status = ActionResult.ResultStatus.ERROR;
                JsonObject result = (JsonObject)rr.get("json");
                Log.d(TAG, TAG + " got json: " + result.toString());
                JsonObject wrappedKey = result.get("wrapped_key");
                Long downloadedBundleId = wrappedKey.get("key_bundle_id").asLong();
                String encryptedKey = wrappedKey.get("key_enc").asString();
                String dateString = wrappedKey.get("updated_at").asString();
                Long doctorPublicKeyId = wrappedKey.get("public_key_id").asLong();

                if (downloadedBundleId == null || encryptedKey == null || dateString == null || doctorPublicKeyId == null) {
                    Log.d(TAG, TAG + " data is wrong");
                    // probably, got wrong data
                    return rr;
                }

                Date date = DateFormatter.parse(dateString, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
                CryptoKeyBundle bundle = new CryptoKeyBundle();
                bundle.encryptedKey = encryptedKey;
                bundle.id = downloadedBundleId;
                bundle.my_pk_id = doctorPublicKeyId;
                // An unparseable date falls back to now, so such a bundle counts as fresh for the
                // next 60 days in the age checks.
                if (date == null) {
                    date = new Date();
                }
                bundle.date = date;

                Log.d(TAG, TAG + " bundle downloaded");
                rr.status = ActionResult.ResultStatus.SUCCESS;
                rr.put("key_bundle", bundle);
            }

            return rr;
        });
    }

    /**
     * Delegates entirely to SecureStorage; the log line is the only other effect.
     */
    public void encryptPrivateKeysIfNeeded() {
        storage.encryptPrivateKey();
        Log.d(TAG, "encryptPrivateKeyIfNeeded");

    }

    // get symmetric key for a specific bundle ID
    public Observable<ActionResult> getKeyBundle(long keyBundleId, ActionResult ca) {
        if (ca == null) {
            ca = new ActionResult("autocreated", ActionResult.ResultStatus.WAIT);
        }
        final ActionResult c = ca;
        c.put("bundle_id", keyBundleId);

        // Uses only locally stored keys. prepareForDecryption supplies the patient key id that
        // downloadKeyBundle later needs for its match check.
        return prepareForDecryption(c, false).flatMap(r -> {
            ActionResult res = (ActionResult)r;
            if (res.status == ActionResult.ResultStatus.SUCCESS) {
                // we found private key, let's try to find local key bundle
                Long bundleId = (Long)res.get("bundle_id");

                // Looked up by primary id only; type and key id are not filtered here.
                CryptoKeyBundle cryptoKeyBundle = DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().queryBuilder()
                        .where(CryptoKeyBundleDao.Properties.Id.eq(bundleId))
                        .limit(1).unique();

                // A cache miss keeps the status at SUCCESS and marks the result with
                // crypto_download_bundle_required, which the next stage turns into a
                // downloadKeyBundle call.
                if (cryptoKeyBundle != null) {
                    Log.d(TAG, TAG + " getKeyBundle found local bundle with id " + cryptoKeyBundle.id
                            + " type: " + cryptoKeyBundle.userType
                            + " my: " + cryptoKeyBundle.my_pk_id
                            + " doc: " + cryptoKeyBundle.partner_pk_id + " created " + cryptoKeyBundle.date);

                    res.put("key_bundle", cryptoKeyBundle);
                }
                else {
                    res.message = "crypto_download_bundle_required";
                }
            }

            return Observable.just(res);
        }).flatMap(r -> {
            ActionResult res = (ActionResult)r;
            // Only the miss marker set above triggers a download. Any result that is not SUCCESS
            // passes on unchanged.
            if (res.status == ActionResult.ResultStatus.SUCCESS && res.message.equals("crypto_download_bundle_required")) {
                Long bundleId = (Long)res.get("bundle_id");
                return ServiceLocator.getInstance().get(CryptoService.class).downloadKeyBundle(bundleId, res);
            }

            return Observable.just(res);
        });
    }

    /**
     * Finds a usable symmetric key bundle between this patient and the doctor, in three tiers: the
     * newest cached bundle matching the patient key id, else the latest bundle from the server,
     * else a newly created bundle that is uploaded and cached. The marker crypto_new_key_required,
     * together with status SUCCESS, moves the run from the first tier to the next.
     */
    public Observable<ActionResult> getLatestKeyBundle(ActionResult c) {
        return prepare(c).flatMap(r -> {
            ActionResult res = (ActionResult)r;
            if (res.status == ActionResult.ResultStatus.SUCCESS) {
                // we found private key, let's try to find local key bundle
                UserType type = UserType.PATIENT;
                // Present after a successful prepare, whose last stage adds it.
                Long myPkId = (Long)res.get(type.getKeyIdTag());

                Log.d(TAG, TAG + " try to find latest keyBunlde that matches my PK " + myPkId);
                // Filters by type Patient and by the current patient key id, newest date first, so
                // bundles made for an older patient key are never picked here.
                CryptoKeyBundle cryptoKeyBundle = DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().queryBuilder()
                        .where(CryptoKeyBundleDao.Properties.UserType.eq(type.getValue()),
                                CryptoKeyBundleDao.Properties.My_pk_id.eq(myPkId))
                        .orderDesc(CryptoKeyBundleDao.Properties.Date)
                        .limit(1).build().unique();

                if (cryptoKeyBundle != null) {
                    Log.d(TAG, TAG + " getLatestKeyBundle found local bundle with id " + cryptoKeyBundle.id + " my pk: " + cryptoKeyBundle.my_pk_id + " created " + cryptoKeyBundle.date);
                    Date validUpToDate = DateFormatter.addDays(cryptoKeyBundle.date, bundleValidDays);
                    Date now = new Date();
                    // A partner key id of -1 is handled as a changed partner key, and the cached
                    // bundle is not used.
                    if (cryptoKeyBundle.partner_pk_id == -1) {
                        Log.d(TAG, TAG + " partner change public key, request new one");
                        res.message = "crypto_new_key_required";
                    } else if (validUpToDate.getTime() < now.getTime()) {
                        Log.d(TAG, TAG + " local bundle is too old, request new one");
                        res.message = "crypto_new_key_required";
                    } else {
                        // my pk matches, date of created is within limits, test if we can decrypt this bundle
                        Log.d(TAG, TAG + " this local bundle is " + DateFormatter.daysBetween(now, validUpToDate) + " days valid, using this one");
                        // A bundle that fails to unwrap is still put into the result, but the
                        // marker sends the run on to fetch a replacement.
                        byte[] key = cryptoKeyBundle.getKey();
                        if (key != null) {
                            Log.d(TAG, TAG + " got key from bundle, " + key.length + " bytes");
                        } else {
                            // could not get key from bundle
                            // at this stage it means it's an unrecoverable error
                            Log.d(TAG, TAG + " cannot use key from this bundle, this is probably an unrecoverable error, request new bundle");
                            // try to request new anyway
                            res.message = "crypto_new_key_required";
                        }
                        res.put("key_bundle", cryptoKeyBundle);
                    }
                } else {
                    Log.d(TAG, TAG + " cannot find stored bundle, request new");
                    res.message = "crypto_new_key_required";
                }
            }
            return Observable.just(res);
        }).flatMap(r -> {
            ActionResult res = (ActionResult)r;

            Log.d(TAG, TAG + " checking bundle from db: " + res.message + " type: " + res.status);
            if (res.status == ActionResult.ResultStatus.SUCCESS && res.message.equals("crypto_new_key_required")) {
                // Downloads the latest bundle addressed to the doctor and caches it before its age
                // and key id are checked, so even a rejected download is stored locally.
                return ServiceLocator.getInstance().get(CryptoService.class).downloadLatestKeyBundle(UserType.USER, res).doOnNext(result -> {
                    ActionResult res1 = (ActionResult)result;
                    if (res1.status == ActionResult.ResultStatus.SUCCESS) {
                        CryptoKeyBundle b = (CryptoKeyBundle)res1.get("key_bundle");
                        Log.d(TAG, TAG + " downloaded bundle with id: " + b.id);
                        saveBundleLocally(b);

                        Date validUpToDate = DateFormatter.addDays(b.date, bundleValidDays);
                        Date now = new Date();
                        if (validUpToDate.getTime() < now.getTime()) {
                            Log.d(TAG, TAG + " bundle from server is too old, request new one");
                            res1.message = "crypto_new_key_required";
                            res1.status = ActionResult.ResultStatus.ERROR;
                        } else {
                            Log.d(TAG, TAG + " this bundle from server is " + DateFormatter.daysBetween(now, validUpToDate) + " days valid, try to use this one");
                            Long myPKid = (Long) res1.get(UserType.PATIENT.getKeyIdTag());
                            // The patient key id comes from prepare's final stage, so it is
                            // present here. A bundle for a different patient key is rejected, and
                            // a new bundle is created below.
                            if (b.my_pk_id == myPKid.longValue()) {
                                Log.d(TAG, TAG + " PK of downloaded bundle matches to my local, accept it");
                                byte[] key = b.getKey();
                                if (key != null) {
                                    Log.d(TAG, TAG + " got key from bundle, " + key.length + " bytes");
                                } else {
                                    Log.d(TAG, TAG + " cannot use key from this server bundle, this is probably an unrecoverable error, request new bundle");
                                    res1.message = "crypto_new_key_required";
                                    res1.status = ActionResult.ResultStatus.ERROR;
                                }
                            } else {
                                Log.d(TAG, TAG + " PK of downloaded does not match my local, better request new bunlde");
                                res1.message = "crypto_new_key_required";
                                res1.status = ActionResult.ResultStatus.ERROR;
                            }
                        }
                    }
                }).flatMap(downloaded -> {
                    ActionResult res2 = (ActionResult)downloaded;
                    // Any ERROR reaches this point, whether the download failed, the bundle was
                    // too old, was made for another key or could not be unwrapped. Each of these
                    // leads to creating a fresh bundle.
                    if (res2.status == ActionResult.ResultStatus.ERROR) {
                        // no usable bundle, create a new one and upload it
                        CryptoKeyBundle bundle = new CryptoKeyBundle();
                        bundle.date = new Date();
                        // Ids come from the prepare result; the doctor id records which partner
                        // key the second wrapped copy belongs to.
                        bundle.my_pk_id = (Long) res2.get(UserType.PATIENT.getKeyIdTag());
                        bundle.partner_pk_id = (Long) res2.get(UserType.USER.getKeyIdTag());
                        // A fresh 32-byte symmetric key is wrapped twice, with the doctor's and
                        // the patient's public keys, and both results are hex-encoded for the
                        // request that createKeyBundle builds.
                        byte[] symmetricKey = Base64Codec.randomBytes(32);
                        PublicKey myPublicKey = (PublicKey) res2.get(UserType.PATIENT.getPublicKeyTag());
                        PublicKey docPublicKey = (PublicKey) res2.get(UserType.USER.getPublicKeyTag());
                        if (myPublicKey != null && docPublicKey != null) {
                            byte[] encryptedPartnerKey = cryptor.encrypt(symmetricKey, docPublicKey);
                            byte[] encryptedKey = cryptor.encrypt(symmetricKey, myPublicKey);
                            if (encryptedPartnerKey != null && encryptedKey != null) {
                                bundle.encryptedKey = Base64Codec.hexEncode(encryptedKey);
                                bundle.encryptedPartnerKey = Base64Codec.hexEncode(encryptedPartnerKey);
                                Log.d(TAG, TAG + " new key created, upload");
                                res2.put("key_bundle", bundle);
                                // createKeyBundle writes the server id into this same bundle
                                // object, so the saved row carries the server id.
                                return ServiceLocator.getInstance().get(CryptoService.class).createKeyBundle(res2).map(up -> {
                                    ActionResult uploaded = (ActionResult)up;
                                    if (uploaded.status == ActionResult.ResultStatus.SUCCESS) {
                                        CryptoKeyBundle uploadedBundle = (CryptoKeyBundle)uploaded.get("key_bundle");
                                        Log.d(TAG, TAG + " successfully uploaded, id: " + uploadedBundle.id);
                                        saveBundleLocally(uploadedBundle);
                                    }
                                    return uploaded;
                                });
                            }
                            // Reached only when a wrap failed. res2 is then emitted as the ERROR
                            // it already is.
                            Log.d(TAG, TAG + " cannot encrypt bundle key");
                        } else {
                            Log.d(TAG, TAG + " cannot get public keys");
                        }
                    }
                    return Observable.just(res2);
                });
            }
            return Observable.just(res);
        });
    }

    // get all nonrevoked public keys
    public Observable<ActionResult> getNonrevokedPublicKeys(ActionResult ca) {
        if (ca == null) {
            ca = new ActionResult("autocreated", ActionResult.ResultStatus.WAIT);
        }
        final ActionResult input = ca;

        Log.d(TAG, TAG + " try to get getNonrevokedPublicKeys from server");

        // combineLatest emits once the account source has a value, and again for each later
        // account value. The request runs after observeOn, on the io scheduler.
        return Observable.combineLatest(Observable.just(input), ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), (pre, acc) -> {
            ActionResult res = (ActionResult)pre;
            res.put("acc", (Account) acc);
            return res;
        }).observeOn(Schedulers.io()).flatMap(res -> {
            ActionResult r = (ActionResult)res;
            Account acc = (Account)r.get("acc");

            // The owner is always the patient account itself, with the fixed type string Patient.
            Map params = MapBuilder.create()
                    .put("owner[id]", acc.userId)
                    .put("owner[type]", "Patient").build();
            r.put("request", params);
            Log.d(TAG, "get non-revoked params: " + params);

            return ServiceLocator.getInstance().get(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v2/crypto/public_keys/get_non_revoked", "new_access_token", r);
        }).doOnNext(rr -> {
            ActionResult res = (ActionResult)rr;
            if (res.status != ActionResult.ResultStatus.SUCCESS) {
                return;
            }

            res.status = ActionResult.ResultStatus.ERROR;
            JsonObject o = (JsonObject)res.get("json");
            // A missing response or a JSON null key list leaves the status at ERROR with no ids
            // attached.
            if (o == null || o.get("public_keys").type == JsonType.NULL) {
                return;
            }

            Log.d(TAG, TAG + " got pk response: " + o);
            List<Long> ids = ListUtils.map(o.get("public_keys").asList(), v -> ((JsonObject)v).get("id").asLong());
            if (!ids.isEmpty()) {
                res.status = ActionResult.ResultStatus.SUCCESS;
            }
            res.put("ids", ids);
        });
    }

    /**
     * Reads directly from storage and bypasses prepare, so it returns null when no private key is
     * stored.
     */
    public PrivateKey getStoredPatientPrivateKey() {
        return storage.getPrivateKey(UserType.PATIENT.getPrivateKeyTag());
    }

    // loads the patient keypair stored locally, without any server requests
    public Observable<ActionResult> prepareForDecryption(ActionResult ca, boolean track) {
        if (ca == null) {
            ca = new ActionResult("autocreated", ActionResult.ResultStatus.WAIT);
        }
        final ActionResult input = ca;

        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount().observeOn(singleThreadPrepareScheduler).map(acc -> {
            input.put("acc", (Account)acc);
            // The status is set to SUCCESS here, so the next stage always runs its check. The only
            // failure this method reports is no_my_keys.
            input.status = ActionResult.ResultStatus.SUCCESS;
            print("cry: starting for decryption " + Thread.currentThread());
            return input;
        }).flatMap(pre -> {
            ActionResult r = (ActionResult)pre;
            if (r.status == ActionResult.ResultStatus.SUCCESS) {
                Long savedPatientPublicKeyId = storage.getId(UserType.PATIENT.getKeyIdTag());
                PublicKey patPublicKey = storage.getPublicKey(UserType.PATIENT.getPublicKeyTag());
                PrivateKey patPrivateKey = storage.getPrivateKey(UserType.PATIENT.getPrivateKeyTag());

                if (patPublicKey != null && patPrivateKey != null && savedPatientPublicKeyId != null) {
                    print("cry: got local keypair for decryption, using it");
                    r.put(UserType.PATIENT.getPublicKeyTag(), patPublicKey);
                    r.put(UserType.PATIENT.getPrivateKeyTag(), patPrivateKey);
                    r.put(UserType.PATIENT.getKeyIdTag(), savedPatientPublicKeyId);
                }
                else {
                    r.status = ActionResult.ResultStatus.ERROR;
                    r.message = "no_my_keys";
                }
            }
            return Observable.just(r);
        });
    }

    /**
     * Updates the step, logs it and publishes a copy, so subscribers never hold the live map that
     * later steps change.
     */
    private void log(String message, String status) {
        log.put(message, status);
        Log.d(TAG, "log: " + message + " :: " + status);
        LinkedHashMap copy = new LinkedHashMap(log);
        logObservable.onNext(copy);
    }

    /**
     * Fetches the bundles the server reports as needing the doctor's copy, imports and stores the
     * doctor's current public key and id, rewraps each bundle's symmetric key for that key and
     * uploads it with addWrappedKey. The final result is SUCCESS with message ok once all uploads
     * have finished, whatever their outcome. The same holds when prepare or the server call
     * failed, since those results become an empty list.
     */
    public Observable<ActionResult> partnerNeedReencryption(ActionResult c) {
        // the flag stays set until there are no bundles left to reencrypt
        PreferenceStore.getDefault().edit().putBoolean("partner_needs_reencryption", true).apply();

        return ServiceLocator.getInstance().get(CryptoService.class).prepare(c).withLatestFrom(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), (pre, a) -> {
            ActionResult r = (ActionResult)pre;
            r.put("acc", (Account) a);
            return r;
        }).flatMap(res -> {
            ActionResult r = (ActionResult)res;
            if (r.status != ActionResult.ResultStatus.SUCCESS) {
                return Observable.just(r);
            }

            Log.d(TAG, TAG + " performing partnerNeedReencryption server request");
            Account acc = (Account)r.get("acc");
            // Without a doctor on the account, the partner id sent is 0.
            String doctId = "0";
            Doctor doctor = acc.doctor;
            if (doctor != null) {
                doctId = doctor.userID;
            }
            Map params = MapBuilder.create()
                    .put("requester_type", "Patient")
                    .put("requester_id", acc.userId)
                    .put("partner_type", "User")
                    .put("partner_id", doctId).build();
            r.put("request", params);

            return ServiceLocator.getInstance().get(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/crypto/partner_need_reencryption", "new_access_token", r);
        }).map(rre -> {
            ActionResult rr = (ActionResult)rre;
            if (rr.status != ActionResult.ResultStatus.ERROR) {
                JsonObject result = (JsonObject)rr.get("json");

                Log.d(TAG, TAG + " got partnerNeedReencryption json: " + result.toString());
                // An explicit false or a missing success flag ends the run as ERROR with
                // not_successfull.
                boolean success = result.get("success").asBoolean(false);
                if (!success) {
                    Log.d(TAG, TAG + " not successfull");
                    rr.status = ActionResult.ResultStatus.ERROR;
                    rr.message = "not_successfull";
                    return rr;
                }

                Long keyId = result.get("partner_public_key").get("id").asLong();
                String keyPem = result.get("partner_public_key").get("key_pub").asString();
                if (keyId == null || keyPem == null) {
                    rr.status = ActionResult.ResultStatus.ERROR;
                    rr.message = "no_partner_public_key";
                    return rr;
                }

                PublicKey key = cryptor.importPublicKey(keyPem);
                if (key == null) {
                    rr.status = ActionResult.ResultStatus.ERROR;
                    rr.message = "cannot_import_partner_public_key";
                    return rr;
                }
                // The doctor key and its id are written to storage at once, replacing the cached
                // doctor key that prepare resolved earlier.
                storage.setPublicKey(UserType.USER.getPublicKeyTag(), key);
                print("cry: public key successfully imported in partnerNeedReencryption");

                // write keyId
                rr.put("key", key);
                storage.setId(UserType.USER.getKeyIdTag(), keyId);
                rr.put("key_id", keyId);

                List keyBundles = new ArrayList();
                // Bundles from both lists are rewrapped the same way.
                keyBundles.addAll(result.get("requester_key_bundles").asList());
                keyBundles.addAll(result.get("partner_key_bundles").asList());
                print("cry: got total " + keyBundles.size() + " bundles");

                if (keyBundles.size() == 0) {
                    // no remaining bundles, no more reencryption needed
                    PreferenceStore.getDefault().edit().remove("partner_needs_reencryption").apply();
                }

                List<CryptoKeyBundle> reencryptedBundles = ListUtils.filter(ListUtils.<JsonObject, CryptoKeyBundle>map(keyBundles, v -> {
                    JsonObject bundleJson = (JsonObject) v;
                    Long bundleId = bundleJson.get("key_bundle_id").asLong();
                    // This id comes from the requester's wrapped key and is kept as my_pk_id,
                    // while partner_pk_id gets the new doctor key id.
                    Long partnerPkId = bundleJson.get("requester_wrapped_key").get("public_key_id").asLong();
                    String requesterKeyEnc = bundleJson.get("requester_wrapped_key").get("key_enc").asString();

                    if (bundleId == null || partnerPkId == null || requesterKeyEnc == null) {
                        // something wrong with json data
                        return null;
                    }

                    CryptoKeyBundle cryptoKeyBundle = new CryptoKeyBundle();
                    cryptoKeyBundle.encryptedKey = requesterKeyEnc;
                    cryptoKeyBundle.my_pk_id = partnerPkId;
                    cryptoKeyBundle.partner_pk_id = keyId;
                    cryptoKeyBundle.id = bundleId;

                    // getKey recovers the symmetric key from encryptedKey. If that or the rewrap
                    // fails, the entry becomes null and the filter below drops it, so one bad
                    // bundle does not stop the others.
                    byte[] decryptedKey = cryptoKeyBundle.getKey();
                    if (decryptedKey != null) {
                        byte[] encryptedKey = cryptor.encrypt(decryptedKey, key);
                        if (encryptedKey != null) {
                            cryptoKeyBundle.encryptedPartnerKey = Base64Codec.hexEncode(encryptedKey);
                        } else {
                            // something wrong with symmetric key or with partner public key
                            cryptoKeyBundle = null;
                        }
                    } else {
                        // cryptoKeyBundle key bundle will not be added to list
                        cryptoKeyBundle = null;
                    }

                    if (cryptoKeyBundle == null) {
                        print("cry: cannot reencrypt partner key");
                    }
                    return cryptoKeyBundle;
                }), v -> {
                    CryptoKeyBundle keyChain = (CryptoKeyBundle) v;
                    return keyChain != null;
                });
                print("cry: got total parsed " + reencryptedBundles.size() + " bundles");
                rr.put("bundles", reencryptedBundles);
            }

            return rr;
        }).flatMap(va -> {
            ActionResult result = (ActionResult)va;
            if (result.status != ActionResult.ResultStatus.SUCCESS) {
                return Observable.just(result);
            }

            List<CryptoKeyBundle> bundles2 = (List<CryptoKeyBundle>)result.get("bundles");
            if (bundles2 != null) {
                // Each rewrapped bundle gets its own SUCCESS result, so addWrappedKey runs once
                // per bundle. An empty list emits nothing, which ends as an empty list at toList.
                List<ActionResult> bundles = ListUtils.<CryptoKeyBundle, ActionResult>map(bundles2, v -> {
                    ActionResult res = new ActionResult("", ActionResult.ResultStatus.SUCCESS);
                    res.put("key_bundle", (CryptoKeyBundle) v);
                    return res;
                });
                return Observable.fromIterable(bundles);
            }

            return Observable.just(result);
        }).flatMap(pr -> {
            ActionResult p = (ActionResult)pr;
            if (p.status == ActionResult.ResultStatus.SUCCESS) {
                return ServiceLocator.getInstance().get(CryptoService.class).addWrappedKey(p);
            }
            // Non-SUCCESS items are dropped here and not uploaded, which is why failures further
            // up end as an empty list.
            return Observable.empty();
        }).toList().toObservable().map(arr -> {
            List<ActionResult> objects = (List<ActionResult>)arr;
            print("cry: processed " + objects.size() + " parcels");
            return new ActionResult("ok", ActionResult.ResultStatus.SUCCESS);
        });
    }

    /**
     * Sends one extra wrapped key for an existing bundle, so bundle.id, partner_pk_id and
     * encryptedPartnerKey must be set. The withLatestFrom rule from createKeyBundle applies here
     * too. The response is only logged, and the emitted status is the one from the networking
     * result.
     */
    public Observable<ActionResult> addWrappedKey(ActionResult c) {
        return Observable.just(c).withLatestFrom(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), (r, a) -> {
            ActionResult res = (ActionResult)r;
            res.put("acc", (Account) a);
            return res;
        }).flatMap(r -> {
            ActionResult res = (ActionResult)r;
            Log.d(TAG, TAG + " performing addWrappedKey server request");
            Account acc = (Account)res.get("acc");

            CryptoKeyBundle bundle = (CryptoKeyBundle)res.get("key_bundle");

            JsonObject keyBundle = JsonBuilder.object()
                    .put("id", bundle.id)
                    .put("wrapped_key", JsonBuilder.object()
                            .put("public_key_id", bundle.partner_pk_id)
                            .put("key_enc", bundle.encryptedPartnerKey).build()).build();

            res.put("request", keyBundle);

            return ServiceLocator.getInstance().get(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling("POST", "patient_api/v1/crypto/add_wrapped_key", "new_access_token", res);
        }).doOnNext(rr -> {
            ActionResult res = (ActionResult)rr;
            if (res.status == ActionResult.ResultStatus.SUCCESS) {
                JsonObject result = (JsonObject)res.get("json");
                Log.d(TAG, TAG + " updated ok, result: " + result.toString());
            }
            return;
        });
    }

    /**
     * Revokes every non-revoked patient key on the server except the current one, and emits
     * SUCCESS with the number of revocation attempts under count. need_to_check_nonrevoked_keys is
     * set to true when any revocation fails and to false only when no revocation was attempted.
     * Example: server ids [3, 7] with own id 7 revoke 3 and leave the flag as it is, and a later
     * run that gets only [7] attempts none and clears it. A failed prepare or key listing also
     * attempts none and clears it.
     */
    public Observable<ActionResult> checkNonRevoked(ActionResult c) {
        if (c == null) {
            c = new ActionResult("autocreated", ActionResult.ResultStatus.WAIT);
        }

        Log.d(TAG, TAG + " try to checkNonRevoked");

        return prepare(c).flatMap(v -> {
            // if we have keys and sucessfully retrieved ids from server, then all is good and we can revoke
            ActionResult pres = (ActionResult)v;
            if (pres.status == ActionResult.ResultStatus.SUCCESS) {
                return getNonrevokedPublicKeys(pres);
            }
            return Observable.empty();
        }).doOnNext(rr -> {
            ActionResult res2 = (ActionResult)rr;
            // ids is absent when the listing failed, and then nothing is revoked.
            List<Long> ids = (List<Long>) res2.get("ids");

            if (ids != null) {
                Long myKeyId = (Long) res2.get(UserType.PATIENT.getKeyIdTag());
                List<Long> filtered = ListUtils.<Long>filter(ids, o -> !o.equals(myKeyId));
                Log.d(TAG, "to revoke: " + filtered + " count: " + filtered.size());
                res2.put("ids", filtered);
            }
        }).flatMap(rr2 -> {
            ActionResult res3 = (ActionResult) rr2;
            List<Long> ids = (List<Long>) res3.get("ids");

            if (ids != null) {
                // Each remaining id becomes its own revokePublicKey call.
                return Observable.fromIterable(ids);
            }

            // nothing to revoke, ok
            Log.d(TAG, "no keys to revoke, this is ok");
            return Observable.<Long>empty();
        }).flatMap(v -> {
            Long idToRevoke = (Long) v;
            return revokePublicKey(idToRevoke, null);
        }).doOnNext(rr -> {
            ActionResult res2 = (ActionResult)rr;
            if (res2.status != ActionResult.ResultStatus.SUCCESS) {
                // need to repeat that method once again later
                PreferenceStore.getDefault().edit().putBoolean("need_to_check_nonrevoked_keys", true).apply();
            }
        }).toList().toObservable().map(parcelsres -> {
            List<ActionResult> parcels = (List<ActionResult>) parcelsres;
            Log.d(TAG, "checking non-revoked keys finished, count keys: " + parcels.size());
            if (parcels.size() == 0) {
                Log.d(TAG, "stop checking non-revoked");
                PreferenceStore.getDefault().edit().putBoolean("need_to_check_nonrevoked_keys", false).apply();
            }

            // count is the number of revocation results, successful or not.
            return new ActionResult("", ActionResult.ResultStatus.SUCCESS).put("count", parcels.size());
        });
    }

    /**
     * Marks one key as revoked with a GET request carrying its id. SUCCESS is set only for an HTTP
     * code from 200 to 299; otherwise the networking status is left as it came. Like
     * getNonrevokedPublicKeys, it uses combineLatest and the io scheduler.
     */
    public Observable<ActionResult> revokePublicKey(Long pubKeyId, ActionResult ca) {
        if (ca == null) {
            ca = new ActionResult("autocreated", ActionResult.ResultStatus.WAIT);
        }
        final ActionResult input = ca;

        Log.d(TAG, TAG + " try to revokePublicKey on server");
        input.put("keyId", pubKeyId);

        return Observable.combineLatest(Observable.just(input), ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), (pre, acc) -> {
            ActionResult res = (ActionResult)pre;
            res.put("acc", (Account) acc);
            return res;
        }).observeOn(Schedulers.io()).flatMap(res -> {
            ActionResult r = (ActionResult)res;
            Account acc = (Account)r.get("acc");
            Long keyId = (Long)r.get("keyId");

            // The id is sent as text under the single parameter id.
            Map params = MapBuilder.create()
                    .put("id", keyId.toString()).build();
            r.put("request", params);
            Log.d(TAG, "revoke key params: " + params);

            return ServiceLocator.getInstance().get(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/public_keys/set_revoked", "new_access_token", r);
        }).doOnNext(rr -> {
            ActionResult res = (ActionResult)rr;
            int statusCode = (int)res.get("code");
            if (statusCode >= 200 && statusCode < 300) {
                res.status = ActionResult.ResultStatus.SUCCESS;
            }
        });
    }

    /**
     * Sends the local pair to the server: the public key as a PEM text block, and the private key
     * encrypted with the keystore secret key under secret_key, which the caller must have put
     * there. On success the returned public key id is stored and the pair is marked exported. The
     * server error about an existing non-revoked key is treated as success and also marks the pair
     * exported, so prepare stops retrying.
     */
    public Observable<ActionResult> uploadKeyPair(ActionResult c) {
        if (c == null) {
            c = new ActionResult("autocreated", ActionResult.ResultStatus.WAIT);
        }
        final ActionResult input = c;

        return Observable.just(c).withLatestFrom(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), (r, a) -> {
            ActionResult res = (ActionResult)r;
            res.put("acc", (Account) a);
            return res;
        }).observeOn(Schedulers.io()).flatMap(r -> {
            ActionResult res = (ActionResult)r;

            Log.d(TAG, TAG + " performing uploadKeyPair server request");
            Account acc = (Account)res.get("acc");

            // The pair is read from storage and not from the result, so what is stored is what
            // gets uploaded.
            PublicKey publicKey = storage.getPublicKey(UserType.PATIENT.getPublicKeyTag());
            PrivateKey privateKey = storage.getPrivateKey(UserType.PATIENT.getPrivateKeyTag());

            if (publicKey == null || privateKey == null) {
                res.status = ActionResult.ResultStatus.ERROR;
                res.message = "error_cannot_get_local_keypair";
                // input is the object that flowed through as res, so this emits the ERROR set just
                // above.
                return Observable.just(input);
            }

            byte[] publicKeyData = cryptor.exportPublicKey(publicKey);
            String publicKeyBase64 = Base64Codec.base64Encode(publicKeyData);
            // The base64 body is wrapped in PEM header and footer lines; no line breaks are
            // inserted inside the body.
            String publicKeySr = "-----BEGIN PUBLIC KEY-----\n" + publicKeyBase64 + "\n-----END PUBLIC KEY-----";

            byte[] privateKeyData = cryptor.exportPrivateKey(privateKey);
            byte[] secretKey = (byte[])res.get("secret_key");
            // A null encrypt result ends the upload with error_cannot_encrypt_symmetric before any
            // request is sent.
            Base64Codec.EncryptResult encRes = Base64Codec.encrypt(privateKeyData, secretKey);
            if (encRes == null) {
                res.status = ActionResult.ResultStatus.ERROR;
                res.message = "error_cannot_encrypt_symmetric";
                return Observable.just(input);
            }
            String ciphertext = encRes.getCiphertext();

            JsonObject pk = JsonBuilder.object().put("public_key", publicKeySr)
                    .put("private_key", JsonBuilder.object()
                            .put("ciphertext", ciphertext)
                            .put("salt", "---").build())
                    .build();

            JsonObject body = JsonBuilder.object()
                    .put("keypair", pk).build();
            res.put("request", body);
            return ServiceLocator.getInstance().get(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling("POST", "patient_api/v1/crypto/private_keys", "new_access_token", res).map(rr -> {
                ActionResult res1 = (ActionResult)rr;
                if (res1.status == ActionResult.ResultStatus.SUCCESS) {
                    JsonObject o = (JsonObject)res1.get("json");
                    boolean success = o.get("success").asBoolean(false);
                    Log.d(TAG, "key pair uploaded. success? " + success);
                    if (success) {
                        // The server id is stored only when present. A success response without an
                        // id still emits SUCCESS but leaves the exported flag unchanged.
                        Long keyId = o.get("public_key").get("id").asLong();
                        if (keyId != null) {
                            storage.setId(UserType.PATIENT.getKeyIdTag(), keyId);
                            PreferenceStore.getDefault().edit().putBoolean(isKeypairExportedTag, true).apply();
                        }
                    }
                    else {
                        Log.d(TAG, "upload is not successfull: json: " + o.toString());
                        // Only the first technical error is inspected, and its exact text decides
                        // whether the upload counts as done.
                        String error = o.get("technical_errors").getItem(0).asString();
                        if (error != null) {
                            if (error.equals("Owner already has a non-revoked key!")) {
                                res1.message = error;
                                res1.status = ActionResult.ResultStatus.SUCCESS;
                                PreferenceStore.getDefault().edit().putBoolean(isKeypairExportedTag, true).apply();
                            }
                            else {
                                // upload is not successfull
                                res1.status = ActionResult.ResultStatus.ERROR;
                                res1.message = error;
                            }
                        }
                        else {
                            res1.status = ActionResult.ResultStatus.ERROR;
                            res1.message = "error_unknown_server_error";
                        }
                    }
                }

                return res1;
            });
        });
    }

    /**
     * Rewraps every cached patient bundle made for the current patient key with the doctor public
     * key that prepare resolved, and uploads each rewrap with addWrappedKey. Bundles that cannot
     * be unwrapped or rewrapped become ERROR results and are filtered out.
     */
    public Observable<ActionResult> reencryptAllLocal(ActionResult c) {
        return ServiceLocator.getInstance().get(CryptoService.class).prepare(c).withLatestFrom(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), (pre, a) -> {
            ActionResult r = (ActionResult)pre;
            r.put("acc", (Account) a);
            return r;
        }).flatMap(r -> {
            ActionResult res = (ActionResult)r;
            if (res.status == ActionResult.ResultStatus.SUCCESS) {
                UserType type = UserType.PATIENT;
                Long myPkId = (Long) res.get(type.getKeyIdTag());
                Long docPublicKeyId = (Long) res.get(UserType.USER.getKeyIdTag());

                return Observable.fromIterable(DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().queryBuilder()
                        .where(CryptoKeyBundleDao.Properties.UserType.eq(type.getValue()),
                                CryptoKeyBundleDao.Properties.My_pk_id.eq(myPkId))
                        .list()
                ).map(bres -> {
                    CryptoKeyBundle b = (CryptoKeyBundle)bres;
                    ActionResult result = new ActionResult("", ActionResult.ResultStatus.ERROR);
                    result.put("key_bundle", b);

                    Log.d(TAG, TAG + " got local bundle " + b.id + " try to reencrypt with doctor key id " + docPublicKeyId);
                    byte[] symmetric = b.getKey();
                    if (symmetric == null) {
                        return result; // cannot decrypt symmetric key
                    }

                    Log.d(TAG, TAG + " got symmetric key: " + symmetric.length + " bytes");

                    PublicKey docPublicKey = (PublicKey) res.get(UserType.USER.getPublicKeyTag());
                    if (docPublicKey == null) {
                        // cannot re-encrypt keyBundle, we do not have doctors key
                        return result; // fail
                    }

                    Log.d(TAG, TAG + " got doctor public key");
                    byte[] encrypted = cryptor.encrypt(symmetric, docPublicKey);
                    if (encrypted == null) {
                        return result; // failed
                    }

                    Log.d(TAG, TAG + " encrypted successfully: " + encrypted.length + " bytes");
                    // The bundle object is updated in memory with the doctor key id and the
                    // wrapped key that addWrappedKey then sends.
                    b.partner_pk_id = docPublicKeyId;
                    b.encryptedPartnerKey = Base64Codec.hexEncode(encrypted);
                    result.status = ActionResult.ResultStatus.SUCCESS;
                    return result;
                });
            }
            return Observable.just(res);
        }).filter(v -> {
            ActionResult res = (ActionResult)v;
            if (res.status == ActionResult.ResultStatus.SUCCESS) {
                return true;
            }
            else {
                return false;
            }
        }).flatMap(b -> {
            ActionResult res = (ActionResult)b;
            return ServiceLocator.getInstance().get(CryptoService.class).addWrappedKey(res);
        });
    }

    /**
     * Waits for the first usable KeystoreService event and attaches the secret key. OK, and any
     * state other than SECRETKEYPRESENT, SECRETKEYMISSING and OKOLD, passes at once. For those
     * three, when a connection is available a remote check is requested and the event is skipped
     * to wait for the next one; offline, it passes. Example: SECRETKEYMISSING while online, then
     * OK: the first is dropped and the second attaches secret_key.
     */
    private final Observable<ActionResult> combineWithSymmetricKey(ActionResult c) {
        Observable<KeystoreService.Event> symKeyEvents = ServiceLocator.getInstance().get(KeystoreService.class).getSubject().doOnNext(kse -> {
            KeystoreService.Event ke = (KeystoreService.Event)kse;
            Log.i(TAG, "got kse " + ke.state + " thread: " + Thread.currentThread());
        }).observeOn(singleThreadPrepareScheduler).filter(kse -> {
            KeystoreService.Event ke = (KeystoreService.Event)kse;
            Log.d(TAG, "cry: got symm key state: " + ke.state + " thread: " + Thread.currentThread());

            // exit if key is present
            if (ke.state == KeystoreService.State.OK) {
                // allow pass
                return true;
            }
            else if (!(ke.state == KeystoreService.State.SECRETKEYPRESENT
                    || ke.state == KeystoreService.State.SECRETKEYMISSING
                    || ke.state == KeystoreService.State.OKOLD)) {
                // allow pass
                return true;
            }
            else {
                Log.d(TAG, "cry: previous state: " + ke.state +", requesting new");
                // we have no symm key, we can recover but can be offline now
                if (ServiceLocator.getInstance().get(ConnectivityService.class).connection.isAvailable()) {
                    ServiceLocator.getInstance().get(KeystoreService.class).checkRemoteStatus();
                    // wait for the next state
                    return false;
                }
                // offline: recovering is not possible, let it pass
                return true;
            }
        }).take(1);
        // Combines the unchanged input with the first passing event and emits the same
        // ActionResult object. Only state OK attaches the key; every other passing state yields
        // ERROR with error_cannot_get_secret_key.
        return Observable.combineLatest(Observable.just(c), symKeyEvents, (r, kss) -> {
            ActionResult res = (ActionResult)r;
            KeystoreService.Event ke = (KeystoreService.Event)kss;
            Log.d(TAG, "cry: got kse: " + ke.state + " " + Thread.currentThread());
            if (ke.state == KeystoreService.State.OK) {
                res.put("secret_key", ServiceLocator.getInstance().get(KeystoreService.class).secureKey);
            }
            else {
                // no symmetric key, error
                res.status = ActionResult.ResultStatus.ERROR;
                res.message = "error_cannot_get_secret_key";
            }
            // subscribeOn runs the subscription on the prepare thread, and take(1) ends the stream
            // after one result, which also unsubscribes from the keystore events.
            return res;
        }).subscribeOn(singleThreadPrepareScheduler).take(1);
    }

    // subtask: download public key of the given owner type, import, save locally
    private Observable<ActionResult> downloadPublicKey(UserType type, ActionResult ca) {
        if (ca == null) {
            ca = new ActionResult("autocreated", ActionResult.ResultStatus.WAIT);
        }
        final ActionResult c = ca;
        c.put("type", type);

        // With combineLatest the request runs again for each later account value. The owner id
        // follows the same USER and PATIENT rule as downloadLatestKeyBundle.
        return Observable.combineLatest(Observable.just(c), ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), (r, a) -> {
            ActionResult res = (ActionResult)r;
            res.put("acc", (Account) a);
            return res;
        }).flatMap(r -> {
            ActionResult res = (ActionResult)r;
            Log.d(TAG, TAG + " performing downloadPublicKey server request");
            UserType type1 = (UserType)res.get("type");

            Account acc = (Account)res.get("acc");

            String aid = acc.userId;
            if (type1 == UserType.USER) {
                aid = "0";
                Doctor doctor = acc.doctor;
                if (doctor != null) {
                    aid = doctor.userID;
                }
            }

            Map params = MapBuilder.create()
                    .put("owner[id]", aid)
                    .put("owner[type]", type1.getValue()).build();
            res.put("request", params);

            return ServiceLocator.getInstance().get(NetworkingService.class).performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/public_keys/by_owner", "new_access_token", res);
        }).map(rre -> {
            ActionResult rr = (ActionResult)rre;
            if (rr.status != ActionResult.ResultStatus.ERROR) {
                // The status is first lowered to ERROR, and only an imported key plus an id in the
                // response makes it SUCCESS. The key is written to storage as soon as it imports,
                // even if the id then turns out to be missing.
                rr.status = ActionResult.ResultStatus.ERROR;

                JsonObject result = (JsonObject)rr.get("json");

                boolean success = result.get("success").asBoolean(false);
                if (success) {
                    String pkbase64 = result.get("public_key").get("key").asString("");
                    UserType type1 = (UserType)rr.get("type");
                    PublicKey docPublicKey = cryptor.importPublicKey(pkbase64);

                    if (docPublicKey != null) {
                        Log.d(TAG, TAG + " public key " + type1.getKeyIdTag() + " successfully read from server");
                        storage.setPublicKey(type1.getPublicKeyTag(), docPublicKey);
                        rr.put("key", docPublicKey);
                        Long pkid = result.get("public_key").get("id").asLong();
                        if (pkid != null) {
                            Log.d(TAG, "setting key id: " + pkid);
                            rr.status = ActionResult.ResultStatus.SUCCESS;
                            storage.setId(type1.getKeyIdTag(), pkid);
                            rr.put("key_id", pkid);

                        } else {
                            Log.e(TAG, "key id missing");
                        }
                    }
                }
            }
            return rr;
        });
    }

    private static void print(String s) {
        Log.d(TAG, s);
    }

    /**
     * save bundle in database
     */
    private static void saveBundleLocally(CryptoKeyBundle bundle) {
        // Any row with the same id is deleted before saving, so the table holds at most one row
        // per server id. A database error is only logged, so callers carry on without the cached
        // copy.
        try {
            CryptoKeyBundleDao dao = DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao();
            dao.queryBuilder()
                    .where(CryptoKeyBundleDao.Properties.Id.eq(bundle.id))
                    .buildDelete().executeDeleteWithoutDetachingEntities();

            dao.save(bundle);
            Log.d(TAG, TAG + " bundle " + bundle.id + " saved locally");
        } catch (Exception e) {
            Log.d(TAG, TAG + " db: error by updating local bundle " + bundle.id + " :: " + e.getMessage());
        }
    }
}
