package com.elbetec.praxis_app.messages.model;

import xml.FormTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A notification from the practice, stored in MESSAGE by MessageDao. The unique key on the server
 * is message_id together with patient_id (the kid), uid is the local row id.
 */
public class Message {

    /**
     * Separator of the answers in confirmText, e.g. "Ja|Nein|Vielleicht".
     */
    public static final String ANSWER_SEPARATOR = "|";

    public Long uid;
    public long message_id;
    public String patient_id;
    public String name;
    public String doctor_id = "";
    public String content;
    public String type;
    public String confirmText = "";
    /**
     * The serialized <attachments> node of the notification, read by getAttachments().
     */
    public String rawAttachments;
    public String patientName;
    public String appointment_date;
    public Long appointment_id = 0L;
    public Date date;
    public boolean isRead;
    public boolean isConfirmable;
    public boolean isConfirmed;
    public boolean isDeleted;

    public Message() {
    }

    public Long getUid() {
        return uid;
    }

    /**
     * The answers offered in confirmText, trimmed, empty ones left out. A plain button caption
     * gives a single answer.
     */
    public List<String> getPossibleAnswers() {
        List<String> answers = new ArrayList<>();
        if (confirmText == null) {
            return answers;
        }
        for (String answer : confirmText.split("\\" + ANSWER_SEPARATOR)) {
            if (!answer.trim().isEmpty()) {
                answers.add(answer.trim());
            }
        }
        return answers;
    }

    /**
     * Parses rawAttachments: <attachments><attachment><name/><url/></attachment>...</attachments>.
     */
    public List<Attachment> getAttachments() {
        List<Attachment> attachments = new ArrayList<>();
        if (rawAttachments == null || rawAttachments.isEmpty()) {
            return attachments;
        }
        FormTemplate node = FormTemplate.parse(rawAttachments);
        if (node == null) {
            return attachments;
        }
        for (FormTemplate attachment : node.children("attachment")) {
            String url = attachment.getString("url");
            if (!url.isEmpty()) {
                attachments.add(new Attachment(attachment.getString("name"), url));
            }
        }
        return attachments;
    }
}
