/*
 * Bootstraps the app when the process starts. It applies the light style, loads the German
 * translations, installs MyServiceFactory into ServiceLocator, and wires up logging, global Rx
 * error handling, app message events, screen on/off broadcasts and two periodic timers. It also
 * tracks foreground state itself: onActivityResumed sets appInForeground and starts NewsScheduler
 * and a periodic AppMessageService sync, and onTrimMemory with TRIM_MEMORY_UI_HIDDEN undoes both.
 * The app message subscriber reads the same flag to decide whether to post a notification or
 * toggle NewsScheduler. clear() wipes preferences and the stored data of many services.
 */
package com.elbetec.praxis_app;

import startup.StartupHelper;

import common.ActionResult;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import common.ServiceLocator;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.elbetec.praxis_app.account.AccountPropertiesSource;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.core.alarmmanager.SchedulerManagerFactory;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.firebase.GcmManager;
import com.elbetec.praxis_app.core.listeners.ScreenListener;
import com.elbetec.praxis_app.core.managers.NewsScheduler;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.LogService;
import com.elbetec.praxis_app.doctors.providers.DoctorListProvider;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.signatures.SignaturesService;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.elbetec.praxis_app.utils.Utils;

import de.monks.libs.layout.StyleManager;

import network.ConnectivityService;

import translation.TranslationManager;

import com.google.android.gms.security.ProviderInstaller;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import typefaces.FontLoader;

import storage.PreferenceStore;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

public class MyApplication extends Application implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks {

    private final static String TAG = "app:";

    /**
     * Set as the first step of onCreate, so getAppContext, getAppSetIdObservable and
     * MyServiceFactory.getApp can reach the application; it is null before that.
     */
    @Deprecated
    public static MyApplication instance;

    /**
     * True from the first resumed activity until onTrimMemory reports TRIM_MEMORY_UI_HIDDEN;
     * starting at false makes the first resume count as going to the foreground.
     */
    private Boolean appInForeground = false;
    public Boolean isChatVisible = false;
    public Boolean isOVSLobbyVisible = false;
    /**
     * The watcher below reassigns this field on every tick, so code that wants to add a
     * subscription should read the field each time rather than keep an older reference.
     */
    public CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds the running subscription to updatedInfosObservable so it can be disposed when the app
     * goes to the background or before a new subscription replaces it.
     */
    private Disposable updatedInfosDisposable;
    /**
     * Built once in onCreate but cold: nothing ticks until onActivityResumed subscribes, and each
     * new subscription starts its own interval from zero.
     */
    private Observable updatedInfosObservable;

