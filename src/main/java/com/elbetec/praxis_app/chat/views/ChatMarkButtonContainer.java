/*
 * Keeps one choice among the mark buttons appended to it. Each ChatMarkButton gets its click
 * listener at the moment it is appended, so buttons must be added through appendChild to be
 * selectable. A tap highlights that button, clears every other one, copies its colour and title
 * into the public fields and, if the alert is still held, enables its confirm button.
 */
package com.elbetec.praxis_app.chat.views;

import android.content.Context;

import com.elbetec.praxis_app.core.dialogs.Alert;

import de.monks.libs.layout.LayoutNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Single choice among the ChatMarkButtons appended to it. A pick fills selectedValue (the colour)
 * and selectedMessage (the title) and enables the alert's confirm button.
 */
public class ChatMarkButtonContainer extends LayoutNode {
    /**
     * Held weakly, so the container does not keep the alert alive; when it is unset or already
     * collected, a pick still records its values but enables nothing.
     */
    public WeakReference<Alert> alert;
    public String selectedValue;
    public String selectedMessage;

    /**
     * Only the ChatMarkButton children, in append order; other children are laid out but take no
     * part in the choice.
     */
    private final List<ChatMarkButton> buttons = new ArrayList<>();

    public ChatMarkButtonContainer(Context context) {
        super(context);
    }

    @Override
    public void appendChild(LayoutNode child) {
        super.appendChild(child);
        if (child instanceof ChatMarkButton) {
            ChatMarkButton button = (ChatMarkButton) child;
            buttons.add(button);
            button.view.setOnClickListener(v -> select(button));
        }
    }

    private void select(ChatMarkButton button) {
        for (ChatMarkButton b : buttons) {
            b.setChosen(b == button);
        }
        selectedValue = button.color;
        selectedMessage = button.label;

        if (alert != null && alert.get() != null) {
            alert.get().setConfirmButtonEnabled(true);
        }
    }
}
