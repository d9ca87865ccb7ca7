/*
 * Holds the state the screens share: the layout root, the toolbar, a CompositeDisposable for
 * subscriptions and at most one progress dialog. After attachLayoutListeners, each layout that
 * changes root's size calls onFirstLayoutPass the first time and onLayoutChange afterwards; the
 * base versions do nothing, so subclasses compute and apply their layout there. onDestroy disposes
 * the subscriptions and closes the progress dialog before the activity goes.
 */
package com.elbetec.praxis_app.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.elbetec.praxis_app.core.dialogs.Alert;
import com.elbetec.praxis_app.core.views.AlertView;
import com.elbetec.praxis_app.ui.YToolbar;

import common.Strings;
import de.monks.libs.layout.LayoutNode;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Base of the app's screens: a column layout root whose first child is the toolbar. Subclasses
 * append their content to root, call attachLayoutListeners() and add root.view as content view;
 * they lay root out in onFirstLayoutPass/onLayoutChange.
 */
public class ToolbarActivity extends AppCompatActivity {
    protected LayoutNode root;
    protected YToolbar toolbar;
    /** Disposed in onDestroy. */
    protected CompositeDisposable disposables = new CompositeDisposable();

    private ProgressDialog busyDialog;
    /**
     * -1 means no size was seen yet; the first measured size replaces it, so onFirstLayoutPass
     * runs only once.
     */
    private int layoutWidth = -1, layoutHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LayoutNode(this);
        root.applyStyles("app-background");
        toolbar = new YToolbar(this);
        root.appendChild(toolbar);
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops subscriptions from calling back into the finishing activity.
        disposables.dispose();
        hideBusy();
        super.onDestroy();
    }

    /** Calls onFirstLayoutPass once root has a size, then onLayoutChange on every change of it. */
    protected void attachLayoutListeners() {
        root.view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int w = root.view.getWidth(), h = root.view.getHeight();
            // Layout events also come when root's size is unchanged; those return here, so a
            // 1080x1920 root reported twice triggers the callbacks only once.
            if (w == layoutWidth && h == layoutHeight) return;
            // A first report of 0x0 still counts as the first pass, since only the -1 start values
            // mark it.
            boolean first = layoutWidth < 0;
            layoutWidth = w;
            layoutHeight = h;
            if (first) onFirstLayoutPass(w, h);
            else onLayoutChange(w, h);
        });
    }

    protected void onFirstLayoutPass(int width, int height) {
    }

    protected void onLayoutChange(int width, int height) {
    }

    public boolean isBusy() {
        return busyDialog != null && busyDialog.isShowing();
    }

    public void showBusy() {
        showBusy(null, null);
    }

    public void showBusy(String title, String text) {
        // Any earlier dialog is closed first, so at most one is open and the field refers to it.
        hideBusy();
        // Indeterminate and not cancelable, so the user cannot dismiss it; only hideBusy or
        // onDestroy closes it.
        busyDialog = ProgressDialog.show(this, title, text, true, false);
    }

    public void hideBusy() {
        // Does nothing visible when no dialog shows; the field is reset to null either way.
        if (busyDialog != null && busyDialog.isShowing()) busyDialog.dismiss();
        busyDialog = null;
    }

    public void showAlert(String title, String message) {
        Alert alert = new Alert();
        alert.title = title;
        alert.message = message;
        alert.type = AlertView.Style.ALERT;
        showAlert(alert);
    }

    public void showAlert(Alert alert) {
        new AlertView(this, alert).show();
    }

    /** A plain error dialog (title "error") that OK closes. */
    protected void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(Strings.get("error"))
                .setMessage(message)
                .setPositiveButton(Strings.get("ok"), (dialog, which) -> dialog.cancel())
                .show();
    }

    public void requestPermissionsOld(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }
}
