/*
 * Creates services for ServiceLocator when they are asked for. createService compares the
 * requested class with a fixed set of classes by identity and returns a new instance for a match.
 * Services that need a Context get the Application from getApp, which prefers
 * MyApplication.instance.
 */
package com.elbetec.praxis_app;

import common.ServiceLocator;
import common.Strings;

import android.app.Application;
import android.util.Log;

import com.elbetec.praxis_app.account.AccountPropertiesSource;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.LogService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.signatures.SignaturesService;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.PasswordStorageHelper;
import com.elbetec.praxis_app.videochat.server.OVSService;

import network.ConnectivityService;

public class MyServiceFactory implements ServiceLocator.ServiceFactory {

    private final static String TAG = "app:";

    /**
     * Falls back to Strings.getApplication when MyApplication.instance is still null, for example
     * if a service is requested before MyApplication.onCreate has run; any exception is printed
     * and null is returned.
     */
    private Application getApp() {
        Application app = null;
        try {
            app = MyApplication.instance;
            if (app == null) {
                app = Strings.getApplication();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return app;
    }

    @Override
    public <T> T createService(Class<T> clazz) {
        Log.d(TAG, "creating service: " + clazz.getName());

        if (clazz == AccountSource.class) {
            return (T) new AccountSource();
        } else if (clazz == ConnectivityService.class) {
            return (T) new ConnectivityService(getApp());
        } else if (clazz == FirebaseService.class) {
            return (T) new FirebaseService(getApp());
        } else if (clazz == PasswordStorageHelper.class) {
            return (T) new PasswordStorageHelper(getApp());
        } else if (clazz == AccountPropertiesSource.class) {
            return (T) new AccountPropertiesSource();
        } else if (clazz == KeystoreService.class) {
            return (T) new KeystoreService();
        } else if (clazz == MessageSource.class) {
            return (T) new MessageSource();
        } else if (clazz == AppMessageService.class) {
            return (T) new AppMessageService();
        } else if (clazz == LogbookSource.class) {
            return (T) new LogbookSource();
        } else if (clazz == ChatService.class) {
            return (T) new ChatService();
        } else if (clazz == NetworkingService.class) {
            return (T) new NetworkingService();
        } else if (clazz == CryptoService.class) {
            return (T) new CryptoService();
        } else if (clazz == StudiesService.class) {
            return (T) new StudiesService();
        } else if (clazz == OVSService.class) {
            return (T) new OVSService();
        } else if (clazz == SignaturesService.class) {
            return (T) new SignaturesService();
        } else if (clazz == TherapyFeed.class) {
            return (T) new TherapyFeed();
        } else if (clazz == AuthTokenService.class) {
            return (T) new AuthTokenService();
        } else if (clazz == LogService.class) {
            return (T) new LogService();
        }

        // Any class without a branch above, such as a newly added service, gives null, and callers
        // that use the result directly would then fail with a NullPointerException.
        return null;
    }
}
