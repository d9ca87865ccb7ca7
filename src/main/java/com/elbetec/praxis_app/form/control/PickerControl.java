package com.elbetec.praxis_app.form.control;

import android.content.Context;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.StyleManager;

/**
 * A value that is chosen elsewhere (a calendar, a list): a tappable box showing the current text.
 */
public abstract class PickerControl extends Control {

    protected final LabelView valueLbl;

    public PickerControl(Context context, Form form) {
        super(context, form);
        valueLbl = new LabelView(context);
        appendChild(valueLbl);
        valueLbl.applyStyles("label.black");
        StyleManager.getInstance().applyStyles(valueLbl.view, form.fieldStyle());
        valueLbl.setMinHeight(LayoutUtils.dp(48));
        valueLbl.getTextView().setGravity(android.view.Gravity.CENTER_VERTICAL);
        valueLbl.getTextView().setPadding(LayoutUtils.dp(8), 0, LayoutUtils.dp(8), 0);
        valueLbl.view.setOnClickListener(v -> {
            if (field != null && !Boolean.FALSE.equals(field.enabled)) {
                pick();
            }
        });
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        String text = valueText();
        valueLbl.setText(text == null || text.isEmpty() ? placeholder() : text);
        valueLbl.dirty();
    }

    /**
     * The text shown for the current value.
     */
    protected abstract String valueText();

    /**
     * Opens the chooser; it stores the choice in the field and calls setField again.
     */
    protected abstract void pick();
}
