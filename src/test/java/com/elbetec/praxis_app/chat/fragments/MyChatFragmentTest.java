/*
 * Drives the main screen's chat tab under Robolectric against the in-process backend and checks
 * the results on the server and on screen. Each test opens TabActivity on the chat tab, finds
 * views by type or by shown text, clicks them and waits with until. until advances the main
 * looper's clock, so delayed posts run too. Sent content is verified by practiceOpens, which
 * decrypts it the way the practice would: it unwraps the bundle key with the doctor's private key,
 * then opens AES-GCM. Server data is read under the store's lock, and close tears the activity
 * down after every test that opened it.
 */
package com.elbetec.praxis_app.chat.fragments;

import static com.elbetec.praxis_app.TestViews.EMAIL;
import static com.elbetec.praxis_app.TestViews.find;
import static com.elbetec.praxis_app.TestViews.keysReady;
import static com.elbetec.praxis_app.TestViews.login;
import static com.elbetec.praxis_app.TestViews.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.chat.views.ChatCell;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;
import com.elbetec.praxis_app.core.database.ChatDao;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.utils.KeystoreService;

import codec.Base64Codec;
import de.monks.libs.layout.LayoutNode;
import common.ServiceLocator;
import common.Strings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.greenrobot.greendao.database.Database;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The chat tab of the main screen against the replacement server: sending, the practice's replies,
 * attachments both ways and the encryption check.
 */
@RunWith(RobolectricTestRunner.class)
public class MyChatFragmentTest {
    /**
     * Glyphs that the send and attach buttons show as their text; showing and click find the
     * buttons by them.
     */
    private static final String SEND = "\ue5d8";
    private static final String ATTACH = "\uE145";
    /** The tick of a delivered message, and the log's icon of a step done. */
    private static final String DELIVERED = "\ue876", DONE = "\ue876";

    private BackendServer server;
    /**
     * Set only by open, so close skips teardown when a test never opened the screen.
     */
    private ActivityController<TabActivity> screen;
    private TabActivity tabs;
    private MyChatFragment chat;

    /**
     * Starts a server at its seed state for every test. Login is left to each test, because some
     * change server data before logging in.
     */
    @Before
    public void startServer() throws Exception {
        server = TestViews.server();
    }

    @After
    public void close() {
        if (screen != null) {
            // The fragment is marked not visible before the activity runs through pause, stop and
            // destroy.
            chat.setUserVisibleHint(false);
            screen.pause().stop().destroy();
        }
    }

    /**
     * A sent text is stored on the server encrypted under the newest bundle, with the chosen mark
     * title. Its cell then shows the delivered glyph.
     */
    @Test
    public void sentTextArrivesEncryptedWithLatestBundleAndShowsDelivered() throws Exception {
        login();
        keysReady();
        open();
        // The input bar gets a size only once the encryption check lets it show.
        until(() -> shown(inputBar()), "input after the encryption check");

        send("Hallo, wir brauchen ein Rezept.");
        // Sending asks for a mark: the test picks "Rezept", then confirms with the localized next
        // button.
        click(alert(), "Rezept");
        click(alert(), Strings.get("next"));

        Store.Chat sent = eventually(this::lastPatientChat, "the message on the server");
        Store.Bundle latest;
        // The newest bundle in the server's list is the one the message must name.
        synchronized (server.store) {
            latest = server.store.bundles.get(server.store.bundles.size() - 1);
        }
        assertEquals(String.valueOf(latest.id), sent.bundle);
        // Content that differs from the plain text shows the message was not sent in the clear;
        // practiceOpens then proves it decrypts back.
        assertNotEquals("Hallo, wir brauchen ein Rezept.", sent.content);
        assertEquals("Hallo, wir brauchen ein Rezept.", new String(practiceOpens(latest, Base64.getDecoder().decode(sent.content)), StandardCharsets.UTF_8));
        assertEquals("Rezept", sent.markTitle);
        until(() -> find(chat.getView(), ChatCell.class).stream()
                .anyMatch(c -> texts(c).contains("Hallo, wir brauchen ein Rezept.") && texts(c).contains(DELIVERED)), "delivered tick");
    }

