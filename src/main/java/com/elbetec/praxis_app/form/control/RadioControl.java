/*
 * Builds one row per key of a RadioField: a RadioButton that does not take taps, beside the key's
 * translated text. The buttons are kept in a list parallel to the keys. Tapping a row stores
 * radioField.valueOf(key) and calls setField again. Because the count still matches, that second
 * call only updates which button is ticked.
 */
package com.elbetec.praxis_app.form.control;

import common.Strings;

import android.content.Context;
import android.widget.RadioButton;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.RadioField;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row with a radio button per option; tapping a row chooses it.
 */
public class RadioControl extends Control {

    private final LayoutNode options;
    /**
     * Index i matches radioField.keys index i; the final loop depends on this.
     */
    private final List<RadioButton> buttons = new ArrayList<>();

    public RadioControl(Context context, Form form) {
        super(context, form);
        options = new LayoutNode(context);
        appendChild(options);
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        RadioField radioField = (RadioField) field;
        // Rows are built again only when the key count differs from the button count, so binding
        // again after a tap keeps the existing rows.
        if (buttons.size() != radioField.keys.size()) {
            options.removeChildren();
            buttons.clear();
            for (String key : radioField.keys) {
                LayoutNode row = new LayoutNode(getContext());
                row.setFlexDirection(YogaFlexDirection.ROW);
                row.setAlignItems(YogaAlign.CENTER);
                options.appendChild(row);

                RadioButton button = new RadioButton(getContext());
                // The button ignores taps itself, so a tap anywhere on the row reaches the row's
                // listener.
                button.setClickable(false);
                LayoutNode buttonNode = new LayoutNode(button);
                buttonNode.setWidth(LayoutUtils.dp(40));
                buttonNode.setHeight(LayoutUtils.dp(40));
                row.appendChild(buttonNode);
                buttons.add(button);

                LabelView label = new LabelView(getContext());
                label.applyStyles("label.black");
                label.setText(Strings.get(key));
                label.setFlex(1);
                row.appendChild(label);

                row.view.setOnClickListener(v -> {
                    // A null enabled counts as enabled; only Boolean.FALSE blocks the choice.
                    if (!Boolean.FALSE.equals(this.field.enabled)) {
                        this.field.value = radioField.valueOf(key);
                        setField(this.field);
                    }
                });
            }
        }
        for (int i = 0; i < buttons.size(); i++) {
            String key = radioField.keys.get(i);
            // With useValues false, the value is compared with the translated text, so key "male"
            // matches a value equal to Strings.get("male"). A null value ticks no button.
            buttons.get(i).setChecked(field.value != null && field.value.equals(radioField.valueOf(key)));
        }
    }
}
