/*
 * Drives the study overview screen against the test backend, checking what it refuses, what it
 * sends and how it handles stored encrypted forms. Setup gives the server form a sleep answer,
 * logs in and reloads the studies, so the local studies file holds that form before any screen
 * opens. Each test opens the overview with study, template and (mostly) kid extras. It then clicks
 * the send button or a group row and checks three things: title colours and status icons, the
 * server's store and request log, and the form saved locally. Every read or write of the server
 * store holds the store's lock.
 */
package com.elbetec.praxis_app.studies.controller;

import static com.elbetec.praxis_app.TestViews.EMAIL;
import static com.elbetec.praxis_app.TestViews.await;
import static com.elbetec.praxis_app.TestViews.find;
import static com.elbetec.praxis_app.TestViews.idleUntil;
import static com.elbetec.praxis_app.TestViews.keysReady;
import static com.elbetec.praxis_app.TestViews.login;
import static com.elbetec.praxis_app.TestViews.nextStarted;
import static com.elbetec.praxis_app.TestViews.server;
import static com.elbetec.praxis_app.TestViews.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;

import codec.Base64Codec;
import common.ActionResult;
import common.ServiceLocator;
import json.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The seed study 7 ("Schlaf und Alltag", template 3) of the kid Mia, as the study screens show and send it. */
@RunWith(RobolectricTestRunner.class)
public class FormOverviewControllerTest {
    /**
     * Kid id of the seed study. It goes into the intent extras, selects the server form by user,
     * template and kid, and picks the local study in stored().
     */
    static final long MIA = 4201;
    /**
     * Opaque ARGB int that a refused group's title colour is compared against.
     */
    static final int RED = 0xFFD32F2F;
    /**
     * Test backend, replaced in each setup; its store and request log are what the tests assert
     * on.
     */
    private BackendServer s;

    /** Logged in, the sleep duration already entered, the studies loaded as the foreground sync does. */
    @Before
    public void studyWithTheSleepEntered() throws Exception {
        s = server();
        // The store is shared with the server, so the seed answer is written under its lock.
        synchronized (s.store) {
            ((Map<String, Object>) s.store.form(s.user(EMAIL), 3, MIA).content).put("sleep", "510");
        }
        login();
        // Waiting for the reload makes the local file hold the form with the sleep answer before
        // the overview reads it.
        await(ServiceLocator.getInstance().get(StudiesService.class).reload());
    }

