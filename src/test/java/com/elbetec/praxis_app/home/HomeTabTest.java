/*
 * Tests the home tab of the main tab screen against the local backend. The tests cover the
 * practice card and its dial action, the appointment and video rows with their patient choice
 * screens, the booking web view, the insurance reminder, news, and the failure and offline paths.
 * openHome starts the tabs on the home tab, waits for rows, forgets the activities started so far
 * and lays the list out. clickRow and rows find rows by the item class returned by the adapter's
 * getListItem. Started activities are only recorded, not run, so each test builds the next screen
 * itself from the intent that nextStarted returns.
 */
package com.elbetec.praxis_app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elbetec.praxis_app.TestViews.EMAIL;
import static com.elbetec.praxis_app.TestViews.find;
import static com.elbetec.praxis_app.TestViews.first;
import static com.elbetec.praxis_app.TestViews.goOffline;
import static com.elbetec.praxis_app.TestViews.idleUntil;
import static com.elbetec.praxis_app.TestViews.layOut;
import static com.elbetec.praxis_app.TestViews.login;
import static com.elbetec.praxis_app.TestViews.nextStarted;
import static com.elbetec.praxis_app.TestViews.server;
import static com.elbetec.praxis_app.TestViews.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.home.fragments.OTVActivity;
import com.elbetec.praxis_app.home.fragments.OTV_SelectPatientActivity;
import com.elbetec.praxis_app.home.fragments.PraxisFragment;
import com.elbetec.praxis_app.home.views.PraxisCell;
import com.elbetec.praxis_app.settings.activities.PatientDataInputActivity;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSSelectPatientActivity;

import common.ServiceLocator;

