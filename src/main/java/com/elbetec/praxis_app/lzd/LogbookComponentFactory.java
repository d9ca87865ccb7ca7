package com.elbetec.praxis_app.lzd;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The behaviour that depends on a logbook's type: how an event's comment is normalised before
 * upload, how an event is sent to the LZD server, and the LZD housekeeping of a sync pass.
 */
public class LogbookComponentFactory {

    /**
     * Dates of an LZD entry, in the Berlin time zone like the LZD ranges.
     */
    public static final String LZD_DATE_PATTERN = "dd.MM.yyyy HH:mm";

    private final String type;

    public LogbookComponentFactory(String type) {
        this.type = type;
    }

    /**
     * An event comment that holds a JSON object is rewritten in its compact form; any other text
     * is only trimmed.
     */
    public String reformatEventMetadata(String metadata) {
        if (metadata == null) {
            return null;
        }
        try {
            return new JSONObject(metadata).toString();
        } catch (JSONException e) {
            return metadata.trim();
        }
    }

    /**
     * The LZD entry of an event: {"type", "begin", "end", "value", "comment"}; begin and end in
     * LZD_DATE_PATTERN, absent values left out.
     */
    public JSONObject formatAsJSON(Event event) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("type", type);
            entry.put("begin", event.start != null ? DateHelper.format(event.start, LZD_DATE_PATTERN, DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin) : null);
            entry.put("end", event.finish != null ? DateHelper.format(event.finish, LZD_DATE_PATTERN, DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin) : null);
            entry.put("value", event.ivalue);
            entry.put("comment", event.comment);
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        return entry;
    }

    /**
     * Drops the logbook's events that were deleted before they ever reached the server or LZD:
     * with neither link, no delete will ever be sent for them.
     */
    public void doPeriodicLZDWork(Logbook logbook) {
        EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
        List<Event> unlinked = eventDao.queryBuilder()
                .where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                        EventDao.Properties.IsLocalDeleted.eq(true),
                        EventDao.Properties.Syncid.eq(0L),
                        EventDao.Properties.Lzdid.eq(""))
                .list();
        eventDao.deleteInTx(unlinked);
    }
}
