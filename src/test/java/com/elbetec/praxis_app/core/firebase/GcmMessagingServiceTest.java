package com.elbetec.praxis_app.core.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.messages.LoggedIn;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.google.firebase.messaging.RemoteMessage;

import de.monks.libs.layout.LabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Pushes as the practice's server sends them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class GcmMessagingServiceTest {

    @Test
    public void messagePushForKidIsMarkedReceivedAndOpensTheMessage() throws Exception {
        BackendServer s = LoggedIn.start();
        Store.Notification n;
        synchronized (s.store) {
            Store.User u = s.user(TestViews.EMAIL);
            n = s.notify(u, u.kid("4201"), "Impferinnerung", "Die Auffrischung für Mia ist fällig.");
        }
        GcmMessagingService service = Robolectric.buildService(GcmMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("praxis").addData("id", "" + n.id).addData("kid_id", "4201").addData("message", n.name).build());

        TestViews.idleUntil(() -> {
            synchronized (s.store) {
                return n.pushed;
            }
        });
        assertTrue(s.requests.stream().anyMatch(r -> r.p("property").equals("pushed") && r.p("kid_id").equals("4201")));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());

        MessageActivity a = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        TestViews.idleUntil(() -> n.name.equals(ReflectionHelpers.<LabelView>getField(a, "nameLbl").getText()));
    }
}
