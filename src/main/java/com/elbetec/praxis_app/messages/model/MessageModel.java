package com.elbetec.praxis_app.messages.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.SettingDao;

import java.util.List;

/**
 * State of a message that the detail screen needs beyond the stored fields.
 */
public class MessageModel {

    public MessageModel() {
    }

    /**
     * "not_saved" for an appointment that is not in a device calendar yet, "saved" when a
     * "message_appointment" Setting links its appointment_id to an existing calendar event, and
     * "no_appointment" for a message without appointment.
     */
    public String getCalendarStatus(Message message, Context context) {
        if (message.appointment_id == null || message.appointment_id == 0) {
            return "no_appointment";
        }
        List<Setting> links;
        try {
            links = DBHolder.getInstance().getDefSession().getSettingDao().queryBuilder()
                    .where(SettingDao.Properties.Type.eq("message_appointment"),
                            SettingDao.Properties.Key.eq(message.appointment_id.toString()))
                    .list();
        } catch (Exception e) {
            return "unknown";
        }
        for (Setting link : links) {
            if (eventExists(link.value, context)) {
                return "saved";
            }
        }
        return "not_saved";
    }

    /**
     * Without calendar access the stored link is trusted.
     */
    private boolean eventExists(String eventId, Context context) {
        long id;
        try {
            id = Long.parseLong(eventId);
        } catch (NumberFormatException e) {
            return false;
        }
        try (Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
                new String[]{CalendarContract.Events._ID}, null, null, null)) {
            return cursor != null && cursor.getCount() > 0;
        } catch (SecurityException e) {
            return true;
        }
    }
}
