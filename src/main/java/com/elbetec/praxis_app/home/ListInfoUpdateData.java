package com.elbetec.praxis_app.home;

import android.content.Intent;
import android.view.View;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.settings.activities.SettingsPatientsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;

/**
 * A to-do reminder of the home list. type "data_update" asks for the personal data,
 * "insurance_data_update" for the patients' insurance data; the row opens the screen where they
 * are changed.
 */
public class ListInfoUpdateData extends ListInfo {
    public ListInfoUpdateData() {
        icon = "\ue001";
    }

    @Override
    public void setupView(View view) {
        name = type;
        super.setupView(view);
        view.setOnClickListener(v -> v.getContext().startActivity(new Intent(v.getContext(),
                "insurance_data_update".equals(type) ? SettingsPatientsActivity.class : SettingsPersonalDataActivity.class)));
    }
}
