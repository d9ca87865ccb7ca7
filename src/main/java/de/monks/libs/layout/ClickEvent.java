package de.monks.libs.layout;

import android.view.View;

/** One click on a button. */
public class ClickEvent {
    public final View view;

    public ClickEvent(View view) {
        this.view = view;
    }
}
