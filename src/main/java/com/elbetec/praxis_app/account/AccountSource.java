/*
 * Keeps the signed-in patient account for the app. At construction it loads a cached XML copy from
 * local storage, then publishes each new Account through a BehaviorSubject and refreshes it from
 * the backend. Login, registration, profile and child updates, password and doctor changes,
 * contract uploads and push-token posts each put their request into an ActionResult and send it
 * through NetworkingService. A successful login or reload saves the server XML to account.xml,
 * turns it into an Account with parse, stores it in lastKnownAccount and then emits it, so that
 * field and the subject stay in step. reloadRX runs only once the current account is ready, so a
 * login or a cached file must come first.
 */
package com.elbetec.praxis_app.account;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import com.google.android.gms.tasks.Task;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import codec.Base64Codec;
import dates.DateFormatter;
import network.ConnectivityService;
import network.HttpResponse;
import network.ParamsBuilder;
import xml.FormTemplate;
import storage.PreferenceStore;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.DoctorAddress;
import com.elbetec.praxis_app.account.model.DoctorChatMark;
import com.elbetec.praxis_app.account.model.DoctorLink;
import com.elbetec.praxis_app.account.model.DoctorSchedule;
import com.elbetec.praxis_app.account.model.DocumentLink;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.firebase.GcmManager;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.utils.XMLHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class AccountSource {

    private static final String TAG = "acc: src:";

    /**
     * Name of the local file that holds the last account XML from the server; login and reloadRX
     * write it, loadLocal reads it and clean deletes it.
     */
    public static final String ACCOUNT_FILENAME = "account.xml";

    /**
     * Replays the latest Account to each new subscriber, so screens that subscribe late still get
     * the current state; it always holds a value, because the constructor seeds it.
     */
    private final BehaviorSubject<Account> subject;
    /**
     * Most recent Account that was published; it is set just before each subject.onNext, so
     * readers see the same instance the subject last emitted. changePassword and the contract
     * uploads read it directly.
     */
    public Account lastKnownAccount;

    /**
     * Subscription of the reload that is running now; reload uses it to avoid starting a second
     * parallel refresh.
     */
    private Disposable reloadInternalHandler;

    /**
     * Locking on the class object serializes construction across all instances. When no cached
     * file is present, or it cannot be read, the source starts with a fresh Account and still
     * seeds the subject with it, so subscribers never wait for a first value.
     */
    public AccountSource() {
        synchronized (AccountSource.class) {
            Log.d(TAG, "init");
            // Parse errors thrown inside loadLocal are not caught here, so they reach the caller
            // of the constructor.
            Account acc = loadLocal();
            if (acc == null) {
                acc = new Account();
            }
            this.lastKnownAccount = acc;
            subject = BehaviorSubject.createDefault(this.lastKnownAccount);
        }
    }

    /**
     * Exposes the subject only as an Observable, so callers can listen to each account change but
     * cannot push values into it.
     */
    public Observable<Account> getSubject() {
        return subject;
    }

    /**
     * Emits the first account whose isReady flag is set and then completes. If the current value
     * is already ready it is delivered at once; otherwise the stream waits for a later login or
     * reload.
     */
    public Observable<Account> getLastReadyAccount() {
        return subject.filter((Account acc) -> {
            return acc.isReady;
        }).take(1L);
    }

    /**
     * Asks Firebase Messaging for the device token and emits it once, then completes. An
     * unsuccessful task still yields an empty string instead of an error, so chains built on this
     * call go on with a blank token.
     */
    public Observable<String> getPushDeviceToken() {
        return Observable.create(emitter -> {
            Log.d("acc:", "waiting for push token");
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener((Task<String> task) -> {
                String token = "";
                if (task.isSuccessful()) {
                    token = task.getResult();
                    Log.d("acc:", "got push token result: " + token);
                    emitter.onNext(token);
                } else {
                    Log.d("acc:", "getting push token is unsuccessful, returning empty");
                    emitter.onNext(token);
                }
                Log.d("acc:", "completing...");
                emitter.onComplete();

            }).addOnFailureListener((Exception e) -> {
                // The check avoids signalling an error into an emitter whose subscriber has
                // already gone or that has already terminated.
                if (!emitter.isDisposed()) {
                    Log.d("acc:", "getting push token error: " + e.getMessage());
                    emitter.onError(e);
                }
            });
        });
    }

    /**
     * Runs the full sign-in chain: it requests an OAuth token with the trimmed credentials, stores
     * it, loads the patient XML, caches and parses it, publishes the new account and finally
     * registers the push token. A step that fails does not stop the stream; the ActionResult is
     * passed through unchanged to the end, so callers check its status.
     */
    public Observable<ActionResult> login(String username, String password) {
        ActionResult result = new ActionResult("sign_in_for_new_token")
                .put("request", new ParamsBuilder()
                        .add("client_id", "praxisapp")
                        .add("flavor_id", Strings.get("client_id"))
                        .add("praxisapp_client_id", Strings.get("client_id"))
                        .add("grant_type", "password")
                        .add("email", username.trim())
                        .add("password", password.trim()));

        return ServiceLocator.getInstance().get(NetworkingService.class).
                performBackendJSONRequest("POST", "patient_api/v1/oauth/token", null, result).
                subscribeOn(Schedulers.io()).
                map((r) -> {
                    // The HTTP status decides success here. For example, 201 counts as SUCCESS and
                    // 401 as ERROR; only 200 to 299 pass.
                    int code = (int) r.get("code");
                    if (code <= 299 && code >= 200) {
                        r.status = ActionResult.ResultStatus.SUCCESS;
                    } else {
                        r.status = ActionResult.ResultStatus.ERROR;
                    }
                    if (r.status == ActionResult.ResultStatus.SUCCESS) {
                        HttpResponse json = r.get("response");
                        // The raw JSON body is handed to AuthTokenService, which must hold the new
                        // token before the next request; that request names new_access_token as
                        // its 401 handling key.
                        ServiceLocator.getInstance().get(AuthTokenService.class).updateAuthToken(json.toString());
                    }

                    return r;
                }).
                flatMap((r) -> {
                    if (r.status == ActionResult.ResultStatus.SUCCESS) {
                        ActionResult request = new ActionResult("get_patient_infos");
                        return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/patients", "new_access_token", request);
                    }
                    return Observable.just(r);
                }).
                flatMap((r) -> {
                    if (r.status == ActionResult.ResultStatus.SUCCESS) {
                        // At this point r holds the result of the patients request, not of the
                        // token request, so the xml entry comes from the account data.
                        FormTemplate xml = (FormTemplate) r.get("xml");

                        try {
                            // A failed save only logs an error; the login still goes on with the
                            // parsed account, and the next start simply finds no or an older
                            // cache.
                            LocalStorage.saveString(ACCOUNT_FILENAME, xml.toString());
                        } catch (Exception e) {
                            Log.e(TAG, "cannot save account file 1");
                        }

                        return parseRX(xml).map((Account acc) -> {
                            Log.d(TAG, "got new account instance after login");
                            // AccountInfo is marked as logged in before the account is published,
                            // so subscribers that react to the emission already see the logged-in
                            // state.
                            AccountInfo.getInstance().logIn();
                            lastKnownAccount = acc;


                            subject.onNext(acc);
                            ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("account_reloaded").type("account"));
                            ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("logged_in").type("account"));

                            // The parsed account is also attached to the result, so the caller of
                            // login can read it without subscribing to the subject.
                            r.put("acc", acc);

                            return r;
                        });
                    }
                    return Observable.just(r);
                }). flatMap((r) -> {
                    if (r.status == ActionResult.ResultStatus.SUCCESS) {
                        // postPushDeviceToken reuses this same ActionResult and overwrites its
                        // message, status and request, so the result the caller gets describes the
                        // push-token request.
                        return postPushDeviceToken(r);
                    }
                    return Observable.just(r);
                });
    }


    /**
     * Registers a new patient account and, on success, logs in at once with the same email and
     * password, so the caller's stream ends with the login result. The fields that are sent depend
     * on the configured strings app_var, userPossibleRoles and patient_kid_model.
     */
    public Observable<ActionResult> create(final Account toCreate) {
        ActionResult result = new ActionResult("create_account");

        // The parameters are built inside doOnNext on the io scheduler, so reading toCreate and
        // the string resources happens at subscription time, not when create is called.
        return Observable.just(result).subscribeOn(Schedulers.io()).doOnNext((r) -> {

            ParamsBuilder params = new ParamsBuilder()
                    .add("patient[first_name]", toCreate.firstName)
                    .add("patient[last_name]", toCreate.lastName)
                    .add("patient[email]", toCreate.email)
                    .add("patient[mobile]", toCreate.phone)
                    .add("patient[client_id]", Strings.get("client_id"))
                    .add("patient[user_id]", toCreate.doctor.userID)
                    .add("patient[password]", toCreate.password);

            String appVar = Strings.get("app_var");

            // The risk property is sent only for the "ains" app variant and only when the account
            // props hold a value for it.
            if (appVar.equals("ains") && toCreate.props.get("risk") != null){
                Log.d(TAG, "Risk: "+ toCreate.props.get("risk"));
                params.add("patient[risk]", toCreate.props.get("risk"));
            }

            // With roles configured, every variant except "hap" sends the role as kids_relation.
            // Without roles, the else branch below sends the birthday, insurance and sex directly
            // on the patient.
            if (!Strings.get("userPossibleRoles").isEmpty() && !appVar.equals("hap")){
                // toCreate.role is a key, so its localized text is what gets sent. Two display
                // texts are rewritten to the forms the server expects, for example
                // "Jugendlicher/Erwachsener" becomes "Jugendlicher".
                String role = Strings.get(toCreate.role);

                if (role.equals("Jugendlicher/Erwachsener")){
                    role = "Jugendlicher";
                }else if (role.equals("U0-Beratung/Schwangere")){
                    role = "U0Beratung-Schwangere";
                }

                params.add("patient[kids_relation]", role);

                // Unless the kid model is on, the account holder is also registered as a kid with
                // the same name, and the data of the default patient fills the kid fields.
                if (!Strings.get("patient_kid_model").equals("true")){
                    params.add("kid[insurance_id]", toCreate.getDefaultPatient().insuranceId);
                    params.add("kid[insurance_number]", toCreate.getDefaultPatient().insuranceNumber);
                    params.add("kid[first_name]", toCreate.firstName);
                    params.add("kid[last_name]", toCreate.lastName);
                    params.add("patient[birthday]", toCreate.birthDay);
                    params.add("patient[insurance_id]", toCreate.getDefaultPatient().insuranceId);
                    params.add("kid[sex]", toCreate.getDefaultPatient().gender);
                    // The due date is added only for the u0_patient role.
                    if (toCreate.role.equals("u0_patient"))
                        params.add("kid[due_date]", toCreate.getDefaultPatient().dueDate);


                    Log.d("crn:", "update parameters save patient");
                }
            } else if (!appVar.equals("hap")) {
                params.add("patient[birthday]", toCreate.birthDay);
                params.add("patient[insurance_id]", toCreate.getDefaultPatient().insuranceId);
                params.add("patient[insurance_number]", toCreate.getDefaultPatient().insuranceNumber);
                params.add("patient[sex]", toCreate.getDefaultPatient().gender);
            }

            Log.d("acc:", "created register query");
            r.put("request", params);
        })
                .flatMap((ActionResult r) -> ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequest("POST", "patient_api/v1/patients", null, r))
                .flatMap((ActionResult r) -> {
                    if (r.status == ActionResult.ResultStatus.SUCCESS) {
                        // The password is taken from toCreate again; login trims both values
                        // before sending them.
                        return login(toCreate.email, toCreate.password);
                    }
                    return Observable.just(r);
                });

    }


    /**
     * Sets the email and password for an existing user that is known only by the stored
     * credentials. It first waits for the push token so the device is linked in the same request,
     * and on success it reloads the account before the result is passed on.
     */
    public Observable<ActionResult> createPassword(String email, String password) {

        return getPushDeviceToken()
                .map((String pushToken) -> {
                    // The token is carried through the chain in an ActionResult that starts in
                    // WAIT state and later also carries the request.
                    return new ActionResult("", ActionResult.ResultStatus.WAIT).put("token", pushToken);
                })
                .flatMap((ActionResult r) -> {

                    String pushToken = r.get("token");

                    // The user id and token come from the stored credentials, not from
                    // lastKnownAccount, so this works before any account XML has been parsed.
                    UserCredentials uc = AccountInfo.getInstance().getCredentials();

                    ParamsBuilder params = new ParamsBuilder()
                            .add("id", uc.getUserId())
                            .add("patient[email]", email)
                            .add("patient[password]", password)
                            .add("patient[token]", uc.getToken())
                            .add("mobile[mobile_token]", pushToken)
                            .add("mobile[mobile_type]", "1");

                    r.put("request", params);

                    return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequest("POST", "patients/create_account.xml", "patient", r);



                })
                .flatMap((ActionResult r) -> {
                    if (r.status == ActionResult.ResultStatus.SUCCESS) {
                        // The result is emitted only after reloadRX has finished, so subscribers
                        // get it once the refreshed account is already published. A reload error
                        // ends this stream with that error.
                        return reloadRX().map((String ignored) -> r);
                    }
                    return Observable.just(r);
                });
    }

    /**
     * Sends the profile fields of account with PUT and, on a 2xx answer, starts a background
     * reload. A null result is replaced by a new WAIT result; the given or new result is the one
     * that travels through the chain and carries the account under "account".
     */
    public Observable<ActionResult> update(Account account, ActionResult result) {
        if (result == null) {
            result = new ActionResult("", ActionResult.ResultStatus.WAIT);
        }
        result.put("account", account);

        return Observable.just(result)
                .flatMap((r) -> {

                    Account acc = (Account) r.get("account");
                    ParamsBuilder params = new ParamsBuilder()
                            .add("patient[first_name]", acc.firstName)
                            .add("patient[last_name]", acc.lastName)
                            .add("patient[email]", acc.email)
                            .add("patient[mobile]", acc.phone);

                    // As in create, the risk value is sent only for the "ains" variant when it is
                    // present.
                    if (Strings.get("app_var").equals("ains") && acc.props.get("risk") != null){
                        params.add("patient[risk]", acc.props.get("risk"));
                    }

                    if (acc.properties != null) {
                        params.add("patient[properties]", acc.properties);
                    }

                    // With the kid model on, only name, contact and properties are sent, because
                    // the per-child data go through updatePatient instead.
                    if (!Strings.get("patient_kid_model").equals("true")){

                        params.add("patient[birthday]", acc.birthDay);
                        params.add("patient[insurance_id]", acc.getDefaultPatient().insuranceId);
                        // Without roles the insurance and sex data are sent as patient fields;
                        // with roles they go to the kid fields instead.
                        if (Strings.get("userPossibleRoles").isEmpty()) {
                            params.add("patient[insurance_id]", acc.getDefaultPatient().insuranceId);
                            params.add("patient[insurance_number]", acc.getDefaultPatient().insuranceNumber);
                            params.add("patient[sex]", acc.getDefaultPatient().gender);
                            params.add("patient[properties]", acc.getDefaultPatient().properties);
                        } else {
                            params.add("kid[insurance_id]", acc.getDefaultPatient().insuranceId);
                            params.add("kid[insurance_number]", acc.getDefaultPatient().insuranceNumber);
                            params.add("kid[sex]", acc.getDefaultPatient().gender);
                            params.add("kid[properties]", acc.getDefaultPatient().properties);
                        }

                        // The due date goes to the kid for the u0_patient role. For other roles it
                        // is sent as a patient field only in the "fin" variant and only when it is
                        // not empty. The dueDate here must not be null, because isEmpty is called
                        // on it.
                        if (acc.role.equals("u0_patient"))
                            params.add("kid[due_date]", acc.getDefaultPatient().dueDate);
                        else if (!acc.getDefaultPatient().dueDate.isEmpty() && Strings.get("app_var").equals("fin")){
                            params.add("patient[due_date]", acc.getDefaultPatient().dueDate);
                        }

                    }

                    Log.d("crn:", "update parameters: "+params.build());

                    r.put("request", params);

                    return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/patients", "new_access_token", r);
                })
                .doOnNext((r) -> {
                    // A 2xx code forces SUCCESS. Any other code leaves the status that
                    // NetworkingService set, so the caller still checks r.status.
                    int code = (int) r.get("code");
                    if (code >= 200 && code <= 299) {
                        r.status = ActionResult.ResultStatus.SUCCESS;
                    }

                    if (r.status == ActionResult.ResultStatus.SUCCESS) {
                        // reload is fire-and-forget, so this stream emits before the refreshed
                        // account arrives; subscribe to the subject to see the new data.
                        ServiceLocator.getInstance().get(AccountSource.class).reload();
                    }
                });
    }

    /**
     * Updates one child record with PUT on its ID and, on a 2xx answer, starts a background reload
     * the same way update does. Insurance fields are sent only when requiresInsurance is "true",
     * and the due date only when it is set.
     */
    public Observable<ActionResult> updatePatient(Patient patient, ActionResult result) {
        if (result == null) {
            result = new ActionResult("", ActionResult.ResultStatus.WAIT);
        }

        return Observable.just(result)
                .flatMap((r) -> {

                    ParamsBuilder params = new ParamsBuilder()
                            .add("kid[first_name]", patient.firstName)
                            .add("kid[last_name]", patient.lastName)
                            .add("kid[birthday]", patient.birthDay)
                            .add("kid[sex]", patient.gender)
                            .add("kid[patient_relation]", patient.relationship);

                    if (patient.properties != null)
                        params.add("kid[properties]", patient.properties);

                    if (Strings.get("requiresInsurance").equals("true")){
                        params.add("kid[insurance_id]", patient.insuranceId);
                        params.add("kid[insurance_number]", patient.insuranceNumber);
                    }

                    if (patient.dueDate != null && !patient.dueDate.isEmpty())
                        params.add("kid[due_date]", patient.dueDate);

                    r.put("request", params);

                    return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/kids/"+patient.ID, "new_access_token", r);
                })
                .doOnNext((r) -> {
                    int code = (int) r.get("code");
                    if (code >= 200 && code <= 299) {
                        r.status = ActionResult.ResultStatus.SUCCESS;
                    }

                    if (r.status == ActionResult.ResultStatus.SUCCESS) {
                        ServiceLocator.getInstance().get(AccountSource.class).reload();
                    }
                });
    }

    /**
     * Deletes the account after the server checks the password. The request runs on the io
     * scheduler; local data are not cleared here, which is left to clean.
     */
    public Observable<ActionResult> delete(String password) {
        return Observable.just(new ActionResult("", ActionResult.ResultStatus.WAIT))
                .observeOn(Schedulers.io())
                .flatMap((ActionResult result) -> {
                    result.put("request", new ParamsBuilder().add("password", password));
                    return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequestWith401ErrorHandling("DELETE", "patient_api/v1/patients", "new_access_token", result);
                });
    }

    /**
     * Changes the password by sending the current and the new value; the server checks the current
     * one. It needs lastKnownAccount with a non-null email, which is trimmed and compared without
     * case.
     */
    public Observable<ActionResult> changePassword(String newPassword, String oldPassword) {
        Observable<ActionResult> obs = Observable.just(new ActionResult("change_password", ActionResult.ResultStatus.WAIT))
                .flatMap((ActionResult result) -> {
                    // the demo account must keep its password
                    if (lastKnownAccount.email.trim().equalsIgnoreCase("demo.patient@sample-practice.example")) {
                        // The blocked case returns an ERROR result with a localized message and
                        // sends no request.
                        result.status = ActionResult.ResultStatus.ERROR;
                        result.message = Strings.get("cannot_change_password");
                        return Observable.just(result);
                    }
                    result.put("request", new ParamsBuilder().add("patient[current_password]", oldPassword).add("patient[password]", newPassword));
                    return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/patients/login_data", "new_access_token", result);
                });

        return obs;
    }

    /**
     * Starts reloadRX in the background unless a reload is already running. Once reloadRX ends, by
     * success or by error, its subscription counts as disposed, so the next call starts a fresh
     * reload. Errors are only logged here.
     */
    public void reload() {
        if (reloadInternalHandler != null && !reloadInternalHandler.isDisposed()) {
            Log.d(TAG, "reload already runs, wait for result");
            return;
        }

        reloadInternalHandler = reloadRX()
                .subscribe(
                        (String ignored) -> {
                            Log.d(TAG, "reload successfull");
                        }, (Throwable err) -> {
                            Log.e(TAG, "reload finished with error: " + err.getMessage());
                        }, () -> {
                            Log.d(TAG, "reload finished");
                        });
    }

    /**
     * Fetches the current patient XML and publishes the resulting account, emitting one string
     * when done. It fails if the account held by the located AccountSource is missing or not
     * ready, or if the first connectivity state says offline. A failed request does not fail the
     * stream; it falls back to the cached file or to a new Account.
     */
    public Observable<String> reloadRX() {
        return Observable.just("let's begin").subscribeOn(Schedulers.io()).
                flatMap((String pass) -> {

                    Account lastAcc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
                    if (lastAcc == null || lastAcc.isReady != true) {
                        throw new RuntimeException("user is not logged in or account is not ready");
                    }
                    // take(1) uses only the current connectivity state, so the reload never waits
                    // for the network to come back.
                    return ServiceLocator.getInstance().get(ConnectivityService.class).observe().take(1L).map((r) -> {
                        if (!r.isConnected()) {
                            Log.e(TAG, "no internet, emitting error");
                            throw new RuntimeException(Strings.get("error_no_internet_connection"));
                        } else {
                            return pass;
                        }
                    });

                }).
                flatMap((String pass) -> {
                    ActionResult result = new ActionResult("get_patient_infos");
                    return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/patients", "new_access_token", result);
                }).
                flatMap((r) -> {
                    if (r.status == ActionResult.ResultStatus.SUCCESS) {
                        FormTemplate xml = (FormTemplate) r.get("xml");
                        Log.d(TAG, "xml from server received");

                        try {
                            // The refresh time is stored only after a successful save, as a UTC
                            // timestamp with a fixed English pattern, for example "2024-01-31
                            // 09:05:00", so it reads the same on any device locale.
                            LocalStorage.saveString(ACCOUNT_FILENAME, xml.toString());

                            Date currentDate = new Date();

                            PreferenceStore.getSharedPreferences().edit().putString("lastAccountRefresh", DateHelper.format(currentDate, "yyyy-MM-dd HH:mm:ss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)).apply();
                        } catch (Exception e) {
                            Log.e(TAG, "cannot save account file 1");
                        }

                        Observable<Account> obs = parseRX(xml);
                        return obs;
                    } else {
                        Log.d(TAG, "GET show_with_account failed: " + r.message);
                        // Without a server answer the cached file is parsed again; when there is
                        // none, a new Account is published, which replaces the current one in the
                        // subject.
                        Account acc = loadLocal();
                        if (acc != null) {
                            return Observable.just(acc);
                        } else {
                            return Observable.just(new Account());
                        }
                    }

                }).
                map((Account acc) -> {
                    // When the push registration has not reached the server yet, a token is
                    // requested. The callback runs later, so this map returns the account at once
                    // and updatePushToken may run after it has been published.
                    if (!GcmManager.getInstance().isRegistrationSentToServer()) {
                        Log.d(TAG, "FCM: push is not sent");
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((Task<String> task) -> {
                            if (task.isSuccessful()) {
                                String token = task.getResult();
                                Log.d(TAG, "FCM: got token: " + token);
                                acc.updatePushToken(token);
                            }
                        });
                    }
                    return acc;
                }).
                map((acc) -> {
                    Log.d(TAG, "got new account instance");
                    lastKnownAccount = acc;
                    subject.onNext(acc);
                    ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("account_reloaded").type("account"));
                    // The returned string is only a completion marker; changeDoctor stores it as
                    // the result message.
                    return "ook";
                });
    }

    /**
     * Wraps parse in an Observable, so an error thrown while parsing, such as an
     * XMLHelper.XmlException, ends the stream with onError instead of being thrown to the caller.
     */
    public Observable<Account> parseRX(FormTemplate xml) {
        return Observable.just(xml).map(this::parse);
    }

    /**
     * Parses account.xml when it exists and returns the result; it returns null when the file is
     * missing, unreadable or not valid XML. Errors thrown by parse itself are not caught here.
     */
    private Account loadLocal() {
        if (LocalStorage.fileExists(ACCOUNT_FILENAME)) {
            try {
                FormTemplate xml = FormTemplate.parse(LocalStorage.readString(ACCOUNT_FILENAME));
                if (xml != null) {
                    Account acc = parse(xml);
                    Log.d(TAG, "loaded locally: " + acc.isReady);
                    return acc;
                }

            } catch (IOException e) {
                Log.e(TAG, "error loading local account file");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "local account file does not exists, refresh account required");
            // With a stored user id, a background refresh is started through reload(), which
            // handles its error. Its result is not awaited, and this call still returns null.
            if (AccountInfo.getInstance().getCredentials().getUserId() != null) {
                reload(); // make a silet account refresh
            }
        }
        return null;
    }

    /**
     * Builds a new Account from the server XML, from the patient elements, top-level properties,
     * mobile_id and doctor elements, marks it ready, aligns its token and mobile id with the
     * stored credentials and posts feature-change events compared with the previous ready account.
     * Where an element appears more than once, the last one wins for single fields.
     */
    private Account parse(FormTemplate xml) {
        // parse account
        Account account = new Account();

        XMLHelper.XmlException err = XMLHelper.responseError(xml);
        if (err != null) {
            // Any error code other than 100 is thrown to the caller. Code 100 instead posts
            // account_deleted with the error text and code and returns the new, unfilled account
            // without marking it ready.
            if (err.code == 500 || err.code != 100) {
                throw err;
            }
            // account does not found, provocate logout
            ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("account_deleted").type("account").desc(err.getMessage()).code(err.code + ""));
            return account;
        }

        // A top-level patient_id is used only as a start value; a non-empty id inside a patient
        // element overrides it.
        String id = xml.getString("patient_id", "");
        if (!id.isEmpty()) {
            account.userId = id;
        }

        List<FormTemplate> patients = xml.getChildren("patient");
        for(FormTemplate patient : patients){
            account.firstName = patient.getString("first-name");
            account.lastName = patient.getString("last-name");
            account.email = patient.getString("email");
            account.birthDay = patient.getString("formatted-birthday");
            account.phone = patient.getString("mobile");
            id = patient.getString("id");

            if (!id.isEmpty()) {
                account.userId = id;
            }
            account.token = patient.getString("token");

            // The role defaults to "myself" and changes only when kids-relation matches a known
            // role text.
            account.role = "myself";

            //Role
            String kidsRel = patient.getString("kids-relation");

            String roles[] = Strings.get("userPossibleRoles").split("\\s");
            LinkedList<String> roles_list = new LinkedList<String>(Arrays.asList(Strings.get("userPossibleRoles").split("\\s")));

            // In case that the server sends u0_patient
            roles_list.add("u0_patient_backend");

            // The server sends the localized role text, so it is compared without case against
            // Strings.get of each role key, and the key is stored. For example, when kids-relation
            // equals the text of the "u0_patient_backend" key, the role becomes "u0_patient".
            if (!kidsRel.isEmpty()){
                for(String role : roles_list){
                    if (kidsRel.equalsIgnoreCase(Strings.get(role))){
                        account.role = role;
                        break;
                    }
                    if (kidsRel.equalsIgnoreCase(Strings.get("u0_patient_backend")))
                    {
                        account.role = "u0_patient";
                        break;
                    }
                }
            }

            account.isPasswordSet = true;
            // The flags come from string fields: ovs must be "1", while has-chat, has-otv,
            // verified and email-confirmed must be "true"; any other value, including an empty
            // one, gives false.
            account.isOVSAllowed = patient.getString("ovs").equals("1");
            account.isChatAllowed = patient.getString("has-chat").equals("true");
            account.isOtvAllowed = patient.getString("has-otv").equals("true");

            account.pendingEmail = patient.getString("pending-email");
            // The server can send the word "null" as text, which is stored as an empty string
            // instead.
            if (account.pendingEmail.equals("null")) {
                account.pendingEmail = "";
            }

            account.isVerified = patient.getString("verified").equals("true");
            account.isConfirmed = patient.getString("email-confirmed").equals("true");

            String pv = patient.getString("praxis-verified");
            if (!pv.isEmpty()) { // "empty" means - is praxis not used
                account.praxisVerified = pv.equals("true");
            }

            boolean insIdLoaded1 = false;
            // insurance number of the first kid that has one, fallback for the default patient
            String firstInsuranceNumber = "";
            // Children sit under one or more kids groups, each holding kid elements; every kid
            // becomes a Patient that is added to account.patients in document order.
            List<FormTemplate> kids = patient.getChildren("kids");

            for(FormTemplate kidGroup : kids){
                for(FormTemplate kid : kidGroup.getChildren("kid")){
                    Patient pat = new Patient();
                    pat.firstName = kid.getString("first-name");
                    pat.lastName = kid.getString("last-name");
                    pat.birthDay = kid.getString("birthday");
                    pat.ID = kid.getString("id");

                    FormTemplate insurance = kid.getChild("insurance");

                    if (insurance != null){
                        pat.insuranceId = insurance.getString("id");
                    }

                    FormTemplate insuranceNumber = kid.getChild("insurance-number");

                    if (insuranceNumber != null){
                        pat.insuranceNumber = insuranceNumber.value;
                        if (!insIdLoaded1) {
                            firstInsuranceNumber = insuranceNumber.value;
                            insIdLoaded1 = true;
                        }
                    }

                    pat.gender = kid.getString("sex");
                    pat.relationship = kid.getString("patient-relation");
                    pat.properties = kid.getString("properties");
                    pat.hasOtv = kid.getString("has-otv").equals("true");
                    pat.verified = kid.getString("praxis-verified").equals("true");

                    // The due date of a kid is read only when the account role is u0_patient, and
                    // an empty value keeps the existing default.
                    if (account.role.equals("u0_patient")){
                        FormTemplate dueDate = kid.getChild("due-date");
                        Log.d("dueDateUpdate", dueDate != null ? dueDate.value : "");
                        if (dueDate != null && !dueDate.value.isEmpty())
                            pat.dueDate = dueDate.value;
                    }

                    Log.d("loadedPatient", pat.toString());

                    FormTemplate participantStatements = kid.getChild("participant-statements");
                    if (participantStatements != null) {
                        List<FormTemplate> statements = participantStatements.getChildren("participant-statement");

                        for (FormTemplate pse : statements) {
                            ContractStatement cs = new ContractStatement();
                            cs.id = pse.getString("id");

                            FormTemplate contract = pse.getChild("contract");

                            if (contract != null) {
                                // Contract names of children get the child's full name appended,
                                // so the same contract is told apart when it exists for several
                                // children.
                                cs.name = contract.getString("title") + " (für " + pat.getFullName() + ")";
                                cs.contractId = contract.getString("id");
                                cs.intro = contract.getString("intro");
                                cs.sectionName = contract.getString("section-name");
                                cs.needsSignature = contract.getString("need-signature").equals("true");

                                try {
                                    // info-document holds a JSON array of objects with title and
                                    // URL, cleaned up before parsing. An error stops the loop but
                                    // keeps the documents added so far; the contract itself is
                                    // still kept.
                                    String infoDocument = contract.getString("info-document");

                                    Gson json = new Gson();
                                    JsonArray documents = json.fromJson(Utils.cleanupJSONString(infoDocument), JsonArray.class);
                                    for (JsonElement el : documents) {
                                        DocumentLink doc = new DocumentLink();

                                        JsonObject ob = el.getAsJsonObject();
                                        doc.name = ob.get("info_document_title").getAsString();
                                        doc.url = ob.get("info_document_url").getAsString();
                                        cs.extraDocs.add(doc);
                                    }
                                } catch (Exception e) {
                                    Log.d(TAG, "error parsing infoDocument: " + e.getMessage());
                                }
                            }

                            cs.templateUrl = pse.getString("document-url");
                            cs.signedContractUrl = pse.getString("signed-document-url");

                            // A signature date that parses as yyyy-MM-dd marks the contract as
                            // signed. A signed contract without its own signed URL falls back to
                            // the template URL, so there is always something to open.
                            cs.signedDate = DateFormatter.parse(pse.getString("signature-date"), "yyyy-MM-dd");
                            if (cs.signedDate != null) {
                                cs.signed = true;
                                cs.signedPlace = pse.getString("signature-location");
                                if (cs.signedContractUrl.isEmpty()){
                                    cs.signedContractUrl = cs.templateUrl;
                                }
                            }

                            pat.contracts.add(cs);
                        }
                    }

                    account.patients.add(pat);

                }

                for (int i = 0; i < account.patients.size(); i++) {
                    Log.d("loadedPatientList Kid", account.patients.get(i) + account.patients.get(i).insuranceNumber);
                }
            }

            Log.d("accountRole", account.role);

            //Patient (temporal)
            if (!Strings.get("patient_kid_model").equals("true")) {
                Patient defP = account.getDefaultPatient();

                FormTemplate insurance = patient.getChild("insurance");

                if (insurance != null) {
                    defP.insuranceId = insurance.getString("id");
                }

                // The insurance number of the account holder wins when present; otherwise the
                // first number found among the kids is used, or an empty string when no kid had
                // one.
                if (!roles_list.isEmpty()) {
                    FormTemplate insuranceNumber = patient.getChild("insurance-number");
                    if (insuranceNumber != null && !insuranceNumber.value.isEmpty()) {
                        defP.insuranceNumber = insuranceNumber.value;
                    } else {
                        defP.insuranceNumber = firstInsuranceNumber;
                    }
                }

                FormTemplate sex = patient.getChild("sex");

                if (sex != null && !sex.value.isEmpty()) {
                    defP.gender = sex.value;
                }

                FormTemplate dueDate = patient.getChild("due-date");

                if (dueDate != null && !dueDate.value.isEmpty()) {
                    defP.dueDate = dueDate.value;
                }

                Log.d(TAG, "xml: have initialized default patient: " + defP.toString());
            }

            for (int i = 0; i < account.patients.size(); i++) {
                Log.d("loadedPatientList defaultPatient", account.patients.get(i) + "");
            }



            Log.d(TAG, "xml: got ins nr: " + account.getDefaultPatient().insuranceNumber);
            FormTemplate userProperties = patient.getChild("properties");
            // With no roles configured, or with role "myself", properties belong to the default
            // patient. With roles they are also kept on the account, which update() sends back as
            // patient[properties] and the certificate screen reads for the account holder.
            if (userProperties != null && !userProperties.value.equals("")) {
                if (Strings.get("userPossibleRoles").isEmpty()) {
                    account.getDefaultPatient().properties = userProperties.value;
                } else {
                    if (account.role.equals("myself")) {
                        account.getDefaultPatient().properties = userProperties.value;
                        account.properties = userProperties.value;
                    } else {
                        account.properties = userProperties.value;
                    }
                }
            }


            // Contracts of the account holder go to the default patient and keep their plain
            // title, unlike children's contracts.
            FormTemplate participantStatements = patient.getChild("participant-statements");
            if (participantStatements != null) {
                List<FormTemplate> statements = participantStatements.getChildren("participant-statement");

                for (FormTemplate pse : statements) {
                    ContractStatement cs = new ContractStatement();
                    cs.id = pse.getString("id");

                    FormTemplate contract = pse.getChild("contract");

                    if (contract != null) {
                        cs.name = contract.getString("title");
                        cs.contractId = contract.getString("id");
                        cs.intro = contract.getString("intro");
                        cs.sectionName = contract.getString("section-name");
                        cs.needsSignature = contract.getString("need-signature").equals("true");

                        try {

                            String infoDocument = contract.getString("info-document");

                            Gson json = new Gson();
                            JsonArray documents = json.fromJson(Utils.cleanupJSONString(infoDocument), JsonArray.class);
                            for (JsonElement el : documents) {
                                DocumentLink doc = new DocumentLink();

                                JsonObject ob = el.getAsJsonObject();
                                doc.name = ob.get("info_document_title").getAsString();
                                doc.url = ob.get("info_document_url").getAsString();
                                cs.extraDocs.add(doc);
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "error parsing infoDocument: " + e.getMessage());
                        }
                    }

                    cs.templateUrl = pse.getString("document-url");
                    cs.signedContractUrl = pse.getString("signed-document-url");

                    cs.signedDate = DateFormatter.parse(pse.getString("signature-date"), "yyyy-MM-dd");

                    if (cs.signedDate != null) {
                        cs.signed = true;
                        cs.signedPlace = pse.getString("signature-location");
                        if (cs.signedContractUrl.isEmpty()){
                            cs.signedContractUrl = cs.templateUrl;
                        }
                    }

                    account.getDefaultPatient().contracts.add(cs);
                }
            }

        }

        // Each attribute of the top-level properties elements becomes an entry in props; a name
        // that appears again overwrites the earlier value. create and update read the "risk" entry
        // from this map.
        List<FormTemplate> properties = xml.getChildren("properties");
        for (FormTemplate prop : properties) {
            for (FormTemplate pr : prop.getAttributes()) {
                String key = pr.name;
                String value = pr.value;

                account.props.put(key, value);
            }

        }

        account.mobile_id = null;
        account.mobile_id = xml.getString("mobile_id");
        // A mobile_id from the server is stored in the credentials together with the user id and
        // token; without one, the stored mobile id is kept.
        if (account.mobile_id.isEmpty()) {
            account.mobile_id = AccountInfo.getInstance().getCredentials().getMobileId();
        } else {
            AccountInfo.getInstance().setCredentials(new UserCredentials(account.userId, account.token, account.mobile_id));
        }

        FirebaseCrashlytics.getInstance().setCustomKey("locale", Locale.getDefault().getDisplayName());

        // parse doctor
        account.doctor = null;
        // Each doctor element builds a full Doctor, which then replaces account.doctor, so with
        // several elements the last valid one remains.
        List<FormTemplate> xDoctors = xml.getChildren("doctor");
        for (FormTemplate xDoctor : xDoctors) {

            Doctor doctor = new Doctor();
            doctor.ID = xDoctor.getString("id");
            doctor.userID = xDoctor.getString("user-id");
            doctor.name = xDoctor.getString("name");
            doctor.image = xDoctor.getString("filename");
            doctor.phone = xDoctor.getString("phone");
            doctor.position = xDoctor.getString("job-title");
            doctor.url = xDoctor.getString("url");
            // When url is empty, homepage-id is used instead.
            if (doctor.url.isEmpty()) {
                doctor.url = xDoctor.getString("homepage-id");
            }
            doctor.type = xDoctor.getString("doctor-type");
            doctor.kv = xDoctor.getString("kv");
            doctor.lv = xDoctor.getString("lv");
            doctor.praxis_id = xDoctor.getString("praxis-id");

            //colleagues
            List<FormTemplate> colleaguesGroups = xDoctor.getChildren("colleagues");

            for(FormTemplate entry : colleaguesGroups){
                List<FormTemplate> colleagues = entry.getChildren("colleague");

                for(FormTemplate parsedcolleague : colleagues){
                    Colleague colleague = new Colleague();
                    colleague.name = parsedcolleague.getString("colleague-name");
                    colleague.hasPraxisApp = parsedcolleague.getString("colleague-praxis-app").equalsIgnoreCase("true");
                    colleague.colId = parsedcolleague.getString("user-id");
                    colleague.colFilename = parsedcolleague.getString("filename");

                    doctor.colleagues.add(colleague);
                }
            }

            //openings
            List<FormTemplate> openingGroups = xDoctor.getChildren("openings");

            for(FormTemplate openingGroup : openingGroups){
                List<FormTemplate> oppenings = openingGroup.getChildren("opening");

                for(FormTemplate openingXml : oppenings){
                    DoctorSchedule schedule = new DoctorSchedule();

                    schedule.day = openingXml.getString("label");
                    schedule.text = openingXml.getString("value");

                    doctor.schedule.add(schedule);
                }

            }

            // Older data hold opening hours as one child per weekday plus addtext; these are used
            // only when no openings list was given, with the day label localized through
            // Strings.get of the day key.
            if (doctor.schedule.isEmpty()) {
                String days[] = "mon tue wed thu fri sat sun addtext".split(" ");
                for (String day : days) {

                    // get string object, if exists
                    FormTemplate obj = xDoctor.getChild(day);


                    if (obj != null) {

                        DoctorSchedule lad = new DoctorSchedule();
                        lad.day = Strings.get(day);
                        lad.text = obj.value;

                        doctor.schedule.add(lad);
                    }
                }
            }

            //addresses
            List<FormTemplate> adressesGroups = xDoctor.getChildren("addresses");

            for(FormTemplate entry : adressesGroups){
                List<FormTemplate> addresses = entry.getChildren("address");

                for(FormTemplate addressXml : addresses){
                    String zip = addressXml.getString("zip");
                    String street = addressXml.getString("street");
                    String city = addressXml.getString("city");

                    DoctorAddress address = new DoctorAddress(zip, city, street);

                    doctor.addresses.add(address);
                }
            }

            // Without an addresses list, one address is built from the flat city, street and zip
            // fields, even when they are empty, so the list is never empty afterwards.
            if (doctor.addresses.isEmpty()) {
                String city = xDoctor.getString("city");
                String str = xDoctor.getString("street");
                String zip = xDoctor.getString("zip");

                DoctorAddress adr = new DoctorAddress(zip, city, str);

                doctor.addresses.add(adr);
            }

            String lastUrl = "";
            // Up to two links are read from webtitle1/weblink1 and webtitle2/weblink2. A link
            // needs both parts, and the second is skipped when its URL equals the first, so two
            // identical URLs give one link.
            for (int i = 1; i <= 2; i++) {
                String webtitle = xDoctor.getString("webtitle" + i);
                String weblink = xDoctor.getString("weblink" + i);

                if (!webtitle.isEmpty() && !weblink.isEmpty() && !weblink.equals(lastUrl)) {
                    doctor.links.add(new DoctorLink(webtitle, weblink));
                }

                lastUrl = weblink;
            }


            // parse chat marks
            FormTemplate chatMarkGroup = xDoctor.getChild("chat-marks");
            if (chatMarkGroup != null) {
                List<FormTemplate> chatMarks = chatMarkGroup.getChildren("chat-mark");

                for(FormTemplate cmark : chatMarks){
                    DoctorChatMark dc = new DoctorChatMark(cmark.getString("color"), cmark.getString("title"));
                    doctor.chatMarks.add(dc);
                }
            }

            //parse users
            FormTemplate user = xDoctor.getChild("user");
            if (user != null) {
                // Any non-empty vs-id marks the doctor as having the new OVS.
                doctor.hasNewOVS = !user.getString("vs-id").isEmpty();

                FormTemplate pubKey = user.getChild("get-key-pub");
                if (pubKey != null) {
                    try {
                        // A key id that is not a valid long number is stored as null, so a bad
                        // value does not stop the parse.
                        doctor.publicKeyId = Long.parseLong(pubKey.value);
                    } catch (NumberFormatException e) {
                        doctor.publicKeyId = null;
                    }
                }

                doctor.chatDisableText = user.getString("praxis-chat-disabled-text");
                Log.d(TAG, "praxis-chat-disabled-text " + doctor.chatDisableText);
            }

            // parse chatstatus
            FormTemplate chatstatus = xDoctor.getChild("chatstatus");
            if (chatstatus != null) {
                doctor.chatStatusMessage = chatstatus.value;
                Log.d(TAG, "got chat status message: " + doctor.chatStatusMessage);
            }


            //ENDFill DoctorObj
            account.doctor = doctor;

            // A doctor without an ID is dropped and chat is turned off for the account, whatever
            // has-chat said.
            if (doctor.ID == null || doctor.ID.isEmpty()) {
                account.doctor = null;
                account.isChatAllowed = false;
            }
        }

        if (account.doctor == null) {
            Log.d(TAG, "xml: account without doctor!");
        }

        // account is actualized now
        account.isReady = true;

        // get credentials for internal logic, may be outdated in xml sometimes
        UserCredentials uc = AccountInfo.getInstance().getCredentials();
        // Token and mobile id are always taken from the stored credentials at the end, because the
        // XML values may be outdated.
        account.token = uc.getToken();
        account.mobile_id = uc.getMobileId();

        // Feature events are posted only when a previous ready account exists, so the first load
        // after start or login raises no ovs_changed or otv_changed event.
        if (lastKnownAccount != null && lastKnownAccount.isReady) {
            if (lastKnownAccount.isOVSAllowed != account.isOVSAllowed) {
                ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("ovs_changed").type("feature"));
                Log.d(TAG, "ovs_changed");
            }
            if (lastKnownAccount.isOtvAllowed != account.isOtvAllowed) {
                ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("otv_changed").type("feature"));
                Log.d(TAG, "otv_changed");
            }
        }

        return account;
    }

    /**
     * Uploads a PNG signature for a participant statement with PUT. The file must exist and the
     * contract id must be found in lastKnownAccount; otherwise an ERROR result with code 0 is
     * returned and no request is sent. The account is not reloaded afterwards.
     */
    public Observable<ActionResult> uploadContractSignature(String contractId, File fileSignature, String signLocation) {

        if (!fileSignature.exists()) {
            ActionResult result = new ActionResult("signature_not_found");
            result.status = ActionResult.ResultStatus.ERROR;
            result.put("code", 0);
            return Observable.just(result);
        }

        Pair<Patient, ContractStatement> pair = lastKnownAccount.findPatientContractById(contractId);
        if (pair == null) {
            ActionResult result = new ActionResult("contract_not_found");
            result.status = ActionResult.ResultStatus.ERROR;
            result.put("code", 0);
            return Observable.just(result);
        }

        Patient patient = pair.first;

        // The signature date uses the device's default locale and time zone, so it is the local
        // calendar day, unlike the UTC refresh time in reloadRX.
        String date = DateHelper.format(new Date(), "yyyy-MM-dd", Locale.getDefault(), TimeZone.getDefault());

        MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("kid[id]", patient.ID)
                .addFormDataPart("participant_statement[signature_date]", date)
                .addFormDataPart("participant_statement[signature_location]", signLocation)
                .addFormDataPart("participant_statement[signature]", "signature.png", RequestBody.create(MediaType.parse("image/png"), fileSignature));

        ActionResult result = new ActionResult("upload_contract");
        result.put("request", formBuilder.build());

        return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/participant_statements/" + contractId, "new_access_token", result);
    }

    /**
     * Marks a contract as accepted without a signature image by sending only the kid id and
     * today's local date. An unknown contract id gives an ERROR result with code 0 and no request.
     */
    public Observable<ActionResult> uploadContractWoSignature(String contractId) {

        Pair<Patient, ContractStatement> pair = lastKnownAccount.findPatientContractById(contractId);
        if (pair == null) {
            ActionResult result = new ActionResult("contract_not_found");
            result.status = ActionResult.ResultStatus.ERROR;
            result.put("code", 0);
            return Observable.just(result);
        }


        Patient patient = pair.first;

        String date = DateHelper.format(new Date(), "yyyy-MM-dd", Locale.getDefault(), TimeZone.getDefault());
        MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("kid[id]", patient.ID)
                .addFormDataPart("participant_statement[signature_date]", date);

        ActionResult result = new ActionResult("upload_contract");
        result.put("request", formBuilder.build());

        return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/participant_statements/" + contractId, "new_access_token", result);
    }

    /**
     * Removes the cached account file and publishes a new Account, so subscribers see an empty
     * account and a later constructor loads nothing.
     */
    public void clean() {
        LocalStorage.delete(ACCOUNT_FILENAME);

        Account acc = new Account();
        this.lastKnownAccount = acc;
        subject.onNext(acc);
    }

    /**
     * Sends a scanned QR payload as Base64 text, together with the stored user id and token, in
     * the request parameters. The encoding runs when this method is called, while the request is
     * sent only on subscription.
     */
    public Observable<ActionResult> sendSecurityKey(byte[] qr) {

        String qrString = Base64Codec.encode(qr);
        return Observable.just(qrString).flatMap((String code) -> {
            UserCredentials uc = AccountInfo.getInstance().getCredentials();

            ParamsBuilder params = new ParamsBuilder()
                    .add("patient_id", "" + uc.getUserId())
                    .add("patient_token", uc.getToken())
                    .add("qr_string", qrString);

            ActionResult result = new ActionResult("", ActionResult.ResultStatus.WAIT);
            result.put("request", params);

            return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequest("POST", "qr.xml", "patient", result);

        });
    }

    /**
     * Posts a verification code with the bearer-token request and 401 handling; the caller reads
     * the result status.
     */
    public Observable<ActionResult> sendVerificationCode(String code) {

        ActionResult result = new ActionResult("send_verification_code");

        ParamsBuilder params = new ParamsBuilder()
                .add("code", code);

        result.put("request", params);
        return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/verifications ", "new_access_token", result);
    }

    /**
     * Switches the patient's doctor to the selected user id. Only an HTTP 204 answer counts as
     * success here, and success triggers reloadRX, so the result is emitted after the new doctor
     * data have been published, with the reload marker as its message.
     */
    public Observable<ActionResult> changeDoctor(DoctorShortInfo selectedDoc) {
        Log.d(TAG, "changeDoctor: " + selectedDoc.toString());
        return Observable.just(new ActionResult("change_doctor", ActionResult.ResultStatus.WAIT))
                .flatMap((r) -> {
                    r.put("request", new ParamsBuilder().add("id", selectedDoc.user_id).build());

                    return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/doctors/change", "new_access_token", r);
                })
                .flatMap((ActionResult result) -> {
                    int code = (int) result.get("code");
                    if (code == 204) {
                        result.status = ActionResult.ResultStatus.SUCCESS;
                    }

                    if (result.status == ActionResult.ResultStatus.SUCCESS) {
                        return reloadRX().map((String msg) -> {
                            result.message = msg;
                            return result;
                        });
                    } else {
                        return Observable.just(result);
                    }
                });
    }

    /**
     * Registers the device for push messages once both the push token and the app set id are
     * available; zipWith waits for both. The given result is reused: its message, status and
     * request are overwritten, and the server's answer to this request becomes the outcome the
     * caller sees.
     */
    public Observable<ActionResult> postPushDeviceToken(ActionResult result) {
        return getPushDeviceToken()
                .zipWith(MyApplication.getAppSetIdObservable(), (token, appSetInfo) -> {

                    // Example: app_var "fin", getId() "abc" and getScope() "1" give "fin_abc_1".
                    String id_for_vendor = Strings.get("app_var") + "_" + appSetInfo.getId() + "_" + appSetInfo.getScope();
                    // An empty push token from getPushDeviceToken is still sent together with the
                    // device details.
                    String device_info = MyApplication.getDeviceInfo();

                    result.message = "post_push_token";
                    result.status = ActionResult.ResultStatus.WAIT;
                    result.put("request", new ParamsBuilder()
                            .add("mobile[mobile_token]", token)
                            .add("mobile[id_for_vendor]", id_for_vendor)
                            .add("mobile[device_info]", device_info)
                            .add("mobile[version_info]", "7778")
                            .add("mobile[mobile_type]", "1").build());
                    return result;
                })
                .observeOn(Schedulers.io())
                .flatMap((ActionResult r) -> {
                    // The request runs on the io scheduler because the token callbacks above may
                    // deliver on another thread.
                    return ServiceLocator.getInstance().get(NetworkingService.class).performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/mobiles", "new_access_token", r);
                });
    }

}
