/*
 * Builds a field without a value that renders as an empty LabelControl with a 10 dp top margin.
 */
package com.elbetec.praxis_app.form.field;

import android.content.Context;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.LabelControl;

/**
 * Vertical space between fields; it holds no value.
 */
public class SpacerField extends Field {

    public SpacerField(String name) {
        super(name, null);
        // An empty caption makes Control.setField hide the caption label, so only the margins take
        // space.
        caption = "";
    }

    @Override
    public Control createControl(Context context, Form form) {
        return new LabelControl(context, form, "label", 10);
    }
}
