/*
 * Keeps the user's key-value store in sync with its encrypted account property and publishes its
 * decrypted contents and status through a BehaviorSubject. The constructor loads the local secure
 * key, subscribes to keystore property updates and starts a query. Each update is handled as
 * either cached or fresh from the server, then decrypted and turned into an Event with a State. A
 * fresh reply equal to the sentinel default causes a new key to be generated, stored locally and
 * used to save an encrypted empty map remotely. createNewKey chains a connectivity check,
 * server-side deletion of all journals, and removal of the local key and remote property, then
 * re-queries.
 */
package com.elbetec.praxis_app.utils;

import common.ServiceLocator;
import common.ActionResult;
import common.Strings;

import android.graphics.Bitmap;
import android.util.Log;

import network.ConnectivityService;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountPropertiesSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.account.model.AccountProperty;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.qrcode.Writer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import com.google.zxing.common.BitMatrix;
import codec.Base64Codec;
import network.ParamsBuilder;

public class KeystoreService {
    /**
     * encrypts/decrypts the keystore with the local securekey,
     * the encrypted keystore is stored as the "keystore" account property
     */

    private static final String DEFAULT_PROPERTY_VALUE = "--impossible--";


    /**
     * OK comes from a fresh server value and OKOLD from a cached value or a just-created key. The
     * *OLD failure states come from cached values. SECRETKEYMISSING and SECRETKEYPRESENT describe
     * the local key before any property value is handled.
     */
    public enum State {
        OK,
        OKOLD,
        SECRETKEYMISSING,
        SECRETKEYPRESENT,
        CORRUPT,
        CANNOTDECRYPT,
        CORRUPTOLD,
        CANNOTDECRYPTOLD,
    }


    /**
     * Pairs a state with the store decoded for it. Every failure state carries an empty Keystore,
     * and justCreated is set only after a new key and empty store were saved.
     */
    public class Event {
        public final State state;
        public final Keystore keystore;
        public boolean justCreated = false;

        public Event(State state, Keystore keystore) {
            this.state = state;
            this.keystore = keystore;
        }

        /**
         * Only these two states mean the store was decrypted, or freshly created, with the current
         * key.
         */
        public boolean canBeUsed() {
            return (this.state == State.OK) || (this.state == State.OKOLD);
        }
    }


    public static class Keystore {
        private Map<String, String> data = new HashMap<>();

        /**
         * Only top-level string values are kept; numbers, booleans, nested objects and arrays are
         * dropped. Unparsable text leaves the store empty after logging.
         */
        public Keystore(String plain) {
            // read plain text to data
            try {
                JSONObject obj = new JSONObject(plain);
                Iterator<String> iter = obj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = obj.get(key);
                    if (value instanceof String) {
                        data.put(key, (String)value);
                    }
                }
            }
            catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        public String getEntry(String key) {
            return data.get(key);
        }

        public void setEntry(String key, String value) {
            data.put(key, value);
        }