    /**
     * A reply the server encrypted before the tab opened is shown as plain text once the tab's
     * reload decrypts it.
     */
    @Test
    public void practiceReplyAppearsDecryptedAfterReload() throws Exception {
        login();
        keysReady();
        synchronized (server.store) {
            server.doctorReply(server.store.user(EMAIL), "Kommen Sie morgen um 9 Uhr.", "", true);
        }

        open();
        until(() -> texts(chat.getView()).contains("Kommen Sie morgen um 9 Uhr."), "the decrypted reply");
    }

    /**
     * Two concurrent reloads must store and show each of five practice messages only once.
     */
    @Test
    public void eachPracticeMessageShowsOnceAfterTheTabOpens() throws Exception {
        login();
        synchronized (server.store) {
            for (int i = 1; i <= 5; i++) server.doctorReply(server.store.user(EMAIL), "Nachricht " + i, "", false);
        }
        // the tab's sync and the chat's timer reload at once; the server answers both together, and
        // the database is held until both have their answer
        Database db = DBHolder.getInstance().getDefSession().getDatabase();
        // Opening the tab under the store's lock keeps both answers waiting. The transaction
        // begins before the lock is released, so neither reload can write until endTransaction.
        synchronized (server.store) {
            open();
            until(() -> TestViews.count(server, "GET", "patient_api/v1/chats") >= 2, "two reloads");
            db.beginTransaction();
        }
        // Allows half a second for both answers, then two more seconds for both reloads to write.
        // For example, from now the answers are due by +500 ms and the reloads settled by +2500
        // ms.
        long answered = System.currentTimeMillis() + 500, settled = answered + 2000;
        until(() -> System.currentTimeMillis() > answered, "both answers");
        db.endTransaction();
        until(() -> System.currentTimeMillis() > settled, "both reloads stored");
        until(() -> texts(chat.getView()).contains("Nachricht 5"), "the practice's messages");
        for (int i = 1; i <= 5; i++) {
            String text = "Nachricht " + i;
            // Exactly one database row per text; the assertion message names the text that failed.
            assertEquals(text, 1, DBHolder.getInstance().getDefSession().getChatDao().queryBuilder().where(ChatDao.Properties.Text.eq(text)).count());
        }
        // Exactly one cell on screen holds the last message.
        assertEquals(1, find(chat.getView(), ChatCell.class).stream().filter(c -> texts(c).contains("Nachricht 5")).count());
    }

    /**
     * The seed greeting wraps to at least three lines, and both its text and the date below it
     * stay inside the cell's bubble.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the text wraps as drawn text does
    public void aLongBubbleHoldsItsWholeTextAndItsDate() throws Exception {
        login();
        open();
        until(() -> texts(chat.getView()).contains("Guten Tag, Frau Beispiel!"), "the seed greeting");
        ChatCell cell = find(chat.getView(), ChatCell.class).stream().filter(c -> texts(c).contains("Guten Tag")).findFirst().get();
        // The cell's LayoutNode fields are private, so their views are read by reflection.
        TextView text = (TextView) ReflectionHelpers.<LayoutNode>getField(cell, "textLbl").view;
        TextView date = (TextView) ReflectionHelpers.<LayoutNode>getField(cell, "dateLbl").view;
        View bubble = ReflectionHelpers.<LayoutNode>getField(cell, "contLo").view;
        // The text layout's full height must fit within the view's height, or lines would be
        // clipped.
        assertTrue(text.getLayout().getLineCount() >= 3);
        assertTrue("text cut off", text.getLayout().getHeight() <= text.getHeight());
        int[] dateAt = new int[2], bubbleAt = new int[2];
        date.getLocationOnScreen(dateAt);
        bubble.getLocationOnScreen(bubbleAt);
        // Compares screen positions: the date's bottom edge must not pass the bubble's bottom
        // edge.
        assertTrue("date cut off", dateAt[1] + date.getHeight() <= bubbleAt[1] + bubble.getHeight());
    }

    /**
     * Showing the tab marks the practice's seed message as read on the server, which appears as a
     * non-empty readAt.
     */
    @Test
    public void practiceMessagesAreMarkedReadWhenTheTabShows() throws Exception {
        login();
        open();
        until(() -> {
            synchronized (server.store) {
                return !server.store.user(EMAIL).chats.get(0).readAt.isEmpty();
            }
        }, "the practice's message read on the server");
    }

