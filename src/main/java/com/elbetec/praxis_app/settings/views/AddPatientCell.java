/*
 * A fixed list cell offering to add a patient, laid out as one vertically centred row with a
 * flexible label showing the patient_add text and a 24dp coloured icon.
 */
package com.elbetec.praxis_app.settings.views;

import common.Strings;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.LabelView;

public class AddPatientCell  extends CellWithMargin {

    public AddPatientCell(Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        // Text
        LabelView nameLbl = new LabelView(getContext());
        contLo.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");
        nameLbl.setText(Strings.get("patient_add"));
        // Flex 1 lets the label take all the width the icon leaves free, pushing the icon to the
        // right end.
        nameLbl.setFlex(1);

        // Icon
        LabelView iconLbl = new LabelView(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.colored");
        iconLbl.setWidth(LayoutUtils.dp(24));
        iconLbl.setHeight(LayoutUtils.dp(24));
        // The negative margins pull the icon 5dp into the right inset and 3dp toward the label.
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(-5));
        iconLbl.setMargin(YogaEdge.LEFT, LayoutUtils.dp(-3));
        iconLbl.setText("");
    }

    @Override
    public void calcSize(int maxWidth) {
        rootLo.calculateLayout(maxWidth, LayoutUtils.dp(10));
        rootLo.applyWithHeight((int)contLo.getLayoutHeight() + LayoutUtils.dp(10));
    }
}
