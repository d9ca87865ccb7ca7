/*
 * Feeds pushes into GcmMessagingService under Robolectric and checks what each payload kind leads
 * to: backend requests to the test server, the posted notification and the screen its tap opens,
 * app events, the video-call service and its heads-up notification, and the handling of new
 * registration tokens. Several tests start the test server and log in first. Pushes are mostly
 * built by push and handed to a newly set-up service by deliver. The results are read back through
 * the shadowed NotificationManager and the saved intents of each notification's PendingIntent.
 */
package com.elbetec.praxis_app.core.firebase;

import static com.elbetec.praxis_app.TestViews.count;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import backend.BackendServer;
import backend.Store;
import backend.TestBackend;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.messages.LoggedIn;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.therapies.activities.TherapyNotificationListActivity;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.utils.HeadsUpNotificationActionReceiver;
import com.elbetec.praxis_app.utils.HeadsUpNotificationService;
import com.google.firebase.messaging.RemoteMessage;

import de.monks.libs.layout.LabelView;

import common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import storage.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as the practice's server sends them, delivered to the messaging service, and what each kind leads to. */
@RunWith(RobolectricTestRunner.class)
public class GcmMessagingServiceTest {

    /**
     * google.sent_time carries sentAt in milliseconds, and data is read as alternating keys and
     * values, so an odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static RemoteMessage push(long sentAt, String... data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("praxis@fcm.googleapis.com")
                .addData("google.sent_time", String.valueOf(sentAt));
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        return b.build();
    }

    private static void deliver(RemoteMessage m) {
        // Each delivery goes to a newly created service instance, so nothing on the service object
        // itself carries over between pushes.
        Robolectric.setupService(GcmMessagingService.class).onMessageReceived(m);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The screen a tap on the notification opens (TaskStackBuilder puts its parents before it). */
    private static Intent opens(Notification n) {
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void messagePushForKidIsMarkedReceivedAndOpensTheMessage() throws Exception {
        BackendServer s = LoggedIn.start();
        Store.Notification n;
        // The store is read and changed under its own lock, here and wherever these tests touch
        // it.
        synchronized (s.store) {
            Store.User u = s.user(TestViews.EMAIL);
            n = s.notify(u, u.kid("4201"), "Impferinnerung", "Die Auffrischung für Mia ist fällig.");
        }
        GcmMessagingService service = Robolectric.buildService(GcmMessagingService.class).create().get();
        // Built inline, without google.sent_time; the id is that of the stored notification, so
        // the report the service sends back marks this very notification as pushed.
        service.onMessageReceived(new RemoteMessage.Builder("praxis").addData("id", "" + n.id).addData("kid_id", "4201").addData("message", n.name).build());

        // The report goes out asynchronously, so the test waits until the store flags the
        // notification.
        TestViews.idleUntil(() -> {
            synchronized (s.store) {
                return n.pushed;
            }
        });
        // The report must carry property=pushed and the kid id from the payload.
        assertTrue(s.requests.stream().anyMatch(r -> r.p("property").equals("pushed") && r.p("kid_id").equals("4201")));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only this push has posted a notification, so the first one is its own.
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());

        // Opening the activity with the tap's intent must, once loaded, show the notification's
        // name in its name label.
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        TestViews.idleUntil(() -> n.name.equals(ReflectionHelpers.<LabelView>getField(a, "nameLbl").getText()));
    }

    @Test
    public void aTherapyPushOpensTheFeedWithThatTherapyFirstUntilTheLogoutWipe() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        Store.User u = s.user(TestViews.EMAIL);
        s.therapy(u, "7", "Neue Übung: Kniebeugen 3x10");
        s.therapy(u, "7", "Bitte morgens dehnen");
        s.therapy(u, "8", "Termin zur Kontrolle");

        // A therapy push names its treatment by treatment_id; treatment 7 is the one with two
        // entries.
        deliver(push(System.currentTimeMillis(), "treatment_id", "7", "message", "Neue Übung"));

