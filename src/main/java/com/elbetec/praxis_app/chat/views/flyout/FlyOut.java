package com.elbetec.praxis_app.chat.views.flyout;

/**
 * Shows a FlyOutView: it fades in, and a tap outside its menu closes it.
 */
public class FlyOut {
    private final FlyOutView flyOutView;

    public FlyOut(FlyOutView flyOutView) {
        this.flyOutView = flyOutView;
    }

    public void show() {
        flyOutView.view.setOnClickListener(v -> flyOutView.hide());
        flyOutView.view.setAlpha(0f);
        flyOutView.show();
        flyOutView.view.animate().alpha(1f).setDuration(150);
    }
}
