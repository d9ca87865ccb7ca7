package typefaces;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the assets and keeps them under their file's base name, e.g.
 * "themes/fonts/MaterialIcons-Regular.ttf" as "MaterialIcons-Regular". Its package is not named
 * "fonts": a top-level fonts/ folder on the class path would hide the platform fonts of the test host.
 */
public class FontLoader {

    private static final Map<String, Typeface> FONTS = new HashMap<>();

    public static void loadFont(AssetManager assets, String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        try {
            Typeface typeface = Typeface.createFromAsset(assets, path);
            synchronized (FONTS) {
                FONTS.put(name, typeface);
            }
        } catch (RuntimeException e) {
            Log.e("FontLoader", "cannot load font " + path);
        }
    }

    /**
     * The loaded font of that name, or null.
     */
    public static Typeface getFont(String name) {
        synchronized (FONTS) {
            return FONTS.get(name);
        }
    }
}
