package com.elbetec.praxis_app.core.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * An indeterminate progress dialog for running requests.
 */
public class ProgressDialogHelper {
    public static ProgressDialog show(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }

    /** Null-safe; dismisses only a dialog that is showing. */
    public static void dismiss(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
