package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;

import java.util.Date;

/**
 * A date ("dd.MM.yyyy") that lies today or later. An empty value is left to NotemptyValidator.
 */
public class NotInPastValidator implements Validator {

    @Override
    public String validate(Field field, Form form) {
        if (field.value == null || field.value.isEmpty()) {
            return null;
        }
        Date date = DateField.parse(field.value);
        if (date == null) {
            return "invalid_format";
        }
        if (date.before(DateField.today())) {
            return "in_past";
        }
        return null;
    }
}
