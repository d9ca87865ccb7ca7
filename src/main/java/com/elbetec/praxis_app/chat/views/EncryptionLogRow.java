/*
 * Lays out a row of two labels: a fixed-width icon and a text that grows and shrinks to take the
 * rest of the width. setLogLevel restyles both labels at once, and the constructor starts every
 * row at INFO so the labels have a style before any glyph or text is set.
 */
package com.elbetec.praxis_app.chat.views;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.services.CryptoService;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * One step of the key check log: a Material icon and the step's text, coloured by its level.
 */
public class EncryptionLogRow extends LayoutNode {
    private final LabelView iconLbl;
    private final LabelView textLbl;

    public EncryptionLogRow(Context context) {
        super(context);
        setFlexDirection(YogaFlexDirection.ROW);
        setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(4));

        iconLbl = new LabelView(context);
        iconLbl.setWidth(LayoutUtils.dp(24));
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(6));
        appendChild(iconLbl);

        textLbl = new LabelView(context);
        textLbl.setFlexShrink(1);
        textLbl.setFlexGrow(1);
        appendChild(textLbl);

        setLogLevel(CryptoService.LogLevel.INFO);
    }

    public void setLogLevel(CryptoService.LogLevel level) {
        // SUCCESS maps to green, ERROR to red and every other level to darkGray; the name ends the
        // style path, e.g. ERROR gives "label.iconMaterial.red" and "label.small.red".
        String color = level == CryptoService.LogLevel.SUCCESS ? "green"
                : level == CryptoService.LogLevel.ERROR ? "red" : "darkGray";
        iconLbl.applyStyles("label.iconMaterial." + color);
        textLbl.applyStyles("label.small." + color);
    }

    public void setIcon(String glyph) {
        iconLbl.setText(glyph);
        // Marks the node dirty so the next layout pass measures the new glyph; setText does the
        // same for the text.
        iconLbl.dirty();
    }

    public String getText() {
        return textLbl.getText();
    }

    public void setText(String text) {
        textLbl.setText(text);
        textLbl.dirty();
    }
}
