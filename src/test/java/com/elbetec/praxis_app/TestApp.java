package com.elbetec.praxis_app;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import backend.BackendServer;
import backend.TestBackend;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.firebase.GcmManager;
import com.elbetec.praxis_app.core.services.CryptoService;

import common.ActionResult;
import common.ServiceLocator;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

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
     * filled them. Call from @BeforeClass (before the first MyApplication of the class) and @After.
     */
    public static void forget() throws Exception {
        ServiceLocator locator = ServiceLocator.getInstance();
        locator.factory = null;
        ((Map<?, ?>) field(ServiceLocator.class, "services").get(locator)).clear();
        ((Map<?, ?>) field(ServiceLocator.class, "values").get(locator)).clear();
        DBHolder db = (DBHolder) field(DBHolder.class, "instance").get(null);
        if (db != null) db.getDefSession().getDatabase().close();
        field(DBHolder.class, "instance").set(null, null);
        field(GcmManager.class, "instance").set(null, null);
        field(CryptoService.class, "exporting").set(null, false);
        field(CryptoService.class, "keyPairExists").set(null, false);
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The replacement server in its seed state. */
    public static BackendServer server() throws Exception {
        BackendServer server = TestBackend.start();
        server.reset();
        return server;
    }

    /** Logs the seed patient in through AccountSource. */
    public static void login() {
        ActionResult r = await(ServiceLocator.getInstance().get(AccountSource.class).login(EMAIL, PASSWORD));
        assertEquals(ActionResult.ResultStatus.SUCCESS, r.status);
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

    /** Runs the main looper until the supplier gives a value, and returns it; fails after 60 s. */
    public static <T> T eventually(Supplier<T> value, String what) {
        AtomicReference<T> found = new AtomicReference<>();
        until(() -> {
            found.set(value.get());
            return found.get() != null;
        }, what);
        return found.get();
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

    /** The first view under the root that shows the text, or the clickable view around it. */
    public static View showing(View root, String text) {
        for (TextView t : find(root, TextView.class)) {
            if (!t.getText().toString().equals(text)) continue;
            View v = t;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        throw new AssertionError("nothing shows " + text + " in " + texts(root));
    }

    public static void click(View root, String text) {
        showing(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts shown under the root. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView t : find(root, TextView.class)) texts.add(t.getText().toString());
        return texts;
    }
}
