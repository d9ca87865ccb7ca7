package com.elbetec.praxis_app.form;

import common.Strings;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.validator.Validator;

import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own form: an ordered list of fields with their validators. createYlayouts builds one
 * control per field; fields added or removed later are shown or dropped in that layout too.
 */
public class Form {

    /**
     * The style set of the inputs, e.g. "whitefields"; it is added as a class to "text-field".
     */
    public String controlset;

    private final List<Field> fields = new ArrayList<>();
    private LayoutNode layout;
    private Context context;

    public Form addField(Field field) {
        fields.add(field);
        refreshLayout();
        return this;
    }

    /**
     * Inserts the field after the named one (at the end when that is missing). A field of the same
     * name is replaced.
     */
    public void addFieldAfter(Field field, String afterName) {
        removeFieldOnly(field.name);
        Field after = getField(afterName);
        fields.add(after != null ? fields.indexOf(after) + 1 : fields.size(), field);
        refreshLayout();
    }

    public void removeField(String name) {
        if (removeFieldOnly(name)) {
            refreshLayout();
        }
    }

    private boolean removeFieldOnly(String name) {
        Field field = getField(name);
        return field != null && fields.remove(field);
    }

    public Field getField(String name) {
        for (Field field : fields) {
            if (field.name != null && field.name.equals(name)) {
                return field;
            }
        }
        return null;
    }

    public boolean hasField(String name) {
        return getField(name) != null;
    }

    /**
     * The value of the named field, or null when there is no such field.
     */
    public String getValue(String name) {
        Field field = getField(name);
        return field != null ? field.value : null;
    }

    public void setValue(String name, String value) {
        Field field = getField(name);
        if (field != null) {
            field.value = value;
            if (field.control != null) {
                field.control.setField(field);
            }
        }
    }

    public Map<String, String> getValues() {
        Map<String, String> values = new LinkedHashMap<>();
        for (Field field : fields) {
            if (field.value != null) {
                values.put(field.name, field.value);
            }
        }
        return values;
    }

    public void setValues(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Runs each field's validators in order; the first error key of a field is kept in
     * field.error.
     */
    public void validate() {
        for (Field field : fields) {
            field.error = null;
            for (Validator validator : field.validators) {
                String error = validator.validate(field, this);
                if (error != null) {
                    field.error = error;
                    break;
                }
            }
        }
    }

    public boolean isValid() {
        return firstError() == null;
    }

    private Field firstError() {
        for (Field field : fields) {
            if (field.error != null) {
                return field;
            }
        }
        return null;
    }

    /**
     * The text of the first error. It is the translation of prefix + field + "_" + error when that
     * exists, else that of prefix + error (or error) after the field's caption.
     */
    public String getFirstErrorString(String prefix) {
        Field field = firstError();
        if (field == null) {
            return "";
        }
        String key = prefix + field.name + "_" + field.error;
        if (Strings.has(key)) {
            return Strings.get(key);
        }
        String text = Strings.has(prefix + field.error) ? Strings.get(prefix + field.error) : Strings.get(field.error);
        String label = field.getCaption();
        if (label.isEmpty() && field.placeholder != null) {
            label = field.placeholder;
        }
        return label.isEmpty() ? text : label + ": " + text;
    }

    /**
     * The style of the inputs: "text-field", plus the controlset as a class.
     */
    public String fieldStyle() {
        return controlset != null && !controlset.isEmpty() ? "text-field." + controlset : "text-field";
    }

    /**
     * A column with one control per field, each bound to its field.
     */
    public LayoutNode createYlayouts(Context context) {
        this.context = context;
        layout = new LayoutNode(context);
        layout.setFlexDirection(YogaFlexDirection.COLUMN);
        layout.setPadding(YogaEdge.ALL, LayoutUtils.dp(16));
        refreshLayout();
        return layout;
    }

    private void refreshLayout() {
        if (layout == null) {
            return;
        }
        layout.removeChildren();
        for (Field field : fields) {
            if (field.control == null) {
                field.createControl(context, this).setField(field);
            }
            layout.appendChild(field.control);
        }
    }
}
