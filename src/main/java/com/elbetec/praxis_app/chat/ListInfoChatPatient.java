package com.elbetec.praxis_app.chat;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.chat.views.ChatCell;

/**
 * List row for a message the patient wrote. The tick shows its state: waiting for upload,
 * delivered, or read by the practice.
 */
public class ListInfoChatPatient extends ListInfoChat {

    public int isRead;
    public int isDelivered;

    public ListInfoChatPatient() {
        super();
        this.type = "chatpatient";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new ChatCell(parent.getContext(), true);
    }

    @Override
    public void setupView(View view) {
        ChatCell cell = (ChatCell) view;
        cell.show(this);
        // done_all when read, done when delivered, schedule while queued
        cell.setState(isRead == 1 ? "\ue877" : isDelivered == 1 ? "\ue876" : "\ue8b5");
    }
}
