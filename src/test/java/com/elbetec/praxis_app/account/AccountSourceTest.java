package com.elbetec.praxis_app.account;

import backend.BackendServer;
import backend.TestBackend;

import com.elbetec.praxis_app.TestApp;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.utils.LocalStorage;

import common.ActionResult;
import common.ServiceLocator;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @BeforeClass
    public static void freshProcess() throws Exception {
        TestApp.forget();
    }

    @After
    public void forget() throws Exception {
        TestApp.forget();
    }

    private static AccountSource accounts() {
        return ServiceLocator.getInstance().get(AccountSource.class);
    }

    @Test
    public void loginStoresTheTokenAndPublishesAReadyAccount() throws Exception {
        BackendServer s = TestBackend.start();
        s.reset();
        List<AppMessageEvent> events = TestApp.events();

        ActionResult r = TestApp.await(accounts().login(TestApp.EMAIL, TestApp.PASSWORD));

        assertEquals(ActionResult.ResultStatus.SUCCESS, r.status);
        AuthToken token = ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken();
        assertSame(s.user(TestApp.EMAIL), s.store.bearer(token.accessToken));
        assertTrue(PreferenceStore.getPreferences().getString("pa_atas", "").contains(token.accessToken));
        Account acc = TestApp.await(accounts().getLastReadyAccount());
        assertEquals("Julia", acc.firstName);
        assertEquals("Mia", acc.patients.get(0).firstName);
        assertTrue(AccountInfo.getInstance().isLoggedIn());
        assertTrue(TestApp.posted(events, "account", "logged_in"));
        // the last step registers this device with the server
        assertEquals(1, s.user(TestApp.EMAIL).mobiles.size());
    }

    @Test
    public void aWrongPasswordLogsNobodyIn() throws Exception {
        TestBackend.start().reset();

        ActionResult r = TestApp.await(accounts().login(TestApp.EMAIL, "falsch"));

        assertEquals(ActionResult.ResultStatus.ERROR, r.status);
        assertEquals(Integer.valueOf(401), r.get("code"));
        assertFalse(accounts().lastKnownAccount.isReady);
        assertNull(ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken());
        assertFalse(AccountInfo.getInstance().isLoggedIn());
    }

    @Test
    public void profileUpdateAndReloadRoundTrip() throws Exception {
        BackendServer s = TestApp.login();
        Account acc = accounts().lastKnownAccount;
        acc.firstName = "Jule";

        ActionResult r = TestApp.await(accounts().update(acc, null));
        assertEquals(ActionResult.ResultStatus.SUCCESS, r.status);
        assertEquals("Jule", s.user(TestApp.EMAIL).f.get("first-name"));
        // the update reloads the account by itself
        TestApp.until(() -> accounts().lastKnownAccount != acc && "Jule".equals(accounts().lastKnownAccount.firstName), "reloaded");

        synchronized (s.store) {
            s.user(TestApp.EMAIL).f.put("last-name", "Muster");
        }
        assertEquals("ook", TestApp.await(accounts().reloadRX()));

        Account reloaded = accounts().lastKnownAccount;
        assertEquals("Jule", reloaded.firstName);
        assertEquals("Muster", reloaded.lastName);
        assertSame(reloaded, TestApp.await(accounts().getSubject()));
        assertTrue(LocalStorage.readString(AccountSource.ACCOUNT_FILENAME).contains("Muster"));
    }

    @Test
    public void aDeletedAccountIsReportedOnReload() throws Exception {
        BackendServer s = TestApp.login();
        List<AppMessageEvent> events = TestApp.events();
        synchronized (s.store) {
            s.user(TestApp.EMAIL).deleted = true;
        }

        TestApp.await(accounts().reloadRX());

        assertTrue(TestApp.posted(events, "account", "account_deleted"));
        assertFalse(accounts().lastKnownAccount.isReady);
    }
}
