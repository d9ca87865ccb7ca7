/*
 * Rejects a null, empty or blank value with the key "is_empty".
 */
package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * The value must hold more than white space.
 */
public class NotemptyValidator implements Validator {

    @Override
    public String validate(Field field, Form form) {
        // trim() drops surrounding spaces and tabs, so "  " fails just like null.
        if (field.value == null || field.value.trim().isEmpty()) {
            return "is_empty";
        }
        return null;
    }
}
