package com.elbetec.praxis_app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;
import backend.TestBackend;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.MessageDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.utils.KeystoreService;

import common.ActionResult;
import common.ServiceLocator;

import de.monks.libs.layout.LayoutNode;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app under test, logged in to the replacement backend as its seed patient, and a look into
 * its screens: views by type, their texts, started activities. Streams that end on the main looper
 * are awaited by idling it.
 */
public final class TestViews {
    public static final String EMAIL = "eltern@example.org", PASSWORD = "praxis123";

    private TestViews() {
    }

    /** The server at its seed state. */
    public static BackendServer server() throws Exception {
        BackendServer s = TestBackend.start();
        s.reset();
        return s;
    }

    /** Logs the app in as the seed patient (after the test has set up the server). */
    public static void login() {
        RuntimeEnvironment.getApplication();
        await(ServiceLocator.getInstance().get(AccountSource.class).login(EMAIL, PASSWORD));
        assertTrue(ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.isReady);
    }

    /** The security key, once KeystoreService can use it (the login makes or fetches it). */
    public static byte[] securityKey() {
        KeystoreService keystore = ServiceLocator.getInstance().get(KeystoreService.class);
        idleUntil(() -> keystore.getSubject().getValue().canBeUsed());
        return keystore.secureKey;
    }

    /**
     * Waits until the app's own key setup after the login is done: the crypto check succeeds and a
     * key bundle can be had. Returns the successful check.
     */
    public static ActionResult keysReady() {
        CryptoService crypto = ServiceLocator.getInstance().get(CryptoService.class);
        ActionResult[] made = new ActionResult[1];
        idleUntil(() -> (made[0] = await(crypto.check(null)).get(0)).status == ActionResult.ResultStatus.SUCCESS);
        idleUntil(() -> await(crypto.getLatestKeyBundle(null)).get(0).status == ActionResult.ResultStatus.SUCCESS);
        return made[0];
    }

    /** Subscribes on io and idles the main looper until the stream ends; returns its items. */
    public static <T> List<T> await(Observable<T> o) {
        List<T> items = new CopyOnWriteArrayList<>();
        Throwable[] error = new Throwable[1];
        boolean[] done = new boolean[1];
        o.subscribeOn(Schedulers.io()).subscribe(items::add, e -> {
            error[0] = e;
            done[0] = true;
        }, () -> done[0] = true);
        idleUntil(() -> done[0]);
        if (error[0] != null) throw new AssertionError(error[0]);
        return items;
    }

    /** How many requests with this method and path ending the server has received. */
    public static int count(BackendServer s, String method, String path) {
        int n = 0;
        synchronized (s.requests) {
            for (BackendServer.Req r : s.requests) if (r.method.equals(method) && r.path.endsWith(path)) n++;
        }
        return n;
    }

    /** Idles the main looper until the condition holds (at most 60 s). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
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

    public static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(v, type, out);
        return out;
    }

    public static <T extends View> T first(Activity a, Class<T> type) {
        return find(a.getWindow().getDecorView(), type).get(0);
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** The texts of all text views under v, one a line. */
    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        for (TextView t : find(v, TextView.class)) b.append(t.getText()).append('\n');
        return b.toString();
    }

    /** Lays v out at 480 x 1600 px, so that lists create their rows. */
    public static <T extends View> T layOut(T v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
        return v;
    }

    /** The next activity the app starts (waits for it). */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next started activity of the given type (waits for it); others started before it are passed over. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent i = nextStartedNow(); i != null; i = nextStartedNow()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return (found[0] = i) != null;
            }
            return false;
        });
        return found[0];
    }

    /** Opens the practice's message with this title, once the app has it, and follows its "go to"; returns what that starts. */
    public static Intent goToFromMessage(String title) {
        Message[] m = new Message[1];
        idleUntil(() -> (m[0] = DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Name.eq(title)).unique()) != null);
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MessageActivity.class).putExtra(MessageActivity.EXTRAS_MESSAGE_ID, m[0].uid)).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ReflectionHelpers.<LayoutNode>getField(message, "participateButton").view.performClick();
        return nextStarted();
    }

    private static Intent nextStartedNow() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The app-message events posted from now on. */
    public static List<AppMessageEvent> events() {
        List<AppMessageEvent> events = new CopyOnWriteArrayList<>();
        ServiceLocator.getInstance().get(AppMessageService.class).getSubject().subscribe(events::add);
        return events;
    }

    /** Whether one of the events has this type and message. */
    public static boolean posted(List<AppMessageEvent> events, String type, String message) {
        return events.stream().anyMatch(e -> e.type.equals(type) && e.message.equals(message));
    }

    /** The app as after a new process start over the same files and preferences. */
    public static void restart() {
        new FreshProcess().onSetupApplicationState();
        ((MyApplication) RuntimeEnvironment.getApplication()).disposables = new CompositeDisposable();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The device loses its network, as Android tells the app. */
    public static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.Network network = cm.getActiveNetwork();
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(network);
    }
}
