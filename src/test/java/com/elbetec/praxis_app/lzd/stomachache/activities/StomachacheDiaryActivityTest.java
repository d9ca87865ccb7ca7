/*
 * Follows a diary from end to end. The test seeds an encrypted journal, one entry and an action
 * notification straight into the server's store, syncs them to the device, opens
 * StomachacheDiaryActivity from the message, and checks the chart bars and the entry cells. It
 * then edits yesterday's entry by tapping its bar and adds today's entry through the button. Each
 * time, the diary is stopped while save() completes AddEventActivity and is resumed to show the
 * refreshed chart. Last, it checks both values in the LZD store and, decrypted, in the user's
 * server items.
 */
package com.elbetec.praxis_app.lzd.stomachache.activities;

import static com.elbetec.praxis_app.TestViews.find;
import static com.elbetec.praxis_app.TestViews.first;
import static com.elbetec.praxis_app.TestViews.goToFromMessage;
import static com.elbetec.praxis_app.TestViews.idleUntil;
import static com.elbetec.praxis_app.TestViews.nextStarted;
import static com.elbetec.praxis_app.TestViews.texts;
import static com.elbetec.praxis_app.logbook.SignedIn.await;
import static com.elbetec.praxis_app.logbook.SignedIn.key;
import static com.elbetec.praxis_app.logbook.SignedIn.server;
import static com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivityTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import backend.Store;

import codec.Base64Codec;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.SignedIn;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.stomachache.ui.BarGraphView;
import com.elbetec.praxis_app.lzd.stomachache.ui.EventCell;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;

import common.ServiceLocator;

