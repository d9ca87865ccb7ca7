package com.elbetec.praxis_app.form.field;

/**
 * A one-line text input.
 */
public class StringField extends Field {

    public StringField(String name, String value) {
        super(name, value);
    }
}
