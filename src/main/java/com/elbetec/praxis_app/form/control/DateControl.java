/*
 * Shows the field's stored text as it is and, on pick, opens a DatePickerDialog set to the current
 * date. The chosen date is formatted back into the field's value, and setField shows the new text.
 */
package com.elbetec.praxis_app.form.control;

import android.app.DatePickerDialog;
import android.content.Context;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.DateField;

import java.util.Calendar;
import java.util.Date;

/**
 * A date chosen in a DatePickerDialog; the value is "dd.MM.yyyy".
 */
public class DateControl extends PickerControl {

    public DateControl(Context context, Form form) {
        super(context, form);
    }

    @Override
    protected String valueText() {
        return field.value;
    }

    @Override
    protected void pick() {
        Calendar cal = Calendar.getInstance();
        // When the value is null or does not parse, cal keeps the current moment, so the dialog
        // opens on today.
        Date current = field.value != null ? DateField.parse(field.value) : null;
        if (current != null) {
            cal.setTime(current);
        }
        new DatePickerDialog(getContext(), (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            // The dialog's month is zero-based like Calendar's, so it passes through unchanged;
            // for example, March arrives as 2.
            picked.set(year, month, day);
            field.value = DateField.format(picked.getTime());
            setField(field);
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }
}
