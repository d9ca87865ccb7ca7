package com.elbetec.praxis_app.core.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.cell.PatientCell;

import java.util.ArrayList;
import java.util.List;

/**
 * The patients to choose from, one PatientCell each; a patient without online appointments is
 * greyed. The chosen patient is selected_patient and its row is checked.
 */
public class PatientsAdapter extends ListAdapter {
    public Patient selected_patient;
    /**
     * Kept for a reload, so a choice restored before the patients arrive still applies.
     */
    private String selectedId;
    private List<PatientListinfo> rows = new ArrayList<>();

    public static class PatientListinfo extends ListInfo {
        public Patient patient;
        public boolean checked = false;

        @Override
        public View createView(ViewGroup parent) {
            return new PatientCell(parent.getContext());
        }

        @Override
        public void setupView(View view) {
            ((PatientCell) view).setPatient(patient.getFullName(), checked, patient.hasOtv);
        }
    }

    /**
     * Replaces the rows with these patients.
     */
    public void reload(List<Patient> patients) {
        rows = new ArrayList<>();
        for (Patient patient : patients) {
            PatientListinfo row = new PatientListinfo();
            row.patient = patient;
            rows.add(row);
        }
        setItems(new ArrayList<>(rows));
        if (selected_patient != null) selectedId = selected_patient.ID;
        selected_patient = null;
        if (selectedId != null) selectPatientById(selectedId);
        notifyDataSetChanged();
    }

    public void selectPatientById(String id) {
        selectedId = id;
        for (PatientListinfo row : rows) {
            row.checked = row.patient.ID.equals(id);
            if (row.checked) selected_patient = row.patient;
        }
    }

    public void uncheckAll() {
        for (PatientListinfo row : rows) {
            row.checked = false;
        }
        selected_patient = null;
        selectedId = null;
    }
}
