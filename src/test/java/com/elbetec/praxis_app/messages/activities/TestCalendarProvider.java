/*
 * A ContentProvider registered under the calendar authority, holding calendars in a list and
 * events in another. query() reads the first path segment to answer the calendar list, an event by
 * id, or an instance search. insert() only appends events, while delete() and update() change
 * nothing.
 */
package com.elbetec.praxis_app.messages.activities;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The device calendar for the tests (Robolectric has no calendar provider): calendars the test
 * adds, and the events the app inserts. It answers the calendar list, an event by id and the
 * instance search ({@code instances/search/begin/end/title}).
 */
public class TestCalendarProvider extends ContentProvider {
    /** {id, display name} */
    public final List<String[]> calendars = new ArrayList<>();
    /**
     * Each event gets a 1-based _ID of its list position at insert time. After clear() the next
     * insert starts again at 1.
     */
    public final List<ContentValues> events = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Rows are built with a fixed width (two values for calendars, one for an event, four for
        // instances). MatrixCursor rejects a row whose width differs from the projection, so the
        // app's projection must match.
        MatrixCursor c = new MatrixCursor(projection);
        if (path.get(0).equals("calendars")) {
            for (String[] cal : calendars) c.addRow(new Object[]{cal[0], cal[1]});
        } else if (path.get(0).equals("events")) {
            for (ContentValues e : events) {
                // path.get(1) is the id segment of events/<id>, compared as a string against the
                // stored _ID.
                if (e.getAsString(CalendarContract.Events._ID).equals(path.get(1))) c.addRow(new Object[]{path.get(1)});
            }
        } else if (path.get(0).equals("instances")) {
            // For instances/search/<begin>/<end>/<title>, segments 2 and 3 are the window and
            // segment 4 is the title text.
            long begin = Long.parseLong(path.get(2)), end = Long.parseLong(path.get(3));
            for (ContentValues e : events) {
                long start = e.getAsLong(CalendarContract.Events.DTSTART), stop = e.getAsLong(CalendarContract.Events.DTEND);
                // Half-open overlap plus a title substring. For example, an event from 10:00 to
                // 11:00 matches a 10:30–12:00 window, but not a window starting exactly at 11:00.
                if (start < end && stop > begin && e.getAsString(CalendarContract.Events.TITLE).contains(path.get(4))) {
                    c.addRow(new Object[]{e.get(CalendarContract.Events._ID), start, stop, e.get(CalendarContract.Events._ID)});
                }
            }
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues event = new ContentValues(values);
        event.put(CalendarContract.Events._ID, events.size() + 1);
        events.add(event);
        // The returned id equals events.size(), which is the _ID just put on the event.
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, events.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
