package com.elbetec.praxis_app.logbook;

import static com.elbetec.praxis_app.logbook.SignedIn.await;
import static com.elbetec.praxis_app.logbook.SignedIn.key;
import static com.elbetec.praxis_app.logbook.SignedIn.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.Store;

import codec.Base64Codec;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;

import common.ServiceLocator;

import storage.PreferenceStore;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogbookSourceTest {
    private LogbookSource source;
    private Store.User user;

    @Before
    public void signIn() throws Exception {
        SignedIn.start();
        source = ServiceLocator.getInstance().get(LogbookSource.class);
        user = server.user("eltern@example.org");
    }

    private static Logbook logbook(String name) {
        Logbook logbook = new Logbook();
        logbook.uid = Logbook.generateUniqueId();
        logbook.name = name;
        logbook.type = "stomachache";
        logbook.metadata = "{}";
        return logbook;
    }

    /** A journal that another device of the patient stored, its metadata encrypted with the key. */
    private Store.Journal journal(Logbook logbook, long lastUpdated) {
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
        Logbook local = logbook("Bauchweh");
        local.saveLZD();
        Store.Journal remote = journal(logbook("Tagebuch Mia"), System.currentTimeMillis() / 1000);

        assertEquals("ok", await(source.syncLogbooksRX()));

        Store.Journal created = user.journals.get(1);
        JSONObject metadata = new JSONObject(Base64Codec.decrypt(created.metadata, key).getValue());
        assertEquals("Bauchweh", metadata.getString("name"));
        assertEquals(String.valueOf(created.id), Logbook.loadLZDLogbook(local.uid).remote_id);
        List<Logbook> logbooks = Logbook.loadLZDLogbooks();
        assertEquals(2, logbooks.size());
        Logbook fromServer = logbooks.get(1).remote_id.equals(String.valueOf(remote.id)) ? logbooks.get(1) : logbooks.get(0);
        assertEquals("Tagebuch Mia", fromServer.name);
        assertEquals("stomachache", fromServer.type);
        assertNotNull(fromServer.getComponentFactory());
    }

    /** A logbook that the sync has put on the server. */
    private Logbook uploaded() throws Exception {
        Logbook logbook = logbook("Bauchweh");
        logbook.saveLZD();
        await(source.syncLogbooksRX());
        return Logbook.loadLZDLogbook(logbook.uid);
    }

    private static Event event(Logbook logbook, int vas, Date lastmod) {
        Event event = new Event();
        event.logbook_id = logbook.uid;
        event.typ = "stomachache";
        event.start = new Date(lastmod.getTime() - 7200000);
        event.finish = new Date(lastmod.getTime() - 3600000);
        event.ivalue = vas;
        event.comment = "nachts";
        event.lastmod = lastmod;
        return event;
    }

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
        Event event = event(uploaded(), 7, new Date(System.currentTimeMillis() - 3600000));
        events.save(event);

        assertEquals("bla", await(source.syncLogbookEventsRX()));
        Store.Item item = item(events.load(event.uid).syncid);
        assertEquals(event.toJSON(), plain(item));

        event.ivalue = 3;
        event.lastmod = new Date();
        events.save(event);
        await(source.syncLogbookEventsRX());
        assertEquals(3, new JSONObject(plain(item)).getInt("ivalue"));

        event.isLocalDeleted = true;
        events.save(event);
        await(source.syncLogbookEventsRX());
        assertNotNull(item.deletedAt);
        assertNull(events.load(event.uid));
    }

    @Test
    public void newerServerItemWinsOverOlderLocalEvent() throws Exception {
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        Date before = new Date(System.currentTimeMillis() / 1000 * 1000 - 7200000);
        Event event = event(uploaded(), 7, before);
        events.save(event);
        await(source.syncLogbookEventsRX());
        Event newer = event(Logbook.loadLZDLogbook(event.logbook_id), 2, new Date(before.getTime() + 3600000));
        newer.comment = "besser";
        synchronized (server.store) {
            Store.Item item = item(event.syncid);
            item.comment = Base64Codec.encrypt(newer.toJSON(), key).getValue();
            item.lastUpdated = newer.lastmod.getTime() / 1000;
        }

        await(source.syncLogbookEventsRX());

        events.detachAll();
        Event local = events.load(event.uid);
        assertEquals(Integer.valueOf(2), local.ivalue);
        assertEquals("besser", local.comment);
        assertEquals(newer.lastmod, local.lastmod);
    }

    /** A logbook registered with the LZD server (the seed's registration), not yet confirmed. */
    private static Logbook lzdLogbook() {
        Logbook logbook = logbook("LZD");
        logbook.lzd_token = "lzd-demo-42";
        logbook.lzd_password = "14.03.2019";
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

        assertEquals("ok", await(source.syncAllLZD()));

        Store.Lzd lzd = server.store.lzd.get("lzd-demo-42");
        assertTrue(lzd.confirmed);
        Logbook stored = Logbook.loadLZDLogbook(logbook.uid);
        assertTrue(stored.confirmed);
        JSONObject longterm = new JSONObject(stored.metadata).getJSONObject("longterm");
        assertEquals(lzd.from.get(0), longterm.getJSONArray("range_from").getString(0));
        assertEquals(lzd.to.get(0), longterm.getJSONArray("range_to").getString(0));
        assertTrue(PreferenceStore.getPreferences().contains("lzd_last_ranges_refresh_" + logbook.uid));
        events.detachAll();
        Event sent = events.load(event.uid);
        assertEquals(6L, ((java.util.Map<?, ?>) lzd.entries.get(sent.lzdid)).get("value"));
        assertTrue(!sent.isLZDSyncRequired);
    }
}
