/*
 * Checks that AccountPropertiesSource keeps a property in two places, the local Setting row and
 * the seed user's settings map on the server, with each side stamped with a timestamp. Every test
 * starts the server at its seed state and logs in through TestViews. It then calls save, queryRX
 * or query and polls both sides through row and remote until the background sync has settled. When
 * a query finds a newer remote stamp, the server value is pulled into the row and emitted; when it
 * finds an older one, the local value is pushed back. Every read or write of the server's store
 * holds the store's lock.
 */
package com.elbetec.praxis_app.account;

import backend.BackendServer;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.account.model.AccountProperty;
import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.utils.DateHelper;

import common.ServiceLocator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account properties: saved locally and on the server, and the newer side wins on a query. */
@RunWith(RobolectricTestRunner.class)
public class AccountPropertiesSourceTest {

    /**
     * Finds the single local row for the key with a unique query, or null when there is none yet.
     */
    private static Setting row(String key) {
        return DBHolder.getInstance().getDefSession().getSettingDao().queryBuilder()
                .where(SettingDao.Properties.Key.eq(key)).unique();
    }

    /**
     * Returns the server's entry for the key as a value and timestamp pair, or null when the seed
     * user has no such setting.
     */
    private static String[] remote(BackendServer s, String key) {
        synchronized (s.store) {
            return s.user(TestViews.EMAIL).settings.get(key);
        }
    }

    /**
     * Writes the value straight into the server's store, stamped offsetMillis away from now in the
     * app's own timestamp format. A positive offset such as +60000 makes the remote side a minute
     * newer than the local row; -3600000 makes it an hour older.
     */
    private static void setRemote(BackendServer s, String key, String value, long offsetMillis) {
        synchronized (s.store) {
            s.user(TestViews.EMAIL).settings.put(key, new String[]{value, DateHelper.formatAsTS(new Date(System.currentTimeMillis() + offsetMillis))});
        }
    }

    /**
     * A local save reaches the server with the very timestamp the row holds. A remote value made a
     * minute newer then wins a query: it overwrites the row and is emitted to subscribers.
     */
    @Test
    public void aSavedPropertySyncsAndANewerRemoteValueWins() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        AccountPropertiesSource props = ServiceLocator.getInstance().get(AccountPropertiesSource.class);
        List<AccountProperty> emitted = new CopyOnWriteArrayList<>();
        // Subscribed before any save, so every emission during the test is collected. The list is
        // copy-on-write because emissions need not arrive on the test's thread.
        props.getSubject().subscribe(emitted::add);

        props.save("lzd_token", "abc");
        // The upload runs in the background, so the test waits until the server holds the value
        // and the row is flagged synchronized.
        TestViews.idleUntil(() -> remote(s, "lzd_token") != null && row("lzd_token").syncronized);
        assertEquals("abc", remote(s, "lzd_token")[0]);
        assertNotNull(DateHelper.parseAsTS(remote(s, "lzd_token")[1]));
        // The server keeps the timestamp the app sent, so both sides carry the same string.
        assertEquals(row("lzd_token").timestamp, remote(s, "lzd_token")[1]);

        setRemote(s, "lzd_token", "xyz", 60000);
        // await subscribes on io and idles the main looper until the stream ends, so the row has
        // already been updated when it returns.
        assertEquals("ok", TestViews.await(props.queryRX("lzd_token", "", true, true)).get(0));

