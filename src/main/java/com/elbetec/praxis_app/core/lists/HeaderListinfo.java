/*
 * A non-clickable text row in a ListAdapter: it uses the Row with no card background, hides the
 * icon and shows subtitle in grey, centred once setCentered has been called.
 */
package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.yoga.YogaDisplay;

/**
 * A text row that is not clicked, e.g. "no messages"; centred after setCentered().
 */
public class HeaderListinfo extends ListInfo {
    public String subtitle;
    private boolean centered;

    public HeaderListinfo() {
        isClickable = false;
    }

    public void setCentered() {
        centered = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        Row row = new Row(parent.getContext(), false);
        // NONE removes the icon from layout, so the text starts at the row's edge.
        row.icon.setDisplay(YogaDisplay.NONE);
        return row;
    }

    @Override
    public void setupView(View view) {
        Row row = (Row) view;
        row.name.setText(subtitle);
        row.name.applyStyles(centered ? "label.gray.centered" : "label.gray");
    }
}
