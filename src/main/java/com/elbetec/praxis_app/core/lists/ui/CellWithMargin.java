package com.elbetec.praxis_app.core.lists.ui;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;

import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * A list cell: a white card (contLo) with a margin around it inside the cell (rootLo). Subclasses
 * fill contLo; calcSize lays the cell out for the list's width and gives it its height.
 */
public class CellWithMargin extends YogaLayout {
    protected LayoutNode rootLo;
    protected LayoutNode contLo;

    public CellWithMargin(Context context) {
        super(context);
        rootLo = new LayoutNode(this);
        contLo = new LayoutNode(context);
        rootLo.appendChild(contLo);
        contLo.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(10));
        contLo.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(5));
        contLo.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        contLo.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(12));
        contLo.view.setBackgroundColor(Color.WHITE);
    }

    public void calcSize(int maxWidth) {
        rootLo.calculateLayout(maxWidth, Float.NaN);
        rootLo.applyWithHeight((int) rootLo.getLayoutHeight());
    }
}