import de.monks.libs.layout.LayoutUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StomachacheDiaryActivityTest {

    /** Saves the entry in AddEventActivity (what the app starts next) and waits for its sync. */
    private static void save(String vas) throws Exception {
        // Builds the AddEventActivity that the diary started, from its recorded intent. A VAS of
        // 11 is entered first and must be refused with a dialog, which is dismissed before the
        // real value is saved and its sync awaited.
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, nextStarted(AddEventActivity.class)).setup().get();
        enter(add, "11", "", 0);
        assertFalse(add.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Future<AppMessageEvent> synced = SignedIn.message("lb_changed");
        enter(add, vas, "", 0);
        assertTrue(add.isFinishing());
        await(synced);
    }

    private static List<Integer> bars(BarGraphView chart) {
        List<Integer> values = new ArrayList<>();
        // Reads the chart's per-day events in the map's iteration order. The assertions below
        // expect today's value before yesterday's.
        for (Event e : chart.dates.values()) values.add(e.ivalue);
        return values;
    }

    @Test
    public void diaryFromAMessageShowsEntriesAndEditsAndAddsThem() throws Exception {
        SignedIn.start();
        Store.User user = server.user("eltern@example.org");
        // the patient's diary with yesterday's entry, as another device of the patient stored it an hour ago
        Logbook diary = new Logbook();
        diary.name = "Bauchweh";
        diary.type = "stomachache";
        diary.lzd_token = "lzd-demo-42";
        diary.lzd_password = "14.03.2019";
        diary.metadata = "{\"longterm\":{\"range_from\":[],\"range_to\":[]}}";
        Event entry = new Event();
        entry.typ = "stomachache";
        // The entry lies wholly before today(): it starts one day earlier and finishes one second
        // before.
        entry.start = DateHelper.addDays(DateField.today(), -1);
        entry.finish = DateHelper.addSeconds(DateField.today(), -1);
        entry.ivalue = 8;
        // The seeding and the final read both hold the store's lock.
        synchronized (server.store) {
            Store.Journal journal = new Store.Journal();
            journal.id = server.store.nextId();
            journal.type = "encrypted";
            journal.metadata = Base64Codec.encrypt(diary.getCompoundMetadata(), key).getValue();
            // The timestamp is in seconds, set one hour in the past, and the item shares it.
            journal.lastUpdated = System.currentTimeMillis() / 1000 - 3600;
            user.journals.add(journal);
            Store.Item item = new Store.Item();
            item.id = server.store.nextId();
            item.journal = journal.id;
            item.comment = Base64Codec.encrypt(entry.toJSON(), key).getValue();
            item.lastUpdated = journal.lastUpdated;
            user.items.add(item);
            // confirmText carries the action that goToFromMessage must resolve to
            // StomachacheDiaryActivity.
            Store.Notification n = server.notify(user, null, "Ihr Bauchweh-Tagebuch", "Bitte tragen Sie die Bauchschmerzen ein.");
            n.type = "action";
            n.confirmable = true;
            n.confirmText = "{\"action\":\"go_directly_to_patient\",\"android_tg\":\"lzd.stomachache.activities.StomachacheDiaryActivity\"}";
        }
        LogbookSource source = ServiceLocator.getInstance().get(LogbookSource.class);
        // Pulls the journal first, then its events, then the messages, so the diary and its entry
        // are on the device before the message opens it.
        await(source.syncLogbooksRX());
        await(source.syncLogbookEventsRX());
        ServiceLocator.getInstance().get(AppMessageService.class).sync();

        Intent open = goToFromMessage("Ihr Bauchweh-Tagebuch");
        assertEquals(StomachacheDiaryActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<StomachacheDiaryActivity> screen = Robolectric.buildActivity(StomachacheDiaryActivity.class, open).setup().visible();
        View decor = screen.get().getWindow().getDecorView();
        BarGraphView chart = first(screen.get(), BarGraphView.class);
        assertEquals(Arrays.asList(8), bars(chart));
        assertEquals(1, find(decor, EventCell.class).size());
        assertTrue(texts(decor).contains(DateField.format(entry.start) + "\n"));

        // a tap on yesterday's bar (the sixth day) edits that entry
        idleUntil(() -> chart.getWidth() > 0);
        // Draws once into an off-screen bitmap, so the chart has rendered at its laid-out size
        // before the tap.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // Uses the same geometry as BarGraphViewTest: the width left after dp(30) and dp(16) is
        // divided by 13 with integer division. The tap lands in the middle of slot 5, the sixth
        // day, 10 pixels above the dp(40) bottom margin.
        int barWidth = (chart.getWidth() - LayoutUtils.dp(30) - LayoutUtils.dp(16)) / 13;
        float x = LayoutUtils.dp(30) + 5 * 2 * barWidth + barWidth / 2f, y = chart.getHeight() - LayoutUtils.dp(40) - 10;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, which starts AddEventActivity
        // for that entry.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // The diary is stopped while the add screen is in front and resumed afterwards, and the
        // same chart object then holds the new values.
        screen.pause().stop();
        save("6");
        screen.restart().start().resume();
        assertEquals(Arrays.asList(6), bars(chart));

        // the button adds today's entry
        find(decor, GreenButton.class).get(0).performClick();
        screen.pause().stop();
        save("3");
        screen.restart().start().resume();
        // The old 8 is gone and only two bars remain, so the tap edited the entry instead of
        // adding a second one.
        assertEquals(Arrays.asList(3, 6), bars(chart));
        assertEquals(2, find(decor, EventCell.class).size());

        List<Object> lzd = new ArrayList<>();
        for (Object e : server.store.lzd.get("lzd-demo-42").entries.values()) lzd.add(((Map<?, ?>) e).get("value"));
        // Checks both values without relying on the order of the store's entries.
        assertTrue(lzd.containsAll(Arrays.asList(6L, 3L)));
        List<Integer> stored = new ArrayList<>();
        synchronized (server.store) {
            for (Store.Item i : user.items) stored.add(new JSONObject(Base64Codec.decrypt(i.comment, key).getValue()).getInt("ivalue"));
        }
        // Server items are in insertion order: the seeded item now decrypts to 6 and the new one
        // to 3, so the edit updated the existing item.
        assertEquals(Arrays.asList(6, 3), stored);
    }
}