    /**
     * A PDF picked through the file chooser is uploaded encrypted, and so is its name. Both open
     * to the originals under the message's bundle.
     */
    @Test
    public void attachedFileIsUploadedEncrypted() throws Exception {
        login();
        keysReady();
        open();
        until(() -> shown(inputBar()), "input after the encryption check");
        File pdf = new File(app().getCacheDir(), "images/Impfpass.pdf");
        pdf.getParentFile().mkdirs();
        byte[] bytes = "%PDF-1.4\n% Impfpass von Mia\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        Files.write(pdf.toPath(), bytes);

        click(chat.getView(), ATTACH);
        click(chat.getView(), Strings.get("chat_attach_file"));
        // Activities the tab starts for a result before the chooser are passed over; the chooser's
        // intent is the one answered.
        ShadowActivity.IntentForResult picker = shadowOf(tabs).getNextStartedActivityForResult();
        while (!Intent.ACTION_CHOOSER.equals(picker.intent.getAction())) picker = shadowOf(tabs).getNextStartedActivityForResult();
        Uri picked = FileProvider.getUriForFile(app(), "com.elbetec.praxis_app.kinat.fileprovider", pdf);
        // Answers the chooser as if the user had picked the file; the tab then shows its confirm
        // dialog.
        shadowOf(tabs).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Store.Chat sent = eventually(this::lastPatientChat, "the message on the server");
        byte[] stored;
        Store.Bundle bundle;
        synchronized (server.store) {
            stored = server.store.files.get(sent.filepath).data;
            bundle = bundle(Long.parseLong(sent.bundle));
        }
        // Decoded as ISO-8859-1, one char per byte, so the plain words of the file must not appear
        // in the stored bytes.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("Impfpass"));
        assertArrayEquals(bytes, practiceOpens(bundle, stored));
        // The name is sent as Base64 of its sealed bytes and opens to the bare file name without
        // its folder.
        assertEquals("Impfpass.pdf", new String(practiceOpens(bundle, Base64.getDecoder().decode(sent.filename)), StandardCharsets.UTF_8));
    }

