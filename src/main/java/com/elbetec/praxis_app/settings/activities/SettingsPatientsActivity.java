/*
 * Acts both as a settings list entry and as a list screen of patients. The screen subscribes to
 * the account subject; on each account it emits, update rebuilds every row in order: a patient
 * row, then its contract rows, and after all patients one add row. A click checks the row's type
 * and opens the matching editor; the rows hold the patient or contract they show, so the click
 * handler reads the ID directly from the row. The adapter is the only state, and update is the
 * only method that replaces its items.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.settings.views.AddPatientCell;
import com.elbetec.praxis_app.settings.views.ContractCell;
import com.elbetec.praxis_app.settings.views.PatientCell;

import de.monks.libs.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The patients of the account, each followed by its contracts, and a row to add a patient. A
 * patient opens PatientDataInputActivity, a contract NewContractActivity. Also the settings entry
 * "patients" (kid model only).
 */
public class SettingsPatientsActivity extends ToolbarActivity implements ServiceListItem {

    /**
     * Created in onCreate before the subscription, so update always has an adapter to fill.
     */
    private ListAdapter adapter;

    /**
     * One row in the "Account" group, whose classname is this class's name.
     */
    @Override
    public List<ListInfo> getListInfos() {
        ListInfo item = new ListInfo();
        item.icon = "\uE7FD";
        item.name = "my_patients";
        item.group = "Account";
        item.classname = getClass().getName();
        List<ListInfo> ret = new ArrayList<>();
        ret.add(item);
        return ret;
    }

    /**
     * Returns true with no condition; no account model is checked here.
     */
    @Override
    public boolean isAllowed() {
        return true;
    }

    /**
     * Ignores the ListInfo and always opens this activity.
     */
    @Override
    public void onItemClick(Fragment fragment, ListInfo li) {
        fragment.startActivity(new Intent(fragment.getActivity(), SettingsPatientsActivity.class));
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo li) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("my_patients"));

        // Dividers are turned off and the cache color hint is transparent; the cells provide their
        // own look.
        ListView list = new ListView(this);
        list.setDividerHeight(0);
        list.setDivider(null);
        list.setCacheColorHint(Color.TRANSPARENT);
        adapter = new ListAdapter();
        list.setAdapter(adapter);
        LayoutNode listNode = new LayoutNode(list);
        listNode.setFlex(1);
        root.appendChild(listNode);

        // The row object at the clicked position decides the target. Any other ListInfo type is
        // ignored.
        list.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo info = adapter.getListItem(position);
            if (info instanceof PatientRow) {
                Intent intent = new Intent(this, PatientDataInputActivity.class);
                // The patient ID puts PatientDataInputActivity into edit mode for that patient.
                intent.putExtra("extra_children", ((PatientRow) info).patient.ID);
                startActivity(intent);
            } else if (info instanceof ContractRow) {
                Intent intent = new Intent(this, NewContractActivity.class);
                intent.putExtra("praxis_app_contract_id_extra", ((ContractRow) info).contract.id);
                startActivity(intent);
            } else if (info instanceof AddRow) {
                // Without "extra_children", PatientDataInputActivity starts in add mode.
                startActivity(new Intent(this, PatientDataInputActivity.class));
            }
        });

        // Every account the subject emits rebuilds the list on the main thread. Errors are
        // swallowed, so the rows built last stay on screen.
        disposables.add(ServiceLocator.getInstance().get(AccountSource.class).getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::update, error -> {
                }));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Example: a first patient with two contracts and a second with none give five rows: patient,
     * contract, contract, patient, add.
     */
    private void update(Account account) {
        List<ListInfo> rows = new ArrayList<>();
        for (Patient patient : account.patients) {
            // Null entries and patients with an empty ID are skipped, together with all their
            // contracts.
            if (patient == null || patient.ID.isEmpty()) {
                continue;
            }
            rows.add(new PatientRow(patient));
            for (ContractStatement contract : patient.contracts) {
                rows.add(new ContractRow(contract));
            }
        }
        // The add row is always last, so an account without patients still shows one row.
        rows.add(new AddRow());
        // The whole list is replaced and then the adapter is notified; without
        // notifyDataSetChanged the ListView would not redraw.
        adapter.setItems(rows);
        adapter.notifyDataSetChanged();
    }

    /**
     * createView builds an empty PatientCell; setupView casts the view back and binds this row's
     * patient, so the view must come from this row type.
     */
    static class PatientRow extends ListInfo {
        final Patient patient;

        PatientRow(Patient patient) {
            this.patient = patient;
        }

        @Override
        public View createView(ViewGroup parent) {
            return new PatientCell(parent.getContext());
        }

        @Override
        public void setupView(View view) {
            ((PatientCell) view).setPatient(patient);
        }
    }

    /**
     * Same pattern as PatientRow, but with a ContractCell and the contract it shows.
     */
    static class ContractRow extends ListInfo {
        final ContractStatement contract;

        ContractRow(ContractStatement contract) {
            this.contract = contract;
        }

        @Override
        public View createView(ViewGroup parent) {
            return new ContractCell(parent.getContext());
        }

        @Override
        public void setupView(View view) {
            ((ContractCell) view).setContract(contract);
        }
    }

    /**
     * Holds no data, so setupView leaves the AddPatientCell as createView built it.
     */
    static class AddRow extends ListInfo {
        @Override
        public View createView(ViewGroup parent) {
            return new AddPatientCell(parent.getContext());
        }

        @Override
        public void setupView(View view) {
        }
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Both layout callbacks recompute the Yoga tree for the given size and apply it.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
