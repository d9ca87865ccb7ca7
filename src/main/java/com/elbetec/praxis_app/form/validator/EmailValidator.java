package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * The value must look like an e-mail address (name@domain.tld). An empty value is left to
 * NotemptyValidator.
 */
public class EmailValidator implements Validator {

    @Override
    public String validate(Field field, Form form) {
        if (field.value == null || field.value.trim().isEmpty()) {
            return null;
        }
        if (!field.value.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "invalid_format";
        }
        return null;
    }
}
