package com.elbetec.praxis_app.core.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import backend.BackendServer;
import backend.TestBackend;

import com.elbetec.praxis_app.TestApp;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.LocalStorage;

import common.ServiceLocator;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import storage.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start of the app: launcher, login, the tab screen and its account reactions. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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

    private static LoginActivity typeLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<EditText> fields = TestApp.find(login.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        TestApp.find(login.getWindow().getDecorView(), GreenButton.class).get(0).performClick();
        return login;
    }

    private static TabActivity tabs(Intent intent) {
        return Robolectric.buildActivity(TabActivity.class, intent).setup().get();
    }

    @Test
    public void aColdStartWithoutAccountShowsTheLogin() {
        LaunchActivityII launcher = Robolectric.buildActivity(LaunchActivityII.class).setup().get();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void loggingInOpensTheFourTabs() throws Exception {
        TestBackend.start().reset();
        LoginActivity login = typeLogin(TestApp.EMAIL, TestApp.PASSWORD);

        Intent next = TestApp.nextStarted(TabActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(login.isFinishing());
        assertTrue(accounts().lastKnownAccount.isReady);

        TabActivity tabs = tabs(next);
        assertEquals(4, tabs.pager.getAdapter().getCount());
        assertEquals("Chat", String.valueOf(tabs.pager.getAdapter().getPageTitle(2)));
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStaysOnTheLogin() throws Exception {
        TestBackend.start().reset();
        LoginActivity login = typeLogin(TestApp.EMAIL, "falsch");

        TestApp.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "error dialog");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(shadowOf(dialog).getMessage());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aStoredSessionWithAnExpiredTokenGoesToRelogin() throws Exception {
        BackendServer s = TestBackend.start();
        s.reset();
        synchronized (s.store) {
            // a patient who registered with a password has no legacy token to fall back on
            s.user(TestApp.EMAIL).f.remove("token");
        }
        TestApp.await(accounts().login(TestApp.EMAIL, TestApp.PASSWORD));
        synchronized (s.store) {
            s.store.expireTokens(null);
            s.store.refresh.clear();
        }
        // the next request finds the token expired and its refresh refused
        TestApp.await(accounts().reloadRX());
        assertNull(ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken());

        TestApp.restart();
        Robolectric.buildActivity(LaunchActivityII.class).setup();
        TabActivity tabs = tabs(TestApp.nextStarted(TabActivity.class));

        Intent relogin = TestApp.nextStarted(ReloginActivity.class);
        assertTrue(tabs.isFinishing());
        ReloginActivity screen = Robolectric.buildActivity(ReloginActivity.class, relogin).setup().get();
        assertEquals(TestApp.EMAIL, TestApp.find(screen.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
    }

    @Test
    public void aDeletedAccountIsWipedAndTheAppStartsAgain() throws Exception {
        BackendServer s = TestApp.login();
        TabActivity tabs = tabs(new Intent());
        synchronized (s.store) {
            s.user(TestApp.EMAIL).deleted = true;
        }

        accounts().reload();

        Intent restart = TestApp.nextStarted(LaunchActivityII.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(accounts().lastKnownAccount.isReady);
        assertFalse(AccountInfo.getInstance().isLoggedIn());
        assertEquals("", PreferenceStore.getPreferences().getString("pa_atas", ""));
        assertFalse(LocalStorage.fileExists(AccountSource.ACCOUNT_FILENAME));
        Intent next = shadowOf(Robolectric.buildActivity(LaunchActivityII.class, restart).setup().get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tabToOpenChatSelectsTheChatTab() throws Exception {
        TestApp.login();
        Intent intent = new Intent().putExtra("tab_to_open", "chat");

        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, intent).setup();
        TestApp.until(() -> controller.get().pager.getCurrentItem() == 2, "chat tab selected");
        assertEquals(2, controller.get().pager.getCurrentItem());
    }
}
