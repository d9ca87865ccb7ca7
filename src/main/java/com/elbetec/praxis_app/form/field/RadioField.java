package com.elbetec.praxis_app.form.field;

import common.Strings;

import android.content.Context;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.RadioControl;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice among keys. Each option shows the translation of its key; with useValues the value is
 * the key itself ("male", "risky_0"), otherwise the shown text.
 */
public class RadioField extends Field {

    public List<String> keys = new ArrayList<>();
    public boolean useValues = false;

    public RadioField(String name, String value) {
        super(name, value);
    }

    public RadioField addSource(List<String> keys) {
        this.keys.addAll(keys);
        return this;
    }

    public RadioField setUseValues(boolean useValues) {
        this.useValues = useValues;
        return this;
    }

    /**
     * The value that choosing the key gives.
     */
    public String valueOf(String key) {
        return useValues ? key : Strings.get(key);
    }

    @Override
    public Control createControl(Context context, Form form) {
        return new RadioControl(context, form);
    }
}
