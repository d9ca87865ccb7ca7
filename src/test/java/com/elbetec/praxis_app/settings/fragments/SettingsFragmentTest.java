/*
 * Opens the main TabActivity on its settings tab and reads the SettingsFragment's list. rows
 * collects the name of every adapter item, section headers included, so the assertions fix both
 * the entries and their order. The second test turns the kid model off in TranslationManager and
 * calls update with a new Account to rebuild the list without the server; the @After method turns
 * the kid model back on.
 */
package com.elbetec.praxis_app.settings.fragments;

import android.content.Intent;
import android.widget.ListView;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import translation.TranslationManager;

import static org.junit.Assert.assertEquals;

/** The settings tab of the main screen: its sections for the account, and which entries it offers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @After
    public void kidModelAgain() {
        // Runs after every test, so a failed assertion cannot leave the kid model off for later
        // tests.
        TranslationManager.getInstance().put("de", "patient_kid_model", "true");
    }

    private static SettingsFragment openTab() {
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("tab_to_open", "settings")).setup().get();
        // The fragment is found by its type among the manager's fragments, not by tag or position.
        for (Object f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) return (SettingsFragment) f;
        }
        throw new AssertionError("no settings tab");
    }

    private static ListView list(SettingsFragment tab) {
        // The first ListView in the fragment's view.
        return TestViews.find(tab.getView(), ListView.class).get(0);
    }

    /** The section headers and row names, in order. */
    private static List<String> rows(SettingsFragment tab) {
        ListAdapter adapter = (ListAdapter) list(tab).getAdapter();
        List<String> rows = new ArrayList<>();
        // Every item, header or row, adds its name, so the list below records the section headers
        // too.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getListItem(i).name);
        return rows;
    }

    @Test
    public void listsTheSectionsOfTheAccountAndOpensAnEntry() throws Exception {
        TestViews.server();
        TestViews.login();
        SettingsFragment tab = openTab();
        // The list is filled after loading, so the test waits for at least one item.
        TestViews.idleUntil(() -> list(tab).getAdapter().getCount() > 0);

        assertEquals(Arrays.asList("Account", "change_personal_data", "my_patients",
                "section_security", "change_email_menuitem", "security_key", "change_password",
                "section_information", "data_privacy"), rows(tab));

        ListView list = list(tab);
        // Position 1 is change_personal_data, whose click starts SettingsPersonalDataActivity.
        list.performItemClick(null, 1, 1);
        assertEquals(SettingsPersonalDataActivity.class.getName(), TestViews.nextStarted().getComponent().getClassName());
    }

    @Test
    public void anAccountWithoutPasswordIsOfferedToSetOneAndPatientsNeedTheKidModel() throws Exception {
        TestViews.server();
        TestViews.login();
        SettingsFragment tab = openTab();
        TestViews.idleUntil(() -> list(tab).getAdapter().getCount() > 0);
        // Set after the tab has loaded, so only the update call below sees the kid model off.
        TranslationManager.getInstance().put("de", "patient_kid_model", "false");

        // A new Account takes the list to set_password_menuitem in place of change_password, and
        // with the kid model off my_patients is gone.
        tab.update(new Account());

        assertEquals(Arrays.asList("Account", "change_personal_data",
                "section_security", "change_email_menuitem", "security_key", "set_password_menuitem",
                "section_information", "data_privacy"), rows(tab));
    }
}
