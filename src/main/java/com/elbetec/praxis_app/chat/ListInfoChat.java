package com.elbetec.praxis_app.chat;

import com.elbetec.praxis_app.core.lists.ListInfo;

/**
 * Base row of a chat message. MyChatFragment fills the fields from a Chat; the doctor's and the
 * patient's rows create their own bubbles.
 */
public class ListInfoChat extends ListInfo {

    /**
     * Position among the message rows, starting at 1; date headers take none.
     */
    public int index;

    /**
     * The message time, already formatted.
     */
    public String date;
    public String text;
    public String attachmentUrl;
    public String attachmentName;

    /**
     * Local id of the Chat; it selects the attachment directory.
     */
    public Long chatUid;
    public Long keyBundleId;
    public boolean isEncrypted;
}
