/*
 * A clickable FrameLayout whose caption label is created lazily on first use and fills the button.
 * Its layout node is also created once and cached, so every caller positions the same node.
 */
package de.monks.libs.layout;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * A clickable view with a centred caption label. getLayout() is the node around the button itself.
 */
public class ButtonView extends FrameLayout {
    protected LabelView caption;
    private LayoutNode layout;

    public ButtonView(Context context) {
        super(context);
        setClickable(true);
    }

    protected LabelView getCaptionLabel() {
        // Created on the first caption call and reused after that, so styles applied earlier stay
        // on the same label.
        if (caption == null) {
            caption = new LabelView(getContext());
            caption.getTextView().setGravity(Gravity.CENTER);
            addView(caption.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return caption;
    }

    public void setCaption(String text) {
        getCaptionLabel().setText(text);
    }

    public void applyCaptionStyles(String selector) {
        getCaptionLabel().applyStyles(selector);
    }

    public LayoutNode getLayout() {
        // Cached so each caller gets the same node; a second node would wrap the same view with
        // its own Yoga node.
        if (layout == null) layout = new LayoutNode(this);
        return layout;
    }
}
