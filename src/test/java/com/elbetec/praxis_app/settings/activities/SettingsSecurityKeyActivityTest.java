/*
 * Tests the security-key screens against the test backend and the KeystoreService from the
 * ServiceLocator, whose subject state the tests poll with idleUntil. Buttons are found by caption
 * through button. Two tests put on the server a keystore encrypted with a key the device does not
 * hold, which brings the service to CANNOTDECRYPT. One of them then creates a new key; the other
 * types the matching key on the manual input screen.
 */
package com.elbetec.praxis_app.settings.activities;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import backend.BackendServer;

import codec.Base64Codec;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;

import common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The security-key screen: the key as QR code and text, and taking over another device's key by typing it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSecurityKeyActivityTest {

    /**
     * The app's own service instance: secureKey and the subject are read straight from it.
     */
    private static KeystoreService keystore() {
        return ServiceLocator.getInstance().get(KeystoreService.class);
    }

    private static GreenButton button(View root, String caption) {
        for (GreenButton b : TestViews.find(root, GreenButton.class)) {
            // A substring match on the button's texts, so the first green button whose texts
            // contain the caption wins.
            if (TestViews.texts(b).contains(caption)) return b;
        }
        // Fails the test with the caption if no green button carries it.
        throw new AssertionError("no button " + caption);
    }

    @Test
    public void showsTheKeyAsQrCodeAndText() throws Exception {
        TestViews.server();
        TestViews.login();
        // The screen is built only once the keystore can be used, so a key exists to be shown.
        TestViews.idleUntil(() -> keystore().getSubject().getValue().canBeUsed());

        SettingsSecurityKeyActivity screen = Robolectric.buildActivity(SettingsSecurityKeyActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();

        assertNotNull(TestViews.first(screen, ImageView.class).getDrawable());
        // The key appears on the screen in Base64Codec's encoding.
        assertTrue(TestViews.texts(root).contains(Base64Codec.encode(keystore().secureKey)));
    }

    @Test
    public void rightAfterTheFirstLoginTheKeyIsMailedAndANewOneReplacesTheJournals() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        // The key is taken before anything changes, to compare it with the mailed copy and later
        // with its replacement.
        byte[] key = TestViews.securityKey();

        SettingsSecurityKeyActivity screen = Robolectric.buildActivity(SettingsSecurityKeyActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        button(root, "Schlüssel per E-Mail senden").performClick();
        TestViews.idleUntil(() -> !s.user(TestViews.EMAIL).securityKeys.isEmpty());
        // Mailing shows on the server as an entry in securityKeys; the first entry must be the
        // current key, encoded.
        assertEquals(Base64Codec.encode(key), s.user(TestViews.EMAIL).securityKeys.get(0));

        synchronized (s.store) {
            // The server's keystore becomes {} encrypted with a freshly generated key, plus a
            // current timestamp, so the device key cannot open it.
            s.user(TestViews.EMAIL).settings.put("keystore", new String[]{Base64Codec.encrypt("{}", Base64Codec.generateKey()).getEncoded(), DateHelper.formatAsTS(new Date())});
        }
        // Runs the remote check now instead of waiting for the service to do it.
        TestViews.await(keystore().checkRemoteStatusRX());
        TestViews.idleUntil(() -> keystore().getSubject().getValue().state == KeystoreService.State.CANNOTDECRYPT);
        button(root, "Neuen Schlüssel erstellen").performClick();
        // Confirms the warning. The wait then counts exactly one POST to journals/destroy_all and
        // needs the keystore usable again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestViews.idleUntil(() -> TestViews.count(s, "POST", "journals/destroy_all") == 1 && keystore().getSubject().getValue().canBeUsed());
        // The usable key must differ from the one held before.
        assertFalse(Arrays.equals(key, keystore().secureKey));
    }

    @Test
    public void anotherDevicesKeyIsTypedInStoredAndAnnounced() throws Exception {
        BackendServer s = TestViews.server();
        byte[] other = Base64Codec.generateKey();
        synchronized (s.store) {
            // other is the second device's key; the server keystore is encrypted with it before
            // login, so logging in ends in CANNOTDECRYPT.
            s.user(TestViews.EMAIL).settings.put("keystore", new String[]{Base64Codec.encrypt("{}", other).getEncoded(), DateHelper.formatAsTS(new Date())});
        }
        // Subscribed before login so no message is missed; a CopyOnWriteArrayList lets the
        // subscription add while the test iterates.
        List<AppMessageEvent> events = new CopyOnWriteArrayList<>();
        ServiceLocator.getInstance().get(AppMessageService.class).getSubject().subscribe(events::add);
        TestViews.login();
        TestViews.idleUntil(() -> keystore().getSubject().getValue().state == KeystoreService.State.CANNOTDECRYPT);

        SettingsSecurityKeyActivity screen = Robolectric.buildActivity(SettingsSecurityKeyActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        assertTrue(TestViews.texts(root).contains("Mit dem Schlüssel dieses Geräts lassen sich Ihre Daten nicht entschlüsseln."));
        button(root, "Schlüssel eingeben").performClick();
        SettingsSecurityKeyManualInputActivity input = Robolectric.buildActivity(SettingsSecurityKeyManualInputActivity.class, TestViews.nextStarted()).setup().get();
        EditText text = TestViews.first(input, EditText.class);
        View useKey = button(input.getWindow().getDecorView(), "Schlüssel verwenden");

        // Text that is not a key is refused by toast, and the input screen stays open.
        text.setText("kein Schlüssel");
        useKey.performClick();
        assertEquals("Dieser Schlüssel ist ungültig.", ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());

        text.setText(Base64Codec.encode(other));
        // The encoded form of other is accepted right away: the screen finishes and the service
        // now holds that key.
        useKey.performClick();
        assertTrue(input.isFinishing());
        assertTrue(Arrays.equals(other, keystore().secureKey));
        boolean announced = false;
        // |= over all events, so neither their order nor any other messages matter.
        for (AppMessageEvent e : events) announced |= "security_key_scanned".equals(e.message);
        assertTrue(announced);
        // the check with the server now opens the keystore, and the screen shows the new key
        TestViews.idleUntil(() -> TestViews.texts(root).contains(Base64Codec.encode(other)));
    }
}
