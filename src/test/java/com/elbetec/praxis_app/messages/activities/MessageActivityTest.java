/*
 * Drives MessageActivity end to end against the BackendServer after a real login, opening it
 * either by local uid, as the messages tab does, or by server id under "message_id", as a push
 * does. Each test starts with LoggedIn.start(), so the seed messages are already stored locally.
 * The helpers then read three sides: the server's Store under its lock, the app database through
 * MessageDao, and private view nodes through reflection. Calendar tests register
 * TestCalendarProvider first. Timeout tests swap the Rx computation scheduler for a TestScheduler
 * and restore it in finally.
 */
package com.elbetec.praxis_app.messages.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.ListView;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.MessageDao;
import com.elbetec.praxis_app.messages.LoggedIn;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.model.MessageModel;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;
import com.elbetec.praxis_app.studies.controller.FormOverviewController;
import com.elbetec.praxis_app.ui.YTextIconButton;

import common.ServiceLocator;
import common.Strings;
import de.monks.libs.layout.ClickableCaptionBox;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The message screen, opened as the messages tab and a push open it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * Server of the running test, assigned by each test's LoggedIn.start(). notification() and
     * sent() read its store and requests, so calling them before that assignment throws.
     */
    private BackendServer s;

    /**
     * Returns the live server-side object, not a copy, so later reads of its fields still need the
     * store lock. A name missing from the seed fails with an AssertionError carrying that name.
     */
    private Store.Notification notification(String name) {
        synchronized (s.store) {
            for (Store.Notification n : s.user(TestViews.EMAIL).notifications) if (n.name.equals(name)) return n;
        }
        throw new AssertionError(name);
    }

    /**
     * Looks the message up in the app database by name.
     * pushOpenedMessageNotYetStoredIsFetchedAndShown relies on it returning null when no row
     * matches.
     */
    private static Message local(String name) {
        return DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Name.eq(name)).unique();
    }

    /** Opens a stored message as the messages tab does. */
    private static MessageActivity open(Message m) {
        // The extra carries the local uid. A push open passes the server id under "message_id"
        // instead, as in the push tests below.
        return open(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra(MessageActivity.EXTRAS_MESSAGE_ID, m.uid));
    }

    private static MessageActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume. Idling the main looper
        // afterwards runs whatever the screen posted while loading.
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Reads a private LayoutNode field by name. Renaming that field in MessageActivity breaks
     * these tests only at run time.
     */
    private static LayoutNode node(MessageActivity a, String field) {
        return ReflectionHelpers.getField(a, field);
    }

    private static String shownName(MessageActivity a) {
        return ReflectionHelpers.<LabelView>getField(a, "nameLbl").getText();
    }

    /** The texts of the dialog shown last, or "" when it is closed. */
    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or it was dismissed, so every contains() check on a
        // closed dialog is simply false.
        return d != null && d.isShowing() ? TestViews.texts(d.getWindow().getDecorView()) : "";
    }

    private static TestCalendarProvider calendar(String... names) {
        // Both calendar permissions are granted before the provider is registered, so the app can
        // query and insert events without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        TestCalendarProvider calendar = Robolectric.setupContentProvider(TestCalendarProvider.class, CalendarContract.AUTHORITY);
        // Ids are 1-based strings in argument order. For example, calendar("Familie", "Arbeit")
        // gives {"1","Familie"} and {"2","Arbeit"}, which is why one test expects CALENDAR_ID "1"
        // and the chooser test expects "2".
        for (int i = 0; i < names.length; i++) calendar.calendars.add(new String[]{"" + (i + 1), names[i]});
        return calendar;
    }

    // ----- the jobs

    @Test
    public void confirmingWithChosenAnswerSendsItAndShowsConfirmation() throws Exception {
        s = LoggedIn.start();
        MessageActivity a = open(local("Grippeimpfung für Mia?"));
        List<YTextIconButton> answers = TestViews.find(node(a, "radioGroup").view, YTextIconButton.class);
        // The seed question offers three answers. The one at index 1 is the one the server must
        // record as "Nein, danke".
        assertEquals(3, answers.size());
        answers.get(1).performClick();
        node(a, "confirmButton").view.performClick();
        // The confirmation dialog appears only after the server has answered, so waiting for it
        // also orders the store reads below after the PUT.
        TestViews.idleUntil(() -> dialog().contains(Strings.get("message_check_title")));
        Store.Notification n = notification("Grippeimpfung für Mia?");
        synchronized (s.store) {
            assertTrue(n.confirmed);
            assertEquals("Nein, danke", n.answer);
        }
        assertTrue(node(a, "confirmButton").isHidden());
        assertTrue(local("Grippeimpfung für Mia?").isConfirmed);
    }

    @Test
    public void appointmentIsAddedToCalendarAndShownAsSaved() throws Exception {
        s = LoggedIn.start();
        TestCalendarProvider calendar = calendar("Familie");
        Store.Notification n = notification("Termin zur U8");
        synchronized (s.store) {
            // Confirming on the server and then reloading turns the local copy into a confirmed
            // appointment. Its button then offers the calendar instead of an answer.
            n.confirmed = true;
        }
        TestViews.await(ServiceLocator.getInstance().get(MessageSource.class).reloadRemotelyRX(false));
        MessageActivity a = open(local("Termin zur U8"));
        assertEquals(Strings.get("add_to_local_calendar") + "\n", TestViews.texts(node(a, "confirmButton").view));
        node(a, "confirmButton").view.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(dialog().contains(Strings.get("termin_insert_success")));
        assertEquals(1, calendar.events.size());
        ContentValues event = calendar.events.get(0);
        assertEquals("1", event.getAsString(CalendarContract.Events.CALENDAR_ID));
        assertEquals("Termin zur U8", event.getAsString(CalendarContract.Events.TITLE));
        // DTSTART is compared at minute precision. For example, an appointment at 90061000 ms is
        // expected as 90061000 / 60000 * 60000 = 90060000.
        assertEquals(n.appointment.getTime() / 60000 * 60000, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals("saved", new MessageModel().getCalendarStatus(a.message, a));
        assertTrue(node(a, "confirmButton").isHidden());

        // the event deleted in the calendar: the screen offers to add it again
        calendar.events.clear();
        // A freshly opened screen asks the provider again. With the event list empty the instance
        // search finds nothing, so the add button is shown once more.
        assertFalse(node(open(local("Termin zur U8")), "confirmButton").isHidden());
    }

    @Test
    public void goToActionOpensTheScreenItNames() throws Exception {
        s = LoggedIn.start();
        MessageActivity a = open(local("Bitte prüfen Sie Ihre Angaben"));
        assertTrue(node(a, "confirmButton").isHidden());
        node(a, "participateButton").view.performClick();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsPersonalDataActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("pa_due_date_needs_to_be_added", false));
        assertTrue(a.isFinishing());
        Store.Notification n = notification("Bitte prüfen Sie Ihre Angaben");
        // The answer reaches the server after the activity has already finished, so the test polls
        // the flag under the store lock.
        TestViews.idleUntil(() -> {
            synchronized (s.store) {
                return n.confirmed;
            }
        });
        assertEquals("click_on_participate", n.answer);
    }

    @Test
    public void studyGoToOpensTheFormOverview() throws Exception {
        s = LoggedIn.start();
        Store.Notification n = notification("Bitte prüfen Sie Ihre Angaben");
        synchronized (s.store) {
            // The action JSON carries the study, child and template ids that the started intent
            // must pass on as extras.
            n.confirmText = "{\"action\":\"go_directly_to_study\",\"android_tg\":\"\",\"study_id\":7,\"kid_id\":4201,\"template_id\":3}";
        }
        TestViews.await(ServiceLocator.getInstance().get(MessageSource.class).reloadRemotelyRX(false));
        MessageActivity a = open(local("Bitte prüfen Sie Ihre Angaben"));
        assertEquals("Zum Fragebogen", TestViews.texts(node(a, "participateButton").view).trim());
        node(a, "participateButton").view.performClick();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FormOverviewController.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("study_id", 0));
        assertEquals(4201L, next.getLongExtra("kid_id", 0));
        assertEquals(3L, next.getLongExtra("template_id", 0));
    }

    @Test
    public void attachmentOpensItsFileFromServer() throws Exception {
        s = LoggedIn.start();
        MessageActivity a = open(local("Befund der Blutuntersuchung"));
        List<ClickableCaptionBox> files = TestViews.find(node(a, "attachmentsBox").view, ClickableCaptionBox.class);
        assertEquals(1, files.size());
        files.get(0).performClick();

        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Opens the intent's URI over HTTP, so the BackendServer itself serves the attachment. The
        // check reads only its first four bytes.
        HttpURLConnection file = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
        assertEquals(200, file.getResponseCode());
        try (InputStream in = file.getInputStream()) {
            assertEquals("%PDF", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
        }
    }

    // ----- rules and error paths

    @Test
    public void confirmWithoutChosenAnswerAsksForOneAndSendsNothing() throws Exception {
        s = LoggedIn.start();
        MessageActivity a = open(local("Grippeimpfung für Mia?"));
        node(a, "confirmButton").view.performClick();
        ShadowLooper.idleMainLooper();
        // Without a chosen answer the screen only shows this hint. sent() then proves that no
        // confirm PUT reached the server.
        assertTrue(dialog().contains("Bitte wählen Sie eine Antwortmöglichkeit aus"));
        assertFalse(sent("confirmed"));
    }

    @Test
    public void confirmOfflineTellsSoAndSendsNothing() throws Exception {
        s = LoggedIn.start();
        MessageActivity a = open(local("Grippeimpfung für Mia?"));
        // Going offline after the screen has loaded leaves the message shown while the confirm
        // request cannot be made.
        TestViews.goOffline();
        TestViews.find(node(a, "radioGroup").view, YTextIconButton.class).get(0).performClick();
        node(a, "confirmButton").view.performClick();
        TestViews.idleUntil(() -> Strings.get("error_no_internet_connection").equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper();
        // Both the check dialog and the progress dialog must be closed after the offline toast,
        // and the confirm button stays visible for a retry.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(sent("confirmed"));
        assertFalse(node(a, "confirmButton").isHidden());
    }

    @Test
    public void goToActionThisVersionLacksOffersUpdate() throws Exception {
        s = LoggedIn.start();
        Store.Notification n = notification("Bitte prüfen Sie Ihre Angaben");
        synchronized (s.store) {
            // The test expects this action to produce the update dialog rather than open a screen.
            n.confirmText = "{\"action\":\"go_directly_to_voucher\",\"android_tg\":\"vouchers.VoucherActivity\"}";
        }
        TestViews.await(ServiceLocator.getInstance().get(MessageSource.class).reloadRemotelyRX(false));
        MessageActivity a = open(local("Bitte prüfen Sie Ihre Angaben"));
        node(a, "participateButton").view.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(dialog().contains(Strings.get("update_required_message")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(a).getNextStartedActivity();
        // The positive button opens the store page built from the app's own package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + a.getPackageName(), store.getDataString());
    }

    @Test
    public void withSeveralCalendarsTheChosenOneGetsTheAppointment() throws Exception {
        s = LoggedIn.start();
        TestCalendarProvider calendar = calendar("Familie", "Arbeit");
        Store.Notification n = notification("Termin zur U8");
        synchronized (s.store) {
            n.confirmed = true;
        }
        TestViews.await(ServiceLocator.getInstance().get(MessageSource.class).reloadRemotelyRX(false));
        MessageActivity a = open(local("Termin zur U8"));
        node(a, "confirmButton").view.performClick();
        // With two calendars, the click opens the chooser lightbox and inserts nothing yet.
        assertFalse(node(a, "lightbox").isHidden());
        assertTrue(calendar.events.isEmpty());

        ListView calendars = (ListView) node(a, "lightboxTableLo").view;
        assertEquals(2, calendars.getAdapter().getCount());
        // Position 1 is the second calendar, which calendar() gave id "2".
        calendars.performItemClick(calendars.getAdapter().getView(1, null, calendars), 1, 1);
        // Idling for 300 ms also runs the delayed work that hides the lightbox after the insert.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(node(a, "lightbox").isHidden());
        assertEquals(1, calendar.events.size());
        assertEquals("2", calendar.events.get(0).getAsString(CalendarContract.Events.CALENDAR_ID));
    }

    @Test
    public void pushOpenedMessageNotYetStoredIsFetchedAndShown() throws Exception {
        s = LoggedIn.start();
        Store.Notification n;
        synchronized (s.store) {
            // The notification is created after the login sync, so the app has no local copy of
            // it, as the next assertion checks.
            n = s.notify(s.user(TestViews.EMAIL), null, "Praxis geschlossen", "Am Freitag bleibt die Praxis geschlossen.");
        }
        assertNull(local("Praxis geschlossen"));
        MessageActivity a = open(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("message_id", n.id));
        TestViews.idleUntil(() -> "Praxis geschlossen".equals(shownName(a)));
        TestViews.idleUntil(() -> {
            synchronized (s.store) {
                return n.read;
            }
        });
    }

    @Test
    public void waitForUnknownMessageOffersToGoOnThenGivesUp() throws Exception {
        s = LoggedIn.start();
        TestScheduler clock = new TestScheduler();
        // Every computation-scheduler timer now runs on this clock, so the wait and give-up
        // timeouts fire only when advanceTimeBy moves it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            MessageActivity a = open(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("message_id", 999999L));
            // Four seconds on the clock brings up the wait dialog, and sixty more bring up the
            // cannot-be-loaded dialog.
            clock.advanceTimeBy(4, TimeUnit.SECONDS);
            TestViews.idleUntil(() -> dialog().contains(Strings.get("msg_need_wait")));
            clock.advanceTimeBy(60, TimeUnit.SECONDS);
            TestViews.idleUntil(() -> dialog().contains(Strings.get("msg_cannot_be_loaded")));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(a.isFinishing());
        } finally {
            // Resetting the handler in finally keeps later tests on the real computation scheduler
            // even when an assertion fails.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    /**
     * True if any recorded request is a PUT whose "property" parameter equals the given name. The
     * check is not limited to one notification.
     */
    private boolean sent(String property) {
        synchronized (s.requests) {
            return s.requests.stream().anyMatch(r -> r.method.equals("PUT") && property.equals(r.p("property")));
        }
    }
}