    /**
     * A camera photo and then a recorded video are sent through the attach menu, and each is
     * stored encrypted.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the preview decodes the photo
    public void aCameraPhotoAndARecordedVideoAreSentEncrypted() throws Exception {
        login();
        keysReady();
        open();
        until(() -> shown(inputBar()), "input after the encryption check");
        // The camera permission is granted up front for both the photo and the video item.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);

        // capture writes a 40 x 30 JPEG where the camera would write its photo and returns those
        // bytes for comparison.
        byte[] photo = capture(Strings.get("chat_attach_photo"), MediaStore.ACTION_IMAGE_CAPTURE, out -> ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The photo asks for confirmation; the video below is awaited without pressing any button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Store.Chat sent = eventually(this::lastPatientChat, "the photo on the server");
        synchronized (server.store) {
            assertArrayEquals(photo, practiceOpens(bundle(Long.parseLong(sent.bundle)), server.store.files.get(sent.filepath).data));
        }

        byte[] video = capture(Strings.get("chat_attach_video"), MediaStore.ACTION_VIDEO_CAPTURE, out -> Files.write(out.toPath(), "ftypmp42 Video von Mia".getBytes(StandardCharsets.US_ASCII)));
        // Waits for a patient chat other than the photo's, which is the video's message.
        Store.Chat sentVideo = eventually(() -> lastPatientChat() != sent ? lastPatientChat() : null, "the video on the server");
        synchronized (server.store) {
            Store.Bundle bundle = bundle(Long.parseLong(sentVideo.bundle));
            assertArrayEquals(video, practiceOpens(bundle, server.store.files.get(sentVideo.filepath).data));
            // Only the ending of the name is fixed, so just its suffix is checked.
            assertTrue(new String(practiceOpens(bundle, Base64.getDecoder().decode(sentVideo.filename)), StandardCharsets.UTF_8).endsWith("cprd.mp4"));
        }
    }

    /**
     * A gallery picture whose stream always reports 0 bytes available must still be uploaded in
     * full.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the preview decodes the picture
    public void aGalleryPictureIsSentWholeWhenItsStreamReportsLessAvailable() throws Exception {
        login();
        keysReady();
        open();
        until(() -> shown(inputBar()), "input after the encryption check");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] picture = jpeg.toByteArray();
        // a remote provider's stream: its bytes come as they arrive, none is available at first
        Uri picked = Uri.parse("content://media.remote/images/7");
        // The stream returns every byte on read but reports none available, so only reading to the
        // end yields the whole picture.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });

        click(chat.getView(), ATTACH);
        click(chat.getView(), Strings.get("chat_attach_gallery"));
        ShadowActivity.IntentForResult picker = shadowOf(tabs).getNextStartedActivityForResult();
        while (!Intent.ACTION_CHOOSER.equals(picker.intent.getAction())) picker = shadowOf(tabs).getNextStartedActivityForResult();
        shadowOf(tabs).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Store.Chat sent = eventually(this::lastPatientChat, "the picture on the server");
        synchronized (server.store) {
            assertArrayEquals(picture, practiceOpens(bundle(Long.parseLong(sent.bundle)), server.store.files.get(sent.filepath).data));
        }
    }

    /**
     * After the app's data is cleared and the user logs in again, the keystore cannot decrypt and
     * the message shows the encrypted placeholder. Entering the earlier security key opens the
     * keystore, and rerunning the check shows the message decrypted.
     */
    @Test
    public void onANewInstallThePracticesMessagesReadEncryptedUntilTheKeyIsEntered() throws Exception {
        login();
        keysReady();
        // Kept for later, since after the clear this key is the only way to open the keystore
        // again.
        byte[] securityKey = TestViews.securityKey();
        synchronized (server.store) {
            server.doctorReply(server.store.user(EMAIL), "Der Befund ist da.", "", true);
        }
        // Clears the app's state as a new install would have it, while the server keeps the
        // keystore and the reply.
        MyApplication.instance.clear();

        login();
        open();
        KeystoreService keystore = ServiceLocator.getInstance().get(KeystoreService.class);
        until(() -> keystore.getSubject().getValue().state == KeystoreService.State.CANNOTDECRYPT, "keystore locked");
        until(() -> texts(chat.getView()).contains(Strings.get("chat_message_encrypted")), "the encrypted message");
        assertFalse(texts(chat.getView()).contains("Der Befund ist da."));

        // Entering the key and then checking the remote status moves the keystore from
        // CANNOTDECRYPT to OK.
        keystore.useNewKey(securityKey);
        keystore.checkRemoteStatus();
        until(() -> keystore.getSubject().getValue().state == KeystoreService.State.OK, "keystore open");
        // The check button reruns the encryption check, after which the message decrypts.
        click(chat.getView(), Strings.get("chat_check_encryption"));
        until(() -> texts(chat.getView()).contains("Der Befund ist da."), "the decrypted message");
    }

