/*
 * Binds one Message to a row of the messages list: createView makes an empty MessageCell, and
 * setupView fills whatever cell it is handed with the message and the two hide flags.
 */
package com.elbetec.praxis_app.messages;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.views.MessageCell;

/**
 * List row for one message of the messages tab. Long-clickable, so the tab can offer delete.
 */
public class MessagesListInfo extends ListInfo {

    public Message message;
    private boolean hideName;
    private boolean hideColor;

    public MessagesListInfo(Message message, boolean hideName, boolean hideColor) {
        super();
        this.message = message;
        this.hideName = hideName;
        this.hideColor = hideColor;
        this.type = "message";
        this.isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new MessageCell(parent.getContext());
    }

    /**
     * The cast requires a MessageCell, as createView returns; the flags pass through to
     * MessageCell.setMessage unchanged.
     */
    @Override
    public void setupView(View view) {
        ((MessageCell) view).setMessage(message, hideName, hideColor);
    }
}
