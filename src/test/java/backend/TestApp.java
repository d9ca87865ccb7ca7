package backend;

import static org.junit.Assert.assertTrue;

import com.elbetec.praxis_app.account.AccountSource;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.messages.MessageSource;

import common.ServiceLocator;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app logged in to the replacement backend as the seed patient, for tests that run with the
 * manifest's application. Streams that end on the main looper are awaited by idling it.
 */
public final class TestApp {
    public static final String EMAIL = "eltern@example.org", PASSWORD = "praxis123";

    private TestApp() {
    }

    /**
     * Resets the server to its seed, starts the app and logs it in; returns the server. For test
     * classes with {@code @LazyApplication(ON)}: the services and the database that an earlier
     * test of this sandbox left in the app's singletons are dropped before the manifest's
     * application is created, as a new process would start. It returns once the message sync that
     * the login starts has stored the messages.
     */
    public static BackendServer login() throws Exception {
        BackendServer s = TestBackend.start();
        s.reset();
        ReflectionHelpers.<Map<?, ?>>getField(ServiceLocator.getInstance(), "services").clear();
        ReflectionHelpers.setStaticField(DBHolder.class, "instance", null);
        RuntimeEnvironment.getApplication();
        boolean[] synced = new boolean[1];
        Disposable d = ServiceLocator.getInstance().get(MessageSource.class).getSubject().subscribe(e -> synced[0] = true);
        await(ServiceLocator.getInstance().get(AccountSource.class).login(EMAIL, PASSWORD));
        idleUntil(() -> synced[0]);
        d.dispose();
        return s;
    }

    /** Subscribes on io and idles the main looper until the stream ends; returns its items. */
    public static <T> List<T> await(Observable<T> o) {
        List<T> items = new CopyOnWriteArrayList<>();
        Throwable[] error = new Throwable[1];
        boolean[] done = new boolean[1];
        o.subscribeOn(Schedulers.io()).subscribe(items::add, e -> { error[0] = e; done[0] = true; }, () -> done[0] = true);
        idleUntil(() -> done[0]);
        if (error[0] != null) throw new AssertionError(error[0]);
        return items;
    }

    /** Idles the main looper until the condition holds (at most 20 s). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
