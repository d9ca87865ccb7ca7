/*
 * Builds one messages-tab row as a horizontal Yoga layout and refills it from a Message on each
 * setMessage call, so a cell can be reused for another message. Each call sets every part again,
 * shown or hidden, so nothing from a previous message stays visible; the changed labels are then
 * marked for remeasuring.
 */
package com.elbetec.praxis_app.messages.views;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.utils.DateHelper;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Row of the messages tab: a colour strip by message type, the date, the patient name, the title
 * and a dot while the message is unread.
 */
public class MessageCell extends CellWithMargin {

    /**
     * Strip colours; a type always gets the same one.
     */
    private static final int[] TYPE_COLORS = {R.color.teal_g, R.color.banana_dark, R.color.refresh_spinner_second};

    private LayoutNode colorBar;
    private LabelView dateLbl;
    private LabelView patientLbl;
    private LabelView nameLbl;
    private LabelView unreadLbl;

    public MessageCell(Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        // STRETCH lets the colour bar, which is given only a width, span the full row height.
        contLo.setAlignItems(YogaAlign.STRETCH);

        // Type colour
        colorBar = new LayoutNode(context);
        contLo.appendChild(colorBar);
        colorBar.setWidth(LayoutUtils.dp(4));
        colorBar.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));

        LayoutNode textLo = new LayoutNode(context);
        contLo.appendChild(textLo);
        textLo.setFlex(1);
        textLo.setFlexDirection(YogaFlexDirection.COLUMN);

        dateLbl = new LabelView(context);
        dateLbl.applyStyles("label.date");
        textLo.appendChild(dateLbl);

        patientLbl = new LabelView(context);
        patientLbl.applyStyles("label.grayLabel");
        textLo.appendChild(patientLbl);

        nameLbl = new LabelView(context);
        nameLbl.applyStyles("label.black");
        textLo.appendChild(nameLbl);

        // Unread marker
        unreadLbl = new LabelView(context);
        contLo.appendChild(unreadLbl);
        unreadLbl.applyStyles("label.colored");
        unreadLbl.setAlignSelf(YogaAlign.CENTER);
        unreadLbl.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
        // The unread dot; its text is fixed here and setMessage only toggles its display.
        unreadLbl.setText("\u25CF");
    }

    public void setMessage(Message message, boolean hideName, boolean hideColor) {
        // A null date leaves the label empty; otherwise day.month.year with 24-hour time in the
        // device's time zone.
        dateLbl.setText(message.date == null ? "" :
                DateHelper.format(message.date, "dd.MM.yyyy HH:mm", Locale.GERMANY, TimeZone.getDefault()));

        // The patient line is removed from the layout, not just blanked, when hidden or when there
        // is no name, so it takes no space.
        if (hideName || message.patientName == null || message.patientName.isEmpty()) {
            patientLbl.setDisplay(YogaDisplay.NONE);
        } else {
            patientLbl.setText(message.patientName);
            patientLbl.setDisplay(YogaDisplay.FLEX);
        }

        nameLbl.setText(message.name == null ? "" : message.name);

        if (hideColor || message.type == null || message.type.isEmpty()) {
            colorBar.view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // Java's remainder keeps the sign of the hash, so it lies between -2 and 2; abs folds
            // it into 0..2. A hash of -7 gives -7 % 3 = -1, index 1.
            int color = TYPE_COLORS[Math.abs(message.type.hashCode() % TYPE_COLORS.length)];
            colorBar.view.setBackgroundColor(ContextCompat.getColor(getContext(), color));
        }

        unreadLbl.setDisplay(message.isRead ? YogaDisplay.NONE : YogaDisplay.FLEX);

        // Text changes alone don't make Yoga measure again; dirty makes the next layout pass
        // measure these labels anew.
        dateLbl.dirty();
        patientLbl.dirty();
        nameLbl.dirty();
    }
}
