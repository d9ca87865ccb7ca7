/*
 * Builds list rows for a doctor chat. createView makes a ChatDoctorCell, and setupView binds this
 * entry to the cell. Each time a row is bound, the entry asks ChatService to mark the linked chat
 * as read remotely. That happens only while the chat screen is visible and the chat is still
 * unread.
 */
package com.elbetec.praxis_app.chat;

import common.ServiceLocator;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.chat.views.ChatDoctorCell;

import java.lang.ref.WeakReference;

public class ListInfoChatDoctor extends ListInfoChat {

    public String docId;

    public ListInfoChatDoctor(){
        super();
        // Type tag that tells this entry kind apart from other ListInfoChat entries.
        this.type = "chatdoctor";
    }

    /**
     * Held weakly so a list entry does not keep its Chat alive; the chat can be collected, which
     * get() then shows as null.
     */
    public WeakReference<Chat> chat;


    @Override
    public View createView(ViewGroup parent) {
        return new ChatDoctorCell(parent.getContext(),index);
    }


    public void markReadRemotely(){
        if(this.chat == null) return;
        // Nothing is marked while the app reports the chat as not visible, so rows bound
        // off-screen stay unread.
        if(!MyApplication.instance.isChatVisible) return;
        Chat chat = this.chat.get();
        if(chat == null) return;
        // Only chats with isRead == 0 trigger the remote call, so binding the same row again after
        // it is read sends nothing.
        if(chat.isRead == 0) {
            final ChatService cs = ServiceLocator.getInstance().get(ChatService.class);
            cs.markReadRemotely(chat);
        }
    }

    @Override
    public void setupView(View view) {
        ChatDoctorCell chatView = (ChatDoctorCell) view;
        chatView.setListInfo(this);
        this.markReadRemotely();
    }

}
