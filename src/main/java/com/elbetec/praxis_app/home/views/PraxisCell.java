/*
 * Builds the practice card of the home list from the doctor of the last known account. The
 * constructor stacks a head row (name and call button) and the detail labels inside contLo.
 * setListInfo binds the ListInfoPraxis that holds the open flag, then calls reloadDoctor, which
 * fills every text and rebuilds the link rows. Both reloadDoctor and a tap end in showOpenState,
 * which decides visibility from the label texts and the open flag and then re-measures the card.
 * The open flag lives on the list info rather than the cell, so a cell given another list info
 * shows that one's state.
 */
package com.elbetec.praxis_app.home.views;

import common.ServiceLocator;
import common.Strings;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.DoctorLink;
import com.elbetec.praxis_app.account.model.DoctorSchedule;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.home.ListInfoPraxis;
import com.elbetec.praxis_app.utils.Utils;

import de.monks.libs.layout.ClickableCaptionBox;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * The practice card of the home tab, showing the account's doctor: name, position, addresses and a
 * call button; when open also the opening hours, the practice team and the links. A tap on the
 * card opens or closes it.
 */
public class PraxisCell extends CellWithMargin {
    private LabelView nameLbl;
    private LabelView positionLbl;
    private LabelView addressLbl;
    private LabelView hoursLbl;
    private LabelView teamLbl;
    private LayoutNode linksLo;
    private LabelView toggleLbl;
    private LayoutNode callLo;
    /**
     * Holds the open flag; while it is null a tap does nothing and the card stays closed.
     */
    private ListInfoPraxis listInfo;
    /**
     * Null when there is no account or the account has no doctor; the call button and the toggle
     * are hidden then.
     */
    private Doctor doctor;

    public PraxisCell(Context context) {
        super(context);
        LayoutNode headLo = new LayoutNode(context);
        headLo.setFlexDirection(YogaFlexDirection.ROW);
        headLo.setAlignItems(YogaAlign.CENTER);
        // Children stack in the order they are appended: head row first, then position, address,
        // hours, team, links and the toggle.
        contLo.appendChild(headLo);

        nameLbl = new LabelView(context);
        nameLbl.applyStyles("label.header2.black");
        // Flex 1 lets the name fill the row's free width, which pushes the call button to the
        // right end.
        nameLbl.setFlex(1f);
        headLo.appendChild(nameLbl);

        ClickableCaptionBox callButton = new ClickableCaptionBox(context);
        callButton.setCaption("\ue0cd");
        callButton.applyCaptionStyles("label.icon.iconMaterial.colored");
        // The doctor is read at tap time, so the call uses the doctor of the latest reloadDoctor.
        callButton.setOnClickListener(view -> Doctor.call(view.getContext(), doctor.phone));
        callLo = new LayoutNode(callButton);
        callLo.setWidth(LayoutUtils.dp(32));
        callLo.setHeight(LayoutUtils.dp(32));
        callLo.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
        headLo.appendChild(callLo);

        positionLbl = addLabel(context, "label.grayLabel");
        addressLbl = addLabel(context, "label.black");
        hoursLbl = addLabel(context, "label.black");
        teamLbl = addLabel(context, "label.black");
        linksLo = new LayoutNode(context);
        contLo.appendChild(linksLo);
        toggleLbl = addLabel(context, "label.link");

        setOnClickListener(view -> {
            if (listInfo == null) return;
            listInfo.setOpen(!listInfo.isOpen());
            showOpenState();
        });
    }

    /**
     * Each detail label gets the same 6dp top gap and is appended at the end of the card.
     */
    private LabelView addLabel(Context context, String style) {
        LabelView label = new LabelView(context);
        label.applyStyles(style);
        label.setMargin(YogaEdge.TOP, LayoutUtils.dp(6));
        contLo.appendChild(label);
        return label;
    }

    public void setListInfo(ListInfoPraxis listInfo) {
        this.listInfo = listInfo;
        reloadDoctor();
    }

    /**
     * Shows the doctor of the last known account again.
     */
    public void reloadDoctor() {
        Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        doctor = acc != null ? acc.doctor : null;
        // The old links are removed first, so repeated reloads do not stack duplicate link rows.
        linksLo.removeChildren();
        if (doctor == null) {
            // The texts are emptied because showOpenState hides any label whose text is empty.
            nameLbl.setText(Strings.get("praxis_no_doctor"));
            positionLbl.setText("");
            addressLbl.setText("");
            hoursLbl.setText("");
            teamLbl.setText("");
        } else {
            nameLbl.setText(doctor.name);
            positionLbl.setText(doctor.position);
            addressLbl.setText(doctor.getAllAddresses());
            // Each schedule entry adds a line of its own; entries (Mo, 8-12) and (Di, 9-13) give
            // "\nMo: 8-12\nDi: 9-13" under the heading.
            StringBuilder hours = new StringBuilder();
            for (DoctorSchedule s : doctor.schedule) {
                hours.append("\n").append(s.day).append(": ").append(s.text);
            }
            // An empty schedule leaves the text empty, which hides the hours label even while the
            // card is open.
            hoursLbl.setText(hours.length() > 0 ? Strings.get("praxis_opening_hours") + hours : "");
            StringBuilder team = new StringBuilder();
            for (Colleague c : doctor.colleagues) {
                team.append("\n").append(c.name);
            }
            teamLbl.setText(team.length() > 0 ? Strings.get("praxis_team") + team : "");
            // The website link comes first, and only when the doctor has a url; the doctor's own
            // links follow in list order.
            if (!doctor.url.isEmpty()) addLink(Strings.get("praxis_website"), doctor.getPraxisUrl());
            for (DoctorLink link : doctor.links) {
                addLink(link.title, link.url);
            }
        }
        showOpenState();
    }

    private void addLink(String title, String url) {
        LabelView link = new LabelView(getContext());
        link.applyStyles("label.link");
        link.setMargin(YogaEdge.TOP, LayoutUtils.dp(6));
        link.setText(title);
        // Each link captures its own url for its tap.
        link.view.setOnClickListener(view -> Utils.openWebsite(view, url));
        linksLo.appendChild(link);
    }

    /**
     * Hides what is empty and, while closed, the details, then lays the card out again.
     */
    private void showOpenState() {
        // Without a doctor the card counts as closed even when the list info is open.
        boolean open = listInfo != null && listInfo.isOpen() && doctor != null;
        show(callLo, doctor != null && doctor.hasPhone());
        // Position and address depend only on their text, not on the open state.
        show(positionLbl, !positionLbl.getText().isEmpty());
        show(addressLbl, !addressLbl.getText().isEmpty());
        show(hoursLbl, open && !hoursLbl.getText().isEmpty());
        show(teamLbl, open && !teamLbl.getText().isEmpty());
        show(linksLo, open);
        show(toggleLbl, doctor != null);
        toggleLbl.setText(Strings.get(open ? "praxis_less" : "praxis_more"));
        // The labels are marked dirty so that calcSize below measures their changed text and
        // visibility.
        for (LabelView label : new LabelView[]{nameLbl, positionLbl, addressLbl, hoursLbl, teamLbl, toggleLbl}) {
            label.dirty();
        }
        // Before the cell has a width there is nothing to measure against, so the recalculation is
        // skipped.
        if (getWidth() > 0) {
            calcSize(getWidth());
            requestLayout();
        }
    }

    private static void show(LayoutNode node, boolean visible) {
        if (visible) node.show();
        else node.hide();
    }
}
