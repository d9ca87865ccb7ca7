package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import common.Strings;
import de.monks.libs.forms.FormField;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * Base of the views of one form field: a column that subclasses fill, with an optional error block
 * below that shows the field's error when the renderer marks errors.
 */
public class FieldView extends LayoutNode {
    private final FormField field;
    private LabelView errorLbl;
    /** Set by the renderer: the error of the last validation is shown. */
    public boolean showErrors;

    public FieldView(FormField field, Context context) {
        super(context);
        this.field = field;
        setFlexDirection(YogaFlexDirection.COLUMN);
        setAlignItems(YogaAlign.STRETCH);
    }

    public FormField getField() {
        return field;
    }

    /**
     * Appends the hidden error label.
     */
    public void createErrorBlock(Context context) {
        errorLbl = new LabelView(context);
        errorLbl.applyStyles("label.red.verysmall");
        errorLbl.view.setBackgroundColor(Color.WHITE);
        errorLbl.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        errorLbl.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(6));
        errorLbl.setDisplay(YogaDisplay.NONE);
        appendChild(errorLbl);
    }

    /**
     * Shows or hides the error block; subclasses then fill their own views (with complete, the
     * shown value is set again from the field).
     */
    public void applyField(boolean fullRebuild, boolean complete) {
        if (errorLbl == null) return;
        if (showErrors && field != null && field.error != null) {
            errorLbl.setText(Strings.get("form_error_" + field.error));
            errorLbl.setDisplay(YogaDisplay.FLEX);
            errorLbl.dirty();
        } else {
            errorLbl.setDisplay(YogaDisplay.NONE);
        }
    }
}
