/*
 * Tests the vaccination certificate screen against the local backend. In the first test the
 * practice sends a confirmable action message that opens the screen; a scanned code is then shown
 * in rows and saved, encrypted with the account's key, into the account's "properties" without
 * losing the entries already there. certificate() builds the full QR text, scan() feeds a text
 * through the screen's scan button and the activity result, and open() starts the screen directly.
 * Each test first sets up the server and the login, and also the security key where the screen has
 * to read or write encrypted data.
 */
package com.elbetec.praxis_app.corona.controller;

import static com.elbetec.praxis_app.TestViews.EMAIL;
import static com.elbetec.praxis_app.TestViews.await;
import static com.elbetec.praxis_app.TestViews.goToFromMessage;
import static com.elbetec.praxis_app.TestViews.idleUntil;
import static com.elbetec.praxis_app.TestViews.login;
import static com.elbetec.praxis_app.TestViews.securityKey;
import static com.elbetec.praxis_app.TestViews.server;
import static com.elbetec.praxis_app.TestViews.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.utils.KeystoreService;

import com.upokecenter.cbor.CBORObject;

import COSE.AlgorithmID;
import COSE.Attribute;
import COSE.HeaderKeys;
import COSE.OneKey;
import COSE.Sign1Message;

import codec.Base64Codec;
import common.ServiceLocator;
import json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VaccertUserControllerTest {
    /**
     * The Base45 alphabet: a digit's value is its index in this string, 0 to 44, so exactly 45
     * characters are needed for charAt(n % 45) to cover every remainder.
     */
    private static final String BASE45 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    /** A vaccination certificate as its QR code carries it: CBOR in a signed COSE message, deflated, Base45 after "HC1:". */
    static String certificate() throws Exception {
        // The single vaccination entry of the certificate; the test's expected rows are what the
        // screen shows for these fields.
        CBORObject v = CBORObject.NewMap().Add("tg", "840539006").Add("vp", "1119349007").Add("mp", "EU/1/20/1528")
                .Add("ma", "ORG-100030215").Add("dn", 2).Add("sd", 2).Add("dt", "2021-05-29").Add("co", "DE")
                .Add("is", "Robert Koch-Institut").Add("ci", "URN:UVCI:01DE/IZ12345A/5CWLU12RNOB9RXSEOP6FG8#W");
        // The holder record: schema version, birth date, a name map and a "v" array that holds
        // only the entry above.
        CBORObject cert = CBORObject.NewMap().Add("ver", "1.3.0").Add("dob", "1964-08-12")
                .Add("nam", CBORObject.NewMap().Add("fn", "Mustermann").Add("gn", "Erika"))
                .Add("v", CBORObject.NewArray().Add(v));
        Sign1Message cose = new Sign1Message();
        // The algorithm goes into the protected header bucket, which the signature covers.
        cose.addAttribute(HeaderKeys.Algorithm, AlgorithmID.ECDSA_256.AsCBOR(), Attribute.PROTECTED);
        // The signed payload is a CBOR map with integer keys; the certificate sits in a map under
        // key 1, and that map sits under key -260.
        cose.SetContent(CBORObject.NewMap().Add(1, "DE").Add(-260, CBORObject.NewMap().Add(1, cert)).EncodeToBytes());
        // A new key pair is generated on each call, and ECDSA signatures are randomised, so two
        // calls never return the same text.
        cose.sign(OneKey.generateKey(AlgorithmID.ECDSA_256));
        // Deflate stream: finish() marks the input complete, and the loop below drains the output
        // in chunks of at most 1024 bytes until finished() reports the end.
        Deflater deflater = new Deflater();
        deflater.setInput(cose.EncodeToBytes());
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) zipped.write(buf, 0, deflater.deflate(buf));
        // The finished text is the "HC1:" prefix followed by the Base45 digits of the deflated
        // bytes.
        StringBuilder text = new StringBuilder("HC1:");
        byte[] b = zipped.toByteArray();
        // Base45 takes the bytes in pairs: each pair becomes one number of 0 to 65535, written as
        // three digits with the least significant first. A trailing odd byte becomes two digits.
        // For example, bytes 0x41 0x42 give n = 65*256+66 = 16706, and the digits are 11, 11 and
        // 8, which is "BB8".
        for (int i = 0; i < b.length; i += 2) {
            // The & 0xff treats each signed byte as 0 to 255; without it a byte of 0x80 or more
            // would make n negative, and charAt would throw.
            int n = i + 1 < b.length ? (b[i] & 0xff) * 256 + (b[i + 1] & 0xff) : b[i] & 0xff;
            // The loop runs three times for a pair and twice for a single byte, dividing n by 45
            // after each digit it appends.
            for (int k = 0; k < (i + 1 < b.length ? 3 : 2); k++, n /= 45) text.append(BASE45.charAt(n % 45));
        }
        return text.toString();
    }

    @Test
    public void scannedCertificateIsSavedEncryptedToTheAccountAndShownInItsRows() throws Exception {
        BackendServer s = server();
        // The store is changed only while holding its monitor, as everywhere in these tests.
        synchronized (s.store) {
            Store.Notification n = s.notify(s.user(EMAIL), null, "Ihr Impfzertifikat", "Speichern Sie Ihr Zertifikat in der App.");
            n.type = "action";
            n.confirmable = true;
            // The confirm text is JSON whose android_tg value names the screen class; the
            // assertion below checks that following the message opens exactly that class.
            n.confirmText = "{\"action\":\"go_directly_to_patient\",\"android_tg\":\"corona.controller.VaccertUserController\"}";
        }
        login();
        // The security key returned here is the one used below both to plant and to read the
        // encrypted properties.
        byte[] key = securityKey();
        // the account's properties already hold another entry, which the new code must not replace
        synchronized (s.store) {
            // Plants properties with one other entry, encrypted with the account's key, after
            // login, so that only a reload makes the app see them.
            s.user(EMAIL).f.put("properties", Base64Codec.encrypt("{\"impfpass\":\"alt\"}", key).getEncoded());
        }
        // Blocks until the account has been reloaded, so the screen works on the planted
        // properties.
        await(ServiceLocator.getInstance().get(AccountSource.class).reloadRX());
        Intent open = goToFromMessage("Ihr Impfzertifikat");
        assertEquals(VaccertUserController.class.getName(), open.getComponent().getClassName());

        VaccertUserController screen = Robolectric.buildActivity(VaccertUserController.class, open).setup().get();
        View decor = screen.getWindow().getDecorView();
        // Waits until the screen has loaded and reports that no certificate is stored, then scans.
        idleUntil(() -> texts(decor).contains("Es ist noch kein Zertifikat gespeichert."));
        String cert = certificate();
        scan(screen, cert);

        idleUntil(() -> texts(decor).contains("Mustermann, Erika"));
        // Each expected value must end a line of the collected texts, so a value that only sits
        // inside a longer text does not count.
        for (String row : new String[]{"1964-08-12", "COVID-19", "mRNA-Impfstoff", "Comirnaty", "2/2", "2021-05-29", "DE"}) {
            assertTrue(row, texts(decor).contains(row + "\n"));
        }
        String stored;
        synchronized (s.store) {
            stored = s.user(EMAIL).f.get("properties");
        }
        // Both keys must be present after saving: the scanned text under "corona_code" and the
        // planted entry under "impfpass".
        assertEquals(cert, JsonObject.parse(Base64Codec.decrypt(stored, key).getText()).get("corona_code").asString());
        assertEquals("alt", JsonObject.parse(Base64Codec.decrypt(stored, key).getText()).get("impfpass").asString());
    }

    /** The certificate screen as the message's "go to" opens it. */
    static VaccertUserController open() {
        // The screen is built through setup(), so it is created, started and resumed before it is
        // returned.
        return Robolectric.buildActivity(VaccertUserController.class, new Intent(RuntimeEnvironment.getApplication(),
                VaccertUserController.class).putExtra("pa_due_date_needs_to_be_added", true)).setup().get();
    }

    static void scan(VaccertUserController screen, String text) {
        // Camera permission is granted before the click, because the next line expects the click
        // to have started an activity for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The button is a private field, so it is read by reflection under its field name.
        ReflectionHelpers.<View>getField(screen, "scanQRBtn").performClick();
        // Answers the started scanner activity with result code 1 and the scanned text under
        // "qr_code_result", as a real scan would.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 1, new Intent().putExtra("qr_code_result", text));
    }

    @Test
    public void codeThatIsNoCertificateIsShownAsUnreadable() throws Exception {
        server();
        login();
        securityKey();
        VaccertUserController screen = open();
        // Any text that is not an "HC1:" certificate, here a plain web address, must lead to the
        // unreadable-code message.
        scan(screen, "https://example.org/kein-zertifikat");
        idleUntil(() -> texts(screen.getWindow().getDecorView()).contains("Der QR-Code enthält kein lesbares Zertifikat."));
    }

    @Test
    public void withoutTheSecurityKeyTheScreenSaysSoAndCloses() throws Exception {
        BackendServer s = server();
        synchronized (s.store) {
            // The keystore is encrypted with a freshly generated key rather than the account's
            // key, next to a timestamp string, so after login the app cannot decrypt it.
            s.user(EMAIL).settings.put("keystore", new String[]{Base64Codec.encrypt("{}", Base64Codec.generateKey()).getEncoded(), "1700000000"});
        }
        login();
        KeystoreService keystore = ServiceLocator.getInstance().get(KeystoreService.class);
        // Waits for the CANNOTDECRYPT state before opening the screen, so the screen meets that
        // state from the start.
        idleUntil(() -> keystore.getSubject().getValue().state == KeystoreService.State.CANNOTDECRYPT);
        VaccertUserController screen = open();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Ihr Sicherungsschlüssel ist auf diesem Gerät nicht verfügbar."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(screen::isFinishing);
        // No PUT in the server's request log shows that nothing was written to the account.
        assertTrue(s.requests.stream().noneMatch(r -> r.method.equals("PUT")));
    }
}