        /**
         * JSONExceptions for single entries are ignored. An entry whose value is null is left out,
         * because JSONObject.put with null removes the key.
         */
        public String valuesAsJSON() {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                try {
                    o.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                }
            }
            return o.toString();
        }
    }



    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private static final String TAG = "KeystoreService";

    /**
     * The cached-value branch reads this so it never overrides an OK reached from a fresh server
     * value.
     */
    private State state;

    /**
     * A BehaviorSubject replays the latest Event to each new subscriber, so late subscribers still
     * see the current state.
     */
    private BehaviorSubject<Event> internalSubject;

    public byte[] secureKey;



    /**
     * Raw Base64 text of the most recent keystore property value, failed ones included.
     */
    public String lastKnownValue;


    static private void logCheckStatusError(Throwable e) {
        Log.e(TAG, "error by check keystore: " + e.getMessage());
    }

    static private void logRemoteQueryFinished(String v) {
        Log.d(TAG, "rx: checkRemoteStatus query finished");
    }

    static private void logRemoteQueryError(Throwable e) {
        Log.e(TAG, "error by check keystore remote: " + e.getMessage());
    }

    static private void logRemoteFinished() {
        Log.d(TAG, "checking keystore remote finished");
    }

    static private void logCheckFinished() {
        Log.d(TAG, "checking keystore finished");
    }

    static private void logCheckQueryFinished(String v) {
        Log.d(TAG, "rx: checkStatus query finished");
    }







    public KeystoreService() {
        // try to get remote data and update local cache
        PasswordStorageHelper passwordStorageHelper = ServiceLocator.getInstance().get(PasswordStorageHelper.class);

        // A null key and a zero-length key both count as missing.
        this.secureKey = passwordStorageHelper.getData("securekey");
        if (this.secureKey == null) {
            this.state = State.SECRETKEYMISSING;
        }
        else {
            this.state = State.SECRETKEYPRESENT;

            if (this.secureKey.length == 0) {
                this.state = State.SECRETKEYMISSING;
            }
        }

        // The subject is seeded with the key state and an empty store, so subscribers get an Event
        // at once, before any property value arrives.
        this.internalSubject = BehaviorSubject.createDefault(new Event(this.state, new Keystore("{}")));

        AccountPropertiesSource accountPropertiesSource = ServiceLocator.getInstance().get(AccountPropertiesSource.class);
        this.compositeDisposable.add(accountPropertiesSource.getSubject().filter((AccountProperty ap) -> {
            return ap.key.equals("keystore");
        }).subscribe((AccountProperty ap) -> {
            Log.d(TAG, "got account property: " + ap.value + " for key: " + ap.key + " error? " + ap.failed + " cached? " + ap.cached);

            this.lastKnownValue = ap.value;

            // A failed value changes nothing. A cached value acts only when it is not the sentinel
            // and the state is not already OK.
            if ((ap.cached) || ap.failed) {
                if ((!ap.failed) && (!this.lastKnownValue.equals(DEFAULT_PROPERTY_VALUE))) {
                    Log.d(TAG, "got non-default cached value, so what? state: " + this.state);
                    if (this.state != State.OK) {
                        byte[] encrypted = Base64Codec.decode(ap.value);
                        Log.d(TAG, "got " + encrypted.length + " bytes keystore from cached value");
                        if (encrypted.length > 12) { // shorter values are treated as corrupt
                            Base64Codec.DecryptResult decrypted = Base64Codec.decrypt(encrypted, this.secureKey);
                            if (decrypted != null) {
                                Log.d(TAG, "all is ok, got decrypted keystore from cached");
                                // OKOLD marks data decrypted from cache; a later fresh server
                                // value can still raise it to OK.
                                this.state = State.OKOLD;
                                this.internalSubject.onNext(new Event(this.state, new Keystore(decrypted.getPlainText())));
                            } else {
                                this.state = State.CANNOTDECRYPTOLD;
                                this.internalSubject.onNext(new Event(this.state, new Keystore("{}")));
                            }
                        } else {

                            this.state = State.CORRUPTOLD;
                            this.internalSubject.onNext(new Event(this.state, new Keystore("{}")));
                        }


                    }
                }
            }
            else {
                Log.d(TAG, "just got result from server");
                // A fresh value equal to the sentinel, which is passed as the query default, is
                // treated as "no keystore stored yet".
                if (ap.value.equals(DEFAULT_PROPERTY_VALUE)) {
                    // just create new one
                    Log.d(TAG, "generating new key");
                    // The new key is persisted locally before the encrypted store is saved
                    // remotely, so the remote data always matches a key that was kept.
                    this.secureKey = Base64Codec.generateKey();
                    passwordStorageHelper.setData("securekey", this.secureKey);
                    Log.d(TAG, "secure key generated, values: {}");
                    this.state = State.SECRETKEYPRESENT;
                    Base64Codec.EncryptResult encryptResult = Base64Codec.encrypt("{}", this.secureKey);
                    if (encryptResult != null) {
                        Log.d(TAG, "got encrypted result, store it on the server");
                        accountPropertiesSource.save("keystore", encryptResult.getEncoded());
                        // Even a freshly created store reports OKOLD, not OK, with justCreated set
                        // on its event.
                        this.state = State.OKOLD;
                    } else {
                        Log.d(TAG, "error: cannot encrypt with given key, this is an error");
                        this.state = State.CORRUPT;
                    }
                    Event event = new Event(this.state, new Keystore("{}"));
                    if (this.state == State.OKOLD) {
                        event.justCreated = true;
                    }
                    this.internalSubject.onNext(event);
                } else {
                    Log.d(TAG, "got some non-default value from server, try to decrypt it");
                    // A fresh value is decrypted with the current key. Success gives OK, a failed
                    // decrypt gives CANNOTDECRYPT and a too-short value gives CORRUPT, and each
                    // failure publishes an empty store.
                    byte[] keystoreValueRaw = Base64Codec.decode(ap.value);
                    Log.d(TAG, "got " + keystoreValueRaw.length + " bytes keystore");
                    if (keystoreValueRaw.length > 12) { // shorter values are treated as corrupt
                        Base64Codec.DecryptResult decrypted = Base64Codec.decrypt(keystoreValueRaw, this.secureKey);
                        if (decrypted != null) {
                            Log.d(TAG, "all is ok, got decrypted keystore");
                            this.state = State.OK;
                            this.internalSubject.onNext(new Event(this.state, new Keystore(decrypted.getPlainText())));
                        } else {
                            Log.d(TAG, "cannot decrypt, key oder keystore is wrong");
                            this.state = State.CANNOTDECRYPT;
                            this.internalSubject.onNext(new Event(this.state, new Keystore("{}")));
                        }
                    } else {
                        Log.d(TAG, "got unknown result from server, cannot decrypt");
                        this.state = State.CORRUPT;
                        this.internalSubject.onNext(new Event(this.state, new Keystore("{}")));
                    }
                }
            }
        }));

        // now start check
        this.checkStatus();
    }

    /**
     * Re-queries on the io scheduler. Results reach subscribers through the property handler in
     * the constructor; these callbacks only log.
     */
    public void checkRemoteStatus() {
        this.checkRemoteStatusRX().subscribeOn(Schedulers.io()).subscribe(
                (String result) -> {
                    this.logRemoteQueryFinished(result);
                }, err -> {
                    this.logRemoteQueryError(err);
                },
                () -> {
                    this.logRemoteFinished();
                }
        );
    }

    /**
     * Differs from the query in checkStatus only in the third queryRX argument. The sentinel
     * default is what the property handler checks for.
     */
    public Observable<String> checkRemoteStatusRX() {
        AccountPropertiesSource accountPropertiesSource = ServiceLocator.getInstance().get(AccountPropertiesSource.class);
        return accountPropertiesSource.queryRX("keystore", DEFAULT_PROPERTY_VALUE, true, true);
    }

    public void saveKeystore(Keystore keystore) {

    }

    /**
     * Subscribes without a scheduler, so the query starts on the calling thread; the constructor
     * calls it once.
     */
    public void checkStatus() {
        AccountPropertiesSource accountPropertiesSource = ServiceLocator.getInstance().get(AccountPropertiesSource.class);
        accountPropertiesSource.queryRX("keystore", DEFAULT_PROPERTY_VALUE, false, true).subscribe(
                (String result) -> {
                    this.logCheckQueryFinished(result);
                }, err -> {
                    this.logCheckStatusError(err);
                },
                () -> {
                    this.logCheckFinished();
                }
        );
    }

    /**
     * Forgets the local key and resets state without emitting an Event, so subscribers keep the
     * last one until a new property value arrives.
     */
    public void clean() {
        PasswordStorageHelper passwordStorageHelper = ServiceLocator.getInstance().get(PasswordStorageHelper.class);
        passwordStorageHelper.remove("securekey");
        this.secureKey = null;
        this.state = State.SECRETKEYMISSING;
        this.lastKnownValue = null;
    }


    /**
     * Nothing runs until the result is subscribed. The subscriber receives the single value
     * "stage3". A missing connection or a failed request ends the chain with an error before the
     * local key and property are removed.
     */
    public Observable<String> createNewKey() {
        /**
         * remove everything from the server
         */
        return Observable.just("stage0").flatMap((String stub) -> {
            return this.requireConnection(stub);
        }).map((String stub) -> {
            return this.destroyAllJournals(stub);
        }).map((String stub) -> {
            return this.removeKeystoreEntry(stub);
        });
    }

    private ObservableSource<String> requireConnection(String stub) {
        ConnectivityService conn = ServiceLocator.getInstance().get(ConnectivityService.class);
        // Only the first connectivity emission is used. If it reports no connection, the thrown
        // exception becomes onError and the later steps are skipped.
        return conn.connectivityChanges().take(1).map(
            (ConnectivityService.ApiResponse response) -> {
                if (response.isConnected()) {
                    return stub;
                }
                else {
                    Log.e(TAG, "no internet, emitting error");
                    throw new RuntimeException(Strings.getString("error_no_internet_connection"));
                }
            }
        );
    }

    private String destroyAllJournals(String stub) {
        /**
         * destroy all journals on the server
         */
        UserCredentials credentials = AccountInfo.getInstance().getCredentials();
        // The request body holds only the user id, for example user 42 sends id "42".
        ParamsBuilder builder = (new ParamsBuilder()).put("id", "" + credentials.getUserId());
        ActionResult actionResult = new ActionResult("", ActionResult.ResultStatus.WAIT).withPayload("request", builder);
        NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);
                // This request runs synchronously on the current thread; any status other than
                // SUCCESS aborts the chain.
                ActionResult result = networkingService.performSyncBackendRequestWith401ErrorHandling("POST", "patient_api/v1/journals/destroy_all", "new_access_token", actionResult);
        if (result.status == ActionResult.ResultStatus.SUCCESS) {
            return "stage2";
        }
        else {
            throw new RuntimeException(Strings.getString("error_action"));
        }
    }

    /**
     * After the local key and remote property are removed, the re-query runs. When it yields the
     * sentinel default, the constructor's handler generates and saves a new key.
     */
    private String removeKeystoreEntry(String stub) {
        this.clean();
        AccountPropertiesSource accountPropertiesSource = ServiceLocator.getInstance().get(AccountPropertiesSource.class);
        accountPropertiesSource.delete("keystore");
        this.checkRemoteStatus();
        return "stage3";
    }

    /**
     * Replaces and persists the key only. The state is unchanged and nothing is decrypted until
     * the next property value is handled.
     */
    public void useNewKey(byte[] newKey) {
        this.secureKey = newKey;

        PasswordStorageHelper passwordStorageHelper = ServiceLocator.getInstance().get(PasswordStorageHelper.class);
        passwordStorageHelper.setData("securekey", this.secureKey);
    }


    public BehaviorSubject<Event> getSubject() {
        return this.internalSubject;
    }


    /**
     * Renders the raw secure key as a QR code, one pixel per matrix module, black for set and
     * white for clear. Any encoding or bitmap failure returns null.
     */
    public Bitmap keyAsQRCode() {
        Writer writer = new Writer();

        try {

            BitMatrix bitMatrix = writer.encode(this.secureKey);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int black = 0xFF000000;
            int white = 0xFFFFFFFF;
            Log.d(TAG, "got image: " + width + "x" + height);
            // RGB_565 has no alpha channel, which is enough for pure black and white.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    bmp.setPixel(i, j, bitMatrix.get(i, j) ? black : white);
                }
            }
            return bmp;

        } catch (Exception e) {

        }
        return null;
    }
}
