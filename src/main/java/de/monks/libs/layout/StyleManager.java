/*
 * Loads a registered CSS theme from assets into a table of selectors and their properties, then
 * answers colour lookups and styles views from that table. register stores name-to-file pairs, and
 * apply must run before any lookup because it replaces the table. properties merges the matching
 * entries on each call. A font named by font-family comes from FontLoader first, then a
 * per-instance cache, then the theme's font assets. One shared instance is reached through
 * getInstance.
 */
package de.monks.libs.layout;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import common.Strings;
import typefaces.FontLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The theme: CSS rules read from assets/themes/&lt;file&gt;. A selector is "tag(.class)*" or ".class(.class)*";
 * applying it merges the rule of the tag, then each class, then the whole compound, later values
 * winning. Names match case-insensitively. Properties: color, background-color, font-size (dp),
 * font-family (a font in assets/themes/fonts), font-weight, text-align.
 */
public class StyleManager {
    private static final String TAG = "StyleManager";
    private static StyleManager instance;

    private final Map<String, String> themes = new HashMap<>();
    /**
     * Maps each lower-cased selector to its declarations; parse fills it and each apply call
     * replaces it.
     */
    private final Map<String, Map<String, String>> rules = new HashMap<>();
    /**
     * Typefaces loaded from assets, keyed by name. Typeface.DEFAULT is stored after a failed load,
     * so a missing font is tried only once.
     */
    private final Map<String, Typeface> fonts = new HashMap<>();

    public static synchronized StyleManager getInstance() {
        if (instance == null) instance = new StyleManager();
        return instance;
    }

    public void register(String name, String cssFile) {
        themes.put(name, cssFile);
    }

    /** Makes a registered theme the current one. */
    public void apply(String name) {
        // The table is cleared before loading, so a file that fails to load leaves the theme with
        // no rules and every lookup empty.
        rules.clear();
        try (InputStream in = Strings.getContext().getAssets().open("themes/" + themes.get(name))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the stream in 4 KB chunks until read reports no more bytes, then decodes the
            // whole text as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            parse(out.toString("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "cannot load theme " + name, e);
        }
    }

    private void parse(String css) {
        css = css.replaceAll("(?s)/\\*.*?\\*/", "");
        // Example: "h1, .title { color: #fff; font-size: 18dp }" gives the rules h1 and .title,
        // each with color #fff and font-size 18dp. A selector seen again adds to its existing
        // rule, and later declarations win.
        for (String block : css.split("}")) {
            int open = block.indexOf('{');
            if (open < 0) continue;
            for (String selector : block.substring(0, open).split(",")) {
                Map<String, String> rule = rules.computeIfAbsent(selector.trim().toLowerCase(Locale.ROOT), k -> new HashMap<>());
                for (String decl : block.substring(open + 1).split(";")) {
                    int colon = decl.indexOf(':');
                    // Keys are lower-cased and values kept as written; a declaration with nothing
                    // before its colon is dropped.
                    if (colon > 0) rule.put(decl.substring(0, colon).trim().toLowerCase(Locale.ROOT), decl.substring(colon + 1).trim());
                }
            }
        }
    }

    /** The merged properties of a selector. */
    private Map<String, String> properties(String selector) {
        Map<String, String> props = new HashMap<>();
        String sel = selector.trim().toLowerCase(Locale.ROOT);
        // Example: "Button.primary" splits into button and primary, so the rules button, .primary
        // and button.primary merge in that order. ".a.b" starts with an empty part, so no tag rule
        // is merged.
        String[] parts = sel.split("\\.");
        if (!parts[0].isEmpty()) merge(props, parts[0]);
        for (int i = 1; i < parts.length; i++) merge(props, "." + parts[i]);
        merge(props, sel);
        return props;
    }

    private void merge(Map<String, String> props, String key) {
        Map<String, String> rule = rules.get(key);
        if (rule != null) props.putAll(rule);
    }

    /** A colour property of a selector; 0 (transparent) when the theme has none. */
    public int resolve(String selector, String property) {
        String value = properties(selector).get(property.toLowerCase(Locale.ROOT));
        return value == null ? 0 : Color.parseColor(value);
    }

    public int getStyleValue(String selector, String property) {
        return resolve(selector, property);
    }

    public int getColor(String selector, String property) {
        return resolve(selector, property);
    }

    public void applyStyle(View view, String selector) {
        applyStyles(view, selector);
    }

    /** Sets the background colour of any view and, on text views, the text styles. */
    public void applyStyles(View view, String selector) {
        Map<String, String> p = properties(selector);
        if (p.containsKey("background-color")) view.setBackgroundColor(Color.parseColor(p.get("background-color")));
        if (!(view instanceof TextView)) return;
        TextView text = (TextView) view;
        if (p.containsKey("color")) text.setTextColor(Color.parseColor(p.get("color")));
        // Letters are stripped, so 18dp and 18px both become 18, which is applied as dp.
        if (p.containsKey("font-size"))
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(p.get("font-size").replaceAll("[a-z]", "")));
        if (p.containsKey("font-family") || p.containsKey("font-weight")) {
            Typeface face = p.containsKey("font-family") ? typeface(p.get("font-family")) : text.getTypeface();
            // Without font-family the current typeface is kept. font-weight is matched exactly, so
            // only lower-case bold gives BOLD.
            text.setTypeface(face, "bold".equals(p.get("font-weight")) ? Typeface.BOLD : Typeface.NORMAL);
        }
        String align = p.get("text-align");
        if (align != null) {
            // Any value other than center or right falls back to left, and the view's existing
            // vertical gravity bits are kept.
            int horizontal = align.equals("center") ? Gravity.CENTER_HORIZONTAL : align.equals("right") ? Gravity.RIGHT : Gravity.LEFT;
            text.setGravity(horizontal | (text.getGravity() & Gravity.VERTICAL_GRAVITY_MASK));
        }
    }

    /** A font loaded by FontLoader, else assets/themes/fonts/&lt;name&gt;.ttf; the default typeface when there is none. */
    public Typeface typeface(String name) {
        // Fonts from FontLoader are not cached here; asset fonts are cached after the first
        // lookup.
        Typeface face = FontLoader.getFont(name);
        if (face == null) face = fonts.get(name);
        if (face == null) {
            try {
                face = Typeface.createFromAsset(Strings.getContext().getAssets(), "themes/fonts/" + name + ".ttf");
            } catch (RuntimeException e) {
                Log.e(TAG, "no font " + name, e);
                face = Typeface.DEFAULT;
            }
            fonts.put(name, face);
        }
        return face;
    }
}
