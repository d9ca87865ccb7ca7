package de.monks.libs.forms;

import android.content.Context;

import de.monks.libs.layout.LayoutNode;

/**
 * Turns a form model into layout nodes and shows the errors of its last validation.
 */
public abstract class FormRenderer {
    protected LayoutNode rootView;

    /**
     * The screen's root node; it is laid out again when marks change the size of the form.
     */
    public void setRootView(LayoutNode rootView) {
        this.rootView = rootView;
    }

    public abstract LayoutNode renderForm(FormModel form, Context context);

    public abstract void clearErrors();

    public void markErrors() {
        markErrors(false);
    }

    /**
     * Shows the errors; with complete the shown values are also set again from the model.
     */
    public abstract void markErrors(boolean complete);

    protected void relayout() {
        if (rootView != null && rootView.applied) rootView.applyToChildren();
    }
}
