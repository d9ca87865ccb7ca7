package com.elbetec.praxis_app.form.field;

import common.Strings;

import android.content.Context;
import android.text.InputType;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.TextControl;
import com.elbetec.praxis_app.form.validator.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * One named value of a Form. The setters return the field, so a definition reads as one chain;
 * the Control that shows the field is bound to it in {@link #control}.
 */
public class Field {

    public String name;
    public String value;
    /**
     * Shown above the input. Null means the translation of the name.
     */
    public String caption;
    public String placeholder;
    public Boolean enabled = Boolean.TRUE;
    public boolean required = false;
    public int inputType = InputType.TYPE_CLASS_TEXT;
    public Control control;
    public List<Validator> validators = new ArrayList<>();
    /**
     * Error key of the last Form.validate(), null when the field passed.
     */
    public String error;

    public Field(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Field setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public Field setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public Field addValidator(Validator validator) {
        validators.add(validator);
        return this;
    }

    public Field setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Field isRequired(boolean required) {
        this.required = required;
        return this;
    }

    public Field setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    public String getCaption() {
        return caption != null ? caption : Strings.get(name);
    }

    /**
     * Builds the control that shows this kind of field; the form binds it with setField.
     */
    public Control createControl(Context context, Form form) {
        return new TextControl(context, form);
    }
}
