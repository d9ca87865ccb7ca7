/*
 * Runs CryptoService and the keystore against the test server as a logged-in user. It checks when
 * the newest key bundle is reused or replaced, and that a wiped install gets its patient key pair
 * back with the saved security key. A bundle's age is forced by rewriting its date both in the
 * local database row and in the server's stored copies, and latestBundle and serverBundles read
 * the result from each side.
 */
package com.elbetec.praxis_app.core.services;

import static com.elbetec.praxis_app.TestViews.EMAIL;
import static com.elbetec.praxis_app.TestViews.await;
import static com.elbetec.praxis_app.TestViews.idleUntil;
import static com.elbetec.praxis_app.TestViews.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.database.CryptoKeyBundleDao;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.utils.KeystoreService;

import common.ActionResult;
import common.ServiceLocator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The key rules the chat's encryption rests on, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoServiceTest {
    private BackendServer server;
    private CryptoService crypto;

    /**
     * Runs before each test, so each test starts with the test server, a logged-in user and the
     * service as the ServiceLocator holds it.
     */
    @Before
    public void loggedIn() throws Exception {
        server = TestViews.server();
        login();
        crypto = ServiceLocator.getInstance().get(CryptoService.class);
    }

    @Test
    public void latestKeyBundleIsReusedUntilSixtyDaysOldThenReplaced() throws Exception {
        TestViews.keysReady();
        long first = latestBundle();
        // A second call returns the same bundle and creates none on the server.
        assertEquals(first, latestBundle());
        assertEquals(1, serverBundles());

        // 61 days old here and on the server
        Date old = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(61));
        CryptoKeyBundleDao dao = DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao();
        CryptoKeyBundle local = dao.queryBuilder().where(CryptoKeyBundleDao.Properties.Id.eq(first)).unique();
        local.date = old;
        dao.update(local);
        // The server's copies hold the date as text in the second slot of each wrapped entry, so
        // the date is written there in UTC with milliseconds.
        SimpleDateFormat wire = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        wire.setTimeZone(TimeZone.getTimeZone("UTC"));
        synchronized (server.store) {
            for (String[] wrapped : server.store.bundles.get(0).wrapped.values()) wrapped[1] = wire.format(old);
        }
        // At 61 days the bundle is past the 60-day limit, so a new one is made and a second bundle
        // appears on the server.
        long second = latestBundle();
        assertNotEquals(first, second);
        assertEquals(2, serverBundles());

        // without a local copy the server's newest bundle is taken
        dao.deleteAll();
        // The second bundle is fetched from the server, not made anew, as the count staying at 2
        // shows.
        assertEquals(second, latestBundle());
        assertEquals(2, serverBundles());
    }

    @Test
    public void newInstallGetsItsKeyPairBackWithTheSecurityKeyAndReadsOldMessages() throws Exception {
        ActionResult made = TestViews.keysReady();
        synchronized (server.store) {
            // A doctor's reply is stored before the wipe, so that it has to be decrypted
            // afterwards.
            server.doctorReply(server.store.user(EMAIL), "Gute Besserung!", "", true);
        }
        KeystoreService keystore = ServiceLocator.getInstance().get(KeystoreService.class);
        // The security key is kept before the wipe because entering it is what restores the key
        // pair on the new install.
        byte[] securityKey = keystore.secureKey;

        // the app wiped (as on a new phone), logged in again and the security key entered
        MyApplication.instance.clear();
        login();
        keystore.useNewKey(securityKey);
        keystore.checkRemoteStatus();
        // The keystore reports OK once the remote check with the entered key has finished.
        idleUntil(() -> keystore.getSubject().getValue().state == KeystoreService.State.OK);

        ActionResult restored = TestViews.keysReady();
        Long keyId = made.get(CryptoService.UserType.PATIENT.getKeyIdTag());
        // The same key id before and after, and still a single Patient key on the server, show the
        // pair was restored and not made anew.
        assertEquals(keyId, restored.get(CryptoService.UserType.PATIENT.getKeyIdTag()));
        synchronized (server.store) {
            int keys = 0;
            for (Store.Key k : server.store.keys) if (k.ownerType.equals("Patient")) keys++;
            assertEquals(1, keys);
        }
        ChatService chats = ServiceLocator.getInstance().get(ChatService.class);
        // Finding the reply's plain text after a reload shows the restored keys decrypt the
        // message stored before the wipe.
        await(chats.reloadRX(true));
        boolean read = false;
        for (Chat c : chats.loadAll()) read |= "Gute Besserung!".equals(c.text);
        assertTrue(read);
    }

    private long latestBundle() {
        // Waits for the result, fails with its message unless it succeeded, and returns the
        // bundle's id.
        ActionResult r = await(crypto.getLatestKeyBundle(null)).get(0);
        assertEquals(r.message, ActionResult.ResultStatus.SUCCESS, r.status);
        return ((CryptoKeyBundle) r.get("key_bundle")).id;
    }

    private int serverBundles() {
        synchronized (server.store) {
            return server.store.bundles.size();
        }
    }
}
