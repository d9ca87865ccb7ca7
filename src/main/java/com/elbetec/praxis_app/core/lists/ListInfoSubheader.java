package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;

/**
 * A section header: the icon and the translated name, on the list's background.
 */
public class ListInfoSubheader extends ListInfo {
    public ListInfoSubheader() {
        isClickable = false;
    }

    @Override
    public View createView(ViewGroup parent) {
        Row row = new Row(parent.getContext(), false);
        row.name.applyStyles("label.darkGray.bold");
        return row;
    }
}
