/*
 * Checks the value's character count against an inclusive range and returns "invalid_length" when
 * it falls outside.
 */
package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * The value must have between min and max characters, both included.
 */
public class LengthValidator implements Validator {

    private final int min;
    private final int max;

    public LengthValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String validate(Field field, Form form) {
        // A null value counts as length 0, so with min 1 an unset field fails; with min 2 and max
        // 5, "abc" passes and "abcdef" fails.
        int len = field.value == null ? 0 : field.value.length();
        if (len < min || len > max) {
            return "invalid_length";
        }
        return null;
    }
}
