/*
 * Keeps the backend OAuth token in memory and in shared preferences, and refreshes it against the
 * token endpoint. getAuthToken restores the stored JSON on first use. updateAuthToken parses a
 * token response into the field and persists the raw string, and every successful network path
 * here goes through it. getRefreshedAccessToken lets one caller run a blocking refresh with
 * retries, while other callers wait on a static condition variable and then read the same
 * accessTokenBeingRefreshed. refreshToken is a separate single-flight refresh guarded by a
 * ReentrantLock that returns nothing; clean clears both stored copies.
 */
package com.elbetec.praxis_app.core.services;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import android.os.ConditionVariable;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.core.events.AppMessageEvent;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import storage.PreferenceStore;
import android.content.SharedPreferences;
import json.JsonObject;
import network.ParamsBuilder;
import io.reactivex.rxjava3.schedulers.Schedulers;
import dates.DateFormatter;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class AuthTokenService {

    // This service ensures only one refresh request is being sent at a time,
    // even when several threads ask for the access token concurrently.

    private static final String SHARED_PREFERENCES_KEY = "pa_atas";

    /**
     * Volatile so that the unsynchronized null check in getAuthToken sees a token published by
     * another thread; authTokenLock only serializes the restore.
     */
    private volatile AuthToken authToken;
    private final Object authTokenLock = new Object();

    /**
     * Used only by refreshToken and independent of LOCK and mIsRefreshing, so refreshToken and
     * getRefreshedAccessToken do not exclude each other.
     */
    private Lock lock = new ReentrantLock();

    private static final String TAG = "AuthTokenService";

    // while refreshing, other threads asking for the access token are blocked
    // so that the token is not refreshed multiple times
    private static final ConditionVariable LOCK = new ConditionVariable(true);
    /**
     * Static like LOCK, so the one-refresh-at-a-time rule spans all instances, while
     * accessTokenBeingRefreshed and lastRefresh are per instance. LOCK starts open and is closed
     * only by the caller that wins this flag.
     */
    private final static AtomicBoolean mIsRefreshing = new AtomicBoolean(false);
    /**
     * Result handed to waiting callers; it also keeps the previous result when the 250-second gate
     * skips the request.
     */
    private String accessTokenBeingRefreshed = "";

    /**
     * Wall-clock milliseconds of the last refresh attempt, successful or not; 0 means none yet,
     * and that always lets the request through.
     */
    private long lastRefresh = 0;
    private AtomicInteger retryCount = new AtomicInteger(0);

    CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Returns null, posts an account "401_error" event and sends a log line when access_token is
     * missing or empty. Other fields fall back when absent: refreshToken to "", tokenType to
     * "Bearer" and createdAt to 0.
     */
    private AuthToken parseAuthToken(String authTokenString) {
        AuthToken token = new AuthToken();
        JsonObject json = JsonObject.parse(authTokenString);
        String accessToken = json.get("access_token").asString();
        if(accessToken==null||accessToken.isEmpty()) {
            AppMessageEvent appMessageEvent = new AppMessageEvent("401_error");
            appMessageEvent.type = "account";
            ServiceLocator.getInstance().getService(AppMessageService.class).post(appMessageEvent);

            String log = DateFormatter.format(new Date(), "yyyyMMddHHmmss")+";parseAuthToken;access_token is null or empty from parsing;in AuthTokenService";
            ServiceLocator.getInstance().getService(LogService.class).send(new ActionResult(log));
            return null;
        }

        token.accessToken = accessToken;
        token.refreshToken = json.get("refresh_token").asStringOr("");
        token.tokenType = json.get("token_type").asStringOr("Bearer");
        token.expireIn = json.get("expires_in").asInt();
        token.createdAt = json.get("created_at").asLongOr(0);

        return token;
    }

    /**
     * Stores the raw response string, not a re-serialized token. When preferences are unavailable
     * it only logs, and the in-memory token stays the only copy.
     */
    private void persistAuthToken(String nextAuthTokenString) {
        SharedPreferences eSharedPrefs = PreferenceStore.getPreferences();
        if(eSharedPrefs!=null) {
            eSharedPrefs.edit().putString(SHARED_PREFERENCES_KEY, nextAuthTokenString).apply();
        } else {
            String log = DateFormatter.format(new Date(), "yyyyMMddHHmmss")+";persistAuthToken;eSharedPrefs is null;in AuthTokenService";
            ServiceLocator.getInstance().getService(LogService.class).send(new ActionResult(log));
        }
    }

    /**
     * Yields null in the same cases as parseAuthToken, and also when preferences are unavailable.
     */
    private AuthToken restoreAuthToken() {
        SharedPreferences eSharedPrefs = PreferenceStore.getPreferences();
        if(eSharedPrefs!=null) {
            String authTokenString = eSharedPrefs.getString(SHARED_PREFERENCES_KEY, "");
            return parseAuthToken(authTokenString);
        } else {
            String log = DateFormatter.format(new Date(), "yyyyMMddHHmmss")+";restoreAuthToken;eSharedPrefs is null;in AuthTokenService";
            ServiceLocator.getInstance().getService(LogService.class).send(new ActionResult(log));
            return null;
        }
    }

    /**
     * Drops the in-memory token first, so even without preferences the next getAuthToken goes back
     * to a restore.
     */
    public void clean() {
        this.authToken = null;
        SharedPreferences eSharedPrefs = PreferenceStore.getPreferences();
        if(eSharedPrefs!=null) {
            eSharedPrefs.edit().remove(SHARED_PREFERENCES_KEY).apply();
        }
    }

    /**
     * Trades a legacy token for an OAuth token with the password grant. On success the response
     * replaces and persists the current token; on failure only a log line is sent. The backend
     * result is emitted unchanged in both cases.
     */
    public Observable<ActionResult> exchangeLegacyTokenForNew(String token) {
        ActionResult resultToPass = new ActionResult("refresh_token");
        ParamsBuilder params=  new ParamsBuilder()
                .add("client_id", "praxisapp")
                .add("grant_type", "password")
                .add("legacy_token", token);
        resultToPass.put("request", params);

        Observable observable = ServiceLocator.getInstance().getService(NetworkingService.class).performBackendRequest("POST", "patient_api/v1/oauth/token", null, resultToPass);
        // subscribeOn(io) takes the request off the caller's thread, and flatMap re-wraps the same
        // result as a single-item Observable.
        return observable.subscribeOn(Schedulers.io()).flatMap((r)->{
            ActionResult result = (ActionResult) r;
            if (result.status == ActionResult.ResultStatus.SUCCESS) {
                updateAuthToken((String) result.get("response_raw_data"));
            } else {
                String log = DateFormatter.format(new Date(), "yyyyMMddHHmmss")+";exchangeLegacyTokenForNew;"+result.message+";"+result.getString("code");
                ServiceLocator.getInstance().getService(LogService.class).send(new ActionResult(log));
            }
            return Observable.just(result);
        });

    }

    /**
     * Double-checked lazy restore. A null restore leaves the field null, so each later call tries
     * the restore again.
     */
    public AuthToken getAuthToken() {
        if(authToken==null) {
            synchronized (authTokenLock) {
                if(authToken==null) {
                    // only one thread restores at once
                    authToken = restoreAuthToken();
                }
            }
        }
        return authToken;
    }

    /**
     * Returns the refreshed access token, the previous one when retries run out, "" when a
     * response could not be parsed, or null when no token exists or a waiter times out. The
     * calling thread is blocked for the whole request, up to six attempts spaced 20 seconds apart.
     */
    public String getRefreshedAccessToken() {

        // Without a stored token there is no refresh token to send, so the user is signalled with
        // an account "401_error" event instead.
        if(getAuthToken()==null) {
            AppMessageEvent appMessageEvent = new AppMessageEvent("401_error");
            appMessageEvent.type = "account";
            ServiceLocator.getInstance().getService(AppMessageService.class).post(appMessageEvent);
            return null;
        }

        // The compare-and-set admits one caller. The rest wait up to 250000 ms (250 seconds, the
        // same span as the refresh gate) and then read whatever the winner stored.
        if(mIsRefreshing.compareAndSet(false, true)) {
            // Closing before the request makes every later caller take the else branch and wait.
            LOCK.close();
            // only one thread at a time gets here
        } else {
            // other threads asking for the token are blocked till the refresh is finished
            if(!LOCK.block(250000)) {
                // the ones that timed out return null
                return null;
            }
            // the ones that finished blocking get the same result
            return accessTokenBeingRefreshed;
        }

        // Same refresh-grant parameters as in refreshToken, built from the current refresh token.
        ActionResult refreshRequest = new ActionResult("refresh_token");
        ParamsBuilder params=  new ParamsBuilder()
                .add("client_id", "praxisapp")
                .add("flavor_id", Strings.getString("client_id"))
                .add("praxisapp_client_id", Strings.getString("client_id"))
                .add("grant_type", "refresh_token")
                .add("refresh_token", getAuthToken().refreshToken);
        refreshRequest.put("request", params);

        // Wait at least 250 seconds between refresh requests,
        // so that failing requests do not trigger many exchanges in a row
        if(lastRefresh==0||System.currentTimeMillis()-lastRefresh > 1000*250) {
            // Gate example: a refresh at time t and a call at t+100 s skips the request and
            // returns the first result; a call at t+300 s sends a new request.
            try {
                // map turns the backend result into the new access token, and blockingFirst waits
                // for it. An error still present after the retries surfaces as a RuntimeException
                // and lands in the catch below.
                accessTokenBeingRefreshed = (String) ServiceLocator.getInstance().getService(NetworkingService.class).performBackendRequest(
                        "POST", "patient_api/v1/oauth/token", null, refreshRequest).subscribeOn(Schedulers.io()).map((r)->{
                    ActionResult result = (ActionResult) r;
                    if (result.status == ActionResult.ResultStatus.ERROR) {
                        String errorMessage= "getRefreshedAccessToken error: "+result.message+", code: "+result.getString("code");
                        FirebaseCrashlytics.getInstance().log(errorMessage);

                        String log = DateFormatter.format(new Date(), "yyyyMMddHHmmss")+";getRefreshedAccessToken;"+result.message+";"+result.getString("code");
                        ServiceLocator.getInstance().getService(LogService.class).send(new ActionResult(log));

                        // Only 5xx codes, or codes below 100, throw and so get retried. Other
                        // error codes fall through and their raw data is parsed like a success.
                        int statusCode = (int) result.get("code");
                        if (statusCode >= 500 || statusCode < 100) {
                            throw new RuntimeException("Backend request failed");
                        }
                    }

                    updateAuthToken((String)result.get("response_raw_data"));

                    // Gives "" when parsing failed and left authToken null.
                    return authToken != null ? authToken.accessToken : "";
                }).retryWhen((e)->
                    ((Observable) e).zipWith(Observable.range(1, 6), (t, r) -> {
                        return r;
                    }).flatMap((r)->{
                        Integer retries = (Integer) r;
                        if(retries<6)
                            return Observable.timer(20, TimeUnit.SECONDS);
                        else {
                            return Observable.error(new RuntimeException("Max retries reached"));
                        }
                    }) // retries every 20 seconds
                ).blockingFirst();
            } catch (RuntimeException e) {
                String log = DateFormatter.format(new Date(), "yyyyMMddHHmmss")+";getRefreshedAccessToken;"+e.getMessage()+";"+"cannot retry anymore- return the existing one";
                ServiceLocator.getInstance().getService(LogService.class).send(new ActionResult(log));
                // Falls back to the in-memory access token, or null if there is none; waiting
                // callers then receive the same fallback.
                accessTokenBeingRefreshed = authToken != null ? authToken.accessToken : null;

                // In the foreground the user sees a 503 message; in the background the process is
                // killed instead.
                if(MyApplication.instance.isAppInForeground()) {
                    AppMessageEvent appMessageEvent = new AppMessageEvent("503_error");
                    appMessageEvent.description = Strings.getString("body_503_error");
                    appMessageEvent.type = "account";
                    ServiceLocator.getInstance().getService(AppMessageService.class).post(appMessageEvent);
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

            // Stamped after failures too, so a failed round also holds off new requests for 250
            // seconds.
            lastRefresh = System.currentTimeMillis();
        }//!:of 250 second timer gate

        // Waiters are released only once accessTokenBeingRefreshed holds its final value. The flag
        // is cleared afterwards, so the next caller can start a new refresh.
        LOCK.open();
        mIsRefreshing.set(false);

        return accessTokenBeingRefreshed;
    }

    /**
     * Single-flight refresh with no result, no retries and no time gate; it does nothing when no
     * token is stored.
     */
    public void refreshToken() {
        if(getAuthToken()==null) {
            return;
        }

        // use a lock to ensure only one thread is refreshing the token at a time;
        // threads that don't get it wait until it is released and then return
        boolean gotLock = false;
        // The winner goes on to refresh. A loser gets the lock only after the winner releases it,
        // unlocks at once and returns, relying on the winner's result.
        if(lock.tryLock()) {
            gotLock = true;
        } else {
            lock.lock();
            lock.unlock();
        }

        if(!gotLock) {
            return;
        }

        try {
            ActionResult refreshRequest = new ActionResult("refresh_token");
            ParamsBuilder params=  new ParamsBuilder()
                    .add("client_id", "praxisapp")
                    .add("flavor_id", Strings.getString("client_id"))
                    .add("praxisapp_client_id", Strings.getString("client_id"))
                    .add("grant_type", "refresh_token")
                    .add("refresh_token", getAuthToken().refreshToken);
            refreshRequest.put("request", params);

            // Blocks until the answer is in, so the lock is held for the whole refresh.
            ServiceLocator.getInstance().getService(NetworkingService.class).performBackendRequest("POST", "patient_api/v1/oauth/token", null, refreshRequest).subscribeOn(Schedulers.io()).blockingSubscribe((r)->{
                ActionResult result = (ActionResult) r;
                // An error answer keeps the stored token.
                if (result.status != ActionResult.ResultStatus.SUCCESS) return;
                String rawData = (String)result.get("response_raw_data");
                updateAuthToken(rawData);
                Log.d(TAG, "auth token refreshed");
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * Persists the raw string even when parsing yields null, so the stored entry always mirrors
     * the last response passed in.
     */
    public void updateAuthToken(String rawData) {
        authToken = parseAuthToken(rawData);
        persistAuthToken(rawData);
    }
}
