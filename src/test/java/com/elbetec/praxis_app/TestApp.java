package com.elbetec.praxis_app;

import android.app.Activity;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;
import backend.TestBackend;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.firebase.GcmManager;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.google.firebase.FirebaseApp;

import common.ActionResult;
import common.ServiceLocator;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: a fresh start of the app's singletons, the replacement server with the
 * seed patient logged in, and waiting for results while the main looper runs.
 */
public final class TestApp {
    public static final String EMAIL = "eltern@example.org";
    public static final String PASSWORD = "praxis123";

    private TestApp() {
    }

    /**
     * Robolectric runs many tests in one class loader, so the app's singletons outlive the test that
     * filled them. Call from @BeforeClass (before the first MyApplication of the class) and @After,
     * so each test starts like a new process.
     */
    public static void forget() throws Exception {
        ServiceLocator locator = ServiceLocator.getInstance();
        locator.factory = null;
        ((Map<?, ?>) field(ServiceLocator.class, "services").get(locator)).clear();
        ((Map<?, ?>) field(ServiceLocator.class, "values").get(locator)).clear();
        if (MyApplication.instance != null) MyApplication.instance.disposables.clear();
        field(DBHolder.class, "instance").set(null, null);
        field(GcmManager.class, "instance").set(null, null);
        field(NotificationBuilder.class, "instance").set(null, null);
        field(CryptoService.class, "exporting").set(null, false);
        field(CryptoService.class, "keyPairExists").set(null, false);
        // a refresh that an earlier test left waiting for its retries must not hold the next one
        ((AtomicBoolean) field(AuthTokenService.class, "mIsRefreshing").get(null)).set(false);
        ((ConditionVariable) field(AuthTokenService.class, "LOCK").get(null)).open();
        // FirebaseApp keeps the first application's context; its class needs the main looper
        if (Looper.getMainLooper() != null) FirebaseApp.clearInstancesForTest();
    }

    /**
     * The app as after a new process start over the same files and preferences: the singletons
     * forgotten and MyApplication created again.
     */
    public static void restart() throws Exception {
        forget();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * The next started activity of the given class, waiting for it while the main looper runs;
     * activities started before it are passed over.
     */
    public static Intent nextStarted(Class<? extends Activity> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AtomicReference<Intent> found = new AtomicReference<>();
        until(() -> {
            for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found.set(i);
                    return true;
                }
            }
            return false;
        }, "start of " + type.getSimpleName());
        return found.get();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The server in its seed state, with the seed patient logged in through AccountSource. */
    public static BackendServer login() throws Exception {
        BackendServer server = TestBackend.start();
        server.reset();
        ActionResult r = await(ServiceLocator.getInstance().get(AccountSource.class).login(EMAIL, PASSWORD));
        assertEquals(ActionResult.ResultStatus.SUCCESS, r.status);
        return server;
    }

    /**
     * The first item (or null when it completes empty), subscribed on io while the main looper runs,
     * so steps that wait for the main thread go on.
     */
    @SuppressWarnings("unchecked")
    public static <T> T await(Observable<T> o) {
        AtomicReference<Object> first = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        o.subscribeOn(Schedulers.io()).take(1).subscribe(v -> {
            first.set(v);
            done.set(true);
        }, e -> {
            first.set(e);
            done.set(true);
        }, () -> done.set(true));
        until(done::get, "no result");
        if (first.get() instanceof Throwable) throw new AssertionError((Throwable) first.get());
        return (T) first.get();
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 60 s. */
    public static void until(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app-message events posted from now on, in order. */
    public static List<AppMessageEvent> events() {
        List<AppMessageEvent> events = new CopyOnWriteArrayList<>();
        ServiceLocator.getInstance().get(AppMessageService.class).getSubject().subscribe(events::add);
        return events;
    }

    /** Whether an event of the type and message is among them. */
    public static boolean posted(List<AppMessageEvent> events, String type, String message) {
        for (AppMessageEvent e : events) if (e.type.equals(type) && e.message.equals(message)) return true;
        return false;
    }

    /** The views of the given type under the root, depth first. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    /** The texts shown under the root. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView t : find(root, TextView.class)) texts.add(t.getText().toString());
        return texts;
    }
}
