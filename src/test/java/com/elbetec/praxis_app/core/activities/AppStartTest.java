/*
 * Robolectric tests that walk the app from its launcher through login into the four-tab screen and
 * check how that screen reacts when the account state changes on a test backend. Most tests first
 * put the backend in a known state and log in, either by typing into the LoginActivity or through
 * TestViews.login(). They then edit the server's store while holding its lock, trigger an account
 * reload and assert which activity is started next. The shared state they inspect is AccountSource
 * and AuthTokenService from the ServiceLocator, PreferenceStore and the account file in
 * LocalStorage.
 */
package com.elbetec.praxis_app.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import backend.BackendServer;
import backend.TestBackend;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.BackendInfoActivity;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.LocalStorage;

import common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import storage.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start of the app: launcher, login, the tab screen and its account reactions. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The lookup runs on every call, so each call sees whichever AccountSource is registered in
     * the ServiceLocator at that moment.
     */
    private static AccountSource accounts() {
        return ServiceLocator.getInstance().get(AccountSource.class);
    }

    /**
     * Relies on the view order of the login screen: the first EditText takes the email, the second
     * the password, and the first GreenButton submits. The activity is returned so callers can
     * check whether it finished or started anything.
     */
    private static LoginActivity typeLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<EditText> fields = TestViews.find(login.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        TestViews.find(login.getWindow().getDecorView(), GreenButton.class).get(0).performClick();
        return login;
    }

    private static TabActivity tabs(Intent intent) {
        return Robolectric.buildActivity(TabActivity.class, intent).setup().get();
    }

    @Test
    public void aColdStartWithoutAccountShowsTheLogin() {
        // No backend is set up here, and the launcher's only expected effect is handing off to
        // LoginActivity and finishing itself.
        LaunchActivityII launcher = Robolectric.buildActivity(LaunchActivityII.class).setup().get();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void loggingInOpensTheFourTabs() throws Exception {
        // The server is reset before logging in so the user and its data start from a known state.
        TestBackend.start().reset();
        LoginActivity login = typeLogin(TestViews.EMAIL, TestViews.PASSWORD);

        Intent next = TestViews.nextStarted(TabActivity.class);
        // Masking with the two flags keeps only those bits, so the check requires both flags to be
        // set and ignores any other flags on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(login.isFinishing());
        assertTrue(accounts().lastKnownAccount.isReady);

        TabActivity tabs = tabs(next);
        // Page index 2 is the chat tab, the same index tabToOpenChatSelectsTheChatTab expects.
        assertEquals(4, tabs.pager.getAdapter().getCount());
        assertEquals("Chat", String.valueOf(tabs.pager.getAdapter().getPageTitle(2)));
    }

    @Test
    public void loginErrorsAreShownAndNothingOpens() throws Exception {
        BackendServer s = TestBackend.start();
        s.reset();
        // With both fields empty an error dialog appears and the server has logged no requests, so
        // the input is rejected before any network call.
        typeLogin("", "");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, s.requests.size());
        // Clears the first error dialog so it cannot satisfy the wait for the second attempt's
        // error below.
        ShadowAlertDialog.reset();

        // A password other than TestViews.PASSWORD does reach the server and fails there.
        LoginActivity login = typeLogin(TestViews.EMAIL, "falsch");

        // the progress dialog is an AlertDialog too
        TestViews.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The error dialog carries a message, the login screen stays open and no activity is
        // started.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(shadowOf(dialog).getMessage());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theLoginSucceedsEvenWhenTheDeviceCannotBeRegistered() throws Exception {
        BackendServer s = TestBackend.start();
        s.reset();
        // Makes the mobile registration request fail with status 500.
        s.fail(500, "Interner Fehler", 1, "patient_api/v1/mobiles");

        typeLogin(TestViews.EMAIL, TestViews.PASSWORD);

        TestViews.nextStarted(TabActivity.class);
        // Despite the injected failure, the tab screen opens and the server holds exactly one
        // mobile for the user.
        assertEquals(1, s.user(TestViews.EMAIL).mobiles.size());
    }

    @Test
    public void aStoredSessionWithAnExpiredTokenGoesToRelogin() throws Exception {
        BackendServer s = TestBackend.start();
        s.reset();
        synchronized (s.store) {
            // a patient who registered with a password has no legacy token to fall back on
            s.user(TestViews.EMAIL).f.remove("token");
        }
        // Logs in through AccountSource directly and waits for its result.
        TestViews.await(accounts().login(TestViews.EMAIL, TestViews.PASSWORD)).get(0);
        synchronized (s.store) {
            // Expires the access tokens and drops all refresh tokens, so no later request can be
            // authorised without a new login.
            s.store.expireTokens(null);
            s.store.refresh.clear();
        }
        // the next request finds the token expired and its refresh refused
        TestViews.await(accounts().reloadRX()).get(0);
        // After the refused refresh, the app holds no auth token.
        assertNull(ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken());

        TestViews.restart();
        // On a cold start the launcher still opens the tabs, and only the tab screen detects the
        // missing token, starts ReloginActivity and finishes itself.
        Robolectric.buildActivity(LaunchActivityII.class).setup();
        TabActivity tabs = tabs(TestViews.nextStarted(TabActivity.class));

        Intent relogin = TestViews.nextStarted(ReloginActivity.class);
        assertTrue(tabs.isFinishing());
        ReloginActivity screen = Robolectric.buildActivity(ReloginActivity.class, relogin).setup().get();
        // The relogin screen's first field is prefilled with the stored email, so the user only
        // has to type the password.
        assertEquals(TestViews.EMAIL, TestViews.find(screen.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
    }

    @Test
    public void aRefusedRefreshWhileTheTabsAreOpenGoesToReloginAndBack() throws Exception {
        BackendServer s = TestViews.server();
        synchronized (s.store) {
            s.user(TestViews.EMAIL).f.remove("token");
        }
        TestViews.login();
        // The tab screen stays open while the refresh is refused, and the relogin is started from
        // there.
        tabs(new Intent());
        synchronized (s.store) {
            s.store.expireTokens(null);
            s.store.refresh.clear();
        }

        TestViews.await(accounts().reloadRX()).get(0);

        ReloginActivity screen = Robolectric.buildActivity(ReloginActivity.class, TestViews.nextStarted(ReloginActivity.class)).setup().get();
        // Entering the password into the second field and submitting returns to the tab screen
        // with a fresh auth token.
        TestViews.find(screen.getWindow().getDecorView(), EditText.class).get(1).setText(TestViews.PASSWORD);
        TestViews.find(screen.getWindow().getDecorView(), GreenButton.class).get(0).performClick();
        TestViews.nextStarted(TabActivity.class);
        assertNotNull(ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken());
    }

    @Test
    public void aDeletedAccountIsWipedAndTheAppStartsAgain() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        TabActivity tabs = tabs(new Intent());
        synchronized (s.store) {
            s.user(TestViews.EMAIL).deleted = true;
        }

        // The reload finds the account marked deleted on the server.
        accounts().reload();

        Intent restart = TestViews.nextStarted(LaunchActivityII.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(accounts().lastKnownAccount.isReady);
        assertFalse(AccountInfo.getInstance().isLoggedIn());
        // The default is "", so this passes whether the key was removed or emptied.
        assertEquals("", PreferenceStore.getPreferences().getString("pa_atas", ""));
        assertFalse(LocalStorage.fileExists(AccountSource.ACCOUNT_FILENAME));
        // Following the restart intent, the launcher now sends the user to the login screen, as on
        // a first start.
        Intent next = shadowOf(Robolectric.buildActivity(LaunchActivityII.class, restart).setup().get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSessionWithOnlyTheLegacyTokenExchangesIt() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        // the credentials (id, legacy token) are stored once the account names its mobile
        TestViews.await(accounts().reloadRX()).get(0);
        // Drops the current auth token so only the legacy credentials remain for the next start.
        ServiceLocator.getInstance().get(AuthTokenService.class).clean();

        TestViews.restart();
        tabs(new Intent());

        // Polls until the exchange flag is stored in preferences, then checks that the new access
        // token resolves to the very same server user object.
        TestViews.idleUntil(() -> PreferenceStore.getPrefs().getBoolean("exchange_legacyToken_success", false));
        String token = ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken().accessToken;
        assertSame(s.user(TestViews.EMAIL), s.store.bearer(token));
    }

    @Test
    public void anUnknownLegacyTokenWipesTheAppAndStartsAgain() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        TestViews.await(accounts().reloadRX()).get(0);
        ServiceLocator.getInstance().get(AuthTokenService.class).clean();
        synchronized (s.store) {
            // Replaces the user's legacy token on the server, so the one the app stored no longer
            // matches any user.
            s.user(TestViews.EMAIL).f.put("token", "neu-vergeben");
        }

        TestViews.restart();
        tabs(new Intent());

        // The failed exchange wipes the login and the account file and restarts at the launcher.
        TestViews.nextStarted(LaunchActivityII.class);
        assertFalse(AccountInfo.getInstance().isLoggedIn());
        assertFalse(LocalStorage.fileExists(AccountSource.ACCOUNT_FILENAME));
    }

    @Test
    public void serverNoticesOpenTheInfoScreen() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        TabActivity tabs = tabs(new Intent());

        // A 410 answer opens the info screen with error code "410_error" and leaves the tabs
        // running.
        s.fail(410, "Diese Version wird nicht mehr unterstützt", 1, "patient_api/v1/patients");
        TestViews.await(accounts().reloadRX()).get(0);
        assertEquals("410_error", TestViews.nextStarted(BackendInfoActivity.class).getStringExtra("error_code"));
        assertFalse(tabs.isFinishing());

        // A 503 answer, unlike the 410 one, finishes the tab screen, and the info screen shows the
        // server's message text.
        s.fail(503, "Wartungsarbeiten bis 12 Uhr", 1, "patient_api/v1/patients");
        TestViews.await(accounts().reloadRX()).get(0);
        Intent down = TestViews.nextStarted(BackendInfoActivity.class);
        assertTrue(tabs.isFinishing());
        BackendInfoActivity info = Robolectric.buildActivity(BackendInfoActivity.class, down).setup().get();
        assertTrue(TestViews.texts(info.getWindow().getDecorView()).contains("Wartungsarbeiten bis 12 Uhr"));
    }

    @Test
    public void tabToOpenChatSelectsTheChatTab() throws Exception {
        TestViews.server();
        TestViews.login();
        Intent intent = new Intent().putExtra("tab_to_open", "chat");

        TabActivity tabs = tabs(intent);
        // the selection is posted 200 ms later
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(2, tabs.pager.getCurrentItem());
    }
}
