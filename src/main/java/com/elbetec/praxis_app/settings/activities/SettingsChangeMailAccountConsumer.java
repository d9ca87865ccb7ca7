/*
 * Lets SettingsChangeMailActivity.updateAccountViews be passed where an RxJava Consumer is
 * expected: the constructor captures the activity, form and twelve view references once, and each
 * accepted value is forwarded to that static method together with them. It implements the raw
 * Consumer type, so accept takes an Object, and the cast to Account is the only type check on what
 * the stream emits.
 */
package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.ui.GreenButton;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Lambda wrapper for SettingsChangeMailActivity::updateAccountViews.
 */
public final class SettingsChangeMailAccountConsumer implements Consumer {
    /**
     * All thirteen references are final, set once in the constructor, so every call to accept uses
     * the same views.
     */
    public final SettingsChangeMailActivity activity;
    public final Form form;
    public final LabelView currentEmail;
    public final LayoutNode ylayoutConfirm;
    public final LayoutNode ylayoutIHaveNoCodeButton;
    public final LabelView pendingEmail;
    public final LabelView instructions;
    public final LabelView newEmailInstruction;
    public final LayoutNode ylayoutForm;
    public final LayoutNode ylayoutSendEmailButton;
    public final GreenButton sendEmail;
    public final LabelView instructionText;
    public final LayoutNode sendInstructionEmailButtonLayout;

    /**
     * Parameters are in the same order as the first thirteen arguments of updateAccountViews,
     * which accept passes through unchanged.
     */
    public SettingsChangeMailAccountConsumer(SettingsChangeMailActivity activity,
                                             Form form,
                                             LabelView currentEmail,
                                             LayoutNode ylayoutConfirm,
                                             LayoutNode ylayoutIHaveNoCodeButton,
                                             LabelView pendingEmail,
                                             LabelView instructions,
                                             LabelView newEmailInstruction,
                                             LayoutNode ylayoutForm,
                                             LayoutNode ylayoutSendEmailButton,
                                             GreenButton sendEmail,
                                             LabelView instructionText,
                                             LayoutNode sendInstructionEmailButtonLayout) {
        this.activity = activity;
        this.form = form;
        this.currentEmail = currentEmail;
        this.ylayoutConfirm = ylayoutConfirm;
        this.ylayoutIHaveNoCodeButton = ylayoutIHaveNoCodeButton;
        this.pendingEmail = pendingEmail;
        this.instructions = instructions;
        this.newEmailInstruction = newEmailInstruction;
        this.ylayoutForm = ylayoutForm;
        this.ylayoutSendEmailButton = ylayoutSendEmailButton;
        this.sendEmail = sendEmail;
        this.instructionText = instructionText;
        this.sendInstructionEmailButtonLayout = sendInstructionEmailButtonLayout;
    }

    @Override
    public final void accept(Object value) {
        // A value that is not an Account throws ClassCastException here, whereas null passes the
        // cast and reaches updateAccountViews.
        SettingsChangeMailActivity.updateAccountViews(activity,
                form,
                currentEmail,
                ylayoutConfirm,
                ylayoutIHaveNoCodeButton,
                pendingEmail,
                instructions,
                newEmailInstruction,
                ylayoutForm,
                ylayoutSendEmailButton,
                sendEmail,
                instructionText,
                sendInstructionEmailButtonLayout,
                (Account) value);
    }
}
