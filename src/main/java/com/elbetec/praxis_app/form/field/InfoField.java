/*
 * Builds a field without a value whose given text is shown untranslated by a gray LabelControl
 * with a 10 dp top margin.
 */
package com.elbetec.praxis_app.form.field;

import android.content.Context;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.LabelControl;

/**
 * A read-only text between fields; it holds no value.
 */
public class InfoField extends Field {

    public InfoField(String name, String text) {
        super(name, null);
        // Setting caption directly stops getCaption from falling back to the translated name.
        caption = text;
    }

    @Override
    public Control createControl(Context context, Form form) {
        return new LabelControl(context, form, "label.gray", 10);
    }
}
