/*
 * Tests LogbookSource's synchronisation of local logbooks and events with the server. Logbooks
 * become server journals whose metadata are encrypted with the key, events become server items,
 * and LZD logbooks get confirmation, date ranges and entries. Each test starts from
 * SignedIn.start(): it saves local data, runs a sync and awaits it, then checks the server store,
 * the local logbooks and the event DAO. Most tests also check that no decrypted plaintext reaches
 * the device log. Other tests check that login and entering a security key start the sync, that a
 * failed step does not stop the rest, and that the newer side wins when both sides change.
 */
package com.elbetec.praxis_app.logbook;

import static com.elbetec.praxis_app.TestViews.find;
import static com.elbetec.praxis_app.logbook.SignedIn.await;
import static com.elbetec.praxis_app.logbook.SignedIn.key;
import static com.elbetec.praxis_app.logbook.SignedIn.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import backend.Store;

import codec.Base64Codec;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyManualInputActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;

import common.ServiceLocator;

import storage.PreferenceStore;

import java.util.Date;
import java.util.concurrent.Future;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogbookSourceTest {
    /**
     * The sync service the app registered in the service locator.
     */
    private LogbookSource source;
    /**
     * The signed-in account on the server, whose journals and items the tests read and change.
     */
    private Store.User user;

    @Before
    public void signIn() throws Exception {
        SignedIn.start();
        source = ServiceLocator.getInstance().get(LogbookSource.class);
        user = server.user("eltern@example.org");
    }

    /**
     * A minimal local logbook: a new unique id, type "stomachache" and empty JSON metadata.
     */
    private static Logbook logbook(String name) {
        Logbook logbook = new Logbook();
        logbook.uid = Logbook.generateUniqueId();
        logbook.name = name;
        logbook.type = "stomachache";
        logbook.metadata = "{}";
        return logbook;
    }

    /** Whether the device log holds this text. */
    private static boolean logged(String text) {
        // Searches every message Robolectric has captured from the device log.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    /** A journal that another device of the patient stored, its metadata encrypted with the key. */
    private Store.Journal journal(Logbook logbook, long lastUpdated) {
        // The journal gets its id from the store's counter and type "encrypted". Its metadata are
        // the logbook's compound metadata, encrypted with whatever key is current at the call, and
        // its time is in seconds.
        Store.Journal journal = new Store.Journal();
        synchronized (server.store) {
            journal.id = server.store.nextId();
            journal.name = logbook.name;
            journal.type = "encrypted";
            journal.metadata = Base64Codec.encrypt(logbook.getCompoundMetadata(), key).getValue();
            journal.lastUpdated = lastUpdated;
            user.journals.add(journal);
        }
        return journal;
    }

    @Test
    public void createsLocalLogbookOnServerAndServerJournalLocally() throws Exception {
        // The local logbook is saved before the remote journal is created, so the one uploaded by
        // the sync becomes journal index 1.
        Logbook local = logbook("Bauchweh");
        local.saveLZD();
        Store.Journal remote = journal(logbook("Tagebuch Mia"), System.currentTimeMillis() / 1000);

        // A successful logbook sync completes with "ok".
        assertEquals("ok", await(source.syncLogbooksRX()));

        Store.Journal created = user.journals.get(1);
        JSONObject metadata = new JSONObject(Base64Codec.decrypt(created.metadata, key).getValue());
        assertEquals("Bauchweh", metadata.getString("name"));
        // Uploading writes the new journal's id back as the local logbook's remote_id.
        assertEquals(String.valueOf(created.id), Logbook.loadLZDLogbook(local.uid).remote_id);
        List<Logbook> logbooks = Logbook.loadLZDLogbooks();
        assertEquals(2, logbooks.size());
        // The order of the loaded logbooks is not fixed, so the pulled one is picked by its
        // remote_id.
        Logbook fromServer = logbooks.get(1).remote_id.equals(String.valueOf(remote.id)) ? logbooks.get(1) : logbooks.get(0);
        assertEquals("Tagebuch Mia", fromServer.name);
        assertEquals("stomachache", fromServer.type);
        // Decrypting the pulled metadata restored the type, so the logbook has a component
        // factory.
        assertNotNull(fromServer.getComponentFactory());
        // The decrypted journal metadata must never appear in the log.
        assertFalse(logged(Base64Codec.decrypt(remote.metadata, key).getValue()));
    }

    /** A logbook that the sync has put on the server. */
    private Logbook uploaded() throws Exception {
        Logbook logbook = logbook("Bauchweh");
        logbook.saveLZD();
        await(source.syncLogbooksRX());
        // Reloads the logbook so it carries the remote_id the sync gave it.
        return Logbook.loadLZDLogbook(logbook.uid);
    }

    private static Event event(Logbook logbook, int vas, Date lastmod) {
        Event event = new Event();
        event.logbook_id = logbook.uid;
        event.typ = "stomachache";
        // The event starts two hours and ends one hour before its lastmod.
        event.start = new Date(lastmod.getTime() - 7200000);
        event.finish = new Date(lastmod.getTime() - 3600000);
        event.ivalue = vas;
        event.comment = "nachts";
        event.lastmod = lastmod;
        return event;
    }

    /**
     * Linear search of the account's items under the store lock; returns null if no item has the
     * id.
     */
    private Store.Item item(long id) {
        synchronized (server.store) {
            for (Store.Item item : user.items) {
                if (item.id == id) return item;
            }
        }
        return null;
    }

    private String plain(Store.Item item) {
        return Base64Codec.decrypt(item.comment, key).getValue();
    }

    @Test
    public void uploadsNewUpdatesChangedAndRemovesDeletedEvent() throws Exception {
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        // Dating lastmod an hour back keeps the later change in this test strictly newer.
        Event event = event(uploaded(), 7, new Date(System.currentTimeMillis() - 3600000));
        events.save(event);

        // An event sync completes with "bla", and the created item's decrypted comment equals the
        // event's JSON.
        assertEquals("bla", await(source.syncLogbookEventsRX()));
        Store.Item item = item(events.load(event.uid).syncid);
        assertEquals(event.toJSON(), plain(item));
        assertFalse(logged(plain(item)));

        // A new value with a newer lastmod updates the same server item in place, which is why the
        // same item object is read again.
        event.ivalue = 3;
        event.lastmod = new Date();
        events.save(event);
        await(source.syncLogbookEventsRX());
        assertEquals(3, new JSONObject(plain(item)).getInt("ivalue"));
        assertFalse(logged(plain(item)));

        // A local deletion sets deletedAt on the server item and then removes the local row.
        event.isLocalDeleted = true;
        events.save(event);
        await(source.syncLogbookEventsRX());
        assertNotNull(item.deletedAt);
        assertNull(events.load(event.uid));
    }

    @Test
    public void newerServerItemWinsOverOlderLocalEvent() throws Exception {
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        // Cut to whole seconds, because the server keeps lastUpdated in seconds; only then can the
        // local lastmod equal the server time exactly.
        Date before = new Date(System.currentTimeMillis() / 1000 * 1000 - 7200000);
        Event event = event(uploaded(), 7, before);
        events.save(event);
        await(source.syncLogbookEventsRX());
        // The server's copy becomes an event of the same logbook one hour newer, with other
        // values.
        Event newer = event(Logbook.loadLZDLogbook(event.logbook_id), 2, new Date(before.getTime() + 3600000));
        newer.comment = "besser";
        synchronized (server.store) {
            Store.Item item = item(event.syncid);
            item.comment = Base64Codec.encrypt(newer.toJSON(), key).getValue();
            item.lastUpdated = newer.lastmod.getTime() / 1000;
        }

        await(source.syncLogbookEventsRX());

        // Clears the DAO's cached entities so the next load reads the row from the database.
        events.detachAll();
        Event local = events.load(event.uid);
        assertEquals(Integer.valueOf(2), local.ivalue);
        assertEquals("besser", local.comment);
        assertEquals(newer.lastmod, local.lastmod);
    }

    /** A logbook registered with the LZD server (the seed's registration), not yet confirmed. */
    private static Logbook lzdLogbook() {
        Logbook logbook = logbook("LZD");
        // Every LZD logbook made here shares this token, so several logbooks share one server
        // registration.
        logbook.lzd_token = "lzd-demo-42";
        logbook.lzd_password = "14.03.2019";
        // Starts with empty ranges, which the sync must fill from the server.
        logbook.metadata = "{\"longterm\":{\"range_from\":[],\"range_to\":[]}}";
        logbook.saveLZD();
        return logbook;
    }

    @Test
    public void lzdSyncConfirmsRefreshesRangeAndSendsEvent() throws Exception {
        Logbook logbook = lzdLogbook();
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        Event event = event(logbook, 6, new Date());
        event.isLZDSyncRequired = true;
        events.save(event);

        // syncAllLZD completes with "ok" after confirming the logbook, copying the server's first
        // range into the metadata and sending the event.
        assertEquals("ok", await(source.syncAllLZD()));

        Store.Lzd lzd = server.store.lzd.get("lzd-demo-42");
        assertTrue(lzd.confirmed);
        Logbook stored = Logbook.loadLZDLogbook(logbook.uid);
        assertTrue(stored.confirmed);
        JSONObject longterm = new JSONObject(stored.metadata).getJSONObject("longterm");
        assertEquals(lzd.from.get(0), longterm.getJSONArray("range_from").getString(0));
        assertEquals(lzd.to.get(0), longterm.getJSONArray("range_to").getString(0));
        // The refresh is recorded in a preference named after the logbook's uid.
        assertTrue(PreferenceStore.getPreferences().contains("lzd_last_ranges_refresh_" + logbook.uid));
        events.detachAll();
        Event sent = events.load(event.uid);
        // The server keeps the entry under the event's lzdid, with the value as a Long.
        assertEquals(6L, ((java.util.Map<?, ?>) lzd.entries.get(sent.lzdid)).get("value"));
        assertTrue(!sent.isLZDSyncRequired);
    }

    // ----- what the syncs rest on -----

    @Test
    public void loginAndScannedSecurityKeyStartTheSync() throws Exception {
        // A local logbook that the sync started by login has to upload.
        Logbook local = logbook("Bauchweh");
        local.saveLZD();
        // The message is awaited from before login, so a message posted during login is not
        // missed.
        Future<AppMessageEvent> synced = SignedIn.message("lb_changed");

        TestViews.login();

        await(synced);
        assertEquals(String.valueOf(user.journals.get(0).id), Logbook.loadLZDLogbook(local.uid).remote_id);

        // another device's key, with its keystore and a journal encrypted with it
        key = Base64Codec.generateKey();
        synchronized (server.store) {
            // The keystore is encrypted with the new key and stamped with the current time.
            user.settings.put("keystore", new String[]{Base64Codec.encrypt("{}", key).getEncoded(), DateHelper.formatAsTS(new Date())});
        }
        Store.Journal remote = journal(logbook("Tagebuch Mia"), System.currentTimeMillis() / 1000);
        SettingsSecurityKeyManualInputActivity input = Robolectric.buildActivity(SettingsSecurityKeyManualInputActivity.class).setup().get();
        // Enters the new key's encoded text in the screen's first text field.
        find(input.getWindow().getDecorView(), EditText.class).get(0).setText(Base64Codec.encode(key));
        synced = SignedIn.message("lb_changed");

        // Confirming the key must start a sync that pulls the journal encrypted with it.
        find(input.getWindow().getDecorView(), GreenButton.class).get(0).performClick();

        await(synced);
        // The pulled journal is the second local logbook.
        Logbook scanned = Logbook.loadLZDLogbooks().get(1);
        assertEquals(String.valueOf(remote.id), scanned.remote_id);
        assertEquals("Tagebuch Mia", scanned.name);
    }

    @Test
    public void newerSideOfAJournalWins() throws Exception {
        // Three logbooks are uploaded first, then each side changes one of them.
        Logbook deleted = logbook("Alt");
        Logbook changedRemotely = logbook("Bauchweh");
        Logbook changedLocally = logbook("Kopfweh");
        deleted.saveLZD();
        changedRemotely.saveLZD();
        changedLocally.saveLZD();
        await(source.syncLogbooksRX());
        // One hour ahead, in seconds, for the server's times; the local lastMod below uses the
        // same moment in milliseconds.
        long later = System.currentTimeMillis() / 1000 + 3600;
        changedLocally = Logbook.loadLZDLogbook(changedLocally.uid);
        changedLocally.name = "Kopfschmerz";
        changedLocally.lastMod = new Date(later * 1000);
        changedLocally.saveLZD();
        changedRemotely.name = "Bauchschmerz";
        String remoteMetadata = changedRemotely.getCompoundMetadata();
        synchronized (server.store) {
            // Removes the first journal, which the test takes to be the logbook meant to disappear
            // locally. After that, index 0 is the journal changed on the server.
            user.journals.remove(0);
            user.journals.get(0).metadata = Base64Codec.encrypt(remoteMetadata, key).getValue();
            user.journals.get(0).lastUpdated = later;
        }
        // A journal encrypted with an unrelated key, which the sync cannot read.
        Store.Journal undecryptable = journal(logbook("fremd"), later);
        undecryptable.metadata = Base64Codec.encrypt("{}", Base64Codec.generateKey()).getValue();

        await(source.syncLogbooksRX());

        // A journal missing on the server removes its logbook, and the newer server metadata
        // rename the other one.
        assertNull(Logbook.loadLZDLogbook(deleted.uid));
        assertEquals("Bauchschmerz", Logbook.loadLZDLogbook(changedRemotely.uid).name);
        assertFalse(logged(remoteMetadata));
        // The locally newer name is pushed both in the encrypted metadata and in the journal's
        // plain name.
        JSONObject pushed = new JSONObject(Base64Codec.decrypt(user.journals.get(1).metadata, key).getValue());
        assertEquals("Kopfschmerz", pushed.getString("name"));
        assertEquals("Kopfschmerz", user.journals.get(1).name);
        // The unreadable journal is still taken over, as a logbook named "encrypted" with no
        // component factory.
        Logbook stranger = Logbook.loadLZDLogbooks().get(2);
        assertEquals(String.valueOf(undecryptable.id), stranger.remote_id);
        assertEquals("encrypted", stranger.name);
        assertNull(stranger.getComponentFactory());
    }

    @Test
    public void serverDeletedAndUndecryptableItemsAreTakenOver() throws Exception {
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        Logbook logbook = uploaded();
        Event event = event(logbook, 7, new Date(System.currentTimeMillis() - 3600000));
        events.save(event);
        await(source.syncLogbookEventsRX());
        Store.Item foreign = new Store.Item();
        synchronized (server.store) {
            // Marks the uploaded event's item deleted and adds to the same journal an item whose
            // comment is encrypted with another key.
            item(event.syncid).deletedAt = new Date();
            foreign.id = server.store.nextId();
            foreign.journal = Long.parseLong(logbook.remote_id);
            foreign.comment = Base64Codec.encrypt("{}", Base64Codec.generateKey()).getValue();
            foreign.lastUpdated = System.currentTimeMillis() / 1000;
            user.items.add(foreign);
        }

        await(source.syncLogbookEventsRX());

        events.detachAll();
        // The server-side deletion removes the local event.
        assertNull(events.load(event.uid));
        // The unreadable item becomes an event of type "encrypted" that keeps the ciphertext as
        // its comment.
        Event stored = events.queryBuilder().where(EventDao.Properties.Syncid.eq(foreign.id)).unique();
        assertEquals("encrypted", stored.typ);
        assertEquals(foreign.comment, stored.comment);
    }

    @Test
    public void failedStepsDoNotStopTheRestAndAreRetried() throws Exception {
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        Logbook logbook = uploaded();
        Event first = event(logbook, 7, new Date());
        events.save(first);
        // The next items request fails once with 503. The sync still completes with "bla", and the
        // event keeps syncid 0.
        server.fail(503, "Wartung", 1, "patient_api/v1/items");

        assertEquals("bla", await(source.syncLogbookEventsRX()));
        assertEquals(0, events.load(first.uid).syncid);

        // a failed logbook pass leaves the event pass to run
        Event second = event(logbook, 5, new Date());
        events.save(second);
        // This time the journals request fails once, and the scheduled sync is awaited through its
        // "lb_changed" message.
        server.fail(503, "Wartung", 1, "patient_api/v1/journals");
        Future<AppMessageEvent> synced = SignedIn.message("lb_changed");
        source.scheduleSync();
        await(synced);

        // After the failed logbook pass the "lbs_sync_required" preference is true.
        assertTrue(PreferenceStore.getPreferences().getBoolean("lbs_sync_required", false));
        events.detachAll();
        // The event pass still ran and uploaded both events, including the one that failed before.
        assertEquals(2, user.items.size());
        assertTrue(events.load(first.uid).syncid != 0 && events.load(second.uid).syncid != 0);
    }

    @Test
    public void lzdConfirmationOutcomes() throws Exception {
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        Logbook refused = lzdLogbook();
        // A different password for the same token, so this logbook's confirmation is refused.
        refused.lzd_password = "01.01.2000";
        refused.saveLZD();
        Logbook known = lzdLogbook();
        // Marks the shared registration as already confirmed on the server before the second
        // logbook syncs.
        server.store.lzd.get("lzd-demo-42").confirmed = true;
        for (Logbook logbook : new Logbook[]{refused, known}) {
            Event event = event(logbook, 6, new Date());
            event.isLZDSyncRequired = true;
            events.save(event);
        }

        await(source.syncAllLZD());

        // The refused logbook stays unconfirmed and gets no range refresh; only the other one's
        // event is sent, so the server and the DAO each hold one entry.
        assertFalse(Logbook.loadLZDLogbook(refused.uid).confirmed);
        assertFalse(PreferenceStore.getPreferences().contains("lzd_last_ranges_refresh_" + refused.uid));
        assertTrue(Logbook.loadLZDLogbook(known.uid).confirmed);
        assertEquals(1, server.store.lzd.get("lzd-demo-42").entries.size());
        assertEquals(1, events.queryBuilder().where(EventDao.Properties.Lzdid.notEq("")).count());
    }

    @Test
    public void lzdRangeIsRefreshedHourlyAndOnlyItsEventsAreSent() throws Exception {
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        Logbook logbook = lzdLogbook();
        // Sixty days old, which the test expects to be outside the range the server gives.
        Event outside = event(logbook, 3, new Date(System.currentTimeMillis() - 60L * 86400000));
        outside.isLZDSyncRequired = true;
        events.save(outside);
        await(source.syncAllLZD());
        Store.Lzd lzd = server.store.lzd.get("lzd-demo-42");
        // The metadata after the first sync, with the range refreshed from the server.
        String range = Logbook.loadLZDLogbook(logbook.uid).metadata;
        // Moves the server's range start back to the old event's start date. The next sync, within
        // the hour, must not fetch this change.
        lzd.from.set(0, DateHelper.format(outside.start, "dd.MM.yyyy"));

        Event inside = event(logbook, 6, new Date());
        inside.isLZDSyncRequired = true;
        events.save(inside);
        await(source.syncAllLZD());

        // Unchanged metadata show that the range was not refreshed, so the old event is still
        // outside and only the new one is sent.
        assertEquals(range, Logbook.loadLZDLogbook(logbook.uid).metadata);
        events.detachAll();
        assertEquals("", events.load(outside.uid).lzdid);
        assertEquals(1, lzd.entries.size());
        assertTrue(lzd.entries.containsKey(events.load(inside.uid).lzdid));
    }

    @Test
    public void anEventOnTheLastDayOfTheLzdRangeIsSentOnItsOwn() throws Exception {
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        Logbook logbook = lzdLogbook();
        // Today in Berlin time, in the server's day format.
        String today = DateHelper.format(new Date(), "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin);
        server.store.lzd.get("lzd-demo-42").to.set(0, today);
        // from 8 to 9 o'clock on the range's last day
        Event event = event(logbook, 6, new Date(DateHelper.parse(today, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin).getTime() + 10 * 3600000L));
        event.isLZDSyncRequired = true;
        events.save(event);

        // The single-event sync is not awaited; the next line polls the database until the event
        // has an lzdid.
        source.syncLZDEvent(event);

        TestViews.idleUntil(() -> !events.queryBuilder().where(EventDao.Properties.Uid.eq(event.uid)).unique().lzdid.isEmpty());
        events.detachAll();
        assertTrue(server.store.lzd.get("lzd-demo-42").entries.containsKey(events.load(event.uid).lzdid));
    }

    @Test
    public void changedLzdEntryIsPatchedAndDeletedOneRemoved() throws Exception {
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        Logbook logbook = lzdLogbook();
        Event changed = event(logbook, 6, new Date());
        Event deleted = event(logbook, 2, new Date());
        // Both events are sent first, so the server holds two entries.
        changed.isLZDSyncRequired = deleted.isLZDSyncRequired = true;
        events.save(changed);
        events.save(deleted);
        await(source.syncAllLZD());
        Store.Lzd lzd = server.store.lzd.get("lzd-demo-42");
        assertEquals(2, lzd.entries.size());
        events.detachAll();
        changed = events.load(changed.uid);
        deleted = events.load(deleted.uid);

        // A changed value patches its entry under the same lzdid; a local deletion removes its
        // entry and then the local row.
        changed.ivalue = 9;
        deleted.isLocalDeleted = true;
        changed.isLZDSyncRequired = deleted.isLZDSyncRequired = true;
        events.save(changed);
        events.save(deleted);
        await(source.syncAllLZD());

        assertEquals(9L, ((Map<?, ?>) lzd.entries.get(changed.lzdid)).get("value"));
        assertEquals(1, lzd.entries.size());
        events.detachAll();
        assertNull(events.load(deleted.uid));
    }
}
