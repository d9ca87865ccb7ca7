package com.elbetec.praxis_app.form.field;

import android.content.Context;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.DateControl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date picked from a calendar, kept as "dd.MM.yyyy".
 */
public class DateField extends Field {

    public static final String FORMAT = "dd.MM.yyyy";

    public DateField(String name, String value) {
        super(name, value);
    }

    @Override
    public Control createControl(Context context, Form form) {
        return new DateControl(context, form);
    }

    /**
     * The date of a "dd.MM.yyyy" value, or null when it does not parse.
     */
    public static Date parse(String value) {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    /**
     * Today at midnight, so that a date of today is neither past nor future.
     */
    public static Date today() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
