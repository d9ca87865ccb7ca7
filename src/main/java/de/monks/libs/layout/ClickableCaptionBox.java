package de.monks.libs.layout;

import android.content.Context;

/** A button that is just its caption, e.g. a text link or an icon. */
public class ClickableCaptionBox extends ButtonView {
    public ClickableCaptionBox(Context context) {
        super(context);
    }

    /** The flag is accepted as the callers pass it; no caller shows what it changes. */
    public void setCaption(String text, boolean flag) {
        setCaption(text);
    }
}
