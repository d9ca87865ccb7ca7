package com.elbetec.praxis_app.logbook;

import backend.BackendServer;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.utils.KeystoreService;

import common.ServiceLocator;

import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.Future;

/**
 * The app logged in (TestViews) on a fresh replacement server, with the security key of
 * KeystoreService and the logbook sync that the login starts already finished.
 */
public final class SignedIn {
    public static BackendServer server;
    public static byte[] key;

    private SignedIn() {
    }

    public static void start() throws Exception {
        server = TestViews.server();
        ServiceLocator.getInstance().get(LogbookSource.class).clean();
        KeystoreService keystore = ServiceLocator.getInstance().get(KeystoreService.class);
        Future<AppMessageEvent> synced = message("lb_changed");
        TestViews.login();
        await(synced);
        TestViews.idleUntil(() -> keystore.secureKey != null);
        key = keystore.secureKey;
    }

    /** The next app message with this text. */
    public static Future<AppMessageEvent> message(String text) {
        return ServiceLocator.getInstance().get(AppMessageService.class).getSubject()
                .filter(m -> text.equals(m.message)).firstOrError().toFuture();
    }

    /** The first value of a stream that ends. */
    public static <T> T await(Observable<T> source) {
        return TestViews.await(source).get(0);
    }

    public static <T> T await(Future<T> future) throws Exception {
        TestViews.idleUntil(future::isDone);
        return future.get();
    }
}
