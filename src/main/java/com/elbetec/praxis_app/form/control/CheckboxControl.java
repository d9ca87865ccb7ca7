/*
 * Hides the base caption label and shows the caption beside the box instead. The box itself takes
 * no taps, so the row's listener makes every toggle, writes the new value into the field and
 * refreshes through setField.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.widget.CheckBox;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * A tick box with its caption beside it; tapping the row toggles the value "true"/"false".
 */
public class CheckboxControl extends Control {

    private final CheckBox box;
    private final LabelView text;

    public CheckboxControl(Context context, Form form) {
        super(context, form);
        captionLbl.hide();
        LayoutNode row = new LayoutNode(context);
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setAlignItems(YogaAlign.CENTER);
        appendChild(row);

        box = new CheckBox(context);
        // Not clickable, so taps reach the row; otherwise the box would flip its own check without
        // changing field.value.
        box.setClickable(false);
        LayoutNode boxNode = new LayoutNode(box);
        boxNode.setWidth(LayoutUtils.dp(40));
        boxNode.setHeight(LayoutUtils.dp(40));
        row.appendChild(boxNode);

        text = new LabelView(context);
        text.applyStyles("label.black");
        text.setFlex(1);
        row.appendChild(text);

        row.view.setOnClickListener(v -> {
            // A null enabled counts as enabled; only an explicit FALSE blocks the toggle.
            if (field != null && !Boolean.FALSE.equals(field.enabled)) {
                // Any value other than "true", null included, becomes "true".
                field.value = "true".equals(field.value) ? "false" : "true";
                setField(field);
            }
        });
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        // Hidden again after the base setField, so the caption appears only beside the box.
        captionLbl.hide();
        text.setText(field.getCaption());
        text.dirty();
        box.setChecked("true".equals(field.value));
    }
}
