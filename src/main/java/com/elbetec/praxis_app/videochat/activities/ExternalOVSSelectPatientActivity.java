/*
 * Lists the patients of the last ready account and opens the external consultation for the patient
 * whose row is tapped. The patients list and the adapter rows are filled together in the same
 * order, so a row's position is also that patient's index. Each account emission replaces both.
 * The root node is calculated again and applied on the first layout pass and on every size change.
 */
package com.elbetec.praxis_app.videochat.activities;

import common.ServiceLocator;
import common.Strings;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.videochat.ExternalOVS;

import de.monks.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * The patient choice of the browser-based video consultation: a tap on a patient fetches its TAN
 * and opens the consultation.
 */
public class ExternalOVSSelectPatientActivity extends ToolbarActivity {
    /**
     * Mirrors the adapter rows index by index; the click handler reads patients.get(position), so
     * the two must always be filled in the same order.
     */
    private final List<Patient> patients = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("ovs_select_patient"));
        toolbar.setDisplayHomeAsUpEnabled(true);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // While isBusy() is true the tap is dropped; otherwise the returned subscription is
            // kept in disposables with the screen's other subscriptions.
            if (!isBusy()) disposables.add(ExternalOVS.open(this, patients.get(position)));
        });
        LayoutNode listNode = new LayoutNode(listView);
        // Flex 1 lets the list take the space root leaves free, which gives the ListView a bounded
        // height to scroll in.
        listNode.setFlex(1);
        root.appendChild(listNode);

        // The rows are changed inside the subscriber, so results are moved to the main thread
        // first, because Android adapters and views must only be touched there.
        disposables.add(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(account -> {
                    // Both lists are cleared before refilling so a second emission does not append
                    // duplicates; e.g. an account with 2 patients, then one with 3, leaves 3 rows,
                    // and row 2 maps to the third patient.
                    patients.clear();
                    patients.addAll(account.patients);
                    adapter.clear();
                    for (Patient patient : patients) {
                        adapter.add(patient.getFullName());
                    }
                }));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(
                YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // The frames are calculated for the new size, and apply() then writes them to the views;
        // without apply() the views keep their old frames.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }
}
