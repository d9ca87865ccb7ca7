/*
 * Builds an overlay that fills its parent through absolute position zero on all four edges, dims
 * it and places a white rounded card in the bottom left corner. Each of the four menu items pushes
 * its action string into a PublishSubject that callers reach through getSubject. The view does not
 * close itself on a pick, so the subscriber decides what follows. A PublishSubject passes a pick
 * only to subscribers present at the time of the tap.
 */
package com.elbetec.praxis_app.chat.views.flyout;

import common.Strings;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.core.views.ShadowImage;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * The attachment menu. It covers its parent, with the menu card at the bottom left above the input
 * bar, and emits the picked action: "photo", "gallery", "file" or "video".
 */
public class FlyOutView extends LayoutNode {
    private final PublishSubject<String> subject = PublishSubject.create();

    public FlyOutView(Context context) {
        super(context);
        setPositionType(YogaPositionType.ABSOLUTE);
        setPosition(YogaEdge.LEFT, 0);
        setPosition(YogaEdge.TOP, 0);
        setPosition(YogaEdge.RIGHT, 0);
        setPosition(YogaEdge.BOTTOM, 0);
        // With Yoga's default column direction, FLEX_END pushes the card to the bottom and
        // FLEX_START on the cross axis keeps it at the left instead of stretching it.
        setJustifyContent(YogaJustify.FLEX_END);
        setAlignItems(YogaAlign.FLEX_START);
        view.setBackgroundColor(Color.argb(60, 0, 0, 0));

        LayoutNode menu = new LayoutNode(context);
        menu.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
        menu.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(56));
        menu.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(5));
        ShadowImage bg = new ShadowImage();
        bg.backgroundColor = Color.WHITE;
        bg.borderRadius = LayoutUtils.dp(8);
        menu.view.setBackground(bg);
        // taps on the card do not reach the dismissing background
        menu.view.setClickable(true);
        appendChild(menu);

        addItem(menu, "photo", "\ue412");
        addItem(menu, "gallery", "\ue410");
        addItem(menu, "file", "\ue24d");
        addItem(menu, "video", "\ue04b");
    }

    private void addItem(LayoutNode menu, String action, String glyph) {
        LayoutNode item = new LayoutNode(getContext());
        item.setFlexDirection(YogaFlexDirection.ROW);
        item.setAlignItems(YogaAlign.CENTER);
        item.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        item.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
        // Each tap emits the item's action; items keep no selected state, so tapping the same item
        // twice emits the same action twice.
        item.view.setOnClickListener(v -> subject.onNext(action));
        menu.appendChild(item);

        LabelView icon = new LabelView(getContext());
        icon.applyStyles("label.icon.iconMaterial.colored");
        icon.setText(glyph);
        icon.setWidth(LayoutUtils.dp(30));
        icon.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
        item.appendChild(icon);

        LabelView text = new LabelView(getContext());
        text.applyStyles("label.black");
        // The label comes from a key built from the action, e.g. "photo" looks up
        // "chat_attach_photo".
        text.setText(Strings.get("chat_attach_" + action));
        item.appendChild(text);
    }

    public Observable<String> getSubject() {
        return subject;
    }

    /**
     * Hidden and shown by visibility only, so the view keeps its frame and shows without a new
     * layout pass.
     */
    @Override
    public void hide() {
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        view.setVisibility(View.VISIBLE);
    }
}
