package com.elbetec.praxis_app.doctors.views;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the doctor search: the practice's name, below it its employees and addresses.
 */
public class DoctorCell extends CellWithMargin {
    private LabelView nameLbl;
    private LabelView detailsLbl;

    public DoctorCell(Context context) {
        super(context);
        nameLbl = new LabelView(context);
        nameLbl.applyStyles("label.black.bold");
        contLo.appendChild(nameLbl);

        detailsLbl = new LabelView(context);
        detailsLbl.applyStyles("label.grayLabel");
        detailsLbl.setMargin(YogaEdge.TOP, LayoutUtils.dp(4));
        contLo.appendChild(detailsLbl);
    }

    /**
     * With details false, or with no employees and addresses, only the name is shown.
     */
    public void setDoctor(DoctorShortInfo doctor, boolean details) {
        nameLbl.setText(doctor.name);
        nameLbl.dirty();
        List<String> lines = new ArrayList<>();
        if (details) {
            lines.addAll(doctor.employees);
            lines.addAll(doctor.addresses);
        }
        detailsLbl.setText(TextUtils.join("\n", lines));
        detailsLbl.dirty();
        if (lines.isEmpty()) detailsLbl.hide();
        else detailsLbl.show();
    }
}
