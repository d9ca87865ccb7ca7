package de.monks.libs.forms;

import java.util.ArrayList;
import java.util.List;

/**
 * A <group> of a form: its id, title and fields.
 */
public class FormGroup {
    public String id = "";
    public String title = "";
    public final List<FormField> fields = new ArrayList<>();

    /**
     * True when no field of the group failed the last validation.
     */
    public boolean isComplete() {
        for (FormField field : fields) {
            if (field.error != null) return false;
        }
        return true;
    }
}