    /**
     * Builds the overview and runs it through setup, so it is created, started, resumed and
     * visible. The study id goes in as an int, kid and template ids as longs.
     */
    static ActivityController<FormOverviewController> overview() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FormOverviewController.class)
                .putExtra("study_id", 7).putExtra("kid_id", MIA).putExtra("template_id", 3L);
        return Robolectric.buildActivity(FormOverviewController.class, open).setup();
    }

    /** Stores the answers of the seed form that the seed leaves open. */
    static void answerTheRest() {
        // Edits the local studies file directly: the first form of the first study gets the two
        // answers the seed leaves open, then the list is written back.
        StudiesService service = ServiceLocator.getInstance().get(StudiesService.class);
        List<Study> studies = service.loadStudiesFromFile();
        studies.get(0).formulars.get(0).content.put("wakeups", "2");
        studies.get(0).formulars.get(0).content.put("screen", "90");
        service.saveStudies(studies);
    }

    static Form stored() {
        // Scans the local studies for the kid's one and returns its first form; the test fails if
        // that study is absent.
        for (Study study : ServiceLocator.getInstance().get(StudiesService.class).loadStudiesFromFile()) {
            if (study.kidId == MIA) return study.formulars.get(0);
        }
        throw new AssertionError("no study");
    }

    static TextView label(Activity a, String text) {
        // Exact text match over every TextView under the decor view; the first match wins and no
        // match fails the test.
        for (TextView t : find(a.getWindow().getDecorView(), TextView.class)) if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("no label " + text);
    }

    /** The status icon beside a group's title: a check when the group is complete. */
    static String status(Activity a, String group) {
        // The title's parent is the group's row; the second TextView found in that row is taken as
        // the icon.
        View row = (View) label(a, group).getParent();
        return find(row, TextView.class).get(1).getText().toString();
    }

    /** Types numbers into a group as the user does: its row opens the group's screen, which keeps them when left. */
    static void enter(FormOverviewController overview, String group, String... numbers) {
        View v = label(overview, group);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Robolectric only records a started activity, so the group screen is built from the
        // intent the click started and set up here.
        ActivityController<FormContentController> screen = Robolectric.buildActivity(FormContentController.class, nextStarted()).setup();
        List<EditText> inputs = find(screen.get().getWindow().getDecorView(), EditText.class);
        // Numbers fill the group's text inputs in found order; passing more numbers than inputs
        // fails with an index error.
        for (int i = 0; i < numbers.length; i++) inputs.get(i).setText(numbers[i]);
        // The group screen is taken all the way down, which makes it store what was typed before
        // the overview is resumed.
        screen.pause().stop().destroy();
    }

    long uploads() {
        // Counts requests to the form upload path; zero means no upload was ever attempted.
        return s.requests.stream().filter(r -> r.path.equals("patient_api/v1/form_contents")).count();
    }

    @Test
    public void incompleteFormIsRefusedWithItsGroupsMarkedAndACompleteOneIsSent() throws Exception {
        ActivityController<FormOverviewController> controller = overview();
        FormOverviewController overview = controller.get();
        // Only the sleep answer is stored, so both groups are incomplete and the send must be
        // refused.
        overview.sendButton.view.performClick();
        // The refusal shows up asynchronously, so the looper is idled until the first group's
        // title turns red.
        idleUntil(() -> label(overview, "Schlaf").getCurrentTextColor() == RED);
        assertEquals(RED, label(overview, "Alltag").getCurrentTextColor());
        assertEquals(0, uploads());
        // Time of the refused click, used below to wait out the send button's two-second lock.
        long refused = System.currentTimeMillis();

        // In this group the first text input is the number of wakeups; the sleep duration is a
        // picker label, not a text input.
        enter(overview, "Schlaf", "2");
        enter(overview, "Alltag", "90");
        // Pausing and resuming the overview makes it re-read the stored form, so both statuses
        // show complete.
        controller.pause().resume();
        assertEquals("\ue876", status(overview, "Schlaf"));
        assertEquals("\ue876", status(overview, "Alltag"));
        // the send button takes one click in two seconds
        Thread.sleep(Math.max(0, refused + 2100 - System.currentTimeMillis()));
        overview.sendButton.view.performClick();
        // A hidden send button marks a finished send.
        idleUntil(overview.sendButton::isHidden);

        Map<?, ?> content;
        synchronized (s.store) {
            Store.Form sent = s.store.form(s.user(EMAIL), 3, MIA);
            assertTrue(sent.sent);
            assertTrue(sent.completed);
            content = (Map<?, ?>) sent.content;
        }
        // The sleep answer came from the server seed, went through the local file and was uploaded
        // back, unchanged.
        assertEquals("510", content.get("sleep"));
        assertEquals("2", content.get("wakeups"));
        assertEquals("90", content.get("screen"));
        // Besides the server, the local copy must also be marked sent.
        assertTrue(stored().sent);
    }

    @Test
    public void aFormOpenedWithoutItsKidIsSentToo() throws Exception {
        // Answers are completed first, so only the missing kid id separates this case from a
        // normal send.
        answerTheRest();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FormOverviewController.class)
                .putExtra("study_id", 7).putExtra("template_id", 3L);
        FormOverviewController overview = Robolectric.buildActivity(FormOverviewController.class, open).setup().get();

        overview.sendButton.view.performClick();

        idleUntil(overview.sendButton::isHidden);
        synchronized (s.store) {
            assertTrue(s.store.form(s.user(EMAIL), 3, MIA).sent);
        }
        assertTrue(stored().sent);
    }

    /** The patient's newest key bundle, as CryptoService makes it once the security key is there. */
    static CryptoKeyBundle keyBundle() {
        // The security key must be ready before the crypto service can give a key bundle.
        keysReady();
        CryptoService crypto = ServiceLocator.getInstance().get(CryptoService.class);
        // The future yields a list of maps; the newest bundle sits under "key_bundle" in the first
        // map.
        return await(crypto.getLatestKeyBundle(new ActionResult("", ActionResult.ResultStatus.WAIT))).get(0).get("key_bundle");
    }

    /** Stores the form encrypted: {"encrypted": ciphertext} under the key bundle. */
    static void storeEncrypted(long bundle, String ciphertext) {
        StudiesService service = ServiceLocator.getInstance().get(StudiesService.class);
        List<Study> studies = service.loadStudiesFromFile();
        Form form = studies.get(0).formulars.get(0);
        // The encrypted flag and bundle id tell the app which key to decrypt with; the content
        // holds nothing but the ciphertext.
        form.encrypted = true;
        form.keyBundleId = bundle;
        // The ciphertext is inserted into the JSON text as is; Base64 text contains no quote, so
        // the result stays valid JSON.
        form.content = JsonObject.parse("{\"encrypted\":\"" + ciphertext + "\"}");
        service.saveStudies(studies);
    }

    @Test
    public void encryptedStoredFormIsDecryptedOnResume() throws Exception {
        CryptoKeyBundle bundle = keyBundle();
        // Encrypts two of the three answers with the very key of the bundle named in the form.
        storeEncrypted(bundle.id, Base64Codec.encrypt("{\"sleep\":\"480\",\"wakeups\":\"1\"}", bundle.getKey()).getEncoded());

        FormOverviewController overview = overview().get();
        // Decryption happens in the background after the overview resumes, so the test idles until
        // the local form is no longer flagged encrypted.
        idleUntil(() -> !stored().encrypted);
        assertEquals("1", stored().content.get("wakeups").asString());
        assertEquals("480", stored().content.get("sleep").asString());
        // Sleep and wakeups make the first group complete; the second stays incomplete because its
        // screen-time answer was never encrypted into the form.
        idleUntil(() -> status(overview, "Schlaf").equals("\ue876"));
        assertFalse(status(overview, "Alltag").equals("\ue876"));
    }

    @Test
    public void failedUploadTellsTheUserAndKeepsTheFormToSend() throws Exception {
        answerTheRest();
        // Makes the server answer the upload path with status 500, so the upload after this click
        // fails.
        s.fail(500, "Serverfehler", 1, "patient_api/v1/form_contents");

        FormOverviewController overview = overview().get();
        overview.sendButton.view.performClick();
        // Waits until the latest dialog carries the error text shown to the user.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Der Fragebogen konnte nicht gesendet werden."));
        // After the failure the button stays visible and clickable, and the local form is still
        // unsent, so the user can send again.
        assertFalse(overview.sendButton.isHidden());
        assertTrue(overview.sendButton.view.isEnabled());
        assertFalse(stored().sent);
    }

    @Test
    public void formEncryptedUnderAnotherKeyStaysEncrypted() throws Exception {
        CryptoKeyBundle bundle = keyBundle();
        // The ciphertext uses a fresh random key, not the bundle's, so decrypting with the bundle
        // cannot succeed.
        storeEncrypted(bundle.id, Base64Codec.encrypt("{\"wakeups\":\"1\"}", Base64Codec.generateKey()).getEncoded());
        FormOverviewController overview = overview().get();
        long end = System.currentTimeMillis() + 3000;
        // Idles the looper for three seconds so any background decryption attempt has time to run.
        idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(stored().encrypted);
        // The form stays encrypted and the group shows no completed status.
        assertFalse(status(overview, "Schlaf").equals("\ue876"));
    }
}