    @Override
    public void onCreate() {
        Observable<Long> watcher;
        MyApplication.instance = this;

        super.onCreate();
        Log.d(TAG, "MyApp create");

        // The "light" stylesheet is registered and applied before any UI is built, so the first
        // screen already uses it.
        StyleManager.getInstance().register("light", "theme_light.css");
        StyleManager.getInstance().apply("light");

        // Translations from string resources are loaded first, then the XML bundles below; each
        // name maps to an asset path, for example "chat_de" gives "translations/chat_de.xml".
        Utils.loadTranslationsFromStringResources(this.getApplicationContext());

        String language = "de";
        List<String> translations = new ArrayList<String>();

        translations.add("chat_de");
        translations.add("corona_de");
        translations.add("custom_de");
        translations.add("eczema_de");
        translations.add("postcovid_de");
        translations.add("studies_de");

        for (String t : translations) {
            TranslationManager.getInstance().loadTranslations(language, "translations/" + t + ".xml", this.getApplicationContext());
        }
        TranslationManager.getInstance().language = language;
        // Must happen before any getService call in this file, because every service below is
        // built through this factory.
        ServiceLocator.getInstance().factory = new MyServiceFactory();
        // Every ActionResult emitted by LogService's subject is appended to the log file through
        // logActionResult; this subscription is not kept in any container.
        ServiceLocator.getInstance().getService(LogService.class).subject.subscribe(r -> logActionResult(r));

        // FirebaseService is initialised here, before the Rx error handler below starts reporting
        // errors through it.
        FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
        firebaseService.init(this.getApplicationContext());
        // The return values here and in the next two calls are ignored; the calls only make sure
        // these services are obtained during startup rather than on first use.
        ServiceLocator.getInstance().getService(LogbookSource.class);

        ServiceLocator.getInstance().getService(SignaturesService.class);
        ServiceLocator.getInstance().getService(AuthTokenService.class);


        ConnectivityService connectivityService = ServiceLocator.getInstance().getService(ConnectivityService.class);
        // take(1) logs only the first connectivity status and then completes, so later status
        // changes are not logged here.
        Disposable disposable = connectivityService.observeStatus().take(1).subscribe(status -> {
            Log.d(TAG, "first network status: " + status.getStatus());
        });
        disposables.add(disposable);

        // Catches Rx errors that cannot be delivered to any subscriber, which RxJava would
        // otherwise pass to the thread's uncaught-exception handler. Each one is logged to
        // FirebaseService as an "uncaught_rx_error" event, and to logcat.
        RxJavaPlugins.setErrorHandler((err) -> {
            if (err != null) {
                String message = err.getMessage() != null ? err.getMessage() : "message is null";
                FirebaseService service = ServiceLocator.getInstance().getService(FirebaseService.class);
                service.logEvent("uncaught_rx_error", "message", message);
                Log.e("app", "got uncaught rx error: " + message);
            }
        });

        StartupHelper.configure(this, false);

        AppMessageService appMessageService = ServiceLocator.getInstance().getService(AppMessageService.class);
        // onErrorReturn turns an error from the subject into one substitute event of type
        // "account", after which the stream completes, so the handler below sees no further
        // events.
        appMessageService
                .getSubject()
                .onErrorReturn(err -> new AppMessageEvent("nope").type("account"))
                .subscribe(appMessageEvent -> {
                    // After a successful login, messages are reloaded from the server by force.
                    if (appMessageEvent.type.equals("account") && appMessageEvent.message.equals("logged_in")) {
                        MessageSource messageSource = ServiceLocator.getInstance().getService(MessageSource.class);
                        messageSource.forceReloadRemotely(true);
                    }

                    AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
                    Account acc = accountSource.lastKnownAccount;

                    // A 401 error only leads to a user notification when an account is known, its
                    // token is empty and the app is in the background; in the foreground nothing
                    // happens here.
                    if (appMessageEvent.message.equals("401_error") && acc != null && acc.token.isEmpty() && !appInForeground) {
                        NotificationBuilder.getInstance().notify("Um weiterhin wichtige Nachrichten von Ihrem Arzt zu erhalten, melden Sie sich bitte erneut an.", null, this);
                    }

                    // Screen events only matter for an account whose isReady flag is set and while
                    // the app is in the foreground: "on" starts NewsScheduler if it is not
                    // running, and any other message stops it if it is.
                    if (appMessageEvent.type.equals("screen_backlight") && acc != null && acc.isReady) {
                        Log.d(TAG, "is service running: " + NewsScheduler.isRunning());
                        if (appMessageEvent.message.equals("on")) {
                            if (appInForeground && !NewsScheduler.isRunning()) {
                                Log.d(TAG, "starting service");
                                NewsScheduler.start();
                            }
                        } else {
                            if (appInForeground && NewsScheduler.isRunning()) {
                                Log.d(TAG, "stopping service");
                                NewsScheduler.stop();
                            }
                        }
                    }
                }, err -> {
                }, () -> {
                });

        // Screen on and off broadcasts are only delivered to receivers registered at runtime, so
        // the receiver is registered here rather than in the manifest.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        ScreenListener screenListener = new ScreenListener();
        registerReceiver(screenListener, intentFilter);
        // Needed for onActivityResumed, which drives the foreground tracking.
        registerActivityLifecycleCallbacks(this);

        FontLoader.loadFont(getAssets(), "themes/fonts/MaterialIcons-Regular.ttf");
        // All scheduled jobs are restarted on every process start.
        SchedulerManagerFactory.getInstance().getSchedulerManager(this).restartAll();

        // At every start the push registration is marked as not yet sent to the server.
        GcmManager.getInstance().storeRegistrationIsSentToServer(false);

        // First tick 10 s after start, then every 60 s; each tick lets go of the subscriptions kept
        // in the container for a new, empty one without disposing them, so running work goes on.
        watcher = Observable.interval(10, 60, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io());

        // If the interval fails, onErrorResumeNext replaces the error with one tick after 100 ms
        // and then completes. The subscription is added to the container that the field holds at
        // the moment of subscribing.
        watcher
                .onErrorResumeNext(err -> {
                    Log.d("Disposables", "got some error");
                    return Observable.timer(100L, TimeUnit.MILLISECONDS);
                })
                .subscribe(tick -> {
                    Log.d("Disposables", "Tick! elements: " + disposables.size());
                    disposables = new CompositeDisposable();
                }, err -> {
                    Log.d("Disposables", "error in watcher: " + err.getMessage());
                    err.printStackTrace();
                }, () -> {
                    Log.d("Disposables", "watcher finished");
                }, disposables);

        // Ticks 15 s after subscribing and then every 60 s, delivered on the main thread; each
        // tick runs doUpdate.
        updatedInfosObservable = Observable
                .interval(15, 60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::doUpdate);
    }

