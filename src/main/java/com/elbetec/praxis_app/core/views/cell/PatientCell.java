/*
 * Lays out a row with a name label that takes the remaining width and a fixed check column on the
 * right. setPatient sets the text and the style on every call, so a reused cell keeps nothing from
 * its earlier patient.
 */
package com.elbetec.praxis_app.core.views.cell;

import android.content.Context;

import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutUtils;

/**
 * A patient to choose: the name and a check mark when chosen; greyed when the patient cannot be
 * chosen.
 */
public class PatientCell extends CellWithMargin {
    private final LabelView nameLbl;
    private final LabelView checkLbl;

    public PatientCell(Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);
        nameLbl = new LabelView(context);
        nameLbl.setFlex(1);
        contLo.appendChild(nameLbl);
        checkLbl = new LabelView(context);
        checkLbl.applyStyles("label.colored.bold");
        // The fixed width keeps the names aligned whether or not a mark is shown.
        checkLbl.setWidth(LayoutUtils.dp(24));
        checkLbl.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
        contLo.appendChild(checkLbl);
    }

    public void setPatient(String name, boolean checked, boolean enabled) {
        nameLbl.setText(name);
        nameLbl.applyStyles(enabled ? "label.black" : "label.lightGray");
        // An empty text, rather than hiding the label, keeps the 24 dp column reserved.
        checkLbl.setText(checked ? "\u2713" : "");
    }
}
