/*
 * Wraps a single-line EditText whose TextWatcher copies every edit into the bound field's value.
 * setField passes the field's placeholder, input type, value and enabled flag to the EditText. The
 * text is set only when it differs, so binding again with the same value leaves the input as it
 * is.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.StyleManager;

/**
 * A one-line text input. Every change is written to the field's value at once. Fields whose name
 * contains "password" hide what is typed.
 */
public class TextControl extends Control {

    private final EditText input;

    public TextControl(Context context, Form form) {
        super(context, form);
        input = new EditText(context);
        input.setSingleLine(true);
        StyleManager.getInstance().applyStyles(input, form.fieldStyle());
        LayoutNode inputNode = new LayoutNode(input);
        inputNode.setHeight(LayoutUtils.dp(48));
        appendChild(inputNode);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Before the first setField there is no field, so edits made then are not stored.
                if (field != null) {
                    field.value = s.toString();
                }
            }
        });
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        input.setHint(placeholder());
        int type = field.inputType;
        // Matching is case-insensitive, so a name such as "newPassword" replaces the field's
        // inputType with a hidden-text type.
        if (field.name.toLowerCase().contains("password")) {
            type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        input.setInputType(type);
        // A null value shows as empty text.
        String value = field.value != null ? field.value : "";
        // Comparing first skips setText when the text already matches, as it does right after the
        // watcher copied a keystroke into field.value.
        if (!value.equals(input.getText().toString())) {
            input.setText(value);
        }
        // Only Boolean.FALSE disables the input; null counts as enabled.
        input.setEnabled(!Boolean.FALSE.equals(field.enabled));
    }
}
