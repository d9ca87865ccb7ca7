/*
 * Edits one stomach-ache entry with a three-field form: the day, the VAS value and a comment.
 * onCreate loads the event named by the intent or prepares a new one, fills the form from it and
 * appends the buttons. save validates the form, copies the values into the event and calls store,
 * and delete only flags the event before calling store. store saves the event, hands it to
 * LogbookSource.syncLZDEvent and closes the screen. frm and event are shared by onCreate and these
 * handlers.
 */
package com.elbetec.praxis_app.lzd.stomachache.activities;

import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ScrollView;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import java.util.Date;

/**
 * A stomach-ache diary entry of a logbook: its day, the VAS value 0..10 and a comment. With the
 * extra event_id (Long) the stored event is edited or deleted, else a new one is added to the
 * logbook of the extra logbook_id (String). Saving hands the event to LogbookSource for the LZD
 * and server sync.
 */
public class AddEventActivity extends ToolbarActivity {

    /**
     * The form is built once in onCreate and is read again by save.
     */
    private final Form frm = new Form();
    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
        // A missing extra gives null. An id whose row no longer loads also ends up as a new event.
        Long eventId = (Long) getIntent().getSerializableExtra("event_id");
        if (eventId != null) {
            event = eventDao.load(eventId);
        }
        boolean isNew = event == null;
        if (isNew) {
            event = new Event();
            event.logbook_id = getIntent().getStringExtra("logbook_id");
            // The type is fixed so that the diary's query, which filters on "stomachache", finds
            // the entry.
            event.typ = "stomachache";
        }
        toolbar.setTitle(Strings.get(isNew ? "lzd_add_event" : "lzd_edit_event"));

        LayoutNode sv = new LayoutNode(new ScrollView(this));
        root.appendChild(sv);
        sv.setFlex(1);
        sv.setFlexDirection(YogaFlexDirection.COLUMN);
        sv.setOverflow(YogaOverflow.SCROLL);

        // A new entry starts on today.
        frm.addField(new DateField("lzd_event_date", DateField.format(event.start != null ? event.start : DateField.today()))
                        .addValidator(new NotemptyValidator()))
                .addField(new ScalaField("lzd_event_vas", event.ivalue != null ? String.valueOf(event.ivalue) : "")
                        .setInputType(InputType.TYPE_CLASS_NUMBER)
                        .addValidator(new NotemptyValidator())
                        .addValidator((f, form) -> {
                            // The value must be an integer that can index ScalaField.colors; with
                            // N colours only 0 to N-1 pass, and "abc" or an empty field gives
                            // invalid_format.
                            try {
                                int vas = Integer.parseInt(f.value.trim());
                                return vas >= 0 && vas < ScalaField.colors.size() ? null : "invalid_format";
                            } catch (NumberFormatException e) {
                                return "invalid_format";
                            }
                        }))
                .addField(new StringField("lzd_event_comment", event.comment != null ? event.comment : ""));
        LayoutNode formLayout = frm.createYlayouts(this);
        sv.appendChild(formLayout);

        GreenButton saveButton = new GreenButton(this);
        saveButton.setCaption(Strings.get("save"));
        LayoutNode saveNode = new LayoutNode(saveButton);
        saveNode.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        // The save button goes into the form layout, so it scrolls together with the fields.
        formLayout.appendChild(saveNode);
        saveButton.setOnClickListener(v -> save());

        // Only an entry loaded from the database can be deleted.
        if (!isNew) {
            GreenButton deleteButton = new GreenButton(this);
            deleteButton.setCaption(Strings.get("general_delete"));
            LayoutNode deleteNode = new LayoutNode(deleteButton);
            deleteNode.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
            deleteNode.setMargin(YogaEdge.TOP, LayoutUtils.dp(16));
            formLayout.appendChild(deleteNode);
            deleteButton.setOnClickListener(v -> delete());
        }

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    private void save() {
        // validate runs first because isValid reports what it found.
        frm.validate();
        if (!frm.isValid()) {
            new AlertDialog.Builder(this)
                    .setTitle(Strings.get("error"))
                    .setMessage(frm.getFirstErrorString("lzd_event_"))
                    .setPositiveButton(Strings.get("ok"), (dialog, which) -> dialog.cancel())
                    .show();
            return;
        }
        // A new day moves the entry to that whole day; an unchanged day keeps its times.
        String day = frm.getValue("lzd_event_date");
        // If the day is unchanged, the stored start and finish are kept. If another day is picked,
        // start becomes that parsed day and finish one second before the same time on the next
        // day, for example 00:00:00 to 23:59:59.
        if (event.start == null || !DateField.format(event.start).equals(day)) {
            event.start = DateField.parse(day);
            event.finish = DateHelper.addSeconds(DateHelper.addDays(event.start, 1), -1);
        }
        // This parse cannot fail here because the validator already accepted the value.
        event.ivalue = Integer.parseInt(frm.getValue("lzd_event_vas").trim());
        event.comment = frm.getValue("lzd_event_comment");
        store();
    }

    /**
     * Marks the entry deleted; the sync removes it from the server and LZD.
     */
    private void delete() {
        // The row stays and is only flagged. Once it was never uploaded or sent to LZD,
        // doPeriodicLZDWork removes it.
        event.isLocalDeleted = true;
        store();
    }

    private void store() {
        // lastmod and the sync flag are set on every save and delete, so the sync sees each
        // change.
        event.lastmod = new Date();
        event.isLZDSyncRequired = true;
        // The event is saved before it is handed to the sync, so a new event already has its row
        // id.
        DBHolder.getInstance().getDefSession().getEventDao().save(event);
        ServiceLocator.getInstance().get(LogbookSource.class).syncLZDEvent(event);
        // Closing returns to the diary, whose onResume reloads the entries.
        finish();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The whole tree is laid out again for the given size on the first pass and on every size
        // change.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
