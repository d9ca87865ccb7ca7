/*
 * Builds one field view per form field, chosen by field type, stacks them in a column and keeps
 * them so that clearErrors and markErrors can restyle them later. Each view is filled once on
 * rendering with applyField(true, true). The error calls switch showErrors and fill the views
 * again before relayout(). Text inputs write back to the form as the user types, so the form model
 * holds the current values without a save step.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.formrenderer.fields.DurationPickerView;
import com.elbetec.praxis_app.ui.formrenderer.fields.FieldView;
import com.elbetec.praxis_app.ui.formrenderer.fields.MetaquestionView;
import com.elbetec.praxis_app.ui.formrenderer.fields.NumberView;

import de.monks.libs.forms.FormField;
import de.monks.libs.forms.FormGroup;
import de.monks.libs.forms.FormModel;
import de.monks.libs.forms.FormRenderer;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders the fields of a form as field views, one under the other, by type: number, duration,
 * metaquestion (and label), else a text input.
 */
public class PALayoutRenderer extends FormRenderer {
    /** Only the fields of the group with this id are rendered; null renders all fields. */
    public String group;
    /**
     * Views of the latest renderForm call, in display order.
     */
    private final List<FieldView> views = new ArrayList<>();

    @Override
    public LayoutNode renderForm(FormModel form, Context context) {
        views.clear();
        LayoutNode panel = new LayoutNode(context);
        panel.setFlexDirection(YogaFlexDirection.COLUMN);
        panel.setAlignItems(YogaAlign.STRETCH);
        List<FormField> fields = form.fields;
        // With a group id set, the list starts empty and takes the fields of the group with that
        // id. An id that no group has leaves the panel empty, and with duplicate ids the last
        // group wins.
        if (group != null) {
            fields = Collections.emptyList();
            for (FormGroup g : form.groups) {
                if (g.id.equals(group)) fields = g.fields;
            }
        }
        for (FormField field : fields) {
            FieldView view = createView(field, context);
            view.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(1));
            panel.appendChild(view);
            views.add(view);
            // Filled after it is in the panel; complete set to true loads the field's value into
            // the view.
            view.applyField(true, true);
        }
        return panel;
    }

    private static FieldView createView(FormField field, Context context) {
        // field.type must not be null, since switching on a null String throws
        // NullPointerException. Any type not listed, such as "text", gets a plain text input.
        switch (field.type) {
            case "number":
                return new NumberView(field, context);
            case "duration":
                return new DurationPickerView(field, context);
            case "metaquestion":
            case "label":
                return new MetaquestionView(field, context);
            default:
                return new TextFieldView(field, context);
        }
    }

    @Override
    public void clearErrors() {
        for (FieldView view : views) {
            // Hiding the errors does not reload values: complete is false, so typed text stays.
            view.showErrors = false;
            view.applyField(false, false);
        }
        relayout();
    }

    @Override
    public void markErrors(boolean complete) {
        for (FieldView view : views) {
            view.showErrors = true;
            // The complete flag is passed on; when it is true, the views reload their values from
            // the fields as well.
            view.applyField(false, complete);
        }
        relayout();
    }

    /**
     * A caption and a text input whose trimmed text is written to the form on every edit.
     */
    static class TextFieldView extends FieldView {
        private final LabelView captionLbl;
        private final EditText input;

        TextFieldView(FormField field, Context context) {
            super(field, context);
            LayoutNode layout = new LayoutNode(context);
            layout.view.setBackgroundColor(Color.WHITE);
            layout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
            layout.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
            appendChild(layout);

            captionLbl = new LabelView(context);
            captionLbl.applyStyles("label.black");
            layout.appendChild(captionLbl);

            input = new EditText(context);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Writes only while the field belongs to a form. Typing "  42 " stores "42",
                    // while the box keeps the spaces.
                    if (getField().getForm() != null)
                        getField().getForm().setFieldValue(getField().name, editable.toString().trim());
                }
            });
            LayoutNode inputNode = new LayoutNode(input);
            inputNode.applyStyles("text-field");
            inputNode.setMinHeight(LayoutUtils.dp(40));
            layout.appendChild(inputNode);
            // Added last, so the error label sits under the input. Without it, the base applyField
            // shows no errors.
            createErrorBlock(context);
        }

        @Override
        public void applyField(boolean fullRebuild, boolean complete) {
            // The base call shows or hides the error label first.
            super.applyField(fullRebuild, complete);
            FormField field = getField();
            captionLbl.setText(field.getNiceTitle());
            captionLbl.dirty();
            // A hint is set only when the property exists; otherwise the input keeps its current
            // hint.
            if (field.properties.containsKey("hint")) input.setHint(field.properties.get("hint"));
            // setText fires the text watcher too, so loading a value writes its trimmed form back
            // to the form.
            if (complete) input.setText(field.value);
            // Locked fields are shown but cannot be edited.
            input.setEnabled(!field.locked);
        }
    }
}
