/*
 * Tests the personal data screen in its edit mode, after login, and in its registration mode,
 * started with from_registration set. save, dialog and pickInsurance are package-level helpers
 * that SettingsPatientsActivityTest uses too: save presses the toolbar text button, dialog reads
 * the latest alert's message, and pickInsurance plays the list-picker round trip by hand. Some
 * tests change the TranslationManager entries patient_kid_model and app_var, and the @After method
 * puts both back.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.ListPickerActivity;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import storage.PreferenceStore;
import translation.TranslationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal data screen: editing the account, and the rules of its insurance fields. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPersonalDataActivityTest {

    @After
    public void kidModelAgain() {
        // Runs after every test, including a failing one, so later tests see patient_kid_model
        // true and app_var kin_at again.
        TranslationManager.getInstance().put("de", "patient_kid_model", "true");
        TranslationManager.getInstance().put("de", "app_var", "kin_at");
    }

    static void save(Activity screen) {
        // The first YToolbarTextButton is the save action on both screens that call this.
        TestViews.first(screen, YToolbarTextButton.class).performClick();
    }

    /** The message of the dialog that is showing. */
    static String dialog() {
        // Reads whichever alert was created last, so each call has to follow the save whose
        // message it checks.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void editingTheNameSavesItOnTheServer() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        SettingsPersonalDataActivity screen = Robolectric.buildActivity(SettingsPersonalDataActivity.class).setup().get();
        // The first EditText is the first-name field, filled in from the server's account.
        EditText firstName = TestViews.find(screen.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("Julia", firstName.getText().toString());
        firstName.setText("Juliane");

        save(screen);
        // changed data must be confirmed by the practice again: the user agrees first
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes with RESULT_OK, and data_update_last_mod is written to the default
        // preferences.
        TestViews.idleUntil(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Juliane", s.user(TestViews.EMAIL).f.get("first-name"));
        assertNotNull(PreferenceStore.getDefault().getString("data_update_last_mod", null));
    }

    @Test
    public void theRiskVariantOpensTheDataOfAnAccountWithoutDoctor() throws Exception {
        BackendServer s = TestViews.server();
        // The account is changed under the store's lock before login, so the session sees risk set
        // and no doctor.
        synchronized (s.store) {
            s.user(TestViews.EMAIL).props.put("risk", "1");
            s.user(TestViews.EMAIL).doctor = "";
        }
        // With the ains variant, risk set and an empty doctor, the screen must still show the
        // account's data; the @After method resets app_var.
        TranslationManager.getInstance().put("de", "app_var", "ains");
        TestViews.login();
        SettingsPersonalDataActivity screen = Robolectric.buildActivity(SettingsPersonalDataActivity.class).setup().get();
        assertEquals("Julia", TestViews.find(screen.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
    }

    @Test
    public void registeringWithoutAChosenPracticeSaysSoAndClosesTheProgressDialog() throws Exception {
        // No server is started and no one logs in; the practice check is expected to stop the save
        // first.
        SettingsPersonalDataActivity screen = Robolectric.buildActivity(SettingsPersonalDataActivity.class,
                new Intent().putExtra("from_registration", true)).setup().get();
        Form form = ReflectionHelpers.getField(screen, "frm");
        form.setValue("firstName", "Julia");
        form.setValue("lastName", "Beispiel");
        form.setValue("email", "neu@example.org");
        form.setValue("phone", "030 123456");
        form.setValue("password", "geheim1234");
        form.setValue("repeat_password", "geheim1234");
        // Checkbox fields are set with the string true.
        form.setValue("pass_rules", "true");
        form.setValue("agb", "true");

        save(screen);
        // A missing practice is reported by toast, and the latest dialog, the one opened while
        // saving, must no longer be showing.
        assertEquals("Bitte wählen Sie eine Praxis aus", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Chooses the insurance of that name in the list picker the insurance field opens. */
    static void pickInsurance(Activity screen, Form form, String name) {
        // Every view in the field that has a click listener is clicked, rather than one chosen
        // view, and the picker intent that this starts is taken next.
        for (View v : TestViews.find(form.getField("insurance").control.view, View.class)) {
            if (v.hasOnClickListeners()) v.performClick();
        }
        Intent pick = TestViews.nextStarted();
        ListPickerActivity picker = Robolectric.buildActivity(ListPickerActivity.class, pick).setup().get();
        ListView list = TestViews.first(picker, ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // name.equals holds only for a String item with that text, so the picker's items must
            // be the insurance names as strings.
            if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
        // The picker's result code and intent are delivered to the form's screen by hand.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void theInsuranceNumberMustPassItsChecksumAndSomeInsurancesAreRefused() throws Exception {
        // without the kid model the account holder is the patient and gives the insurance
        TranslationManager.getInstance().put("de", "patient_kid_model", "false");
        SettingsPersonalDataActivity screen = Robolectric.buildActivity(SettingsPersonalDataActivity.class,
                new Intent().putExtra("from_registration", true)).setup().get();
        Form form = ReflectionHelpers.getField(screen, "frm");
        form.setValue("firstName", "Julia");
        form.setValue("lastName", "Beispiel");
        form.setValue("birthday", "01.02.1990");
        form.setValue("gender", "female");

        // The same two refusals as for a kid, here for the account holder.
        pickInsurance(screen, form, "Sonstige Krankenkasse");
        save(screen);
        assertEquals("Krankenkasse: Diese Krankenkasse kann hier nicht gewählt werden.", dialog());

        pickInsurance(screen, form, "AOK");
        // a statutory insurance asks for the number
        EditText number = TestViews.find(form.getField("insuranceNumber").control.view, EditText.class).get(0);
        number.setText("A123456789");
        save(screen);
        assertEquals("Versichertennummer: ist ungültig (Prüfziffer)", dialog());

        number.setText("A123456780");
        save(screen);
        // With a valid number the insurance checks pass, and the next message is about the e-mail
        // address, which is still empty.
        assertTrue(dialog(), dialog().startsWith("E-Mail-Adresse: "));
    }
}
