package com.elbetec.praxis_app.chat.model;

import java.util.Date;

/**
 * One chat message, stored in CHAT by ChatDao. uid is the local row id; id is the server id, and 0
 * marks a message that is queued and not sent yet.
 */
public class Chat {
    public Long uid;
    public long id;
    public String text;
    /**
     * May be null: a reloaded message is inserted before its date is set.
     */
    public Date date;
    public int isRead;
    public int isDoctor;
    public String doctorID;
    /**
     * Path of the attached file relative to PreferenceStore's root, "" when there is none.
     */
    public String attachment = "";
    public String attachment_name;
    public int isDelivered;
    public boolean isEncrypted;
    public Long keyBundleId;
    /**
     * The chosen mark as JSON {"color","title"}, "" when there is none.
     */
    public String mark = "";

    public Chat() {
    }
}
