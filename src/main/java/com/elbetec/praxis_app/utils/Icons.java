/*
 * Builds a TextIcon with the given text and dp size, coloured from a colour resource resolved
 * through the application instance.
 */
package com.elbetec.praxis_app.utils;

import androidx.core.content.ContextCompat;

import com.elbetec.praxis_app.MyApplication;

import icons.TextIcon;

@Deprecated
public class Icons {
    static public TextIcon getIcon(String text, float textSizeInDp, int colorId) {
        TextIcon icon = new TextIcon();
        icon.setColor(ContextCompat.getColor(MyApplication.instance, colorId));
        icon.setTextSize(textSizeInDp);
        icon.setText(text);
        return icon;
    }
}
