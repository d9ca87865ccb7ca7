package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * A checkbox that must be ticked: its value must be "true".
 */
public class NotcheckedValidator implements Validator {

    @Override
    public String validate(Field field, Form form) {
        if (!"true".equals(field.value)) {
            return "not_checked";
        }
        return null;
    }
}
