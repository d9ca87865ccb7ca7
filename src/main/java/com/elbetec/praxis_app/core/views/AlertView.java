/*
 * Builds a padded white column from the Alert's fields and wraps it in a title-less Dialog. A
 * button tap or a cancel (back press or tap outside) goes through finish, which sends one Action
 * on the alert's subject and then completes it. The weak reference set in show lets the alert
 * reach this view, for example to toggle the confirm button later, without keeping the view and
 * dialog alive.
 */
package com.elbetec.praxis_app.core.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.Window;

import com.elbetec.praxis_app.core.dialogs.Alert;
import com.elbetec.praxis_app.core.dialogs.ui.AlertButton;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import java.lang.ref.WeakReference;

/**
 * Shows an Alert in a dialog: its title, message and content view, and an OK button (ALERT) or
 * cancel and confirm buttons (CONFIRM). The pressed button's Action goes out on the alert's subject,
 * and the dialog closes.
 */
public class AlertView extends LayoutNode {
    public enum Style { ALERT, CONFIRM }

    public enum Action { OK, CONFIRM, CANCEL }

    private final Alert alert;
    private final Dialog dialog;
    /**
     * Only set for CONFIRM; it stays null for ALERT, so setConfirmButtonEnabled does nothing
     * there.
     */
    private AlertButton confirmButton;

    public AlertView(Context context, Alert alert) {
        super(context);
        this.alert = alert;
        view.setBackgroundColor(Color.WHITE);
        setPadding(YogaEdge.ALL, LayoutUtils.dp(20));

        LabelView title = new LabelView(context);
        title.applyStyles("label.bold.black");
        title.setText(alert.title);
        title.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));
        // A null or empty title gets display NONE, so it takes no space and its bottom margin goes
        // with it.
        title.setDisplay(alert.title == null || alert.title.isEmpty() ? YogaDisplay.NONE : YogaDisplay.FLEX);
        appendChild(title);

        LabelView message = new LabelView(context);
        message.applyStyles("label.darkGray");
        message.setText(alert.message);
        message.setDisplay(alert.message == null || alert.message.isEmpty() ? YogaDisplay.NONE : YogaDisplay.FLEX);
        appendChild(message);

        // The alert's own content view sits between the message and the buttons.
        if (alert.view != null) appendChild(alert.view);

        LayoutNode buttons = new LayoutNode(context);
        buttons.setFlexDirection(YogaFlexDirection.ROW);
        // FLEX_END pushes the buttons to the right; in CONFIRM, cancel is appended first, so
        // confirm ends up rightmost.
        buttons.setJustifyContent(YogaJustify.FLEX_END);
        buttons.setMargin(YogaEdge.TOP, LayoutUtils.dp(16));
        appendChild(buttons);
        if (alert.type == Style.CONFIRM) {
            buttons.appendChild(button(alert.cancelLabel, Action.CANCEL));
            confirmButton = button(alert.confirmLabel, Action.CONFIRM);
            buttons.appendChild(confirmButton);
            // Runs after confirmButton is assigned; earlier, setConfirmButtonEnabled would return
            // at the null check.
            setConfirmButtonEnabled(alert.isConfirmButtonEnabled);
        } else {
            buttons.appendChild(button(alert.okLabel, Action.OK));
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Back press or a tap outside counts as CANCEL. A button's dismiss() does not call this
        // listener, so a tap is not reported twice.
        dialog.setOnCancelListener(d -> finish(Action.CANCEL));
    }

    private AlertButton button(String caption, Action action) {
        AlertButton button = new AlertButton(getContext());
        button.setCaption(caption);
        button.setHeight(LayoutUtils.dp(40));
        // The listener reads the dialog field only when tapped, by which time the constructor has
        // assigned it.
        button.view.setOnClickListener(v -> {
            // A disabled button ignores taps and leaves the dialog open.
            if (button.enabled) {
                dialog.dismiss();
                finish(action);
            }
        });
        return button;
    }

    private void finish(Action action) {
        alert.subject.onNext(action);
        // After the single action the subject completes, so subscribers get one result and then
        // finish.
        alert.subject.onComplete();
    }

    public void setConfirmButtonEnabled(boolean enabled) {
        if (confirmButton == null) return;
        if (enabled) confirmButton.setEnabled();
        else confirmButton.setDisabled();
    }

    /** Shows the dialog and links the alert to this view. */
    public void show() {
        alert.alertView = new WeakReference<>(this);
        dialog.show();
        // Width is the screen width minus 40 dp, capped at 400 dp. For example, a 360 dp screen
        // gives 320 dp and a 600 dp screen gives 400 dp. It is applied after show(), and the
        // height follows the content.
        int width = Math.min(view.getResources().getDisplayMetrics().widthPixels - LayoutUtils.dp(40), LayoutUtils.dp(400));
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
