package com.elbetec.praxis_app.chat.views;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * One of the doctor's chat marks in the mark dialog: a dot in the mark's colour and its title. The
 * ChatMarkButtonContainer it is appended to handles the tap.
 */
public class ChatMarkButton extends LayoutNode {
    public String color;
    public String label;

    private final LabelView dotLbl;
    private final LabelView titleLbl;

    public ChatMarkButton(Context context) {
        super(context);
        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);
        setPadding(YogaEdge.ALL, LayoutUtils.dp(8));

        dotLbl = new LabelView(context);
        dotLbl.applyStyles("label.header1");
        dotLbl.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
        dotLbl.setText("\u25CF");
        appendChild(dotLbl);

        titleLbl = new LabelView(context);
        titleLbl.applyStyles("label.black");
        titleLbl.setFlexShrink(1);
        appendChild(titleLbl);
    }

    /**
     * The colour is "#rrggbb" as the practice sends it.
     */
    public void setData(String color, String label) {
        this.color = color;
        this.label = label;
        dotLbl.getTextView().setTextColor(Color.parseColor(color));
        titleLbl.setText(label);
        titleLbl.dirty();
    }

    public void setChosen(boolean chosen) {
        view.setBackgroundColor(chosen ? Color.argb(40, 0, 0, 0) : Color.TRANSPARENT);
    }
}
