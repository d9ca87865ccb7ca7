package com.elbetec.praxis_app.core.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import backend.BackendServer;
import backend.TestBackend;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.TestApp;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.utils.HeadsUpNotificationActionReceiver;
import com.elbetec.praxis_app.utils.HeadsUpNotificationService;
import com.google.firebase.messaging.RemoteMessage;

import common.ServiceLocator;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import storage.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes delivered to the messaging service and what each kind leads to. */
@RunWith(RobolectricTestRunner.class)
public class GcmMessagingServiceTest {

    @BeforeClass
    public static void freshProcess() throws Exception {
        TestApp.forget();
    }

    @After
    public void forget() throws Exception {
        TestApp.forget();
    }

    private static RemoteMessage push(long sentAt, String... data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("praxis@fcm.googleapis.com")
                .addData("google.sent_time", String.valueOf(sentAt));
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        return b.build();
    }

    private static void deliver(RemoteMessage m) {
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

    private static int count(BackendServer s, String method, String path) {
        int n = 0;
        synchronized (s.requests) {
            for (BackendServer.Req r : s.requests) if (r.method.equals(method) && r.path.endsWith(path)) n++;
        }
        return n;
    }

    @Test
    public void aMessagePushReloadsMarksReceivedAndNotifies() throws Exception {
        BackendServer s = TestApp.login();
        backend.Store.Notification n;
        synchronized (s.store) {
            n = s.notify(s.user(TestApp.EMAIL), null, "Impfung", "Bitte denken Sie an die Impfung");
        }
        long id = n.id;

        deliver(push(System.currentTimeMillis(), "id", String.valueOf(id), "message", "Neue Nachricht"));

        TestApp.until(() -> n.pushed, "marked as received");
        MessageSource messages = ServiceLocator.getInstance().get(MessageSource.class);
        TestApp.until(() -> {
            for (Message m : messages.loadAll()) if (m.message_id == id) return true;
            return false;
        }, "message reloaded");
        Notification shown = shadowOf(notifications()).getNotification(100500);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Neue Nachricht"));
        Intent tap = opens(shown);
        assertEquals(MessageActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(id, tap.getLongExtra("message_id", 0));
    }

    @Test
    public void aChatPushReloadsTheChatAndNotifiesUnlessTheChatIsOpen() throws Exception {
        BackendServer s = TestApp.login();
        List<AppMessageEvent> events = TestApp.events();
        s.requests.clear();

        deliver(push(System.currentTimeMillis(), "chat_id", "9", "message", "Antwort der Praxis"));

        TestApp.until(() -> count(s, "GET", "patient_api/v1/chats") > 0, "chat reloaded");
        Intent tap = opens(shadowOf(notifications()).getNotification(100500));
        assertEquals(TabActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("chat", tap.getStringExtra("tab_to_open"));

        notifications().cancelAll();
        MyApplication.instance.isChatVisible = true;
        deliver(push(System.currentTimeMillis(), "chat_id", "10", "message", "Noch eine Antwort"));

        TestApp.until(() -> count(s, "GET", "patient_api/v1/chats") > 1, "chat reloaded again");
        assertNull(shadowOf(notifications()).getNotification(100500));
        assertTrue(TestApp.posted(events, "chat", "chat_push_received"));
    }

    @Test
    public void aRecentVideoCallRingsAndAnOldOneLeavesAMissedCallText() throws Exception {
        TestApp.login();

        deliver(push(System.currentTimeMillis(), "action", "video-call", "token", "123456"));

        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeadsUpNotificationService.class.getName(), ring.getComponent().getClassName());
        Robolectric.buildService(HeadsUpNotificationService.class, ring).create().startCommand(0, 1);
        Notification call = shadowOf(notifications()).getNotification(HeadsUpNotificationService.VS_NOTIFICATION_ID);
        assertEquals(3, call.actions.length);
        assertEquals("Ablehnen", call.actions[0].title.toString());
        assertTrue(call.fullScreenIntent != null);

        new HeadsUpNotificationActionReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(call.actions[0].actionIntent).getSavedIntent());
        assertNull(shadowOf(notifications()).getNotification(HeadsUpNotificationService.VS_NOTIFICATION_ID));

        deliver(push(System.currentTimeMillis() - 120000, "action", "video-call", "token", "654321"));

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Notification missed = shadowOf(notifications()).getNotification(100500);
        assertTrue(missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("VIDEOSPRECHSTUNDE"));
    }

    @Test
    public void aNewTokenIsUploadedOnceWhenLoggedIn() throws Exception {
        BackendServer s = TestApp.login();
        GcmMessagingService service = Robolectric.setupService(GcmMessagingService.class);

        service.onNewToken("token-1");
        service.onNewToken("token-1");

        TestApp.until(() -> GcmManager.getInstance().isRegistrationSentToServer(), "token uploaded");
        int uploads = 0;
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
        long end = System.currentTimeMillis() + 1000;
        TestApp.until(() -> System.currentTimeMillis() > end, "a second");

        assertEquals("token-2", PreferenceStore.getPreferences().getString(GcmMessagingService.TOKEN_TAG, ""));
        assertEquals(0, s.requests.size());
    }
}
