package com.elbetec.praxis_app.ui;

import android.content.Context;

import com.facebook.yoga.YogaEdge;

import de.monks.libs.layout.BusyButton;
import de.monks.libs.layout.ButtonView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.StyleManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * The primary button as a layout node, styled by the given selector (e.g. "button.green"); its
 * clicks are an Observable, and onClickWithBusyCheck lets a click through only while it is not busy.
 */
public class GreenButtonNew extends LayoutNode implements BusyButton {
    private final ButtonView button;
    private final PublishSubject<GreenButtonNew> clicks = PublishSubject.create();
    private boolean busy;

    public GreenButtonNew(Context context, String styleClass) {
        super(new ButtonView(context));
        button = (ButtonView) view;
        StyleManager.getInstance().applyStyles(button, styleClass);
        button.applyCaptionStyles(styleClass);
        setMinHeight(LayoutUtils.dp(44));
        setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        button.setOnClickListener(v -> clicks.onNext(this));
    }

    public void setCaption(String caption) {
        button.setCaption(caption);
    }

    public Observable<GreenButtonNew> onClick() {
        return clicks;
    }

    /** Emits only while not busy, and makes the button busy. */
    public Observable<BusyButton> onClickWithBusyCheck() {
        return clicks.filter(b -> !busy).map(b -> {
            b.setBusy(true);
            return b;
        });
    }

    @Override
    public void setBusy(boolean busy) {
        this.busy = busy;
        button.setEnabled(!busy);
        button.setAlpha(busy ? 0.5f : 1f);
    }
}
