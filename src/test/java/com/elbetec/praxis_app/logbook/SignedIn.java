package com.elbetec.praxis_app.logbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import backend.BackendServer;
import backend.TestBackend;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.utils.KeystoreService;

import common.ActionResult;
import common.ServiceLocator;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The seed patient signed in on a fresh replacement server, as the login screen does it, with the
 * security key of KeystoreService and the logbook sync that the login starts already finished.
 */
public final class SignedIn {
    public static BackendServer server;
    public static byte[] key;

    private SignedIn() {
    }

    public static void start() throws Exception {
        server = TestBackend.start();
        server.reset();
        ServiceLocator.getInstance().get(LogbookSource.class).clean();
        KeystoreService keystore = ServiceLocator.getInstance().get(KeystoreService.class);
        Future<AppMessageEvent> synced = message("lb_changed");
        ActionResult login = await(ServiceLocator.getInstance().get(AccountSource.class).login("eltern@example.org", "praxis123"));
        assertEquals(ActionResult.ResultStatus.SUCCESS, login.status);
        await(synced);
        while (keystore.secureKey == null) {
            idle();
        }
        key = keystore.secureKey;
    }

    /** The next app message with this text. */
    public static Future<AppMessageEvent> message(String text) {
        return ServiceLocator.getInstance().get(AppMessageService.class).getSubject()
                .filter(m -> text.equals(m.message)).firstOrError().toFuture();
    }

    /** The first value, taken on an io thread while the main looper runs (login waits on it). */
    public static <T> T await(Observable<T> source) throws Exception {
        return await(source.subscribeOn(Schedulers.io()).firstOrError().toFuture());
    }

    public static <T> T await(Future<T> future) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            idle();
        }
        return future.get(1, TimeUnit.MILLISECONDS);
    }

    /** The views of this type in the tree, in layout order. */
    public static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
