/*
 * Keeps per-key account properties in an in-memory cache that is backed by Setting rows of type
 * "accountproperty" in the local database, and reconciles them with the backend settings endpoint.
 * Lookups do not return their values. Each result is pushed through a PublishSubject that callers
 * reach through getSubject, and queryRX also returns an Observable that finishes the lookup. Local
 * writes in save and delete change the cache and the database first, then post to the backend once
 * an account is ready; save leaves its row unsynchronized until a 2xx response. The constructor
 * preloads the cache from the database and runs synchronize while the connection is up, which
 * reloads unsynchronized rows so that timestamps decide which side wins.
 */
package com.elbetec.praxis_app.account;

import io.reactivex.rxjava3.subjects.PublishSubject;

import common.ActionResult;

import android.os.Bundle;
import android.util.Log;

import network.ConnectivityService;
import network.ParamsBuilder;

import com.elbetec.praxis_app.account.model.AccountProperty;
import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.XMLHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import common.ServiceLocator;

import common.Strings;

import xml.FormTemplate;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Shared by the query paths, save, delete and the periodic sync, which run on the caller's thread,
 * on the io scheduler and on the interval scheduler, so both collections are synchronized
 * wrappers.
 */
public class AccountPropertiesSource {

    private static final String TAG = "AccountPropertiesSource";
    /**
     * Hot subject shared by query, queryRX and their network callbacks. A PublishSubject replays
     * nothing, so a subscriber sees only the values emitted after it subscribed.
     */
    private PublishSubject<AccountProperty> internalSubject = PublishSubject.create();
    /**
     * Maps key to the last known property, which can be a placeholder carrying the default value
     * with failed set after a fetch error. Deleted keys are removed.
     */
    private Map<String, AccountProperty> cache = Collections.synchronizedMap(new HashMap<>());
    // keys whose remote query is currently in progress
    private List<String> runs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the connectivity-driven sync subscription created in the constructor.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * The overloads chain down to the four-argument form, filling in an empty default, no forced
     * reload and local fallback allowed.
     */
    public void query(String key) {
        this.query(key, "");
    }

    public void query(final String key, final String defaultValue) {
        this.query(key, defaultValue, false);

    }

    public void query(final String key, final String defaultValue, final boolean reload) {
        this.query(key, defaultValue, reload, true);
    }

    /**
     * Emits its answer on internalSubject and returns nothing. A cached key is answered at once
     * unless reload is set. Otherwise a GET is sent for the key, the reply is reconciled with the
     * database row by timestamp, and one property is emitted. canDeliverLocal chooses whether a
     * failed fetch falls back to the cached value, and it also affects whether an unsynchronized
     * local value is re-posted.
     */
    public void query(final String key, final String defaultValue, final boolean reload, boolean canDeliverLocal) {

        // A snapshot taken at call time. The error branches later in the chain decide on this
        // value, not on the current state of the cache.
        final boolean keyHasCacheValue = cache.containsKey(key);
        boolean rel = reload;

        // A missing key forces a remote load even when reload is false. For example, query("k",
        // "d") on an empty cache goes to the network.
        if (!reload && !keyHasCacheValue) {
            Log.d(TAG, "requested key does not exists in cache, forcing to reload remotely");
            rel = true;
        }

        if (rel == false && keyHasCacheValue) {
            Log.d(TAG, "can be delivered locally");
            AccountProperty cachedAP = cache.get(key);
            if (cachedAP != null) {
                // Sets the flag on the shared cached instance itself, so it stays true for anyone
                // else holding that object.
                cachedAP.cached = true;
                internalSubject.onNext(cachedAP);
            }
            return;
        }

        // A duplicate request emits nothing of its own. Its caller receives the value that the
        // running request emits, which was built with that first call's defaultValue and
        // canDeliverLocal.
        if (runs.contains(key)) {
            Log.d(TAG, "query for this key already runs, just wait for result." + runs);
            return;
        }

        // Registered before the asynchronous chain starts, so a call made while the account is
        // still not ready is already treated as a duplicate.
        runs.add(key);

        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);

