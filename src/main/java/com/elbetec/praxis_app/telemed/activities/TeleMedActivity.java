/*
 * Opens the QR scanner on first creation and, from its result, starts the video consultation
 * screen with a URL built around the scanned TAN. Every result closes this screen, whether a call
 * started or not.
 */
package com.elbetec.praxis_app.telemed.activities;

import android.content.Intent;
import android.os.Bundle;

import com.elbetec.praxis_app.core.activities.QRScanController;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSScreeningCallActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Joining a tele-medicine video consultation by the QR code the practice shows: the scanned code
 * is the TAN, and the call opens as an accepted call does. Cancelling the scan closes the screen.
 */
public class TeleMedActivity extends ToolbarActivity {
    private static final int SCAN_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation starts the scanner; after a recreation, the scanner that is
        // already running delivers its result here.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, QRScanController.class), SCAN_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String tan = intent != null ? intent.getStringExtra("qr_code_result") : null;
        // Only a result of this request with RESULT_SCANNED and a non-empty TAN starts the call.
        if (requestCode == SCAN_REQUEST && resultCode == QRScanController.RESULT_SCANNED && tan != null && !tan.isEmpty()) {
            try {
                // The TAN is URL-encoded into the query, so "a b&c" becomes "a+b%26c"; the raw TAN
                // also goes along as the token.
                String url = "https://telemed.example/videosprechstunde/patient/direct?userTAN="
                        + URLEncoder.encode(tan, "UTF-8") + "&agb=1&autoAccept=1";
                startActivity(new Intent(this, ExternalOVSScreeningCallActivity.class)
                        .putExtra("external_vs_url", url)
                        .putExtra("external_vs_token", tan));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform supports UTF-8, so this branch does not occur in practice.
                throw new IllegalStateException(e);
            }
        }
        finish();
    }
}
