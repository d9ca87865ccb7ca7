package text;

import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Text view helpers.
 */
public class TextStyler {

    /**
     * Makes the links of the given Linkify kinds clickable.
     */
    public static void linkify(int mask, TextView textView) {
        Linkify.addLinks(textView, mask);
    }
}
