/*
 * Builds a settings-like screen on ToolbarActivity from layout nodes and checks that the confirm
 * button of a CONFIRM Alert follows setConfirmButtonEnabled, both when the alert is shown and
 * while it stays open. Screen.onCreate registers and applies the "light" style sheet before
 * super.onCreate and before any view applies styles. It then builds a tree under root and adds
 * root's view to the window. The node tree is measured and applied only once the first layout pass
 * reports the window size.
 */
package com.elbetec.praxis_app.core.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.dialogs.Alert;
import com.elbetec.praxis_app.core.views.AlertView;
import com.elbetec.praxis_app.ui.GreenButton;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.StyleManager;
import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToolbarActivityTest {
    /** A screen built the way the app's screens are. */
    public static class Screen extends ToolbarActivity {
        LabelView header;
        LayoutNode button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is registered and applied before super.onCreate and the applyStyles calls
            // below, so the style names they use are looked up in it.
            StyleManager.getInstance().register("light", "theme_light.css");
            StyleManager.getInstance().apply("light");
            super.onCreate(savedInstanceState);
            toolbar.setTitle("Einstellungen");
            LayoutNode content = new LayoutNode(this);
            content.setFlex(1);
            content.setPadding(YogaEdge.ALL, LayoutUtils.dp(16));
            root.appendChild(content);
            header = new LabelView(this);
            header.applyStyles("label.header1.black");
            header.setText("Sicherheitsschlüssel");
            content.appendChild(header);
            LayoutNode row = new LayoutNode(this);
            row.setFlexDirection(YogaFlexDirection.ROW);
            row.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(10));
            content.appendChild(row);
            LabelView icon = new LabelView(this);
            icon.applyStyles("label.icon.iconMaterial.colored");
            icon.setText("\ue0da");
            icon.setWidth(LayoutUtils.dp(32));
            row.appendChild(icon);
            LabelView text = new LabelView(this);
            text.applyStyles("label.darkGray");
            text.setText("Der Schlüssel schützt Ihre Nachrichten.");
            text.setFlex(1);
            row.appendChild(text);
            GreenButton save = new GreenButton(this);
            save.setCaption("Speichern");
            // The button view is wrapped in its own node so the layout can give it a fixed 44 dp
            // height.
            button = new LayoutNode(save);
            button.setHeight(LayoutUtils.dp(44));
            content.appendChild(button);
            attachLayoutListeners();
            // -1 for both sizes makes the root fill the window.
            addContentView(root.view, new YogaLayout.LayoutParams(-1, -1));
        }

        @Override
        protected void onFirstLayoutPass(int width, int height) {
            super.onFirstLayoutPass(width, height);
            // Layout is computed at the reported window size first; apply() then hands the
            // computed frames to the views.
            root.calculateLayout(width, height);
            root.apply();
        }
    }

    @Test
    public void alertConfirmButtonFollowsSetConfirmButtonEnabled() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Alert alert = new Alert();
        alert.type = AlertView.Style.CONFIRM;
        alert.title = "Markierung";
        // The confirm button is disabled before the alert is shown.
        alert.setConfirmButtonEnabled(false);
        TestObserver<Object> actions = new TestObserver<>();
        alert.subject.subscribe(actions);
        screen.showAlert(alert);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Walks the dialog's views: the alert view is the first child of the content frame, its
        // last child is the button row, and the confirm button is the second button in that row.
        ViewGroup alertView = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) alertView.getChildAt(alertView.getChildCount() - 1);
        View confirm = buttons.getChildAt(1);
        assertFalse(confirm.isEnabled());
        confirm.performClick();
        // Clicking a disabled confirm button must emit no action.
        actions.assertNoValues();

        // Enabling after the dialog is shown updates the button that is already on screen, and a
        // click then emits CONFIRM once and closes the dialog.
        alert.setConfirmButtonEnabled(true);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        actions.assertValue(AlertView.Action.CONFIRM);
        assertFalse(dialog.isShowing());
    }
}
