/*
 * A non-clickable list row that marks the start of a day in the chat. createView builds a styled
 * TextView, and setupView writes the date into it as "dd.MM.yyyy".
 */
package com.elbetec.praxis_app.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.utils.DateHelper;

import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.StyleManager;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Day header above the messages of one day, shown as "dd.MM.yyyy".
 */
public class ListInfoChatDate extends ListInfo {

    /**
     * This must be set before setupView runs, because it is the only input to the label text.
     */
    public Date date;

    public ListInfoChatDate() {
        super();
        // The row type "chatdate" tells this row apart from the message rows.
        this.type = "chatdate";
        this.isClickable = false;
    }

    @Override
    public View createView(ViewGroup parent) {
        TextView label = new TextView(parent.getContext());
        StyleManager.getInstance().applyStyles(label, "label.date.centered");
        label.setPadding(0, LayoutUtils.dp(10), 0, LayoutUtils.dp(4));
        return label;
    }

    /**
     * Formatting uses the device's default time zone, so the day a message is grouped under
     * follows the zone the phone is set to.
     */
    @Override
    public void setupView(View view) {
        ((TextView) view).setText(DateHelper.format(date, "dd.MM.yyyy", Locale.GERMANY, TimeZone.getDefault()));
    }
}
