/*
 * Walks registration as a user would: from LoginActivity's register link into RegisterActivity,
 * then to the SettingsPersonalDataActivity form that TabActivity-free flow starts, and submits it
 * against the BackendServer. Each step builds the next activity from the intent the previous one
 * started, read through TestViews.nextStarted(). The tests then check the created server user and
 * login state, or the dialog shown for an address already in use.
 */
package com.elbetec.praxis_app.register;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.settings.activities.PatientDataInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.monks.libs.layout.ClickableCaptionBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Registration from the login screen: practice, personal data, then the new account is logged in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /** From the login screen's register link to the personal data form, with the first practice of group 1. */
    private static SettingsPersonalDataActivity personalData() {
        // The login screen needs no server call to show its register link, so the server only has
        // to be started before the practice list loads.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (ClickableCaptionBox b : TestViews.find(login.getWindow().getDecorView(), ClickableCaptionBox.class)) {
            // Clicks every caption box whose text contains "Registrieren". This assumes only the
            // register link matches.
            if (TestViews.texts(b).contains("Registrieren")) b.performClick();
        }
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, TestViews.nextStarted()).setup().get();
        ListView doctors = TestViews.first(register, ListView.class);
        // The practice list loads from the server asynchronously, so the test waits for at least
        // one row before clicking.
        TestViews.idleUntil(() -> doctors.getAdapter().getCount() > 0);
        // The first practice is the one whose id the first test expects on the new user as "501".
        doctors.performItemClick(null, 0, 0);
        TestViews.first(register, GreenButton.class).performClick();

        Intent next = TestViews.nextStarted();
        // The form must be told it is part of registration, not a profile edit.
        assertTrue(next.getBooleanExtra("from_registration", false));
        return Robolectric.buildActivity(SettingsPersonalDataActivity.class, next).setup().get();
    }

    /** Fills the form (first name, last name, e-mail, phone, password twice, both boxes) and registers. */
    private static void register(SettingsPersonalDataActivity form, String email) {
        View root = form.getWindow().getDecorView();
        List<EditText> inputs = TestViews.find(root, EditText.class);
        // Values go to the EditTexts in view order: first name, last name, e-mail, phone, password
        // and its repeat. A form that reorders its fields breaks this mapping.
        String[] values = {"Ben", "Neumann", email, "0301234", "geheim123", "geheim123"};
        for (int i = 0; i < values.length; i++) inputs.get(i).setText(values[i]);
        // The click goes to each checkbox's parent row, so the row's own click handling ticks the
        // box.
        for (CheckBox box : TestViews.find(root, CheckBox.class)) ((View) box.getParent()).performClick();
        // The toolbar text button submits the form.
        TestViews.first(form, YToolbarTextButton.class).performClick();
    }

    @Test
    public void aNewPatientIsCreatedOnTheServerAndLoggedIn() throws Exception {
        BackendServer s = TestViews.server();
        SettingsPersonalDataActivity form = personalData();

        register(form, "ben@example.org");

        Intent next = TestViews.nextStarted();
        assertEquals(PatientDataInputActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AccountInfo.getInstance().isLoggedIn());
        // The last name the form sent must arrive in the server user's fields under "last-name".
        assertEquals("Neumann", s.user("ben@example.org").f.get("last-name"));
        assertEquals("501", s.user("ben@example.org").doctor);
    }

    @Test
    public void aTakenAddressOffersTheLogin() throws Exception {
        TestViews.server();
        SettingsPersonalDataActivity form = personalData();

        register(form, TestViews.EMAIL);

        // A progress dialog is shown while the request runs, so the wait skips it and stops at the
        // error dialog.
        TestViews.idleUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The e-mail is the seed user's, which the server already has, so the account is not
        // logged in.
        assertEquals("Diese E-Mail-Adresse ist bereits registriert. Bitte melden Sie sich an.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(AccountInfo.getInstance().isLoggedIn());
        ((TextView) dialog.findViewById(android.R.id.button1)).performClick();
        assertEquals(LoginActivity.class.getName(), TestViews.nextStarted().getComponent().getClassName());
    }
}
