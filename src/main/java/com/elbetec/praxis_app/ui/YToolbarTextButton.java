package com.elbetec.praxis_app.ui;

import android.content.Context;

import de.monks.libs.layout.ButtonView;
import de.monks.libs.layout.LayoutUtils;

/**
 * A text button for the right side of the toolbar.
 */
public class YToolbarTextButton extends ButtonView {
    public YToolbarTextButton(Context context) {
        super(context);
        applyCaptionStyles("label.white.bold");
        setPadding(LayoutUtils.dp(12), 0, LayoutUtils.dp(12), 0);
    }
}
