/*
 * Converts dp to pixels with the system display density, either rounded or as a float, and gives
 * fixed stroke widths; the alias methods delegate to these.
 */
package de.monks.libs.layout;

import android.content.res.Resources;

/** Density conversions. */
public class LayoutUtils {
    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /** dp to px, rounded. */
    public static int dp(int dp) {
        // With density 2.75, dp(3) is 8.25, which rounds to 8.
        return Math.round(dp * density());
    }

    public static int dpToPx(int dp) {
        return dp(dp);
    }

    public static float dpFloat(int dp) {
        return dp * density();
    }

    /** The thinnest line: 1 px. */
    public static int hairline() {
        return 1;
    }

    public static int hairlineWidth() {
        return hairline();
    }

    /** 1 dp in px. */
    public static float strokeWidth() {
        return dpFloat(1);
    }
}
