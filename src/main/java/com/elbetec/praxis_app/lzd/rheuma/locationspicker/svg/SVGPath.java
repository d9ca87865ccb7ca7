package com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg;

import com.richpath.RichPath;

import java.util.HashMap;

/**
 * A drawn shape that can be hit-tested, with text properties telling what it stands for (e.g.
 * "uid" and "lid" of the event a chart bar shows).
 */
public class SVGPath {
    public RichPath path;
    public HashMap<String, String> properties;

    public SVGPath() {
    }
}
