/*
 * Exercises AccountSource's login, profile update, reload and start-up against the in-process
 * backend. Each test asserts on both sides: the server's store and its bearer lookup, and the
 * app's token service, preferences, account file, published account and app-message events. The
 * first two tests start the backend themselves so they can watch or fail the login; the rest log
 * in through TestViews. Tests edit server data under the store's lock to provoke the reload cases,
 * such as a changed field or a deleted user.
 */
package com.elbetec.praxis_app.account;

import backend.BackendServer;
import backend.TestBackend;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.utils.LocalStorage;

import common.ActionResult;
import common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import storage.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Login, reload and profile update of the account against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountSourceTest {

    /**
     * Looked up from the locator on every call, so a test sees whichever instance is registered
     * after a restart.
     */
    private static AccountSource accounts() {
        return ServiceLocator.getInstance().get(AccountSource.class);
    }

    /**
     * A good login ends in SUCCESS and stores a token that the server maps back to the seed user,
     * and the token is saved in the preferences. A ready account with its patients is published,
     * logged_in is posted, and this device is registered as a mobile.
     */
    @Test
    public void loginStoresTheTokenAndPublishesAReadyAccount() throws Exception {
        BackendServer s = TestBackend.start();
        s.reset();
        // Subscribed before the login so the logged_in event is caught.
        List<AppMessageEvent> events = TestViews.events();

        ActionResult r = TestViews.await(accounts().login(TestViews.EMAIL, TestViews.PASSWORD)).get(0);

        assertEquals(ActionResult.ResultStatus.SUCCESS, r.status);
        AuthToken token = ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken();
        // assertSame requires the bearer lookup to return the very user object that the seed email
        // names.
        assertSame(s.user(TestViews.EMAIL), s.store.bearer(token.accessToken));
        // Only containment is checked, since the preference value may hold more than the token.
        assertTrue(PreferenceStore.getPreferences().getString("pa_atas", "").contains(token.accessToken));
        Account acc = TestViews.await(accounts().getLastReadyAccount()).get(0);
        assertEquals("Julia", acc.firstName);
        assertEquals("Mia", acc.patients.get(0).firstName);
        assertTrue(AccountInfo.getInstance().isLoggedIn());
        assertTrue(TestViews.posted(events, "account", "logged_in"));
        // the last step registers this device with the server, beside the account's legacy mobile
        assertEquals(2, s.user(TestViews.EMAIL).mobiles.size());
    }

    /**
     * A wrong password ends as ERROR carrying code 401. It leaves no token, no ready account and
     * no logged-in state.
     */
    @Test
    public void aWrongPasswordLogsNobodyIn() throws Exception {
        TestBackend.start().reset();

        ActionResult r = TestViews.await(accounts().login(TestViews.EMAIL, "falsch")).get(0);

        assertEquals(ActionResult.ResultStatus.ERROR, r.status);
        assertEquals(Integer.valueOf(401), r.get("code"));
        assertFalse(accounts().lastKnownAccount.isReady);
        assertNull(ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken());
        assertFalse(AccountInfo.getInstance().isLoggedIn());
    }

    /**
     * update sends the edited first name, and the app then reloads by itself. A field changed on
     * the server afterwards appears after reloadRX in lastKnownAccount, in the subject and in the
     * saved account file.
     */
    @Test
    public void profileUpdateAndReloadRoundTrip() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        Account acc = accounts().lastKnownAccount;
        acc.firstName = "Jule";

        ActionResult r = TestViews.await(accounts().update(acc, null)).get(0);
        assertEquals(ActionResult.ResultStatus.SUCCESS, r.status);
        assertEquals("Jule", s.user(TestViews.EMAIL).f.get("first-name"));
        // the update reloads the account by itself
        TestViews.idleUntil(() -> accounts().lastKnownAccount != acc && "Jule".equals(accounts().lastKnownAccount.firstName));

        synchronized (s.store) {
            s.user(TestViews.EMAIL).f.put("last-name", "Muster");
        }
        // reloadRX ends with the single item "ook" on success.
        assertEquals("ook", TestViews.await(accounts().reloadRX()).get(0));

        Account reloaded = accounts().lastKnownAccount;
        assertEquals("Jule", reloaded.firstName);
        assertEquals("Muster", reloaded.lastName);
        // The subject's first item must be the same object as lastKnownAccount.
        assertSame(reloaded, accounts().getSubject().blockingFirst());
        assertTrue(LocalStorage.readString(AccountSource.ACCOUNT_FILENAME).contains("Muster"));
    }

    /**
     * A user flagged deleted on the server makes the reload post account_deleted and drop the
     * account's ready state.
     */
    @Test
    public void aDeletedAccountIsReportedOnReload() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        List<AppMessageEvent> events = TestViews.events();
        synchronized (s.store) {
            s.user(TestViews.EMAIL).deleted = true;
        }

        // The reload's item is not inspected; only its side effects are checked.
        TestViews.await(accounts().reloadRX()).get(0);

        assertTrue(TestViews.posted(events, "account", "account_deleted"));
        assertFalse(accounts().lastKnownAccount.isReady);
    }

    /**
     * After a restart with the account file removed, the account is not ready and the refused
     * refresh is logged as "user is not logged in". The refusal must not end up as an uncaught Rx
     * error.
     */
    @Test
    public void aStartWithoutTheAccountFileEndsItsRefusedRefreshHandled() throws Exception {
        TestViews.server();
        TestViews.login();
        // the credentials (id, legacy token) are stored once the account names its mobile
        TestViews.await(accounts().reloadRX()).get(0);
        // Deleted after the reload has written it, so the restart finds stored credentials but no
        // account file.
        LocalStorage.delete(AccountSource.ACCOUNT_FILENAME);

        TestViews.restart();

        assertFalse(accounts().lastKnownAccount.isReady);
        // Waits until the message appears in some log line, then checks that no line shows it in
        // the uncaught-error form.
        TestViews.idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("user is not logged in")));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith("got uncaught rx error") && l.msg.contains("user is not logged in")));
    }
}
