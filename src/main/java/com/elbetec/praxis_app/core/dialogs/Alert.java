package com.elbetec.praxis_app.core.dialogs;

import io.reactivex.rxjava3.subjects.PublishSubject;

import common.Strings;

import com.elbetec.praxis_app.core.views.AlertView;

import de.monks.libs.layout.LayoutNode;

import java.lang.ref.WeakReference;

/**
 * the Alert object encapsulates a configurable alert box that has 1 to 3 buttons.
 * it has optionally some styled content.
 *
 * Once an AlertView is referenced, enabling or disabling the confirm button updates that AlertView directly.
 */
public class Alert
{
	public String title;
	public String message;
	public AlertView.Style type;
	public LayoutNode view;
	public String okLabel = Strings.get("OK");
	public String confirmLabel = Strings.get("confirm");
	public String cancelLabel = Strings.get("cancel");
	public PublishSubject subject = PublishSubject.create();

	/**
	 * Holds the state even before any view exists. The setter also pushes it to a live view.
	 */
	public boolean isConfirmButtonEnabled = true;
	public void setConfirmButtonEnabled(boolean flag)
	{
		isConfirmButtonEnabled = flag;

		// The reference may be unset, or its view may already be collected, so both checks are
		// needed.
		if( alertView != null && alertView.get() != null ){
			alertView.get().setConfirmButtonEnabled( flag );
		}
	}

	public WeakReference<AlertView> alertView;
}