    /**
     * A downloaded attachment is decrypted and handed on through a chooser whose stream points at
     * the original bytes in the cache.
     */
    @Test
    public void downloadedAttachmentDecryptsToTheOriginalBytes() throws Exception {
        login();
        keysReady();
        Store.Chat reply;
        byte[] original;
        synchronized (server.store) {
            reply = server.doctorReply(server.store.user(EMAIL), "Befund: alles in Ordnung.", "Befund.pdf", true);
            // The expected bytes are the practice's own decryption of the stored file.
            original = practiceOpens(bundle(Long.parseLong(reply.bundle)), server.store.files.get(reply.filepath).data);
        }

        open();
        until(() -> texts(chat.getView()).contains("Befund.pdf"), "the decrypted file name");
        click(chat.getView(), "Befund.pdf");

        // The chooser wraps the viewing intent in EXTRA_INTENT, and that intent carries the file's
        // URI in EXTRA_STREAM.
        Intent share = eventually(this::startedChooser, "the file opened").getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // the provider's "photos" root is the cache's photos folder
        assertArrayEquals(original, Files.readAllBytes(new File(app().getCacheDir(), shared.getPath()).toPath()));
    }

    /**
     * With the file removed from the server, the first tap's download fails and its spinner hides.
     * Once the file is back, the next tap opens it.
     */
    @Test
    public void anAttachmentWhoseDownloadFailsStopsItsSpinnerAndOpensOnTheNextTap() throws Exception {
        login();
        Store.Chat reply;
        Store.Blob file;
        synchronized (server.store) {
            reply = server.doctorReply(server.store.user(EMAIL), "Befund: alles in Ordnung.", "Befund.pdf", false);
            // Taken out of the store so the download fails, and kept so it can be put back.
            file = server.store.files.remove(reply.filepath);
        }
        open();
        until(() -> texts(chat.getView()).contains("Befund.pdf"), "the file name");

        click(chat.getView(), "Befund.pdf");
        // The spinner is found inside the clickable view that shows the file name.
        View spinner = find(showing(chat.getView(), "Befund.pdf"), ProgressBar.class).get(0);
        // Waits for exactly one GET of the file's path and a spinner that is no longer visible.
        until(() -> TestViews.count(server, "GET", reply.filepath) == 1 && spinner.getVisibility() != View.VISIBLE, "the failed download");
        synchronized (server.store) {
            server.store.files.put(reply.filepath, file);
        }
        click(chat.getView(), "Befund.pdf");
        eventually(this::startedChooser, "the file opened");
    }

    /**
     * Blank text and overlong text are each refused with their own alert and are never queued or
     * sent.
     */
    @Test
    public void emptyOrOverlongTextIsRefusedWithItsAlert() throws Exception {
        login();
        open();

        send("   ");
        assertTrue(lines(alert()).containsAll(Arrays.asList(Strings.get("chat_error"), Strings.get("chat_text_is_empty"))));
        click(alert(), Strings.get("OK"));

        // A 501-character string, built from a zero-filled char array with every char replaced by
        // 'a'.
        send(new String(new char[501]).replace('\0', 'a'));
        assertTrue(lines(alert()).containsAll(Arrays.asList(Strings.get("chat_error"), Strings.get("chat_text_is_too_long"))));

        // Only the practice's messages remain locally, so neither text was queued.
        assertTrue(ServiceLocator.getInstance().get(ChatService.class).loadAll().stream().allMatch(c -> c.isDoctor == 1));
        assertEquals(null, lastPatientChat());
    }

