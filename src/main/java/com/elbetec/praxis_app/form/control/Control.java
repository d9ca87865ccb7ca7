package com.elbetec.praxis_app.form.control;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * The widget bound to one field: a column with the caption on top. setField binds the field and
 * shows its caption and value again; subclasses add their input below the caption.
 */
public class Control extends LayoutNode {

    public Field field;
    protected final Form form;
    protected final LabelView captionLbl;

    public Control(Context context, Form form) {
        super(context);
        this.form = form;
        setFlexDirection(YogaFlexDirection.COLUMN);
        setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(12));

        captionLbl = new LabelView(context);
        appendChild(captionLbl);
        captionLbl.applyStyles("label.grayLabel");
        captionLbl.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(4));
    }

    public void setField(Field field) {
        this.field = field;
        field.control = this;
        String caption = field.getCaption();
        captionLbl.setText(caption);
        if (caption.isEmpty()) {
            captionLbl.hide();
        } else {
            captionLbl.show();
        }
        captionLbl.dirty();
    }

    /**
     * Text for an empty value: the placeholder, or nothing.
     */
    protected String placeholder() {
        return field.placeholder != null ? field.placeholder : "";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + (field != null ? field.name + "=" + field.value : "") + ")";
    }
}
