/*
 * Defines a field whose value is "true" or "false" and whose createControl builds a
 * CheckboxControl instead of the default text input.
 */
package com.elbetec.praxis_app.form.field;

import android.content.Context;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.CheckboxControl;
import com.elbetec.praxis_app.form.control.Control;

/**
 * A tick box; its value is "true" or "false".
 */
public class CheckboxField extends Field {

    public CheckboxField(String name, String value) {
        super(name, value);
    }

    @Override
    public Control createControl(Context context, Form form) {
        return new CheckboxControl(context, form);
    }
}
