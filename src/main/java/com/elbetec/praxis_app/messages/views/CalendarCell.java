package com.elbetec.praxis_app.messages.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutUtils;

/**
 * Row of the calendar picker on the message screen: the calendar name and a check mark on the
 * chosen one.
 */
public class CalendarCell extends CellWithMargin {

    private LabelView nameLbl;
    private LabelView checkLbl;

    public CalendarCell(Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);
        // 42dp rows with a hairline between them, as MessageActivity sizes the picker
        contLo.setMargin(YogaEdge.HORIZONTAL, 0);
        contLo.setMargin(YogaEdge.VERTICAL, 0);
        contLo.setMargin(YogaEdge.BOTTOM, LayoutUtils.hairline());
        contLo.setPadding(YogaEdge.VERTICAL, 0);
        contLo.setHeight(LayoutUtils.dp(42));

        // Name
        nameLbl = new LabelView(context);
        nameLbl.setFlex(1);
        contLo.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");

        // Check mark
        checkLbl = new LabelView(context);
        contLo.appendChild(checkLbl);
        checkLbl.applyStyles("label.icon.iconMaterial.colored");
        checkLbl.setWidth(LayoutUtils.dp(24));
        checkLbl.setHeight(LayoutUtils.dp(24));
        checkLbl.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
        checkLbl.setText("\uE5CA");
        checkLbl.setDisplay(YogaDisplay.NONE);
    }

    public void setCalendar(String name, boolean checked) {
        nameLbl.setText(name);
        checkLbl.setDisplay(checked ? YogaDisplay.FLEX : YogaDisplay.NONE);
        nameLbl.dirty();
    }
}
