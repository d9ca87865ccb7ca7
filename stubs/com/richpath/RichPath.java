package com.richpath;

import android.graphics.Path;

/**
 * Stand-in for RichPath's path class (the RichPath library is not served by the registry): an
 * android.graphics.Path made from a copy of another path. Only what the app calls is here.
 */
public class RichPath extends Path {

    public RichPath(Path src) {
        super(src);
    }
}
