/*
 * Builds one list row: a stretching column holding a date label, then a fixed 32dp icon label at
 * the right, both centred vertically. setData fills in the date text and the icon's glyph and
 * colour.
 */
package com.elbetec.praxis_app.lzd.stomachache.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

public class EventCell extends CellWithMargin {
    private LabelView dateLbl, iconLbl;

    public EventCell(Context context) {
        super(context);

        this.contLo.setFlexDirection(YogaFlexDirection.ROW);
        this.contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode centerValuesNode = new LayoutNode();
        this.contLo.appendChild(centerValuesNode);
        centerValuesNode.setFlexDirection(YogaFlexDirection.COLUMN);
        centerValuesNode.setAlignItems(YogaAlign.STRETCH);
        // Flex 1 gives the date column all the width the icon leaves, which pushes the icon to the
        // end of the row.
        centerValuesNode.setFlex(1);
        centerValuesNode.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(-2));

        this.dateLbl = new LabelView(this.getContext());
        this.dateLbl.applyStyles("label.black");
        centerValuesNode.appendChild(this.dateLbl);

        this.iconLbl = new LabelView(this.getContext());
        this.contLo.appendChild(this.iconLbl);
        this.iconLbl.applyStyles("label.icon.iconCamera.bigIcon.darkColored");
        this.iconLbl.setWidth(LayoutUtils.dp(32));
        // The icon is pulled 3dp toward the right edge and kept 10dp clear of the date column.
        this.iconLbl.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(-3));
        this.iconLbl.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
    }

    public void setData(String dateTxt, String feelingTxt, String styl, String icon, int iconColor) {
        this.dateLbl.setText(dateTxt);
        this.iconLbl.setText(icon);
        // The colour goes on the label's inner text view, which draws the icon glyph.
        this.iconLbl.getTextView().setTextColor(iconColor);
    }
}
