/*
 * Drives the stomach-ache entry screen under Robolectric. Two tests sign in through
 * SignedIn.start, create an LZD-registered logbook and fill the form with enter. They then follow
 * the entry into the local EventDao, the LZD store and the user's encrypted server items, taking
 * the "lb_changed" app message as the end of each sync. The third test needs no sign-in.
 * StomachacheDiaryActivityTest reuses enter and so depends on the same field and button order.
 */
package com.elbetec.praxis_app.lzd.stomachache.activities;

import static com.elbetec.praxis_app.TestViews.find;
import static com.elbetec.praxis_app.logbook.SignedIn.await;
import static com.elbetec.praxis_app.logbook.SignedIn.key;
import static com.elbetec.praxis_app.logbook.SignedIn.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import backend.Store;

import codec.Base64Codec;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.SignedIn;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.GreenButton;

import common.ServiceLocator;

import java.util.Map;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddEventActivityTest {
    /**
     * The local event table that the tests read back. greenDAO caches the entities it has loaded,
     * so detachAll runs before any reload that must see the current row.
     */
    private final EventDao events = DBHolder.getInstance().getDefSession().getEventDao();

    /** A stomach-ache logbook registered with the LZD server (the seed's registration), on the server. */
    private static Logbook lzdLogbook() throws Exception {
        Logbook logbook = new Logbook();
        logbook.uid = Logbook.generateUniqueId();
        logbook.name = "Bauchweh";
        logbook.type = "stomachache";
        logbook.lzd_token = "lzd-demo-42";
        logbook.lzd_password = "14.03.2019";
        logbook.metadata = "{\"longterm\":{\"range_from\":[],\"range_to\":[]}}";
        // The logbook sync after it is awaited, so the logbook is on the server before any entry
        // is saved.
        logbook.saveLZD();
        await(ServiceLocator.getInstance().get(LogbookSource.class).syncLogbooksRX());
        return logbook;
    }

    /**
     * A null eventId opens an empty form for a new entry, and an event's uid opens that entry for
     * editing. setup() takes the activity through create, start and resume.
     */
    private static AddEventActivity open(String logbookId, Long eventId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEventActivity.class)
                .putExtra("logbook_id", logbookId).putExtra("event_id", eventId);
        return Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
    }

    /** Types the VAS value and comment and taps the button with this caption. */
    static void enter(AddEventActivity activity, String vas, String comment, int button) {
        // Relies on the form's order: the first EditText holds the VAS value and the second the
        // comment. Button 0 saves, and on an existing entry button 1 deletes.
        View content = activity.getWindow().getDecorView();
        find(content, EditText.class).get(0).setText(vas);
        find(content, EditText.class).get(1).setText(comment);
        find(content, GreenButton.class).get(button).performClick();
    }

    @Test
    public void savedEntryReachesLzdAndServer() throws Exception {
        SignedIn.start();
        Logbook logbook = lzdLogbook();
        AddEventActivity activity = open(logbook.uid, null);
        // Subscribes before the tap, so the sync message that the save triggers is not missed.
        Future<AppMessageEvent> synced = SignedIn.message("lb_changed");

        enter(activity, "4", "nach dem Essen", 0);

        assertTrue(activity.isFinishing());
        Event stored = events.queryBuilder().where(EventDao.Properties.Logbook_id.eq(logbook.uid)).unique();
        // A new entry starts on today, compared at the date field's precision by sending today()
        // through format and parse.
        assertEquals(DateField.parse(DateField.format(DateField.today())), stored.start);
        await(synced);
        events.detachAll();
        stored = events.load(stored.uid);
        // The LZD store is keyed by the logbook's token and its entries by the event's lzdid. The
        // value is compared as the Long 4.
        assertEquals(4L, ((Map<?, ?>) server.store.lzd.get("lzd-demo-42").entries.get(stored.lzdid)).get("value"));
        Store.Item item = server.user("eltern@example.org").items.get(0);
        // The one server item must be this event: its id was recorded as syncid, and its comment
        // decrypts with SignedIn.key to the event's own JSON.
        assertEquals(item.id, stored.syncid);
        assertEquals(stored.toJSON(), Base64Codec.decrypt(item.comment, key).getValue());
    }

    @Test
    public void deletedEntryLeavesLzdServerAndDevice() throws Exception {
        SignedIn.start();
        Logbook logbook = lzdLogbook();
        Future<AppMessageEvent> synced = SignedIn.message("lb_changed");
        enter(open(logbook.uid, null), "4", "", 0);
        await(synced);
        Event stored = events.queryBuilder().where(EventDao.Properties.Logbook_id.eq(logbook.uid)).unique();
        // Subscribes again, because the first future already completed with the save's sync.
        synced = SignedIn.message("lb_changed");

        // Reopens the saved entry and taps the second button. This must clear the LZD entries,
        // mark the server item deleted and remove the local row.
        enter(open(logbook.uid, stored.uid), "4", "", 1);

        await(synced);
        assertTrue(server.store.lzd.get("lzd-demo-42").entries.isEmpty());
        assertNotNull(server.user("eltern@example.org").items.get(0).deletedAt);
        events.detachAll();
        assertNull(events.load(stored.uid));
    }

    @Test
    public void vasOutsideTheScaleIsRefused() {
        // The refusal happens on the device, so nothing is stored for this logbook.
        AddEventActivity activity = open("lb-1", null);

        enter(activity, "11", "", 0);

        assertFalse(activity.isFinishing());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, events.queryBuilder().where(EventDao.Properties.Logbook_id.eq("lb-1")).count());
    }
}
