/*
 * Checks how the keystore service makes, checks and replaces the security key against the keystore
 * kept in the server's user settings. Setup logs in, takes the service from the locator and
 * subscribes to its subject. It then waits for an event flagged as just created, and for the
 * encrypted keystore to appear in the server settings. Tests read the subject's latest state after
 * each step. They also decrypt the server copy with the service's key, and edit the server setting
 * directly to simulate a newer remote keystore.
 */
package com.elbetec.praxis_app.utils;

import static com.elbetec.praxis_app.TestViews.EMAIL;
import static com.elbetec.praxis_app.TestViews.await;
import static com.elbetec.praxis_app.TestViews.idleUntil;
import static com.elbetec.praxis_app.TestViews.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.account.AccountSource;

import codec.Base64Codec;
import common.ServiceLocator;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The security key: made when the account has none, its states against the server's keystore,
 * and a new key.
 */
@RunWith(RobolectricTestRunner.class)
public class KeystoreServiceTest {
    /**
     * Test backend whose settings hold the keystore as a value and timestamp pair.
     */
    private BackendServer server;
    private KeystoreService keystore;

    /** Logged in; the service, made now, finds no keystore on the server and makes and saves one. */
    @Before
    public void loggedIn() throws Exception {
        server = TestViews.server();
        login();
        keystore = ServiceLocator.getInstance().get(KeystoreService.class);
        AtomicBoolean made = new AtomicBoolean();
        // compareAndSet(false, …) can only turn the flag from false to true, so a later event
        // without the flag cannot clear it.
        keystore.getSubject().subscribe(e -> made.compareAndSet(false, e.justCreated));
        idleUntil(made::get);
        // Making the key and saving it on the server are separate steps, so setup waits for both.
        idleUntil(() -> serverKeystore() != null);
    }

    @Test
    public void accountWithoutKeystoreGetsANewKeyStoredOnTheServer() throws Exception {
        // Right after creation the state is OKOLD; only the remote check below moves it to OK.
        assertEquals(KeystoreService.State.OKOLD, keystore.getSubject().getValue().state);
        // The newly made keystore holds an empty JSON object, encrypted with the local key.
        assertEquals("{}", Base64Codec.decrypt(Base64Codec.decode(serverKeystore()), keystore.secureKey).getPlainText());

        keystore.checkRemoteStatus();
        idleUntil(() -> keystore.getSubject().getValue().state == KeystoreService.State.OK);
    }

    @Test
    public void serverKeystoreTooShortToReadIsCorrupt() {
        // Timestamped a minute ahead, so the server copy counts as newer and is read, and it is
        // too short to decrypt.
        putServerKeystore("AAAA");
        keystore.checkRemoteStatus();
        idleUntil(() -> keystore.getSubject().getValue().state == KeystoreService.State.CORRUPT);
        // A corrupt keystore must not be offered for use.
        assertFalse(keystore.getSubject().getValue().canBeUsed());
    }

    @Test
    public void newKeyReplacesTheOldOneAndDeletesTheJournalsItLocked() {
        // Keeps the current key to prove below that a different one replaced it.
        byte[] old = keystore.secureKey;
        synchronized (server.store) {
            // A journal on the server, which the new key must cause to be deleted.
            server.store.user(EMAIL).journals.add(new Store.Journal());
        }
        // the account reloaded once since the login (the app's periodic sync), which stores the user id
        await(ServiceLocator.getInstance().get(AccountSource.class).reloadRX());

        await(keystore.createNewKey());

        // Key creation runs on; the test waits until the service holds a key different from the
        // old one.
        idleUntil(() -> keystore.secureKey != null && !java.util.Arrays.equals(old, keystore.secureKey));
        // The server copy is replaced too: it decrypts with the new key.
        idleUntil(() -> serverKeystore() != null && Base64Codec.decrypt(Base64Codec.decode(serverKeystore()), keystore.secureKey) != null);
        synchronized (server.store) {
            assertTrue(server.store.user(EMAIL).journals.isEmpty());
        }
    }

    private String serverKeystore() {
        synchronized (server.store) {
            // Each setting is a string array whose first element is the value; a missing setting
            // gives null.
            String[] setting = server.store.user(EMAIL).settings.get("keystore");
            return setting == null ? null : setting[0];
        }
    }

    /** A keystore value written on the server after the local one. */
    private void putServerKeystore(String value) {
        synchronized (server.store) {
            // The timestamp lies one minute past the current time, ahead of the local copy's.
            server.store.user(EMAIL).settings.put("keystore",
                    new String[]{value, DateHelper.formatAsTS(new Date(System.currentTimeMillis() + 60000))});
        }
    }
}
