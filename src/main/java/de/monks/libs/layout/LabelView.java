package de.monks.libs.layout;

import android.content.Context;
import android.widget.TextView;

/**
 * A text node: its view is a TextView, which the layout measures; applyStyles sets the text colour,
 * size, typeface, weight and alignment from the theme.
 */
public class LabelView extends LayoutNode {
    public LabelView(Context context) {
        super(new TextView(context));
    }

    public TextView getTextView() {
        return (TextView) view;
    }

    public void setText(CharSequence text) {
        getTextView().setText(text);
    }

    public String getText() {
        return getTextView().getText().toString();
    }
}
