/*
 * Shows a hint, a single-line text field and a button inside a padded column. A click decodes the
 * trimmed input as Base64 and accepts it only if exactly 32 bytes come out. Otherwise a toast is
 * shown and the screen stays open. An accepted key goes through the static useKey, then the screen
 * ends with RESULT_OK.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ServiceLocator;
import common.Strings;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import codec.Base64Codec;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.StyleManager;

/**
 * Typing the security key: the Base64 text that the security-key screen shows below the QR code.
 */
public class SettingsSecurityKeyManualInputActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("security_key"));

        // The single padded column that holds the hint, the text field and the button in that
        // order.
        LayoutNode content = new LayoutNode(this);
        content.setPadding(YogaEdge.ALL, LayoutUtils.dp(16));
        root.appendChild(content);

        LabelView hint = new LabelView(this);
        hint.applyStyles("label.black");
        hint.setText(Strings.get("ks_input_key_hint"));
        hint.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));
        content.appendChild(hint);

        // Single line, 48 dp high, styled with the "text-field" style.
        EditText input = new EditText(this);
        input.setSingleLine(true);
        StyleManager.getInstance().applyStyles(input, "text-field");
        LayoutNode inputNode = new LayoutNode(input);
        inputNode.setHeight(LayoutUtils.dp(48));
        inputNode.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(13));
        content.appendChild(inputNode);

        GreenButton useButton = new GreenButton(this);
        useButton.setCaption(Strings.get("ks_use_key"));
        content.appendChild(new LayoutNode(useButton));
        useButton.setOnClickListener(v -> {
            // key stays null when decoding throws, so the one length check below handles both
            // malformed text and a wrong size.
            byte[] key = null;
            try {
                key = Base64Codec.decode(input.getText().toString().trim());
            } catch (IllegalArgumentException e) {
                // not Base64: refused below
            }
            // a security key is 32 bytes (Base64Codec.generateKey); the decoder skips what is not Base64
            if (key == null || key.length != 32) {
                Toast.makeText(this, Strings.get("ks_key_invalid"), Toast.LENGTH_LONG).show();
                return;
            }
            // useKey runs before setResult and finish, so the key is stored and announced before
            // the caller sees RESULT_OK.
            useKey(key);
            setResult(RESULT_OK);
            finish();
        });

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Stores the key, checks the server keystore with it and announces it, so that the logbook
     * sync starts.
     */
    static void useKey(byte[] key) {
        // Package-private and static, so other screens in the package can apply a key the same
        // way. useNewKey must come before checkRemoteStatus so that the check runs with the new
        // key.
        KeystoreService keystore = ServiceLocator.getInstance().get(KeystoreService.class);
        keystore.useNewKey(key);
        keystore.checkRemoteStatus();
        // The event name "security_key_scanned" and the type "security_key" are posted as fixed
        // strings; listeners must use these same strings.
        ServiceLocator.getInstance().get(AppMessageService.class)
                .post(new AppMessageEvent("security_key_scanned").type("security_key"));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Both layout callbacks recompute the Yoga tree for the given size and apply it.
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
