package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.widget.ScrollView;

import com.facebook.yoga.YogaOverflow;

import de.monks.libs.layout.LayoutNode;

/**
 * A scroll view that takes the space left in its parent; the content goes into panel.
 */
public class ScrollViewWithPanel extends LayoutNode {
    public final LayoutNode panel;

    public ScrollViewWithPanel(Context context) {
        super(new ScrollView(context));
        setFlex(1);
        setOverflow(YogaOverflow.SCROLL);
        panel = new LayoutNode(context);
        appendChild(panel);
    }
}
