package com.elbetec.praxis_app.logbook.model;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One logbook entry, stored in EVENT by EventDao. uid is the local row id, syncid the server's item
 * id (0 until it is uploaded) and lzdid the LZD entry's uid ("" until it is sent there).
 * logbook_id is the uid of the local Logbook.
 */
public class Event {
    public Long uid;
    public long syncid = 0;
    public String logbook_id;
    public String lzdid = "";
    public Date lastmod;
    public Date start;
    public Date finish;
    /**
     * The kind of entry; "encrypted" marks a server item that could not be decrypted.
     */
    public String typ;
    public String comment;
    /**
     * The VAS value 0..10.
     */
    public Integer ivalue;
    public boolean isLocalDeleted;
    public boolean isLZDSyncRequired;

    public Event() {
    }

    /**
     * The entry's content as JSON, the plain text of the server item's encrypted comment:
     * {"typ", "start", "finish" (DateHelper.formatAsTS), "ivalue", "comment"}. Absent values are
     * left out. The local and server links (uid, syncid, lzdid, logbook_id) are not part of it.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("typ", typ);
            json.put("start", start != null ? DateHelper.formatAsTS(start) : null);
            json.put("finish", finish != null ? DateHelper.formatAsTS(finish) : null);
            json.put("ivalue", ivalue);
            json.put("comment", comment);
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        return json.toString();
    }

    /**
     * Takes over the content written by toJSON. Text that is not a JSON object throws, so a caller
     * that catches per item skips it.
     */
    public void restoreFromJSON(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        typ = json.has("typ") ? json.getString("typ") : null;
        start = DateHelper.parseAsTS(json.optString("start", null));
        finish = DateHelper.parseAsTS(json.optString("finish", null));
        ivalue = json.has("ivalue") ? json.getInt("ivalue") : null;
        comment = json.has("comment") ? json.getString("comment") : null;
    }

    /**
     * Deletes every stored event.
     */
    public static void clean() {
        DBHolder.getInstance().getDefSession().getEventDao().deleteAll();
    }
}
