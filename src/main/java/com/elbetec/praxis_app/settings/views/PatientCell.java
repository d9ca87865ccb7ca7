/*
 * A list cell showing one patient's name and birth date beside a fixed gray icon; setPatient fills
 * the name label from a Patient.
 */
package com.elbetec.praxis_app.settings.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.utils.DateHelper;

import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.LabelView;

import java.util.TimeZone;

public class PatientCell extends CellWithMargin {
    /**
     * Only the name label is a field, since the icon is set once in the constructor and never
     * changes.
     */
    private LabelView nameLbl;

    public PatientCell(Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        // Name
        nameLbl = new LabelView(context);
        nameLbl.setFlex(1);
        contLo.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");

        // Icon
        LabelView iconLbl = new LabelView(getContext());
        contLo.appendChild(iconLbl);

        iconLbl.applyStyles("label.icon.gray");
        iconLbl.setWidth(LayoutUtils.dp(24));
        iconLbl.setHeight(LayoutUtils.dp(24));
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(-8));
        iconLbl.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
        iconLbl.setText("");
    }

    public void setPatient(Patient patient) {

        // The text reads "firstName lastName, *dd.MM.yyyy". The date is formatted with the en_US
        // POSIX locale, so the digits do not depend on device language settings, and with the
        // device's default time zone.
        nameLbl.setText(patient.firstName + " " + patient.lastName + ", *" +
                DateHelper.format(patient.getBirthdayAsDate(), "dd.MM.yyyy",
                        DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
        // Marks the label for re-measuring, since the new text can change its width and line
        // count.
        nameLbl.dirty();
    }

}
