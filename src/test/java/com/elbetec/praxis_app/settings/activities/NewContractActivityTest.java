/*
 * Drives the contract screens through Robolectric. openContract builds the patients list, clicks
 * the ContractRow with the given id and builds NewContractActivity from the intent that click
 * started. The test backend holds the statements that statement and puts read back. Signing runs
 * from the contract screen through SignActivity, where stroke draws on the pad, and back through a
 * result the test hands to the contract screen itself. The last test starts no backend: a local
 * socket serves cut-off answers, so the PDF viewer's failure path runs twice.
 */
package com.elbetec.praxis_app.settings.activities;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.ViewPdfActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.signatures.SignActivity;
import com.elbetec.praxis_app.signatures.SignatureDrawView;
import com.elbetec.praxis_app.ui.GreenButton;

import common.ServiceLocator;
import common.Strings;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contracts from the patients list: signed on the pad and uploaded, or agreed to without a signature; their documents in the viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the blank-pad check reads the pad's pixels
public class NewContractActivityTest {

    /** Opens the patients list and taps the contract row with that statement id. */
    private static NewContractActivity openContract(String id) {
        // setup takes the patients screen through its lifecycle to resumed; no wait follows, so
        // the rows are read as they stand when setup returns.
        SettingsPatientsActivity patients = Robolectric.buildActivity(SettingsPatientsActivity.class).setup().get();
        ListView list = TestViews.first(patients, ListView.class);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        // Every row is checked, not just the first match. Rows that are not ContractRow are
        // skipped by the instanceof test. If no contract carries the id, no click happens and
        // nextStarted has nothing to find.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getListItem(i) instanceof SettingsPatientsActivity.ContractRow
                    && ((SettingsPatientsActivity.ContractRow) adapter.getListItem(i)).contract.id.equals(id)) list.performItemClick(null, i, i);
        }
        // Robolectric only records the activity the click started, so the recorded intent is
        // replayed into a freshly built NewContractActivity.
        return Robolectric.buildActivity(NewContractActivity.class, TestViews.nextStarted(NewContractActivity.class)).setup().get();
    }

    /**
     * Reads the backend's copy of a statement. Only the first kid of the test account is searched,
     * so the ids used here must belong to that kid; an unknown id fails with an AssertionError
     * naming it.
     */
    private static Store.Statement statement(BackendServer s, String id) {
        for (Store.Statement x : s.user(TestViews.EMAIL).kids.get(0).statements) if (x.id.equals(id)) return x;
        throw new AssertionError("no statement " + id);
    }

    /**
     * One gesture: down at (20,20), a move to (120,60) and up at (200,40), 10 ms apart, all with
     * down time t. The lines it draws are what make the pad count as signed.
     */
    private static void stroke(SignatureDrawView pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 40, 0));
    }

    /**
     * Counts recorded requests whose path contains participant_statements, of any method. The
     * count is taken under the list's own lock, as the server may append to it while the test
     * reads.
     */
    private static int puts(BackendServer s) {
        synchronized (s.requests) {
            return (int) s.requests.stream().filter(r -> r.path.contains("participant_statements")).count();
        }
    }

    @Test
    public void signingUploadsTheSignatureAndMarksTheContractSigned() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        NewContractActivity contract = openContract("301");
        // The place typed here must reappear in the sign screen's place/date line and as the
        // stored statement's location.
        TestViews.first(contract, EditText.class).setText("Wien");
        TestViews.first(contract, GreenButton.class).performClick();
        // The intent is kept so that the sign result can be delivered back to the contract screen
        // at the end.
        Intent signIntent = TestViews.nextStarted(SignActivity.class);
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, signIntent).setup().get();
        assertTrue(((TextView) sign.findViewById(R.id.sign_place_date)).getText().toString().startsWith("Wien, "));

        stroke(TestViews.first(sign, SignatureDrawView.class));
        // btn_ok_1 submits the drawn signature; the wait below ends once the sign screen is
        // finishing.
        sign.findViewById(R.id.btn_ok_1).performClick();
        TestViews.idleUntil(sign::isFinishing);

        // The test expects result code 123 from a successful signing, and the same code is fed
        // back unchanged to the contract screen below.
        assertEquals(123, shadowOf(sign).getResultCode());
        Store.Statement signed = statement(s, "301");
        assertEquals("Wien", signed.location);
        assertNotNull(signed.signature);
        // Besides the server copy, the account cached by AccountSource must mark the contract
        // signed. findPatientContractById returns a pair whose second element is the contract.
        assertTrue(ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.findPatientContractById("301").second.signed);
        // Robolectric does not pass results between the activities built here, so the result is
        // delivered by hand. Only after that does the contract screen show the sent toast and
        // finish.
        shadowOf(contract).receiveResult(signIntent, 123, new Intent());
        assertEquals("Der Vertrag wurde gesendet.", ShadowToast.getTextOfLatestToast());
        assertTrue(contract.isFinishing());
    }

    @Test
    public void aMissingPlaceAndABlankPadAreRefused() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        NewContractActivity contract = openContract("301");
        // With the place still empty, the click shows the fill-all-fields alert.
        TestViews.first(contract, GreenButton.class).performClick();
        assertEquals("Bitte füllen Sie alle Felder aus.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        TestViews.first(contract, EditText.class).setText("Wien");
        TestViews.first(contract, GreenButton.class).performClick();
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, TestViews.nextStarted(SignActivity.class)).setup().get();
        // OK is pressed without calling stroke, so the pad is blank: the screen shows a toast and
        // stays open.
        sign.findViewById(R.id.btn_ok_1).performClick();
        assertEquals("Der Vertrag ist noch nicht unterschrieben.", ShadowToast.getTextOfLatestToast());
        assertFalse(sign.isFinishing());
        // No participant_statements request and a null server signature show that the refusal
        // comes before any upload.
        assertEquals(0, puts(s));
        assertNull(statement(s, "301").signature);
    }

    @Test
    public void aContractWithoutSignatureIsAgreedTo() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        // Statement 302 is agreed to by the green button alone: no place is typed and no
        // SignActivity is built.
        NewContractActivity contract = openContract("302");
        TestViews.first(contract, GreenButton.class).performClick();
        TestViews.idleUntil(contract::isFinishing);

        // Agreeing stores a date on the server but no signature, and the cached account still
        // counts the contract as signed.
        assertFalse(statement(s, "302").date.isEmpty());
        assertNull(statement(s, "302").signature);
        assertTrue(ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.findPatientContractById("302").second.signed);
    }

    @Test
    public void aDocumentWhoseDownloadBreaksOffIsFetchedAgain() throws Exception {
        // Counts the answers the socket has written, so each round can prove that the viewer
        // requested the file again.
        AtomicInteger served = new AtomicInteger();
        // Port 0 lets the system choose a free port. try-with-resources closes the socket at the
        // end, which makes accept throw and ends the thread through its return.
        try (ServerSocket host = new ServerSocket(0)) {
            // each answer announces 1000 bytes and breaks off after the first few
            new Thread(() -> {
                while (true) {
                    try (Socket c = host.accept()) {
                        // A single read takes the request off the socket before answering; its
                        // content is not checked.
                        c.getInputStream().read(new byte[4096]);
                        // The header promises 1000 bytes but only a short PDF header follows.
                        // Closing the socket then ends the body early, so the download is
                        // incomplete.
                        c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
                        // Incremented only after the write, so served counts answers sent, not
                        // connections accepted.
                        served.incrementAndGet();
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            // The URL points at the local socket's port; the server answers every path the same
            // way.
            Intent open = new Intent(RuntimeEnvironment.getApplication(), ViewPdfActivity.class)
                    .putExtra(ViewPdfActivity.PDF_URL_INTENT, "http://localhost:" + host.getLocalPort() + "/dokumente/aufklaerung.pdf");

            // Each round builds a fresh viewer from the same intent. After round n exactly n
            // answers must have been served, so the broken first download did not stop the second
            // request.
            for (int tries = 1; tries <= 2; tries++) {
                ViewPdfActivity viewer = Robolectric.buildActivity(ViewPdfActivity.class, open).setup().get();
                TestViews.idleUntil(viewer::isFinishing);
                // A cut-off download must end in the contract_load_failed toast and a finishing
                // viewer.
                assertEquals(Strings.get("contract_load_failed"), ShadowToast.getTextOfLatestToast());
                assertEquals(tries, served.get());
            }
        }
    }
}
