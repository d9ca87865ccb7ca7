package com.elbetec.praxis_app.form.field;

import common.Strings;

import android.content.Context;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.LabelControl;

/**
 * A heading between fields; it shows the translation of its argument and holds no value.
 */
public class CaptionField extends Field {

    public CaptionField(String keyOrText) {
        super(keyOrText, null);
        caption = Strings.get(keyOrText);
    }

    @Override
    public Control createControl(Context context, Form form) {
        return new LabelControl(context, form, "label.bold.black", 20);
    }
}
