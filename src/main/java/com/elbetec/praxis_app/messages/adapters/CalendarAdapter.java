/*
 * Serves device calendars to an Android list widget: reload swaps in a copy of a calendar list and
 * setChecked names the calendar to mark, each ending in notifyDataSetChanged so the rows redraw.
 * getView reuses a CalendarCell when given one, fills it and sizes it to the parent's current
 * width.
 */
package com.elbetec.praxis_app.messages.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.messages.views.CalendarCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the calendar picker. The calendar named in setChecked shows a check mark.
 */
public class CalendarAdapter extends BaseAdapter {
    private List<CalendarInfo> calendars = new ArrayList<>();
    /**
     * Matched by name, so two calendars sharing the checked name both show the mark.
     */
    private String checkedName = "";

    public CalendarAdapter() {
    }

    public void reload(List<CalendarInfo> calendars) {
        this.calendars = new ArrayList<>(calendars);
        notifyDataSetChanged();
    }

    public void setChecked(String name) {
        checkedName = name;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return calendars.size();
    }

    @Override
    public Object getItem(int position) {
        return calendars.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any other convertView, including null, gets a new cell.
        CalendarCell cell = convertView instanceof CalendarCell ? (CalendarCell) convertView : new CalendarCell(parent.getContext());
        CalendarInfo info = calendars.get(position);
        cell.setCalendar(info.name, info.name != null && info.name.equals(checkedName));
        cell.calcSize(parent.getWidth());
        return cell;
    }
}