        assertEquals("xyz", row("lzd_token").value);
        // The newest emission must carry the pulled value, not the earlier local one.
        AccountProperty last = emitted.get(emitted.size() - 1);
        assertEquals("lzd_token", last.key);
        assertEquals("xyz", last.value);
    }

    /**
     * Saves made while the network callbacks report a loss stay unsynchronized. They reach the
     * server once the same callbacks report the network available again. This holds both for a key
     * the server already has and for one it lacks.
     */
    @Test
    public void aValueSavedOfflineIsSentWhenTheNetworkIsBack() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        AccountPropertiesSource props = ServiceLocator.getInstance().get(AccountPropertiesSource.class);
        // Backdated by an hour, so the offline save is the newer side once it is sent.
        setRemote(s, "lzd_token", "alt", -3600000);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        // Copied here so the loss and the return are both reported to the callbacks registered at
        // this moment.
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        // Only the callbacks hear of the loss; unlike TestViews.goOffline, the shadow's active
        // network info is left unchanged.
        for (ConnectivityManager.NetworkCallback c : callbacks) c.onLost(network);

        props.save("lzd_token", "neu");
        // a key the server doesn't hold yet
        props.save("lzd_password", "geheim");
        // While offline, the save stays local and is not flagged synchronized.
        assertFalse(row("lzd_token").syncronized);
        for (ConnectivityManager.NetworkCallback c : callbacks) c.onAvailable(network);

        // Each key is awaited on its own; a key counts as done only when the server has its value
        // and its local row is flagged synchronized.
        TestViews.idleUntil(() -> "neu".equals(remote(s, "lzd_token")[0]) && row("lzd_token").syncronized);
        TestViews.idleUntil(() -> remote(s, "lzd_password") != null && row("lzd_password").syncronized);
        assertEquals("geheim", remote(s, "lzd_password")[0]);
        // The key that was new to the server must arrive as a live row, not one marked deleted.
        assertFalse(row("lzd_password").deleted);
    }

    /**
     * After a synced save, a remote value made an hour older loses the query. The local value is
     * pushed back, and the server's timestamp is renewed.
     */
    @Test
    public void anOlderRemoteValueIsOverwrittenByTheLocalOne() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        AccountPropertiesSource props = ServiceLocator.getInstance().get(AccountPropertiesSource.class);
        props.save("lzd_token", "abc");
        TestViews.idleUntil(() -> row("lzd_token").syncronized);

        // Backdated by an hour, so the local row is the newer side.
        setRemote(s, "lzd_token", "old", -3600000);
        assertEquals("ok", TestViews.await(props.queryRX("lzd_token", "", true, true)).get(0));

        TestViews.idleUntil(() -> "abc".equals(remote(s, "lzd_token")[0]));
        assertEquals("abc", row("lzd_token").value);
        // A server stamp from within the last minute shows the app re-sent the value with a fresh
        // stamp instead of keeping the backdated one.
        assertTrue(DateHelper.parseAsTS(remote(s, "lzd_token")[1]).after(new Date(System.currentTimeMillis() - 60000)));
    }

    /**
     * Tests two failures of the settings endpoint. An error document inside a 200 answer makes
     * queryRX end as an error. A 500 during a query run off the test thread is handled and never
     * logged as an uncaught Rx error. In both cases the local row keeps its value.
     */
    @Test
    public void failedQueriesKeepTheLocalValueAndEndAsErrors() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        AccountPropertiesSource props = ServiceLocator.getInstance().get(AccountPropertiesSource.class);
        props.save("lzd_token", "abc");
        TestViews.idleUntil(() -> row("lzd_token").syncronized);

        // a successful answer that carries an error document
        s.fail(200, "Einstellung nicht lesbar", 1, "patient_api/v1/settings");
        // onErrorReturnItem turns the error into the item "failed", because await would otherwise
        // throw an AssertionError.
        assertEquals("failed", TestViews.await(props.queryRX("lzd_token", "", true, true).onErrorReturnItem("failed")).get(0));
        // The failure neither marks the row deleted nor changes its stored value.
        assertFalse(row("lzd_token").deleted);
        assertEquals("abc", row("lzd_token").value);

        s.fail(500, "Serverfehler", 1, "patient_api/v1/settings");
        List<AccountProperty> emitted = new CopyOnWriteArrayList<>();
        props.getSubject().subscribe(emitted::add);
        // the sync queries from its timer thread
        Schedulers.computation().scheduleDirect(() -> props.query("lzd_token", "", true));
        // query returns nothing to await, so the test takes the first emission on the subject
        // after subscribing as the sign that it has run.
        TestViews.idleUntil(() -> !emitted.isEmpty());
        // A later queryRX still ends in "ok", so the failed background query left the source
        // usable.
        assertEquals("ok", TestViews.await(props.queryRX("lzd_token", "", true, true)).get(0));
        // Reads Robolectric's captured log: the 500 must not appear in the line the app writes for
        // uncaught Rx errors.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith("got uncaught rx error") && l.msg.contains("Code: 500")));
    }
}
