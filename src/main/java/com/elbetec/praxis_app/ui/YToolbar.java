/*
 * Builds the toolbar row as one Yoga node with three children in order: the back box, the title
 * and a row for extra buttons.
 */
package com.elbetec.praxis_app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.monks.libs.layout.ClickableCaptionBox;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * The bar at the top of every ToolbarActivity: a back arrow that finishes the activity, the title
 * and the buttons added on the right.
 */
public class YToolbar extends LayoutNode {
    private final ClickableCaptionBox back;
    private final LabelView title;
    private final LayoutNode rightButtons;

    public YToolbar(Context context) {
        super(context);
        applyStyles("navigation-bar");
        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);
        setHeight(LayoutUtils.dp(56));
        setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(4));
        // The elevation draws a shadow under the bar.
        view.setElevation(LayoutUtils.dp(4));

        back = new ClickableCaptionBox(context);
        back.setCaption("\u2190");
        back.applyCaptionStyles("label.header1.white");
        // The click closes the activity that owns the view's context, which must be an Activity or
        // the cast fails.
        back.setOnClickListener(v -> ((Activity) v.getContext()).finish());
        LayoutNode backNode = back.getLayout();
        backNode.setWidth(LayoutUtils.dp(48));
        backNode.setHeight(LayoutUtils.dp(48));
        appendChild(backNode);

        title = new LabelView(context);
        title.applyStyles("label.header2.white");
        // Flex 1 lets the title take the free width, which pushes the right buttons to the end.
        // Single line keeps the title at the height of the bar.
        title.setFlex(1);
        title.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(12));
        title.getTextView().setSingleLine(true);
        appendChild(title);

        rightButtons = new LayoutNode();
        rightButtons.setFlexDirection(YogaFlexDirection.ROW);
        // Stretched to the full 56dp height, so its buttons fill the bar vertically.
        rightButtons.setAlignSelf(YogaAlign.STRETCH);
        appendChild(rightButtons);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        // Display NONE takes the arrow out of the layout, so the title moves to the start instead
        // of leaving a gap.
        back.getLayout().setDisplay(enabled ? YogaDisplay.FLEX : YogaDisplay.NONE);
    }

    public void addRightButton(LayoutNode button) {
        // Each button is at least 48dp wide and is added after any earlier ones, so buttons appear
        // from left to right in call order.
        button.setMinWidth(LayoutUtils.dp(48));
        rightButtons.appendChild(button);
    }

    public void addRightButton(View button) {
        // Wraps a plain view so that it goes through the same sizing.
        addRightButton(new LayoutNode(button));
    }
}
