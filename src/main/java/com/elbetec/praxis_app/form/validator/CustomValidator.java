/*
 * Passes validate on to the given Validator, so any lambda of that shape becomes a validator
 * object.
 */
package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * Wraps a rule given as a lambda.
 */
public class CustomValidator implements Validator {

    private final Validator fn;

    public CustomValidator(Validator fn) {
        this.fn = fn;
    }

    @Override
    public String validate(Field field, Form form) {
        // Returns the wrapped rule's result unchanged: null when valid, otherwise its error key.
        return fn.validate(field, form);
    }
}
