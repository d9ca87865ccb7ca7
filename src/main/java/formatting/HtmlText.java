package formatting;

import android.text.Html;

/**
 * HTML text for text views.
 */
public class HtmlText {

    public static CharSequence fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
