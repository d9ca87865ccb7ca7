package com.elbetec.praxis_app;

import android.content.ComponentCallbacks2;

import com.elbetec.praxis_app.core.managers.NewsScheduler;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test starts the app as a new process would: Robolectric keeps one class loader for many
 * tests, so the last test's timers and background work are ended and the app's static singletons
 * (services, database, schedulers) are dropped before the next application is created.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // the previous test's app goes to the background, which ends its 60 s sync timer: it would
        // otherwise start syncs in this test's services
        if (MyApplication.instance != null) MyApplication.instance.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        NewsScheduler.stop();
        // the last test's timers and running work end with its process
        Schedulers.shutdown();
        Schedulers.start();
        try {
            MyApplication last = MyApplication.instance;
            if (last != null) {
                last.disposables.dispose();
                Disposable updates = (Disposable) field(MyApplication.class, "updatedInfosDisposable").get(last);
                if (updates != null) updates.dispose();
            }
            Object locator = common.ServiceLocator.getInstance();
            for (String name : new String[]{"services", "values"}) ((Map<?, ?>) field(common.ServiceLocator.class, name).get(locator)).clear();
            field(common.ServiceLocator.class, "factory").set(locator, null);
            ((Map<?, ?>) field(com.elbetec.praxis_app.register.RegisterDispatcher.class, "values")
                    .get(com.elbetec.praxis_app.register.RegisterDispatcher.getInstance())).clear();
            for (Class<?> c : new Class<?>[]{com.elbetec.praxis_app.core.database.DBHolder.class,
                    com.elbetec.praxis_app.utils.NotificationBuilder.class, com.elbetec.praxis_app.core.firebase.GcmManager.class,
                    com.elbetec.praxis_app.core.alarmmanager.SchedulerManagerFactory.class}) {
                field(c, "instance").set(null, null);
            }
            field(com.elbetec.praxis_app.core.services.NetworkManager.class, "cache").set(null, null);
            for (String name : new String[]{"exporting", "keyPairExists"}) field(com.elbetec.praxis_app.core.services.CryptoService.class, name).set(null, false);
            com.elbetec.praxis_app.account.InsuranceFactory.patientInsurance = false;
            // FileProvider keeps the roots of the first application's cache folder
            ((Map<?, ?>) field(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
            // a token refresh left waiting for its retries must not hold the next process's one
            ((java.util.concurrent.atomic.AtomicBoolean) field(com.elbetec.praxis_app.core.services.AuthTokenService.class, "mIsRefreshing").get(null)).set(false);
            ((android.os.ConditionVariable) field(com.elbetec.praxis_app.core.services.AuthTokenService.class, "LOCK").get(null)).open();
            // FirebaseApp keeps the first application's context (its class needs the main looper)
            if (android.os.Looper.getMainLooper() != null) com.google.firebase.FirebaseApp.clearInstancesForTest();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
