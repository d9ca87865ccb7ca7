package com.elbetec.praxis_app.chat.views;

import android.content.Context;

import com.elbetec.praxis_app.chat.ListInfoChatDoctor;

/**
 * The doctor's message bubble. MyChatFragment finds these cells in the list to mark their
 * messages read.
 */
public class ChatDoctorCell extends ChatCell {
    private ListInfoChatDoctor listInfo;

    /**
     * The index is the row's message number; every doctor bubble looks the same.
     */
    public ChatDoctorCell(Context context, int index) {
        super(context, false);
    }

    public void setListInfo(ListInfoChatDoctor listInfo) {
        this.listInfo = listInfo;
        show(listInfo);
    }

    public void markAsRead() {
        if (listInfo != null) {
            listInfo.markReadRemotely();
        }
    }
}
