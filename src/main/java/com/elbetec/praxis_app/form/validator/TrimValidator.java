package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * Strips leading and trailing white space from the value; it never fails.
 */
public class TrimValidator implements Validator {

    @Override
    public String validate(Field field, Form form) {
        if (field.value != null) {
            field.value = field.value.trim();
        }
        return null;
    }
}
