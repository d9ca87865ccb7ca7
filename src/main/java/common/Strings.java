/*
 * Resolves texts by key from the loaded translations, then from the app's string resources found
 * by name. get and format fall back to the key itself, and has reports whether either source knew
 * it.
 */
package common;

import android.app.Application;
import android.content.Context;

import startup.StartupHelper;
import translation.TranslationManager;

/**
 * Texts by key: the loaded translations first, then the app's string resources, else the key.
 */
public class Strings {

    public static String get(String key) {
        String text = lookup(key);
        // Falling back to the key shows a missing text as its key, e.g. "ovs_title".
        return text != null ? text : key;
    }

    public static String getString(String key) {
        return get(key);
    }

    public static String format(String key, String... args) {
        // The resolved text is the format pattern; when the key is unknown, the key itself becomes
        // the pattern.
        return String.format(get(key), (Object[]) args);
    }

    public static boolean has(String key) {
        return lookup(key) != null;
    }

    private static String lookup(String key) {
        String text = TranslationManager.getInstance().get(key);
        Application app = getApplication();
        // Resource lookup needs the application, which is null until startup sets it, and a
        // non-null key.
        if (text == null && app != null && key != null) {
            int id = app.getResources().getIdentifier(key, "string", app.getPackageName());
            // getIdentifier returns 0 when no string resource of that name exists.
            if (id != 0) {
                text = app.getString(id);
            }
        }
        return text;
    }

    public static Context getContext() {
        return getApplication();
    }

    public static Application getApplication() {
        return StartupHelper.getApplication();
    }
}
