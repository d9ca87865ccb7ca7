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
     * Holds the views captured at construction, so every call of accept hands the same views to
     * the update.
     */
    public final SettingsChangeMailActivity activity;
    public final Form form;
    public final LabelView mailLabel;
    public final LayoutNode mailLayout;
    public final LayoutNode mailInputLayout;
    public final LabelView errorLabel;
    public final LabelView hintLabel;
    public final LabelView statusLabel;
    public final LayoutNode passwordLayout;
    public final LayoutNode passwordInputLayout;
    public final GreenButton saveButton;
    public final LabelView infoLabel;
    public final LayoutNode submitLayout;

    public SettingsChangeMailAccountConsumer(SettingsChangeMailActivity activity,
                                             Form form,
                                             LabelView mailLabel,
                                             LayoutNode mailLayout,
                                             LayoutNode mailInputLayout,
                                             LabelView errorLabel,
                                             LabelView hintLabel,
                                             LabelView statusLabel,
                                             LayoutNode passwordLayout,
                                             LayoutNode passwordInputLayout,
                                             GreenButton saveButton,
                                             LabelView infoLabel,
                                             LayoutNode submitLayout) {
        this.activity = activity;
        this.form = form;
        this.mailLabel = mailLabel;
        this.mailLayout = mailLayout;
        this.mailInputLayout = mailInputLayout;
        this.errorLabel = errorLabel;
        this.hintLabel = hintLabel;
        this.statusLabel = statusLabel;
        this.passwordLayout = passwordLayout;
        this.passwordInputLayout = passwordInputLayout;
        this.saveButton = saveButton;
        this.infoLabel = infoLabel;
        this.submitLayout = submitLayout;
    }

    /**
     * Passes all fields through unchanged and adds the value as the account. The value must be an
     * Account or null, otherwise the cast throws a ClassCastException.
     */
    @Override
    public final void accept(Object value) {
        SettingsChangeMailActivity.updateAccountViews(activity,
                form,
                mailLabel,
                mailLayout,
                mailInputLayout,
                errorLabel,
                hintLabel,
                statusLabel,
                passwordLayout,
                passwordInputLayout,
                saveButton,
                infoLabel,
                submitLayout,
                (Account) value);
    }
}
