/*
 * Lets the user pick one patient of the account and opens OTVActivity for that patient. The list
 * is filled from the last ready account provided by AccountSource. Tapping a cell selects its
 * patient only when hasOtv is set, clearing the other checks. The toolbar's next button either
 * warns that nothing is selected or starts OTVActivity with the chosen id, and that id is kept
 * across state saving and restoring.
 */
package com.elbetec.praxis_app.home.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.PatientsAdapter;
import com.elbetec.praxis_app.core.views.cell.PatientCell;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.monks.libs.layout.LayoutNode;

import common.ServiceLocator;
import common.Strings;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class OTV_SelectPatientActivity extends ToolbarActivity {

    private static final String TAG = "OTV";
    /**
     * Holds the account subscription of this screen.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private PatientsAdapter adapter = new PatientsAdapter();
    private String type;

    // Activity viewstate

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String patientId = savedInstanceState.getString("patient_id");
            if (patientId != null) {
                adapter.selectPatientById(patientId);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);

        toolbar.setTitle(Strings.get("activity_otv_label"));

        // Next label in toolbar
        YToolbarTextButton btnNext = new YToolbarTextButton(this);
        btnNext.setCaption(Strings.get("next"));
        toolbar.addRightButton(btnNext);
        btnNext.setOnClickListener(view -> {
            // isFinishing is checked so no dialog is shown on an activity that is already closing.
            if(adapter.selected_patient == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(Strings.get("lzd_error_patient_not_selected"));
                builder.setPositiveButton(R.string.alertOkButton, null);
                if (!isFinishing()) {
                    builder.show();
                }
            } else {
                Intent intent = new Intent(this, OTVActivity.class);
                // The extra key must match the "patient_id" that OTVActivity reads in onCreate.
                intent.putExtra("patient_id", adapter.selected_patient.ID);
                startActivity(intent);
            }
        });

        ListView listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setSelector(new StateListDrawable());
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Taps on rows that are not PatientCell views are ignored.
            if(view instanceof PatientCell) {
                PatientsAdapter.PatientListinfo patientListinfo = (PatientsAdapter.PatientListinfo) adapter.getListItem(position);
                if(patientListinfo.patient.hasOtv) {
                    // Single selection: all checks are cleared before the tapped row is checked,
                    // and notifyDataSetChanged redraws the marks.
                    adapter.uncheckAll();
                    adapter.selected_patient = patientListinfo.patient;
                    Log.d(TAG, "click. selected patient: " + adapter.selected_patient.getFullName());
                    patientListinfo.checked = true;
                    adapter.notifyDataSetChanged();
                } else {
                    // A patient without hasOtv cannot be chosen; the tap only shows a message and
                    // leaves the current selection unchanged.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(Strings.get("otv_error_patient_not_unlocked"));
                    builder.setPositiveButton(R.string.alertOkButton, null);
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
            }
        });

        LayoutNode layoutNode = new LayoutNode(listView);
        layoutNode.setFlex(1);
        root.appendChild(layoutNode);

        listView.setAdapter(adapter);

        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
        // Each emitted account replaces the adapter's patient list; errors and completion are
        // ignored.
        Disposable bag = accountSource.getLastReadyAccount()
                .subscribe(
                        (Account account) -> {
                            adapter.reload(account.patients);
                        },
                        (Throwable error) -> {
                        },
                        () -> {

                        });
        disposables.add(bag);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(
                YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Only the patient's ID is stored, and only when one is selected, so restoreState finds no
        // key otherwise.
        Patient selectedPatient = adapter.selected_patient;
        if (selectedPatient != null) {
            outState.putString("patient_id", selectedPatient.ID);
        }

        super.onSaveInstanceState(outState);
    }
}