    /**
     * The tick value is ignored; each tick only asks AppMessageService to sync.
     */
    private void doUpdate(Long i) {
        ServiceLocator.getInstance().getService(AppMessageService.class).sync();
    }

    /**
     * The thread policy logs network access on the current thread, and the VM policy logs every
     * violation it can detect; both only log and never crash.
     */
    private void doEnableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectNetwork()
                .penaltyLog()
                .build());

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
    }

    /**
     * Applies the policies now and again from the front of the current thread's Looper queue, so
     * they are set a second time before any other queued message on that thread runs.
     */
    private void enableStrictMode() {
        doEnableStrictMode();
        new Handler().postAtFrontOfQueue(() -> doEnableStrictMode());
    }

    /**
     * Finds this process's name by matching its pid in the running-process list, and returns ""
     * when no entry matches.
     */
    private String getCurProcessName() {
        Context context = getApplicationContext();
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only TRIM_MEMORY_UI_HIDDEN, sent when all of the app's UI is hidden, marks the move to
        // the background; other trim levels change nothing here.
        if (appInForeground && level == TRIM_MEMORY_UI_HIDDEN) {
            Log.d(TAG, "app goes to background");

            appInForeground = false;
            NewsScheduler.stop();

            // Stops the periodic sync that onActivityResumed started; it is started again on the
            // next resume.
            if (updatedInfosDisposable != null && !updatedInfosDisposable.isDisposed()) {
                updatedInfosDisposable.dispose();
            }
        }
    }

    /**
     * Requests a TLSv1.2 SSLContext, whose result is not kept, and then installs or updates the
     * security provider through Google Play services; each failure is only printed, so the caller
     * goes on.
     */
    private void initializeSSLContext(Context mContext) {
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            ProviderInstaller.installIfNeeded(mContext);
            Log.d("ssl:", "context installed");
        } catch (GooglePlayServicesRepairableException repairableException) {
            repairableException.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for each ActionResult from LogService's subject and appends its value to the log
     * file.
     */
    private static void logActionResult(ActionResult actionResult) {
        LogService logService = ServiceLocator.getInstance().getService(LogService.class);
        logService.appendToLogFile(actionResult.value);
    }

    // Helper method to get the application's context anywhere.
    @Deprecated
    public static Context getAppContext() {
        // Requires onCreate to have run; before that, instance is null and this throws a
        // NullPointerException.
        return instance.getApplicationContext();
    }

    public static String getDeviceInfo() {
        // For example, release "13", display "X1", brand "B" and model "M" give "Android13_X1, B
        // M", with no space after "Android".
        String system = "Android" + Build.VERSION.RELEASE + "_" + Build.DISPLAY + ", ";
        String device = Build.BRAND + " " + Build.MODEL;
        return system + device;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the first resume after a background phase counts; resumes while already in the
        // foreground do nothing.
        if (!appInForeground) {
            Log.d(TAG, "app goes to foreground");
            appInForeground = true;
            if (!NewsScheduler.isRunning()) {
                NewsScheduler.start();
            }

            // The previous sync subscription is disposed before subscribing again, so only one
            // interval ever runs at a time.
            if (updatedInfosDisposable != null && !updatedInfosDisposable.isDisposed()) {
                updatedInfosDisposable.dispose();
            }

            if (updatedInfosObservable != null) {
                updatedInfosDisposable = updatedInfosObservable
                        .subscribe();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public boolean isAppInForeground() {
        return appInForeground;
    }


    /**
     * Returns false at the first permission that is not granted, without checking the rest;
     * returns true when all are granted or when the array is empty.
     */
    public Boolean isPermitted(String[] permissions) {
        Boolean is_permitted;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                is_permitted = false;
                Log.d("isPermitted", permission + ": " + String.valueOf(is_permitted));
                return is_permitted;
            } else {
                is_permitted = true;
                Log.d("isPermitted", permission + ": " + String.valueOf(is_permitted));
            }
        }
        return true;
    }

    public static Observable<AppSetIdInfo> getAppSetIdObservable() {
        // Each subscriber starts its own AppSet request, and the request needs instance to be set.
        // On success it emits the id info and completes; on failure it emits the error. Nothing is
        // emitted once the subscriber has disposed.
        return Observable.create(it -> {
            AppSet.getClient(MyApplication.getAppContext())
                    .getAppSetIdInfo()
                    .addOnSuccessListener(appSetIdInfo -> {
                        if (!it.isDisposed()) {
                            it.onNext(appSetIdInfo);
                            it.onComplete();
                        }
                    })
                    .addOnFailureListener(err -> {
                        if (!it.isDisposed()) {
                            it.onError(err);
                        }
                    });
        });
    }

    public void clear() {
        // Preferences are cleared first, then each service's stored data in turn, ending with
        // AuthTokenService; a null service from the locator would stop the sequence with an
        // exception.
        Log.d(TAG, "in clear");
        PreferenceStore.getPreferences().edit().clear().apply();
        DoctorListProvider.getInstance().clear();
        MessageSource messageSource = ServiceLocator.getInstance().getService(MessageSource.class);
        messageSource.clean();
        ChatService chatService = ServiceLocator.getInstance().getService(ChatService.class);
        chatService.clean();
        LogbookSource logbookSource = ServiceLocator.getInstance().getService(LogbookSource.class);
        logbookSource.clean();
        TeleMedOVSService.cleanOVSLogbook();
        KeystoreService keystoreService = ServiceLocator.getInstance().getService(KeystoreService.class);
        keystoreService.clean();
        AccountPropertiesSource accountPropertySource = ServiceLocator.getInstance().getService(AccountPropertiesSource.class);
        accountPropertySource.clean();
        CryptoService cryptoService = ServiceLocator.getInstance().getService(CryptoService.class);
        cryptoService.clear();

        StudiesService studiesService = ServiceLocator.getInstance().getService(StudiesService.class);
        studiesService.clean();

        AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
        accountSource.clean();

        TherapyFeed therapyFeed = ServiceLocator.getInstance().getService(TherapyFeed.class);
        therapyFeed.clean();

        AuthTokenService authTokenService = ServiceLocator.getInstance().getService(AuthTokenService.class);
        authTokenService.clean();
    }

}