import de.monks.libs.layout.ClickableCaptionBox;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * Looks among the tab screen's fragments for the home fragment and returns the first ListView
     * in its view; it fails the test if there is none.
     */
    static ListView homeList(TabActivity tabs) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof PraxisFragment) return find(f.getView(), ListView.class).get(0);
        }
        throw new AssertionError("no home tab");
    }

    /** Clicks the first home row of the given type. */
    static void clickRow(ListView list, Class<?> type) {
        // Casts to the app's own ListAdapter for getListItem. getChildAt(i) is row i only while
        // the list is laid out and scrolled to its top, as openHome leaves it.
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getListItem(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + type.getSimpleName());
    }

    /** The practice side: a second kid, both unlocked for appointments, and the parent not the patient. */
    static Store.Kid secondKid(BackendServer s) {
        // Turns on "has-otv" for both the account and a new kid, and sets a relation value under
        // which the parent is not offered as the patient. This leaves two patients to choose from.
        synchronized (s.store) {
            Store.User u = s.user(EMAIL);
            u.f.put("has-otv", "true");
            u.f.put("kids-relation", "U0Beratung-Schwangere");
            Store.Kid k = s.store.newKid(u);
            k.f.put("first-name", "Ben");
            k.f.put("last-name", "Beispiel");
            k.f.put("has-otv", "true");
            return k;
        }
    }

    /**
     * Starts the tab screen through an intent that asks for the home tab.
     */
    static ListView openHome() {
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("tab_to_open", "home")).setup().get();
        ListView list = homeList(tabs);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        // Forgets the activities started while opening, so nextStarted only sees what the test's
        // clicks start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Lays the list out so its rows exist as child views.
        return layOut(list);
    }

    @Test
    public void homeShowsThePracticeAndDialsIt() throws Exception {
        server();
        login();
        ListView list = openHome();
        View card = list.getChildAt(0);
        assertTrue(card instanceof PraxisCell);
        // The card's texts serve as the failure message, so a failing assertion shows what the
        // card holds.
        assertTrue(texts(card), texts(card).contains("Kinderarztpraxis Dr. med. Anna Sommer"));

        // The first caption box on the card starts the dialler, which only gets the number and
        // does not call it.
        find(card, ClickableCaptionBox.class).get(0).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49 30 5550123", dial.getDataString());
    }

    @Test
    public void appointmentRowWithSeveralPatientsAsksWhoAndBooksWithTheServersToken() throws Exception {
        BackendServer s = server();
        Store.Kid ben = secondKid(s);
        login();
        // With two bookable patients, the appointment row opens the patient choice instead of
        // booking.
        clickRow(openHome(), ListInfoOTV.class);

        Intent choice = nextStarted();
        assertEquals(OTV_SelectPatientActivity.class.getName(), choice.getComponent().getClassName());
        OTV_SelectPatientActivity select = Robolectric.buildActivity(OTV_SelectPatientActivity.class, choice).setup().get();
        ListView patients = first(select, ListView.class);
        idleUntil(() -> patients.getAdapter().getCount() == 2);
        layOut(patients);
        // Row order is not fixed, so the second kid's row is found by its first name.
        int row = texts(patients.getChildAt(0)).contains("Ben") ? 0 : 1;
        patients.performItemClick(patients.getChildAt(row), row, row);
        // The toolbar button confirms the choice and starts the booking screen for that patient.
        first(select, YToolbarTextButton.class).performClick();

        Intent booking = nextStarted();
        assertEquals(ben.id, booking.getStringExtra("patient_id"));
        OTVActivity otv = Robolectric.buildActivity(OTVActivity.class, booking).setup().get();
        WebView web = first(otv, WebView.class);
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The booking page is loaded with the chosen kid's token from the store as the mobileToken
        // parameter.
        assertEquals("https://booking.practice-portal.example/patient/termine/anlegen?mobileToken=" + ben.otvToken,
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void videoRowOpensTheBrowserWithTheServersTan() throws Exception {
        BackendServer s = server();
        synchronized (s.store) {
            // Setting "ovs" to "1" makes the home list show the video row.
            s.user(EMAIL).f.put("ovs", "1");
        }
        login();
        clickRow(openHome(), ListInfoOVS.class);

        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The click must have caused exactly one TAN on the server, and the browser address
        // carries that TAN and the account holder's name.
        List<String> tans = s.user(EMAIL).tans;
        assertEquals(1, tans.size());
        assertEquals("https://video.clinic.example/videosprechstunde/patient/direct?userTAN=" + tans.get(0)
                + "&name=Julia+Beispiel&agb=1", browser.getDataString());
    }

    @Test
    public void practiceCardFollowsTheAccountsDoctor() throws Exception {
        BackendServer s = server();
        login();
        // The list's context is the tab screen itself, so the test can inspect its tabs again
        // after the reload.
        TabActivity tabs = (TabActivity) openHome().getContext();
        synchronized (s.store) {
            // Switches the account to the other practice on the server side only; the app sees
            // this after the reload below.
            s.user(EMAIL).doctor = "502";
        }
        ServiceLocator.getInstance().get(AccountSource.class).reload();
        // the reloaded account draws the tabs anew
        idleUntil(() -> texts(layOut(homeList(tabs)).getChildAt(0)).contains("Frauenarztpraxis Dr. med. Lea Hoffmann"));
        // this practice gives its hours by day names
        assertTrue(texts(homeList(tabs).getChildAt(0)).contains("Montag: 08:00 - 14:00\nMittwoch: 12:00 - 18:00"));
    }

    /** How many home rows of that type (and, for reminders, of that reminder type) the list has. */
    static int rows(ListView list, Class<?> type, String reminder) {
        // Counts rows of the given item class. A non-null reminder also compares the row's type,
        // and the row is cast to ListInfoUpdateData for that, so a reminder may only be passed
        // together with that class.
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        int n = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getListItem(i);
            if (type.isInstance(row) && (reminder == null || reminder.equals(((ListInfoUpdateData) row).type))) n++;
        }
        return n;
    }

    @Test
    public void newsShowRightAfterTheFirstLogin() throws Exception {
        server();
        // the app comes to the foreground on the login screen, where the news find no account yet
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Lets one second of real time pass while the looper idles, so the news attempt on the
        // login screen runs before the login.
        long end = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > end);

        login();
        ListView list = openHome();
        // Two news rows must appear after the login even though the earlier attempt found no
        // account.
        idleUntil(() -> rows(list, ListInfoNews.class, null) == 2);
    }

    @Test
    public void savedInsuranceDataEndTheInsuranceReminderAlsoAfterARestart() throws Exception {
        BackendServer s = server();
        login();
        // Before any insurance data are saved, the home list holds exactly one insurance reminder.
        assertEquals(1, rows(openHome(), ListInfoUpdateData.class, "insurance_data_update"));

        // Opens the patient data form for the first kid, whose id goes in as "extra_children".
        PatientDataInputActivity kid = Robolectric.buildActivity(PatientDataInputActivity.class,
                new Intent().putExtra("extra_children", "4201")).setup().get();
        // The form is a private field; the test waits until it has loaded the insurance number
        // field before filling it.
        Form form = ReflectionHelpers.getField(kid, "frm");
        idleUntil(() -> form.hasField("insuranceNumber"));
        form.setValue("insuranceNumber", "A123456780");
        // The toolbar button saves; the screen finishing marks the end of saving.
        first(kid, YToolbarTextButton.class).performClick();
        idleUntil(kid::isFinishing);
        // The server must have stored the number for the first kid.
        assertEquals("A123456780", s.user(EMAIL).kids.get(0).f.get("insurance-number"));

        // After a restart the reminder must stay gone, so its end has to come from data that
        // survive the restart.
        TestViews.restart();
        assertEquals(0, rows(openHome(), ListInfoUpdateData.class, "insurance_data_update"));
    }

    @Test
    public void patientChoiceRefusesALockedPatientAndAnEmptyChoice() throws Exception {
        BackendServer s = server();
        synchronized (s.store) {
            // Locks the second kid for appointments. The nested synchronized block is fine because
            // Java monitors are reentrant.
            secondKid(s).f.put("has-otv", "false");
        }
        login();
        OTV_SelectPatientActivity select = Robolectric.buildActivity(OTV_SelectPatientActivity.class).setup().get();
        ListView patients = first(select, ListView.class);
        idleUntil(() -> patients.getAdapter().getCount() == 2);
        layOut(patients);
        int ben = texts(patients.getChildAt(0)).contains("Ben") ? 0 : 1;
        // Choosing the locked kid shows an alert and leaves nothing chosen, so the confirm button
        // then asks for a choice, and no screen is started.
        patients.performItemClick(patients.getChildAt(ben), ben, ben);
        assertEquals("Für diesen Patienten sind Online-Termine noch nicht freigeschaltet.", alert());
        first(select, YToolbarTextButton.class).performClick();
        assertEquals("Bitte wählen Sie zuerst einen Patienten aus.", alert());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void bookingOfflineSaysSoAndAsksTheServerNothing() throws Exception {
        BackendServer s = server();
        login();
        goOffline();
        OTVActivity otv = Robolectric.buildActivity(OTVActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OTVActivity.class).putExtra("patient_id", "4201")).setup().get();
        assertEquals("Keine Internetverbindung", alert());
        // No progress dialog may still be showing after the offline alert.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
        assertNull(shadowOf(first(otv, WebView.class)).getLastLoadedUrl());
        // No token request reached the server, and the web view loaded nothing.
        assertTrue(s.requests.stream().noneMatch(r -> r.path.contains("otv_token")));
    }

    @Test
    public void refusedBookingTokenEndsTheWait() throws Exception {
        BackendServer s = server();
        login();
        // The next token request fails once with 500.
        s.fail(500, "Interner Fehler", 1, "patient_api/v1/patients/otv_token");
        OTVActivity otv = Robolectric.buildActivity(OTVActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OTVActivity.class).putExtra("patient_id", "4201")).setup().get();
        // The wait must end: every progress dialog is closed and no page is loaded.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertNull(shadowOf(first(otv, WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void aClosedMainScreensHomeTabNoLongerHandlesTheAppsEvents() throws Exception {
        server();
        login();
        // Runs the tab screen through its whole life cycle up to destroy before the event is
        // posted.
        Robolectric.buildActivity(TabActivity.class).setup().pause().stop().destroy();
        List<Throwable> uncaught = new ArrayList<>();
        // Collects errors that RxJava could not deliver in a list instead of the app's handler;
        // the finally block restores that handler so later tests keep it.
        Consumer<? super Throwable> appHandler = RxJavaPlugins.getErrorHandler();
        RxJavaPlugins.setErrorHandler(uncaught::add);
        try {
            ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("news_loaded").type("news"));
            // Runs the queued main-thread work, so any handler still subscribed to the event would
            // run, and fail, here.
            ShadowLooper.idleMainLooper();
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            RxJavaPlugins.setErrorHandler(appHandler);
        }
    }

    @Test
    public void videoForSeveralPatientsAsksWhoAndNamesTheChosenOne() throws Exception {
        BackendServer s = server();
        Store.Kid ben = secondKid(s);
        synchronized (s.store) {
            s.user(EMAIL).f.put("ovs", "1");
        }
        login();
        clickRow(openHome(), ListInfoOVS.class);
        Intent choice = nextStarted();
        assertEquals(ExternalOVSSelectPatientActivity.class.getName(), choice.getComponent().getClassName());
        ExternalOVSSelectPatientActivity select = Robolectric.buildActivity(ExternalOVSSelectPatientActivity.class, choice).setup().get();
        ListView patients = first(select, ListView.class);
        idleUntil(() -> patients.getAdapter().getCount() == 2);
        layOut(patients);
        int row = texts(patients.getChildAt(0)).contains("Ben") ? 0 : 1;
        patients.performItemClick(patients.getChildAt(row), row, row);

        Intent browser = nextStarted();
        // reduce keeps the last matching request, which is the token request made for the chosen
        // kid.
        BackendServer.Req tan = s.requests.stream().filter(r -> r.path.endsWith("ovs_token")).reduce((a, b) -> b).get();
        assertEquals(ben.id, tan.p("patient_id"));
        List<String> tans = s.user(EMAIL).tans;
        // The name parameter lists both names, separated by a comma and URL-encoded as %2C with +
        // for spaces, and the TAN is the last one issued.
        assertEquals("https://video.clinic.example/videosprechstunde/patient/direct?userTAN=" + tans.get(tans.size() - 1)
                + "&name=Julia+Beispiel%2C+Ben+Beispiel&agb=1", browser.getDataString());
    }

    @Test
    public void refusedVideoShowsTheServersReason() throws Exception {
        BackendServer s = server();
        synchronized (s.store) {
            s.user(EMAIL).f.put("ovs", "1");
        }
        login();
        ListView list = openHome();
        // The failure is set after the home list has loaded, so only the token request for the
        // click fails, with 403 and the server's reason as its text.
        s.fail(403, "Die Videosprechstunde ist nicht freigeschaltet.", 1, "patient_api/v1/patients/ovs_token");
        clickRow(list, ListInfoOVS.class);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Die Videosprechstunde ist nicht freigeschaltet."));
        // The refusal shows the server's reason in a dialog and starts no browser.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The message of the alert shown last. */
    static String alert() {
        // Throws if no alert dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
