package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * One rule of a form field. Returns null when the field is valid, otherwise an error key such as
 * "is_empty"; Form.getFirstErrorString turns the key into a text.
 */
public interface Validator {
    String validate(Field field, Form form);
}
