package com.elbetec.praxis_app.settings.activities;

import common.Strings;

import android.os.Bundle;
import android.widget.Toast;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutUtils;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the camera scan of the security key: a camera is a device, so this screen takes
 * the text a scanner read from the QR code, given in the extra "qr_code_result" (or handed to
 * onCodeScanned), and uses it as the key. The QR code holds the key bytes as ISO-8859-1 text
 * (utils.qrcode.Writer).
 */
public class SettingsSecurityKeyScanActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("ks_scan_new_key"));

        LabelView hint = new LabelView(this);
        hint.applyStyles("label.black.centered");
        hint.setText(Strings.get("ks_scan_hint"));
        hint.setMargin(YogaEdge.ALL, LayoutUtils.dp(16));
        root.appendChild(hint);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

        String scanned = getIntent().getStringExtra("qr_code_result");
        if (scanned != null) {
            onCodeScanned(scanned);
        }
    }

    /**
     * Uses the scanned text as the new key and closes the screen.
     */
    public void onCodeScanned(String text) {
        byte[] key = text.getBytes(StandardCharsets.ISO_8859_1);
        if (key.length == 0) {
            Toast.makeText(this, Strings.get("ks_key_invalid"), Toast.LENGTH_LONG).show();
            return;
        }
        SettingsSecurityKeyManualInputActivity.useKey(key);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
