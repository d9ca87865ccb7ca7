package com.elbetec.praxis_app.form.control;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.form.Form;

import de.monks.libs.layout.LayoutUtils;

/**
 * Text without input, for headings, hints and spacers: the caption alone, in the given style.
 */
public class LabelControl extends Control {

    public LabelControl(Context context, Form form, String style, int marginTop) {
        super(context, form);
        captionLbl.applyStyles(style);
        setMargin(YogaEdge.TOP, LayoutUtils.dp(marginTop));
    }
}
