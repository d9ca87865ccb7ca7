package de.monks.libs.layout;

import android.content.Context;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/** A button showing an icon glyph as its caption; its clicks are also an Observable. */
public class IconButton extends ButtonView {
    private PublishSubject<ClickEvent> clicks;

    public IconButton(Context context) {
        super(context);
    }

    /** One event per click. */
    public Observable<ClickEvent> onClick() {
        if (clicks == null) {
            clicks = PublishSubject.create();
            setOnClickListener(v -> clicks.onNext(new ClickEvent(v)));
        }
        return clicks;
    }
}
