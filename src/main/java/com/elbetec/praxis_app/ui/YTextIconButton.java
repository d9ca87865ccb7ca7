/*
 * A clickable white YogaLayout row with an icon label and a caption label, both of which are set
 * and styled from outside.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * A row button: an icon glyph on the left and a caption.
 */
public class YTextIconButton extends YogaLayout {
    private final LabelView icon;
    private final LabelView caption;

    public YTextIconButton(Context context) {
        super(context);
        setClickable(true);
        setBackgroundColor(Color.WHITE);
        // The view is wrapped in a LayoutNode to set its row direction, centring and padding; the
        // children are attached through that node.
        LayoutNode self = new LayoutNode(this);
        self.setFlexDirection(YogaFlexDirection.ROW);
        self.setAlignItems(YogaAlign.CENTER);
        self.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        self.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(8));

        icon = new LabelView(context);
        // The fixed 32dp icon width keeps the captions of stacked buttons in line even when the
        // glyphs differ in width.
        icon.setWidth(LayoutUtils.dp(32));
        icon.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
        self.appendChild(icon);

        caption = new LabelView(context);
        // Flex 1 gives the caption all the width left after the icon and its 10dp margin.
        caption.setFlex(1);
        self.appendChild(caption);
    }

    public void setCaption(String text) {
        caption.setText(text);
    }

    public String getCaption() {
        return caption.getText();
    }

    public void applyCaptionStyles(String selector) {
        caption.applyStyles(selector);
    }

    public void setIcon(String glyph) {
        icon.setText(glyph);
    }

    public void applyIconStyles(String selector) {
        icon.applyStyles(selector);
    }
}
