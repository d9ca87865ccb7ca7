package com.elbetec.praxis_app.ui;

import android.content.Context;

import de.monks.libs.layout.ClickableCaptionBox;
import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.StyleManager;

/**
 * The primary button of a screen, in the theme's "button.green" style.
 */
public class GreenButton extends ClickableCaptionBox {
    public GreenButton(Context context) {
        super(context);
        StyleManager.getInstance().applyStyles(this, "button.green");
        applyCaptionStyles("button.green");
        setMinimumHeight(LayoutUtils.dp(44));
        setPadding(LayoutUtils.dp(16), LayoutUtils.dp(10), LayoutUtils.dp(16), LayoutUtils.dp(10));
    }

    /** While busy the button is dimmed and takes no clicks. */
    public void setBusy(boolean busy) {
        setEnabled(!busy);
        setAlpha(busy ? 0.5f : 1f);
    }
}
