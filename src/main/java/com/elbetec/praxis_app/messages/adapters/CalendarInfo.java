package com.elbetec.praxis_app.messages.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

/**
 * A device calendar that an appointment can be written to.
 */
public class CalendarInfo {
    public String id;
    public String name;

    public CalendarInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The calendars this app may add events to (contributor access or more). Needs READ_CALENDAR;
     * without a calendar provider the list is empty.
     */
    public static List<CalendarInfo> getAllAvailable(Context context) {
        List<CalendarInfo> calendars = new ArrayList<>();
        String[] projection = {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        String selection = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?";
        String[] args = {String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)};
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, selection, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                calendars.add(new CalendarInfo(cursor.getString(0), cursor.getString(1)));
            }
        }
        return calendars;
    }
}