    /**
     * The server holds a keystore sealed under a key this install lacks, so the check bar replaces
     * the input. Once the key is entered and the check is rerun, the input returns. The check's
     * log must list its steps, with four of them marked done.
     */
    @Test
    public void encryptionCheckLogsItsStepsAndEnablesTheInputWhenKeysWork() throws Exception {
        // the security key of another phone: this one cannot open the keystore until it is entered
        byte[] securityKey = Base64Codec.generateKey();
        synchronized (server.store) {
            // The keystore setting holds an empty JSON object sealed with the new key, next to a
            // timestamp string.
            server.store.user(EMAIL).settings.put("keystore",
                    new String[]{Base64Codec.encrypt("{}", securityKey).getEncoded(), "1700000000"});
        }
        login();
        open();
        KeystoreService keystore = ServiceLocator.getInstance().get(KeystoreService.class);
        until(() -> keystore.getSubject().getValue().state == KeystoreService.State.CANNOTDECRYPT, "keystore locked");
        until(() -> shown(checkBar()) && !shown(inputBar()), "the check bar instead of the input");

        keystore.useNewKey(securityKey);
        keystore.checkRemoteStatus();
        until(() -> keystore.getSubject().getValue().state == KeystoreService.State.OK, "keystore open");
        click(chat.getView(), Strings.get("chat_check_encryption"));

        until(() -> shown(inputBar()) && !shown(checkBar()), "the input instead of the check bar");
        // lines returns the check bar's texts in view order, one entry each.
        List<String> log = lines(checkBar());
        for (String step : new String[]{"check_symmetric", "check_doctor_pk", "check_my_pk", "uploading_my_pk",
                "check_my_keys_decrypt", "check_doctor_keys_work", "check_key_ids"}) {
            // Each step's log text begins with its localized string, so a prefix match is enough.
            assertTrue(step + " in " + log, log.stream().anyMatch(t -> t.startsWith(Strings.get("cry_log_" + step))));
        }
        for (String step : new String[]{"check_symmetric", "check_my_keys_work", "check_doctor_keys_work", "check_key_ids"}) {
            // The entry just before each of these step texts must be the DONE glyph shown as its
            // icon.
            assertEquals(step, DONE, log.get(log.indexOf(Strings.get("cry_log_" + step)) - 1));
        }
    }

    /**
     * Without the doctor's public key in the doctor's data, the input shows without a check. A
     * text then goes to the server as plain content with an empty bundle.
     */
    @Test
    public void withoutDoctorKeyTheInputIsOpenAndTextGoesPlain() throws Exception {
        synchronized (server.store) {
            Store.Doctor doctor = server.store.doctor("501");
            // Removes that element from the doctor's XML, so the app finds no key for the doctor.
            doctor.xml = doctor.xml.replace("<get-key-pub>11</get-key-pub>", "");
        }
        login();
        open();
        until(() -> shown(inputBar()) && !shown(checkBar()), "the input without a check");

        send("Ist die Praxis morgen offen?");
        click(alert(), "Frage");
        click(alert(), Strings.get("next"));

        Store.Chat sent = eventually(this::lastPatientChat, "the message on the server");
        assertEquals("Ist die Praxis morgen offen?", sent.content);
        assertEquals("", sent.bundle);
    }

    /** The main screen opened on the chat tab, as a chat notification opens it. */
    private void open() {
        // The tab_to_open extra set to "chat" makes the activity start on the chat tab.
        Intent intent = new Intent(app(), TabActivity.class).putExtra("tab_to_open", "chat");
        screen = Robolectric.buildActivity(TabActivity.class, intent).setup().visible();
        tabs = screen.get();
        // The fragment is taken from the pager adapter's tab provider by its tag.
        chat = (MyChatFragment) ((PageViewAdapter) tabs.pager.getAdapter()).tabsProvider.getFragmentByTag("chat");
        // Waits until the pager has marked the chat tab visible.
        until(() -> chat.getUserVisibleHint(), "the chat tab");
    }

    private void send(String text) {
        // The first edit text under the tab is its message input.
        find(chat.getView(), EditText.class).get(0).setText(text);
        click(chat.getView(), SEND);
    }

    private View inputBar() {
        // The input's parent is taken as the whole input bar.
        return (View) find(chat.getView(), EditText.class).get(0).getParent();
    }

    private View checkBar() {
        // The parent of the clickable view around the check button's text is taken as the check
        // bar.
        return (View) showing(chat.getView(), Strings.get("chat_check_encryption")).getParent();
    }

    private static boolean shown(View v) {
        // A view counts as shown once layout has given it a non-zero width and height.
        return v.getWidth() > 0 && v.getHeight() > 0;
    }

    /** The dialog on top (an alert of the tab or the mark choice). */
    private static View alert() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static List<String> lines(View v) {
        // A text with its own line breaks becomes several entries.
        return Arrays.asList(texts(v).split("\n"));
    }

