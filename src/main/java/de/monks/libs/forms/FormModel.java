package de.monks.libs.forms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import links.LinkedFormField;
import xml.FormTemplate;

/**
 * A form built from XML text:
 * <form><group id=".." title=".."><field name=".." type="text|number|duration|metaquestion|label"
 * title=".." required="true" .../></group></form>. Fields may also stand directly in <form>. It holds
 * the values (name to text) and knows whether every required field is filled.
 */
public class FormModel {
    public FormRenderer renderer;
    public boolean submitted;
    public String id = "";
    public String title = "";
    public final List<FormGroup> groups = new ArrayList<>();
    public final List<FormField> fields = new ArrayList<>();

    public FormModel(String xmlText) {
        FormTemplate root = xmlText == null ? null : FormTemplate.parse(xmlText);
        if (root == null) return;
        id = root.attribute("id");
        title = root.attribute("title");
        for (FormTemplate node : root.getChildren()) {
            if (node.name.equals("group")) {
                FormGroup group = new FormGroup();
                group.id = node.attribute("id");
                group.title = node.attribute("title");
                for (FormTemplate f : node.children("field")) group.fields.add(addField(f));
                groups.add(group);
            } else if (node.name.equals("field")) {
                addField(node);
            }
        }
    }

    private FormField addField(FormTemplate node) {
        List<FormTemplate> links = node.children("link");
        FormField field = links.isEmpty() ? new FormField() : new LinkedFormField();
        for (FormTemplate attribute : node.getAttributes()) field.properties.put(attribute.name, attribute.value);
        field.name = node.attribute("name");
        if (!node.attribute("type").isEmpty()) field.type = node.attribute("type");
        field.title = node.attribute("title");
        field.subtitle = node.attribute("subtitle");
        field.mode = node.attribute("mode");
        field.value = field.properties.get("value");
        field.required = node.attribute("required").equals("true");
        field.locked = node.attribute("locked").equals("true");
        try {
            field.resolution = Integer.parseInt(node.attribute("resolution"));
        } catch (NumberFormatException e) {
            field.resolution = 1;
        }
        for (FormTemplate link : links) ((LinkedFormField) field).links.put(link.attribute("url"), link.text);
        field.form = this;
        fields.add(field);
        return field;
    }

    public FormField getField(String name) {
        for (FormField field : fields) {
            if (field.name.equals(name)) return field;
        }
        return null;
    }

    /**
     * The error key of a field's current value, or null.
     */
    private static String check(FormField field) {
        if (field.type.equals("label") || field.type.equals("metaquestion")) return null;
        String v = field.value == null ? "" : field.value.trim();
        if (v.isEmpty()) return field.required ? "is_empty" : null;
        if ((field.type.equals("number") || field.type.equals("duration")) && !v.matches("-?\\d+")) return "invalid_format";
        return null;
    }

    /**
     * Checks every field and keeps its error key in field.error.
     */
    public void validate() {
        for (FormField field : fields) field.error = check(field);
    }

    /**
     * Takes over the entered values: the field views write them on every change, so this validates them.
     */
    public void commitValues() {
        validate();
    }

    /**
     * True when every field's current value passes the checks.
     */
    public boolean isComplete() {
        for (FormField field : fields) {
            if (check(field) != null) return false;
        }
        return true;
    }

    /**
     * The values of all fields that have one.
     */
    public Map<String, String> getValues() {
        Map<String, String> values = new LinkedHashMap<>();
        for (FormField field : fields) {
            if (!field.name.isEmpty() && field.value != null) values.put(field.name, field.value);
        }
        return values;
    }

    public String getValue(String name) {
        FormField field = getField(name);
        return field == null ? null : field.value;
    }

    /**
     * Sets the values of the named fields; names the form doesn't have are ignored.
     */
    public void setValues(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) setFieldValue(entry.getKey(), entry.getValue());
    }

    public void setFieldValue(String name, String value) {
        FormField field = getField(name);
        if (field != null) field.value = value;
    }
}
