package com.elbetec.praxis_app.core.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import common.Strings;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutUtils;

/**
 * One row of a ListAdapter. The default row shows the icon glyph and the translated name; subclasses
 * create and fill their own views. classname names the ServiceListItem that handles the row's clicks.
 */
public class ListInfo {
    public String icon;
    public String name;
    public String group;
    public String classname;
    public String type;
    public boolean isClickable = true;
    public boolean isLongClickable = false;

    private ServiceListItem serviceListItem;

    public View createView(ViewGroup parent) {
        return new Row(parent.getContext(), true);
    }

    public void setupView(View view) {
        Row row = (Row) view;
        row.icon.setText(icon);
        row.name.setText(Strings.get(name));
    }

    /** The handler named by classname, created once. */
    public ServiceListItem getServiceListItem() {
        if (serviceListItem == null) {
            try {
                serviceListItem = (ServiceListItem) Class.forName(classname).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no list item class " + classname, e);
            }
        }
        return serviceListItem;
    }

    static class Row extends CellWithMargin {
        final LabelView icon;
        final LabelView name;

        /** A white card, or (card false) plain text on the list's background. */
        Row(Context context, boolean card) {
            super(context);
            if (!card) {
                contLo.view.setBackground(null);
                contLo.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(4));
            }
            contLo.setFlexDirection(YogaFlexDirection.ROW);
            contLo.setAlignItems(YogaAlign.CENTER);
            icon = new LabelView(context);
            icon.applyStyles("label.icon.iconMaterial.colored");
            icon.setWidth(LayoutUtils.dp(32));
            icon.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(12));
            contLo.appendChild(icon);
            name = new LabelView(context);
            name.applyStyles("label.black");
            name.setFlex(1);
            contLo.appendChild(name);
        }
    }
}
