package links;

import de.monks.libs.forms.FormField;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form field with links (URL to shown text), read from the <link url="..">text</link> children of
 * its <field> element.
 */
public class LinkedFormField extends FormField {
    public Map<String, String> links = new LinkedHashMap<>();
}
