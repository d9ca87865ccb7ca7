/*
 * Hands out the app's default SharedPreferences and maps paths to files under the cache directory.
 * The preference getters without a Context use Strings.getContext(), while the others use the
 * context passed. Paths are built by plain string joining onto the cache directory plus "/". The
 * stream helpers copy in 8192-byte chunks and report failure as false or null instead of throwing.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import common.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's default preferences under several names, and file helpers below the cache directory.
 */
public class PreferenceStore {

    public static SharedPreferences getPreferences() {
        return forContext(Strings.getContext());
    }

    public static SharedPreferences forContext(Context context) {
        // The file name packageName + "_preferences" in private mode is the one the platform's
        // default preferences use. A null context gives null.
        return context == null ? null : context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefault() {
        return getPreferences();
    }

    public static SharedPreferences getPrefs() {
        return getPreferences();
    }

    public static SharedPreferences getPrefs(Context context) {
        return forContext(context);
    }

    public static SharedPreferences getDefaultPrefs() {
        return getPreferences();
    }

    public static SharedPreferences getSharedPreferences() {
        return getPreferences();
    }

    private static String root(Context context) {
        // The trailing "/" lets a relative path be appended directly. The context must not be
        // null.
        return context.getCacheDir().getAbsolutePath() + "/";
    }

    /**
     * The absolute path of a path relative to the cache directory; "" gives the directory itself.
     */
    public static String resolvePath(String rel) {
        return root(Strings.getContext()) + rel;
    }

    /**
     * The local file for a relative path or for an http(s) URL (by its path), or null.
     */
    public static String getLocalPath(String urlOrRel, Context context) {
        if (urlOrRel == null) {
            return null;
        }
        String rel = urlOrRel;
        if (urlOrRel.startsWith("http://") || urlOrRel.startsWith("https://")) {
            rel = Uri.parse(urlOrRel).getPath();
            if (rel == null) {
                return null;
            }
        }
        // Strips every leading slash, so "/img/a.png" becomes "img/a.png" and joins as cacheDir +
        // "/img/a.png".
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        return root(context != null ? context : Strings.getContext()) + rel;
    }

    public static boolean copyToFile(InputStream in, File file) {
        // The caller's stream is closed here too, on success and on failure.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns −1 only at the end, and the loop writes just the n bytes read each
            // time.
            for (int n = input.read(buffer); n >= 0; n = input.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The text of an asset, or null when it cannot be read.
     */
    public static String loadText(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // The whole asset is buffered first, so a multibyte UTF-8 character split across
            // chunks still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean assetExists(Context context, String assetPath) {
        // The asset counts as present when it opens; the stream is closed at once.
        try (InputStream in = context.getAssets().open(assetPath)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