    /** The first view under the root that shows the text, or the clickable view around it. */
    private static View showing(View root, String text) {
        for (TextView t : find(root, TextView.class)) {
            if (!t.getText().toString().equals(text)) continue;
            // Walks up from the matching text view to the nearest clickable ancestor, or to the
            // topmost view when none is clickable, so a click reaches the button around a label.
            View v = t;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        throw new AssertionError("nothing shows " + text + " in " + texts(root));
    }

    private static void click(View root, String text) {
        showing(root, text).performClick();
        // Runs the posted work so the click's effects, such as dialogs or started activities, are
        // in place when the call returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock too (delayed posts, layout passes), until the condition holds. */
    private static void until(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            // idleFor advances the looper's clock by 20 ms, so delayed posts run as well; the
            // sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Polls the supplier on each round of until and returns its first non-null value.
     */
    private static <T> T eventually(Supplier<T> value, String what) {
        AtomicReference<T> found = new AtomicReference<>();
        until(() -> {
            found.set(value.get());
            return found.get() != null;
        }, what);
        return found.get();
    }

    /** The next activity started with a chooser (the app's file picker or viewer), or null. */
    private Intent startedChooser() {
        // Drains the started activities in order and discards every one that is not a chooser.
        for (Intent i = shadowOf(tabs).getNextStartedActivity(); i != null; i = shadowOf(tabs).getNextStartedActivity()) {
            if (Intent.ACTION_CHOOSER.equals(i.getAction())) return i;
        }
        return null;
    }

    /**
     * Fills the file that the camera would write.
     */
    private interface Recording {
        void into(File out) throws Exception;
    }

    /** Takes a photo or video through the attach menu: the camera writes it to the app's file and returns OK. */
    private byte[] capture(String item, String action, Recording recording) throws Exception {
        click(chat.getView(), ATTACH);
        click(chat.getView(), item);
        ShadowActivity.IntentForResult camera = shadowOf(tabs).getNextStartedActivityForResult();
        while (!action.equals(camera.intent.getAction())) camera = shadowOf(tabs).getNextStartedActivityForResult();
        // the provider's "photos" root is the cache's photos folder
        File out = new File(app().getCacheDir(), ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The recording must finish before the bytes are read back for comparison.
        recording.into(out);
        byte[] bytes = Files.readAllBytes(out.toPath());
        // The camera answers OK with an empty intent, since the app reads the file it asked for.
        shadowOf(tabs).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return bytes;
    }

    /** The newest message the patient wrote that the server holds, or null. */
    private Store.Chat lastPatientChat() {
        // Scans back from the end of the server's chat list for the first chat the seed user
        // authored.
        synchronized (server.store) {
            Store.User u = server.store.user(EMAIL);
            for (int i = u.chats.size() - 1; i >= 0; i--) if (u.chats.get(i).author.equals(u.id)) return u.chats.get(i);
            return null;
        }
    }

    /**
     * Reads the server's bundle list, and every caller here holds the store's lock.
     */
    private Store.Bundle bundle(long id) {
        for (Store.Bundle b : server.store.bundles) if (b.id == id) return b;
        throw new AssertionError("no bundle " + id);
    }

    /** What the practice reads: the bundle's key opened with the doctor's private key, then IV(12) and AES-GCM. */
    private byte[] practiceOpens(Store.Bundle bundle, byte[] sealed) throws Exception {
        Store.Key doctor;
        synchronized (server.store) {
            doctor = server.store.currentKey("User", "501");
        }
        // Uses the doctor's current key for user 501, whose private key unwraps the bundle's AES
        // key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, doctor.privateKey);
        // Takes the first element of the wrapped entry under the doctor's key id, hex-decodes it,
        // then opens it with RSA-OAEP.
        byte[] key = rsa.doFinal(HexFormat.of().parseHex(bundle.wrapped.get(doctor.id)[0]));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the GCM IV, and the tag is 128 bits. For example, a 50-byte
        // sealed block gives a 12-byte IV and 38 bytes of ciphertext plus tag for doFinal.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        return aes.doFinal(sealed, 12, sealed.length - 12);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