        // 100500 is the id that the non-call notifications checked in this class are read under.
        Intent tap = opens(shadowOf(notifications()).getNotification(100500));
        ListView list = TestViews.first(Robolectric.buildActivity(TherapyNotificationListActivity.class, tap).setup().get(), ListView.class);
        // The feed loads asynchronously, so the test waits for the entry expected last before
        // reading the order.
        TestViews.idleUntil(() -> TestViews.texts(TestViews.layOut(list)).contains("Termin zur Kontrolle"));
        String shown = TestViews.texts(list);
        // Both entries of treatment 7 must come before treatment 8's, and within 7 the later-added
        // entry comes first.
        assertTrue(shown, shown.indexOf("Bitte morgens dehnen") < shown.indexOf("Neue Übung: Kniebeugen 3x10")
                && shown.indexOf("Neue Übung: Kniebeugen 3x10") < shown.indexOf("Termin zur Kontrolle"));

        // Logging out wipes app state, so the therapy feed held by the ServiceLocator must be
        // empty afterwards.
        MyApplication.instance.clear();
        assertTrue(ServiceLocator.getInstance().get(TherapyFeed.class).getEntries().isEmpty());
    }

    @Test
    public void aChatPushReloadsTheChatAndNotifiesUnlessTheChatIsOpen() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        List<AppMessageEvent> events = TestViews.events();
        // Cleared so the chat reload counts below start with this push's requests.
        s.requests.clear();

        deliver(push(System.currentTimeMillis(), "chat_id", "9", "message", "Antwort der Praxis"));

        // A chat push triggers a GET of the chats, and the notification is checked only after that
        // request has arrived.
        TestViews.idleUntil(() -> count(s, "GET", "patient_api/v1/chats") > 0);
        Intent tap = opens(shadowOf(notifications()).getNotification(100500));
        assertEquals(TabActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens TabActivity on its chat tab through the tab_to_open extra.
        assertEquals("chat", tap.getStringExtra("tab_to_open"));

        // With the first notification cancelled and the chat marked visible, a second push must
        // still reload the chats but post no notification, only the chat_push_received event.
        notifications().cancelAll();
        MyApplication.instance.isChatVisible = true;
        deliver(push(System.currentTimeMillis(), "chat_id", "10", "message", "Noch eine Antwort"));

        TestViews.idleUntil(() -> count(s, "GET", "patient_api/v1/chats") > 1);
        assertNull(shadowOf(notifications()).getNotification(100500));
        assertTrue(TestViews.posted(events, "chat", "chat_push_received"));
    }

    @Test
    public void notificationsAccumulateUntilTheirScreenIsOpened() throws Exception {
        // logged in, so no request of the pushes asks the user to log in again
        TestViews.server();
        TestViews.login();
        deliver(push(System.currentTimeMillis(), "chat_id", "1", "message", "Erste"));
        deliver(push(System.currentTimeMillis(), "chat_id", "2", "message", "Zweite"));

        // The two chat pushes merge into one notification under the same id, with a number of 2
        // and two text lines.
        Notification both = shadowOf(notifications()).getNotification(100500);
        assertEquals(2, both.number);
        assertEquals(2, both.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // Opening the screen from the merged notification's tap intent resets what has
        // accumulated.
        Robolectric.buildActivity(TabActivity.class, opens(both)).setup();
        // the chat is on screen now, so a message push shows the next notification
        deliver(push(System.currentTimeMillis(), "id", "3", "message", "Dritte"));
        // After the reset the next notification stands alone and carries no list of text lines.
        assertNull(shadowOf(notifications()).getNotification(100500).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void pushesWithoutAScreenToOpenShowNothing() throws Exception {
        TestBackend.start().reset();
        // An id that isn't a number leaves no screen to open, and with the video lobby marked
        // visible a call push rings nothing either.
        deliver(push(System.currentTimeMillis(), "id", "keine-zahl", "message", "Nachricht"));
        MyApplication.instance.isOVSLobbyVisible = true;
        deliver(push(System.currentTimeMillis(), "action", "video-call", "token", "123456"));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // No service start shows that the call push was dropped rather than rung.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aRecentVideoCallRingsAndAnOldOneLeavesAMissedCallText() throws Exception {
        TestViews.server();
        TestViews.login();

        // A call push sent just now starts HeadsUpNotificationService instead of posting a
        // notification itself.
        deliver(push(System.currentTimeMillis(), "action", "video-call", "token", "123456"));

        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeadsUpNotificationService.class.getName(), ring.getComponent().getClassName());
        // Starting the service by hand does what the system would do with the start intent, and
        // that posts the call notification.
        Robolectric.buildService(HeadsUpNotificationService.class, ring).create().startCommand(0, 1);
        Notification call = shadowOf(notifications()).getNotification(HeadsUpNotificationService.VS_NOTIFICATION_ID);
        assertEquals(3, call.actions.length);
        assertEquals("Ablehnen", call.actions[0].title.toString());
        assertTrue(call.fullScreenIntent != null);

        // Firing the saved intent of the first action, the decline, must take the call
        // notification down.
        new HeadsUpNotificationActionReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(call.actions[0].actionIntent).getSavedIntent());
        assertNull(shadowOf(notifications()).getNotification(HeadsUpNotificationService.VS_NOTIFICATION_ID));

        // Sent 120000 ms, two minutes, before now: too old to ring, so no service starts and a
        // missed-call text is posted instead.
        deliver(push(System.currentTimeMillis() - 120000, "action", "video-call", "token", "654321"));

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Notification missed = shadowOf(notifications()).getNotification(100500);
        assertTrue(missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("VIDEOSPRECHSTUNDE"));
    }

    @Test
    public void aCallServiceStartWithoutThePayloadShowsNoCall() {
        // Only the action extra and no call data, so the service has nothing to show.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HeadsUpNotificationService.class).putExtra("action", "video-call");

        Robolectric.buildService(HeadsUpNotificationService.class, start).create().startCommand(0, 1);

        assertNull(shadowOf(notifications()).getNotification(HeadsUpNotificationService.VS_NOTIFICATION_ID));
    }

    @Test
    public void aNewTokenIsUploadedOnceWhenLoggedIn() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        GcmMessagingService service = Robolectric.setupService(GcmMessagingService.class);

        // The same token arrives twice but must be uploaded once; the wait ends when GcmManager
        // reports it as sent.
        service.onNewToken("token-1");
        service.onNewToken("token-1");

        TestViews.idleUntil(() -> GcmManager.getInstance().isRegistrationSentToServer());
        int uploads = 0;
        // requests is locked while it is walked; an upload is a mobiles request carrying the token
        // as mobile[mobile_token].
        synchronized (s.requests) {
            for (BackendServer.Req r : s.requests) if (r.path.endsWith("mobiles") && r.p("mobile[mobile_token]").equals("token-1")) uploads++;
        }
        assertEquals(1, uploads);
        assertEquals("token-1", AccountInfo.getInstance().getRegistrationId());
    }

    @Test
    public void aNewTokenIsOnlyKeptWhenLoggedOut() throws Exception {
        BackendServer s = TestBackend.start();
        s.reset();

        Robolectric.setupService(GcmMessagingService.class).onNewToken("token-2");
        // Nothing finishes that the test could wait for, so it idles a fixed second to give any
        // upload time to appear.
        long end = System.currentTimeMillis() + 1000;
        TestViews.idleUntil(() -> System.currentTimeMillis() > end);

        // The token is kept in preferences under TOKEN_TAG, and no request reaches the server.
        assertEquals("token-2", PreferenceStore.getPreferences().getString(GcmMessagingService.TOKEN_TAG, ""));
        assertEquals(0, s.requests.size());
    }
}
