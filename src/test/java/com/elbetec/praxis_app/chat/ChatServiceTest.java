/*
 * Checks ChatService's outgoing queue and its reload against the in-process backend. A message is
 * queued as a local row with server id 0, and ChatService.sync uploads such rows. Each finished
 * sync posts chats_uploaded, which the setup counts, so a test can wait for the n-th sync. Tests
 * read the server's chat list under the store lock to count what the patient sent. The reload case
 * seeds one readable reply and one under a foreign bundle and checks which of them is decrypted.
 */
package com.elbetec.praxis_app.chat;

import static com.elbetec.praxis_app.TestViews.EMAIL;
import static com.elbetec.praxis_app.TestViews.await;
import static com.elbetec.praxis_app.TestViews.idleUntil;
import static com.elbetec.praxis_app.TestViews.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.services.AppMessageService;

import common.ActionResult;
import common.ServiceLocator;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The chat's outgoing queue and the decryption on reload, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {
    private BackendServer server;
    private ChatService chats;
    /**
     * Counts chats_uploaded events; the counter is atomic because the subscriber increments it
     * outside the test thread's polling.
     */
    private final AtomicInteger syncs = new AtomicInteger();

    /**
     * Each test runs logged in against a freshly seeded server. The sync counter is subscribed
     * before any sync can post.
     */
    @Before
    public void loggedIn() throws Exception {
        server = TestViews.server();
        login();
        chats = ServiceLocator.getInstance().get(ChatService.class);
        ServiceLocator.getInstance().get(AppMessageService.class).getSubject()
                .filter(e -> e.message.equals("chats_uploaded"))
                .subscribe(e -> syncs.incrementAndGet());
    }

    /**
     * While the chats endpoint fails, the first sync leaves the message undelivered with id 0. The
     * next sync sends it, giving it a server id and the delivered flag.
     */
    @Test
    public void messageWhoseUploadFailsStaysQueuedAndGoesWithTheNextSync() {
        server.fail(500, "Der Server ist nicht erreichbar.", 1, "patient_api/v1/chats");
        Chat queued = queue("Hallo", "");

        chats.sync();
        idleUntil(() -> syncs.get() == 1);
        // Checked on the very object that was inserted, so the sync must update that instance.
        assertEquals(0, queued.id);
        assertEquals(0, queued.isDelivered);
        assertEquals(0, patientChats());

        chats.sync();
        idleUntil(() -> syncs.get() == 2);
        assertTrue(queued.id > 0);
        assertEquals(1, queued.isDelivered);
        assertEquals(1, patientChats());
    }

    /**
     * A queued attachment whose file does not exist is dropped from the local list. The text
     * queued after it is still sent, with an empty file path.
     */
    @Test
    public void queuedFileThatIsGoneIsDroppedAndTheRestGoes() {
        Chat gone = queue("pending_file_upload", "photos/Röntgenbild.jpg");
        queue("Das Bild kommt gleich.", "");

        chats.sync();
        idleUntil(() -> syncs.get() == 1);
        List<Chat> left = chats.loadAll();
        assertFalse(left.contains(gone));
        assertEquals(1, patientChats());
        synchronized (server.store) {
            Store.User u = server.store.user(EMAIL);
            // The sent text is the newest chat in the server's list and carries no file path.
            assertEquals("", u.chats.get(u.chats.size() - 1).filepath);
        }
    }

    /**
     * Seeds a reply under the current bundle and a chat under a bundle id the app cannot get. The
     * first decrypts on reload; the second stays encrypted and keeps that id.
     */
    @Test
    public void replyUnderABundleTheAppCannotGetStaysEncrypted() throws Exception {
        // Waits for a successful crypto check and a fetchable key bundle before the reply is
        // seeded.
        TestViews.keysReady();
        synchronized (server.store) {
            Store.User u = server.store.user(EMAIL);
            server.doctorReply(u, "Das Rezept liegt bereit.", "", true);
            Store.Chat foreign = new Store.Chat();
            foreign.id = server.store.nextId();
            foreign.author = u.doctor;
            foreign.content = "c2VjcmV0LWZyb20tYW5vdGhlci1idW5kbGU=";
            foreign.bundle = "987654";
            u.chats.add(foreign);
        }

        ActionResult reloaded = await(chats.reloadRX(true)).get(0);

        // Three new items: the seed's chat besides the two added here.
        assertEquals(3, ((List<?>) reloaded.getValue("newItems")).size());
        Chat readable = find("Das Rezept liegt bereit.");
        assertFalse(readable.isEncrypted);
        assertEquals(1, readable.isDoctor);
        Chat unreadable = find("c2VjcmV0LWZyb20tYW5vdGhlci1idW5kbGU=");
        assertTrue(unreadable.isEncrypted);
        // The unreadable chat keeps the raw content as its text and records the bundle id it would
        // need.
        assertEquals(Long.valueOf(987654), unreadable.keyBundleId);
    }

    /** A message as the chat tab queues it: server id 0 until it is sent. */
    private static Chat queue(String text, String attachment) {
        Chat chat = new Chat();
        chat.text = text;
        chat.date = new Date();
        chat.attachment = attachment;
        // The name is the part after the last slash: "photos/Röntgenbild.jpg" gives
        // "Röntgenbild.jpg". With no attachment, the name is null.
        chat.attachment_name = attachment.isEmpty() ? null : attachment.substring(attachment.lastIndexOf('/') + 1);
        // Inserted straight into the database, bypassing the service, which is how the chat tab
        // queues a message.
        DBHolder.getInstance().getDefSession().getChatDao().insert(chat);
        return chat;
    }

    /**
     * Matches the service's loaded chats by exact text and fails the test when none matches.
     */
    private Chat find(String text) {
        for (Chat c : chats.loadAll()) if (text.equals(c.text)) return c;
        throw new AssertionError("no message " + text);
    }

    /**
     * Counts the server chats whose author is the seed user, meaning what the patient has sent.
     */
    private int patientChats() {
        synchronized (server.store) {
            Store.User u = server.store.user(EMAIL);
            int n = 0;
            for (Store.Chat c : u.chats) if (c.author.equals(u.id)) n++;
            return n;
        }
    }
}
