/*
 * Holds one shared table of texts per language code. loadTranslations parses an asset and feeds
 * each entry to put, which creates a language's table on first use. get reads from the table of
 * the current language field.
 */
package translation;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The texts per language, read from translation assets in the form
 * {@code <resources><string name="key">Text</string></resources>}; later entries override earlier ones.
 */
public class TranslationManager {

    private static final TranslationManager INSTANCE = new TranslationManager();

    public String language = "de";

    private final Map<String, Map<String, String>> tables = new HashMap<>();

    public static TranslationManager getInstance() {
        return INSTANCE;
    }

    public void loadTranslations(String lang, String assetPath, Context context) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // For each <string> start tag, nextText returns its text and moves to the matching end
            // tag. A parse error ends the loop, but entries read before it stay stored.
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
                    String key = parser.getAttributeValue(null, "name");
                    put(lang, key, parser.nextText());
                }
            }
        } catch (Exception e) {
            Log.e("TranslationManager", "cannot load " + assetPath + ": " + e.getMessage());
        }
    }

    /**
     * Synchronized with get so the map is not read while a table is being added.
     */
    public synchronized void put(String lang, String key, String value) {
        Map<String, String> table = tables.get(lang);
        if (table == null) {
            table = new HashMap<>();
            tables.put(lang, table);
        }
        // A repeated key replaces the earlier text, so a later file for the same language
        // overrides an earlier one.
        table.put(key, value);
    }

    /**
     * The text for the current language, or null.
     */
    public synchronized String get(String key) {
        Map<String, String> table = tables.get(language);
        return table == null ? null : table.get(key);
    }
}