        // Waits for the first account whose isReady is true and takes only that one, so each query
        // sends at most one request. Until such an account appears, the key stays in runs.
        accountSource.getSubject()
                .filter(account -> account.isReady)
                .take(1)
                .map(account -> {
                    Log.d(TAG, "rx: got account, creating query");
                    return new ParamsBuilder().put("setting[key]", key);
                })
                .flatMap(params -> {
                    Log.d(TAG, "query setting: starting network request");
                    ActionResult result = new ActionResult("get_settings", ActionResult.ResultStatus.WAIT).put("request", params);
                    NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);
                    // The response comes back as an ActionResult carrying its status, a "code"
                    // entry and, on success, the parsed "xml" template.
                    return networkingService.performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/settings", "new_access_token", result);
                })
                .map(requestData -> {
                    // Three outcomes are handled here. A SUCCESS with xml is checked for an error
                    // body and then passed on. A SUCCESS without xml falls through to the code
                    // exception below without emitting anything. Any other status emits a fallback
                    // and then throws.
                    if (requestData.status == ActionResult.ResultStatus.SUCCESS) {
                        FormTemplate formTemplate = (FormTemplate) requestData.get("xml");
                        if (formTemplate != null) {
                            // A non-null result means the XML body itself reports an error, even
                            // though the transport reported SUCCESS.
                            Throwable err = XMLHelper.responseError(formTemplate);
                            if (err != null) {
                                Log.d(TAG, "rx: this is an error, probably network error: " + err.getMessage());

                                // With a cached value and canDeliverLocal, the cached value is
                                // re-emitted. Otherwise the default is emitted with failed set and
                                // also cached, so later non-reload queries return that placeholder
                                // until a reload succeeds. The error then ends the query.
                                if (canDeliverLocal && keyHasCacheValue) {
                                    AccountProperty cachedAP = cache.get(key);
                                    cachedAP.cached = true;
                                    internalSubject.onNext(cachedAP);
                                } else {
                                    AccountProperty ap = new AccountProperty(key, defaultValue);
                                    ap.failed = true;
                                    internalSubject.onNext(ap);
                                    cache.put(key, ap);
                                }
                                // Throwing here ends the chain. The subscribe error handler at the
                                // end then releases the key from runs.
                                throw err;
                            }
                            return formTemplate;
                        }
                    } else {
                        // Uses the same fallback as the XML error case, so a subscriber still
                        // receives exactly one property for this key.
                        Log.d(TAG, "error in query GET patient_api/v1/settings: " + requestData.name);

                        if (canDeliverLocal && keyHasCacheValue) {
                            AccountProperty cachedS = cache.get(key);
                            cachedS.cached = true;
                            internalSubject.onNext(cachedS);
                        } else {
                            AccountProperty ap = new AccountProperty(key, defaultValue);
                            ap.failed = true;
                            internalSubject.onNext(ap);
                            cache.put(key, ap);
                        }
                        runs.remove(key);
                    }
                    // Removing a key that is already absent has no effect, so the double removal
                    // on the failure path is harmless.
                    runs.remove(key);
                    // The exception carries the HTTP code into the error handler, which only
                    // releases the key.
                    int code = (int) requestData.get("code");
                    throw new RuntimeException(Strings.get("response_server_error") + " Code: " + code);
                })
                .map(settingFT -> {
                    // Parses the reply, reconciles it with the stored row and emits the result.
                    // Any exception in here is caught, so this step always emits and releases the
                    // key.
                    boolean failed = false;
                    String setting_value = defaultValue;

                    try {
                        String setting_timestamp = "";
                        // If the reply has no setting element, settingNode is null and the next
                        // call throws. The catch then emits defaultValue with failed set to true.
                        FormTemplate settingNode = settingFT.child("setting");

                        // A missing value node keeps defaultValue as the result, and a missing
                        // timestamp node keeps the timestamp empty.
                        FormTemplate valueNode = settingNode.child("value");
                        if (valueNode != null) {
                            String val = valueNode.text;
                            Log.d(TAG, "got remote value: " + val);
                            setting_value = val;
                        }

                        FormTemplate timestampNode = settingNode.child("timestamp");
                        if (timestampNode != null) {
                            String val = timestampNode.text;
                            Log.d(TAG, "got remote timestamp: " + val);
                            setting_timestamp = val;
                        }

                        // Looks up at most one stored row with this key and the accountproperty
                        // type.
                        DaoSession session = DBHolder.getInstance().getDefSession();

                        List<Setting> settings;
                        settings = session.getSettingDao().queryBuilder()
                                .where(SettingDao.Properties.Key.eq(key),
                                        SettingDao.Properties.Type.eq("accountproperty"))
                                .limit(1).list();

                        Setting s;
                        // If there is no local row, the remote value is stored as received.
                        // syncronized is not set here, so it keeps whatever default Setting gives
                        // it.
                        if (settings.size() == 0) {
                            s = new Setting();
                            s.key = key;
                            s.value = setting_value;
                            s.timestamp = setting_timestamp;
                            s.deleted = false;
                            s.type = "accountproperty";
                            session.insert(s);
                        } else {

                            Log.d(TAG, "compare local and remote versions");

                            s = settings.get(0);

                            Date local_date;
                            Date remote_date;

                            // If parseAsTS returns null, the remote-timestamp-problem branch below
                            // handles the row.
                            remote_date = DateHelper.parseAsTS(setting_timestamp);
                            if (remote_date != null) {
                                local_date = DateHelper.parseAsTS(s.timestamp);
                                // A local row without a parsable timestamp always takes the remote
                                // value and is marked synchronized.
                                if (local_date == null) {
                                    s.value = setting_value;
                                    s.timestamp = setting_timestamp;
                                    s.type = "accountproperty";
                                    s.syncronized = true;
                                    s.deleted = false;
                                    session.update(s);
                                } else {
                                    // A tie goes to the remote side. For example, remote 1000 ms
                                    // against local 1000 ms or 900 ms overwrites the row, while
                                    // remote 900 ms against local 1000 ms keeps the local value.
                                    if (remote_date.getTime() >= local_date.getTime()) {
                                        Log.d(TAG, "remote timestamp is newer or equal, save locally");
                                        s.value = setting_value;
                                        s.deleted = false;
                                        s.timestamp = setting_timestamp;
                                        s.type = "accountproperty";
                                        s.syncronized = true;
                                        session.update(s);
                                    } else {
                                        // If the local row is deleted, the default is emitted and
                                        // nothing is posted. Otherwise the local value is emitted
                                        // and posted again through save, which also moves the
                                        // local timestamp to now and clears syncronized until the
                                        // post succeeds.
                                        Log.d(TAG, "remote timestamp is older, do not save locally, try to resave remotely");
                                        if (s.deleted) {
                                            setting_value = defaultValue;
                                        } else {
                                            setting_value = s.value;
                                            save(s.key, setting_value);
                                        }
                                    }
                                }
                            } else {
                                Log.d(TAG, "remote timestamp problem: r: " + remote_date);
                                // When parseAsTS yields null for the remote timestamp, a local
                                // value not yet posted (an unsynchronized row, or the one the sync
                                // asked for, whose own post may have landed meanwhile) is posted
                                // again. Otherwise, when the received value equals the default,
                                // the local row is treated as removed remotely. It is marked
                                // deleted and dropped from the cache.
                                if (s.deleted == false && (!s.syncronized || !canDeliverLocal)) {
                                    setting_value = s.value;
                                    save(s.key, setting_value);
                                } else if (s.deleted == false && setting_value.equals(defaultValue)) {
                                    s.deleted = true;
                                    session.update(s);
                                    cache.remove(key);
                                }
                            }
                        }

                        // A deleted row leaves the cache unchanged here. The tombstone branch
                        // above has already removed the key.
                        if (!s.deleted) {
                            cache.put(key, new AccountProperty(key, setting_value));
                        }

                    } catch (Exception e) {
                        // firebase
                        Bundle b = new Bundle();
                        // Any parsing or database failure is reported as a Firebase event. The
                        // emission below then carries whatever setting_value had been reached,
                        // with failed set.
                        b.putString("message", e.getMessage());
                        FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
                        firebaseService.logEvent("error_fetch_account_property", b);
                        failed = true;
                    }

                    // The key is released before emitting, so a subscriber that reacts by querying
                    // the same key again is not turned away as a duplicate.
                    runs.remove(key);
                    AccountProperty ap = new AccountProperty(key, setting_value);
                    ap.failed = failed;
                    internalSubject.onNext(ap);

                    // The subscriber ignores this value; it only lets the chain complete.
                    return "ok";
                })
                // A failed request ends here and releases the key.
                .subscribe(ok -> {}, error -> runs.remove(key));
    }

    /**
     * Preloads every non-deleted accountproperty row into the cache as cached, so the first
     * non-reload query for those keys is answered without a request. If the database read fails,
     * the cache starts empty.
     */
    public AccountPropertiesSource() {

        try {
            DaoSession session = DBHolder.getInstance().getDefSession();
            List<Setting> settings = session.getSettingDao().queryBuilder()
                    .where(SettingDao.Properties.Deleted.eq(false), SettingDao.Properties.Type.eq("accountproperty"))
                    .list();
            for (Setting s : settings) {
                Log.d(TAG, "preloading property " + s.key + " :: " + s.value);
                AccountProperty ap = new AccountProperty(s.key, s.value);
                ap.cached = true;
                cache.put(s.key, ap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // while connected, synchronize every 15 seconds
        ConnectivityService networkConnectionService = ServiceLocator.getInstance().get(ConnectivityService.class);
        // switchMap disposes the running interval whenever the connection state changes. When
        // connected, a tick comes at once and then every 15 s; when disconnected, never emits. The
        // interval runs on RxJava's computation scheduler, so synchronize runs off the caller's
        // thread.
        compositeDisposable.add(networkConnectionService.observeConnection()
                .switchMap(apiResponse -> {
                    if (apiResponse.isConnected()) {
                        return Observable.interval(0, 15, TimeUnit.SECONDS);
                    } else {
                        return Observable.never();
                    }
                })
                .throttleFirst(14, TimeUnit.SECONDS)
                .subscribe(t -> this.synchronize()));
    }

    /**
     * Deletes every row of the Setting table, not only accountproperty rows. The in-memory cache
     * is left as it is, and failures are silently ignored.
     */
    public void clean() {
        Log.d(TAG, "deleting all settings from database");
        try {
            DaoSession session = DBHolder.getInstance().getDefSession();
            session.getSettingDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
        }
    }

    /**
     * Removes the key from the cache, then marks any stored row deleted and unsynchronized with a
     * fresh timestamp. A later sync comparison uses that timestamp. The destroy request is sent
     * even when no local row exists.
     */
    public void delete(final String key) {
        cache.remove(key);
        Date ts = new Date();
        String timestamp = DateHelper.formatAsTS(ts);
        try {
            DaoSession session = DBHolder.getInstance().getDefSession();
            List<Setting> settings = session.getSettingDao().queryBuilder()
                    .where(SettingDao.Properties.Key.eq(key), SettingDao.Properties.Type.eq("accountproperty"))
                    .limit(1).list();
            if (settings.size() > 0) {
                Setting s = settings.get(0);
                s.deleted = true;
                s.syncronized = false;
                s.timestamp = timestamp;
                session.update(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
        accountSource.getSubject()
                .filter(account -> account.isReady)
                .take(1)
                .observeOn(Schedulers.io())
                .flatMap(acc -> {
                    ParamsBuilder params = new ParamsBuilder()
                            .put("key", key);
                    ActionResult result = new ActionResult("delete_settings", ActionResult.ResultStatus.WAIT).put("request", params);
                    NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);
                    // The response is not inspected, and the row's syncronized flag is never set
                    // back to true here. synchronize skips deleted rows, so this row is not
                    // reloaded.
                    return networkingService.performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/settings/destroy_all", "new_access_token", result);
                })

                .subscribe();
    }

    /**
     * Subscribe before calling query or queryRX. The subject is hot, so values emitted earlier are
     * not delivered.
     */
    public PublishSubject<AccountProperty> getSubject() {
        return internalSubject;
    }

    /**
     * A variant of query that also returns an Observable. It has no runs de-duplication, does its
     * work on the io scheduler, tolerates a missing setting node, and lets failures reach the
     * returned Observable instead of catching them. Nothing past the cache check runs until that
     * Observable is subscribed.
     */
    public Observable<String> queryRX(final String key, final String defaultValue, final boolean reload, boolean canDeliverLocal) {

        Log.d(TAG, "rx: starting query");


        final boolean keyHasCacheValue = cache.containsKey(key);
        boolean rel = reload;

        if (!reload && !keyHasCacheValue) {
            Log.d(TAG, "rx: requested key does not exists in cache, forcing to reload remotely");
            rel = true;
        }

        // rel can only be false here when the key is cached, so this path always finds an entry.
        if (rel == false) {
            Log.d(TAG, "rx: can be delivered locally");
            AccountProperty cachedAP = cache.get(key);
            if (cachedAP != null) {
                cachedAP.cached = true;
                internalSubject.onNext(cachedAP);
            }
            // The cached value has already been emitted on the subject during this call, whether
            // or not the returned Observable is ever subscribed.
            return Observable.just("ok_cached");
        }

        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);

        return accountSource.getLastReadyAccount()
                .map(account -> {
                    Log.d(TAG, "rx: got account, creating query");
                    return new ParamsBuilder().put("setting[key]", key);
                })
                .observeOn(Schedulers.io())
                .flatMap(query -> {

                    Log.d(TAG, "rx: starting network request");

                    ActionResult result = new ActionResult("get_settings", ActionResult.ResultStatus.WAIT).put("request", query);
                    NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);
                    return networkingService.performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/settings", "new_access_token", result);
                })

                .map(requestData -> {
                    if (requestData.status == ActionResult.ResultStatus.SUCCESS) {
                        FormTemplate formTemplate = (FormTemplate) requestData.get("xml");
                        if (formTemplate != null) {
                            Throwable err = XMLHelper.responseError(formTemplate);
                            if (err != null) {
                                Log.d(TAG, "rx: this is an error, probably network error: " + err.getMessage());

                                if (canDeliverLocal && keyHasCacheValue) {
                                    AccountProperty cachedAP = cache.get(key);
                                    cachedAP.cached = true;
                                    internalSubject.onNext(cachedAP);
                                } else {
                                    AccountProperty ap = new AccountProperty(key, defaultValue);
                                    ap.failed = true;
                                    internalSubject.onNext(ap);
                                    cache.put(key, ap);
                                }
                                throw err;
                            }
                            return formTemplate;
                        }
                    }
                    // Reached for a non-success status or for a SUCCESS without xml. No fallback
                    // property is emitted, and only the returned Observable receives the error.
                    Log.d(TAG, "Parcel not SUCCESS");
                    int code = (int) requestData.get("code");
                    throw new RuntimeException(Strings.get("response_server_error") + " Code: " + code);
                })
                .map(settingFT -> {
                    String setting_value = defaultValue;
                    String setting_timestamp = "";

                    FormTemplate settingNode = settingFT.child("setting");

                    // Without a setting node, the value stays the default and the timestamp stays
                    // empty. The row lookup below still runs and may insert the default as a new
                    // row.
                    if (settingNode != null) {

                        FormTemplate valueNode = settingNode.child("value");
                        if (valueNode != null) {
                            String val = valueNode.text;
                            Log.d(TAG, "rx: got remote value: " + val);
                            setting_value = val;
                        }

                        FormTemplate timestampNode = settingNode.child("timestamp");
                        if (timestampNode != null) {
                            String val = timestampNode.text;
                            Log.d(TAG, "rx: got remote timestamp: " + val);
                            setting_timestamp = val;
                        }

                    } else {
                        Log.d(TAG, "settingNode == NULL");
                    }

                    DaoSession session = DBHolder.getInstance().getDefSession();
                    List<Setting> settings;
                    settings = session.getSettingDao().queryBuilder()
                            .where(SettingDao.Properties.Key.eq(key),
                                    SettingDao.Properties.Type.eq("accountproperty"))
                            .limit(1).list();

                    Setting s;
                    if (settings.size() == 0) {
                        s = new Setting();
                        s.key = key;
                        s.value = setting_value;
                        s.timestamp = setting_timestamp;
                        s.deleted = false;
                        s.type = "accountproperty";
                        session.insert(s);
                    } else {

                        Log.d(TAG, "rx: compare local and remote versions");

                        s = settings.get(0);

                        Date local_date;
                        Date remote_date = DateHelper.parseAsTS(setting_timestamp);

                        if (remote_date != null) {
                            local_date = DateHelper.parseAsTS(s.timestamp);
                            if (local_date == null) {
                                s.value = setting_value;
                                s.timestamp = setting_timestamp;
                                s.type = "accountproperty";
                                s.syncronized = true;
                                s.deleted = false;
                                session.update(s);
                            } else {
                                if (remote_date.getTime() >= local_date.getTime()) {




                                    Log.d(TAG, "rx: remote timestamp is newer or equal, save locally");
                                    s.value = setting_value;
                                    s.deleted = false;
                                    s.timestamp = setting_timestamp;
                                    s.type = "accountproperty";
                                    s.syncronized = true;
                                    session.update(s);
                                } else {
                                    Log.d(TAG, "rx: remote timestamp is older, do not save locally, try to resave remotely");
                                    if (s.deleted) {
                                        setting_value = defaultValue;
                                    } else {
                                        setting_value = s.value;
                                        save(s.key, setting_value);
                                    }


                                }
                            }
                        } else {
                            Log.d(TAG, "rx: remote timestamp problem: r: " + remote_date + ", settingNode: " + settingNode + ", root: " + settingFT);
                            // Unlike query, this check ignores canDeliverLocal, so only an
                            // unsynchronized, non-deleted row is posted again.
                            if (s.deleted == false && !s.syncronized) {
                                setting_value = s.value;
                                save(s.key, setting_value);
                            } else if (s.deleted == false && setting_value.equals(defaultValue)) {
                                s.deleted = true;
                                session.update(s);
                                cache.remove(key);
                            }
                        }
                    }

                    if (!s.deleted) {
                        cache.put(key, new AccountProperty(key, setting_value));
                    }

                    // failed is always false here because every failure in this chain throws
                    // instead of emitting.
                    AccountProperty ap = new AccountProperty(key, setting_value);
                    ap.failed = false;
                    internalSubject.onNext(ap);

                    return "ok";


                });


    }

    /**
     * Writes through the cache and the database first, then posts in the background. The local row
     * stays unsynchronized until the backend answers with a 2xx code.
     */
    public void save(final String key, String value) {
        Log.d(TAG, "save key: " + key);

        cache.put(key, new AccountProperty(key, value));

// querying + saving locally and post remotely
        Date ts = new Date();
        String timestamp = DateHelper.formatAsTS(ts);
        try {
            DaoSession session = DBHolder.getInstance().getDefSession();
            List<Setting> settings = session.getSettingDao().queryBuilder()
                    .where(SettingDao.Properties.Key.eq(key), SettingDao.Properties.Type.eq("accountproperty"))
                    .limit(1).list();
            if (settings.size() > 0) {
                Setting s = settings.get(0);
                s.value = value;
                s.deleted = false;
                // deleted was set to false on the line above, so this always leaves the row
                // unsynchronized.
                s.syncronized = s.deleted;
                s.timestamp = timestamp;
                session.update(s);
            } else {
                Setting s = new Setting();
                s.key = key;
                // deleted is not set on a new row, so it keeps the Setting default.
                s.value = value;
                s.syncronized = false;
                s.timestamp = timestamp;
                s.type = "accountproperty";
                session.insert(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
        accountSource.getSubject()
                .filter(account -> account.isReady)
                .take(1)
                .observeOn(Schedulers.io())
                .flatMap(acc -> {
                    // Sends the same timestamp string that was stored locally, so a later query
                    // that gets this timestamp back sees the two sides as equal, and the remote
                    // value wins the tie.
                    ParamsBuilder params = new ParamsBuilder()
                            .put("setting[key]", key)
                            .put("setting[value]", value)
                            .put("setting[timestamp]", timestamp);
                    ActionResult result = new ActionResult("post_settings", ActionResult.ResultStatus.WAIT).put("request", params);
                    NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);
                    return networkingService.performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/settings", "new_access_token", result);
                })
                .doOnNext(response -> {
                    int code = (int) response.get("code");
                    // Any 2xx code counts as success, even when the networking helper reported
                    // another status.
                    if (code >= 200 && code <= 299) {
                        response.status = ActionResult.ResultStatus.SUCCESS;
                    }
                    if (response.status == ActionResult.ResultStatus.SUCCESS) {
                        try {
                            DaoSession session = DBHolder.getInstance().getDefSession();
                            // Looks the row up again on the io thread instead of reusing the
                            // earlier instance, then marks it synchronized so synchronize stops
                            // reloading it.
                            List<Setting> settings = session.getSettingDao().queryBuilder()
                                    .where(SettingDao.Properties.Key.eq(key), SettingDao.Properties.Type.eq("accountproperty"))
                                    .limit(1).list();
                            if (settings.size() > 0) {
                                Setting s = settings.get(0);
                                s.syncronized = true;
                                session.update(s);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .subscribe();
    }

    /**
     * Called by the connectivity timer, about every 15 s while connected. For each unsynchronized
     * accountproperty row, it reloads the key with reload forced and local fallback disabled,
     * passing the stored value as the default, so the reconciliation in query can post it again.
     * Rows marked deleted are only logged.
     */
    public void synchronize() {
        Log.d(TAG, "try to sync");
        try {
            DaoSession session = DBHolder.getInstance().getDefSession();
            List<Setting> settings = session.getSettingDao().queryBuilder()
                    .where(SettingDao.Properties.Syncronized.eq(false), SettingDao.Properties.Type.eq("accountproperty"))
                    .list();
            for (Setting s : settings) {
                Log.d(TAG, "try to synchronize " + s.key + " :: " + s.value);
                if (s.deleted) {
                    Log.d(TAG, "is deleted locally but can be present remotely");
                } else {
                    Log.d(TAG, "is not deleted");
                    // If a sync request for the key is still running, query returns early, so slow
                    // responses do not pile up one request per tick.
                    query(s.key, s.value, true, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
