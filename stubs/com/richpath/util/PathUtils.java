package com.richpath.util;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * Stand-in for RichPath's path helper (the RichPath library is not served by the registry): a
 * real hit test of a point against the area a path encloses. Only what the app calls is here.
 */
public class PathUtils {

    public static final PathUtils INSTANCE = new PathUtils();

    private PathUtils() {
    }

    /**
     * Whether (x, y) lies inside the filled path: the path is turned into a region clipped to its
     * own bounds, which is then asked for the point.
     */
    public boolean isTouched(Path path, float x, float y) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        Region clip = new Region((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
                (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom));
        Region region = new Region();
        region.setPath(path, clip);
        return region.contains((int) x, (int) y);
    }
}
