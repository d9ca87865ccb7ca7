/*
 * Builds and shows an alert dialog in the constructor and reports the pressed button through a
 * PublishSubject that completes after the first press. Back presses and outside taps do not cancel
 * it, so it ends only with a button or with close().
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Shows a message dialog at once; the pressed button comes out of getObservable once.
 */
public class DialogHelper {
    public enum ClickType { OK, CANCEL }

    private final AlertDialog dialog;
    private final PublishSubject<ClickType> clicks = PublishSubject.create();

    /** negative may be null for a dialog with one button. */
    public DialogHelper(Context context, String title, String message, String positive, String negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, (d, w) -> emit(ClickType.OK));
        if (negative != null) builder.setNegativeButton(negative, (d, w) -> emit(ClickType.CANCEL));
        dialog = builder.show();
    }

    /**
     * Completion right after the item ends the stream, so subscribers get at most one click. A
     * subscriber that joins after the press gets only the completion.
     */
    private void emit(ClickType type) {
        clicks.onNext(type);
        clicks.onComplete();
    }

    public Observable<ClickType> getObservable() {
        return clicks;
    }

    public Observable<ClickType> getOnlyPositiveObservable() {
        return clicks.filter(t -> t == ClickType.OK);
    }

    /**
     * Dismissing here emits nothing and does not complete the stream.
     */
    public void close() {
        dialog.dismiss();
    }
}
