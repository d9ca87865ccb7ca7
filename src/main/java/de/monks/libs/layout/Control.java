package de.monks.libs.layout;

import android.content.Context;

/**
 * A container node with an enabled/disabled and an on/off state. Subclasses override the setters to
 * restyle themselves and call super.
 */
public class Control extends LayoutNode {
    public boolean enabled = true;
    public boolean on;

    public Control(Context context) {
        super(context);
    }

    public void setEnabled() {
        enabled = true;
        view.setEnabled(true);
    }

    /** Also stops clicks. */
    public void setDisabled() {
        enabled = false;
        view.setEnabled(false);
    }

    public void setOn() {
        on = true;
    }

    public void setOff() {
        on = false;
    }
}
