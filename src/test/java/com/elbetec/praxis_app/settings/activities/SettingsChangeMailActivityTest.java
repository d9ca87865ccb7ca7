/*
 * Tests the e-mail change screen against the test backend. change fills the two inputs (new
 * address, then current password), presses the last green button and waits past the progress
 * dialog for the answer's alert, whose text each test compares. Afterwards the backend's user
 * record shows whether pending-email was stored, and shown collects every text except the inputs
 * to tell whether the screen turned to its sent state. The last test keeps an ActivityController
 * so it can destroy the screen while the answer is still waiting.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.ui.GreenButton;
import de.monks.libs.layout.ClickableCaptionBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changing the e-mail address with the current password, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsChangeMailActivityTest {

    /** Types the new address and the password and presses "change e-mail"; returns the dialog's text. */
    private static String change(SettingsChangeMailActivity screen, String email, String password) {
        // The first EditText is taken as the new address and the second as the password, following
        // their order in the view tree.
        List<EditText> inputs = TestViews.find(screen.getWindow().getDecorView(), EditText.class);
        inputs.get(0).setText(email);
        inputs.get(1).setText(password);
        sendButton(screen).performClick();
        // the progress dialog comes first
        TestViews.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The wait ends once the latest dialog is no longer the ProgressDialog. Reading it earlier
        // would return the progress dialog's message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** The button that sends the change request, the last one on the screen. */
    private static GreenButton sendButton(SettingsChangeMailActivity screen) {
        // The send button is the last GreenButton in find's order, so a green button added after
        // it would be the one clicked.
        List<GreenButton> buttons = TestViews.find(screen.getWindow().getDecorView(), GreenButton.class);
        return buttons.get(buttons.size() - 1);
    }

    /** The texts the screen shows, without its inputs. */
    private static String shown(SettingsChangeMailActivity screen) {
        // One line per TextView. EditText extends TextView, so inputs are left out explicitly;
        // otherwise a typed address alone would satisfy the contains checks.
        StringBuilder b = new StringBuilder();
        for (TextView t : TestViews.find(screen.getWindow().getDecorView(), TextView.class)) {
            if (!(t instanceof EditText)) b.append(t.getText()).append('\n');
        }
        return b.toString();
    }

    @Test
    public void theNewAddressReachesTheServer() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        SettingsChangeMailActivity screen = Robolectric.buildActivity(SettingsChangeMailActivity.class).setup().get();

        // The confirmation names the new address, and the server stores it under pending-email.
        assertEquals("Eine Bestätigungs-E-Mail wurde an neu@example.org gesendet.", change(screen, "neu@example.org", TestViews.PASSWORD));
        assertEquals("neu@example.org", s.user(TestViews.EMAIL).f.get("pending-email"));
        // Passing shown(screen) as the message makes a failure print the screen's texts.
        assertTrue(shown(screen), shown(screen).contains("neu@example.org"));

        // "Ich habe keine E-Mail erhalten" shows under the button and leaves the sent state
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Idling lets the dismissal and the following layout run before the positions are read.
        ShadowLooper.idleMainLooper();
        View send = sendButton(screen);
        ClickableCaptionBox link = TestViews.find(screen.getWindow().getDecorView(), ClickableCaptionBox.class).stream()
                .filter(b -> TestViews.texts(b).contains("Ich habe keine E-Mail erhalten")).findFirst().get();
        // getLocationOnScreen fills [x, y]. The link counts as below the button when its top
        // (index 1) is at or past the button's top plus its height.
        int[] sendAt = new int[2], linkAt = new int[2];
        send.getLocationOnScreen(sendAt);
        link.getLocationOnScreen(linkAt);
        // Shown, with a real height, and under the button: a view can be shown and still have zero
        // height, so both are checked.
        assertTrue(TestViews.texts(link), link.isShown() && link.getHeight() > 0 && linkAt[1] >= sendAt[1] + send.getHeight());
        // The click must hide the link again, and a second change with another address must then
        // go through on the same screen.
        link.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(link.isShown() && link.getHeight() > 0);
        assertEquals("Eine Bestätigungs-E-Mail wurde an zweite@example.org gesendet.", change(screen, "zweite@example.org", TestViews.PASSWORD));
        assertEquals("zweite@example.org", s.user(TestViews.EMAIL).f.get("pending-email"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        SettingsChangeMailActivity screen = Robolectric.buildActivity(SettingsChangeMailActivity.class).setup().get();

        assertEquals("Das aktuelle Passwort ist falsch.", change(screen, "neu@example.org", "falsch123"));
        // The pending address must be absent or empty after a refused password.
        assertEquals("", s.user(TestViews.EMAIL).f.getOrDefault("pending-email", ""));
        // the screen does not turn to "mail sent"
        assertFalse(shown(screen), shown(screen).contains("neu@example.org"));
    }

    @Test
    public void leavingTheScreenWhileTheChangeRunsShowsNoDialogAfterwards() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        // A controller rather than the activity is kept, so that pause, stop and destroy can be
        // driven below.
        ActivityController<SettingsChangeMailActivity> controller = Robolectric.buildActivity(SettingsChangeMailActivity.class).setup();
        List<EditText> inputs = TestViews.find(controller.get().getWindow().getDecorView(), EditText.class);
        inputs.get(0).setText("neu@example.org");
        inputs.get(1).setText(TestViews.PASSWORD);
        sendButton(controller.get()).performClick();
        // The progress dialog appears right on the click, before any answer; the final check
        // compares against this instance.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // the request reaches the server; its answer waits on the main looper, which is not run
        for (int i = 0; i < 6000 && TestViews.count(s, "POST", "login_data") == 0; i++) Thread.sleep(10);
        // The loop polls up to 6000 times every 10 ms, about 60 s, for the POST to login_data. The
        // screen is then torn down while the answer is still queued.
        controller.pause().stop().destroy();

        // The main looper runs for up to 2 s; the wait ends early only if a newer dialog appears,
        // which the next assertion then rejects.
        long end = System.currentTimeMillis() + 2000;
        TestViews.idleUntil(() -> System.currentTimeMillis() > end || ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        // The change itself still reached the server; only the screen's reaction is gone after
        // destroy.
        assertEquals("neu@example.org", s.user(TestViews.EMAIL).f.get("pending-email"));
    }
}
