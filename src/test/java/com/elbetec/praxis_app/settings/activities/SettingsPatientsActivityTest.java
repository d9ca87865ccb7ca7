/*
 * Covers the patients list and the screen for adding a kid. The form helpers pickInsurance, save
 * and dialog come from SettingsPersonalDataActivityTest, so the same insurance rules are checked
 * on both screens. The add screen's Form is read from its private field frm by reflection and
 * filled by field key, while the insurance number is typed into its EditText so that the screen's
 * own checks run on save.
 */
package com.elbetec.praxis_app.settings.activities;

import static com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivityTest.dialog;
import static com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivityTest.pickInsurance;
import static com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivityTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.form.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** "Meine Patienten": the kids and contracts, and adding a kid with its insurance. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPatientsActivityTest {

    @Test
    public void theAddRowShowsItsTextAndOpensTheAddScreen() throws Exception {
        TestViews.server();
        TestViews.login();
        SettingsPatientsActivity screen = Robolectric.buildActivity(SettingsPatientsActivity.class).setup().get();
        ListView list = TestViews.first(screen, ListView.class);
        // The list holds four items once it is filled, and the add row is the last, at index 3.
        TestViews.idleUntil(() -> list.getAdapter().getCount() == 4);
        // The list is laid out first so that it has child views to read and sizes to check.
        View add = TestViews.layOut(list).getChildAt(3);

        TextView label = TestViews.find(add, TextView.class).get(0);
        assertEquals("Patient hinzufügen", label.getText().toString());
        // The label must have a real size, and the row must be taller than its label.
        assertTrue(label.getWidth() > 0 && label.getHeight() > 0 && add.getHeight() > label.getHeight());
        list.performItemClick(add, 3, 3);
        // The started intent is only recorded, so its component's class name is compared.
        assertEquals(PatientDataInputActivity.class.getName(), TestViews.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aKidsInsuranceNumberFollowsThePersonalDataRules() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        PatientDataInputActivity screen = Robolectric.buildActivity(PatientDataInputActivity.class).setup().get();
        Form form = ReflectionHelpers.getField(screen, "frm");
        form.setValue("firstName", "Lena");
        form.setValue("lastName", "Beispiel");
        form.setValue("birthday", "01.02.2022");
        form.setValue("gender", "female");

        // The first pick is an insurance the form refuses when saving.
        pickInsurance(screen, form, "Sonstige Krankenkasse");
        save(screen);
        assertEquals("Krankenkasse: Diese Krankenkasse kann hier nicht gewählt werden.", dialog());

        pickInsurance(screen, form, "AOK");
        EditText number = TestViews.find(form.getField("insuranceNumber").control.view, EditText.class).get(0);
        // Nine digits without a leading letter fail the format check. A letter plus nine digits
        // passes the format but fails the check digit.
        number.setText("123456789");
        save(screen);
        assertEquals("Versichertennummer: hat ein ungültiges Format", dialog());
        number.setText("A123456789");
        save(screen);
        assertEquals("Versichertennummer: ist ungültig (Prüfziffer)", dialog());
        // Refused saves add nothing: the account still has only its one kid.
        assertEquals(1, s.user(TestViews.EMAIL).kids.size());

        // Only the last digit differs, and this number is accepted. The new kid is appended at
        // index 1 with the number stored as insurance-number.
        number.setText("A123456780");
        save(screen);
        TestViews.idleUntil(screen::isFinishing);
        Store.Kid lena = s.user(TestViews.EMAIL).kids.get(1);
        assertEquals("Lena", lena.f.get("first-name"));
        assertEquals("A123456780", lena.f.get("insurance-number"));
    }
}
