package de.monks.libs.forms;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One field of a form model, read from a <field> element: every attribute is also kept in
 * properties. value is the field's current text (null when none).
 */
public class FormField {
    public String name = "";
    public String type = "text";
    public String title = "";
    public String subtitle = "";
    public String value;
    public String mode = "";
    /** Step of the minute picker of a duration field. */
    public int resolution = 1;
    public boolean locked;
    public boolean required;
    /** The error key of the last validation (is_empty, invalid_format), or null. */
    public String error;
    public Map<String, String> properties = new LinkedHashMap<>();

    FormModel form;

    /**
     * The title, or the name when the title is empty.
     */
    public String getNiceTitle() {
        return title == null || title.isEmpty() ? name : title;
    }

    /**
     * The form that holds this field, or null.
     */
    public FormModel getForm() {
        return form;
    }
}
