package de.monks.libs.layout;

import android.content.Context;

/** A button that can show that its action is running. */
public interface BusyButton {
    void setBusy(boolean busy);

    Context getContext();
}
