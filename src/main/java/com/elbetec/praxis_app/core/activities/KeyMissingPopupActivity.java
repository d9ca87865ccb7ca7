/*
 * Builds a centred column under the toolbar with a text explaining that the key cannot decrypt,
 * and two buttons: one opens the QR scan screen, the other the manual key input. Either button
 * finishes this screen as it starts the next, so the user cannot come back here with the back
 * button. The layout waits for the root view's size through the base class callbacks.
 */
package com.elbetec.praxis_app.core.activities;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyManualInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyScanActivity;
import com.elbetec.praxis_app.ui.GreenButton;

import common.Strings;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * Shown when this device's key cannot decrypt the keystore on the server. The user brings in the
 * security key by scanning its QR code or by typing it.
 */
public class KeyMissingPopupActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("security_key"));

        LayoutNode content = new LayoutNode(this);
        root.appendChild(content);
        content.setFlex(1);
        content.setAlignItems(YogaAlign.CENTER);
        content.setPadding(YogaEdge.ALL, LayoutUtils.dp(24));

        LabelView text = new LabelView(this);
        content.appendChild(text);
        text.applyStyles("label.black.centered");
        text.setText(Strings.get("ks_cannot_decrypt"));
        // The bottom margin separates the text from the first button.
        text.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(20));

        GreenButton scanButton = new GreenButton(this);
        scanButton.setCaption(Strings.get("ks_scan_new_key"));
        // Finishing right after starting the scan screen takes this popup out of the back stack.
        scanButton.setOnClickListener(v -> {
            startActivity(new Intent(this, SettingsSecurityKeyScanActivity.class));
            finish();
        });
        LayoutNode scanButtonLayout = new LayoutNode(scanButton);
        content.appendChild(scanButtonLayout);
        // Full width with a 360 dp cap; both buttons use the same rule so they line up.
        scanButtonLayout.setWidthPercent(100);
        scanButtonLayout.setMaxWidth(LayoutUtils.dp(360));

        GreenButton inputButton = new GreenButton(this);
        inputButton.setCaption(Strings.get("ks_input_key_btn"));
        // Same pattern as the scan button, ending this screen as the input screen opens.
        inputButton.setOnClickListener(v -> {
            startActivity(new Intent(this, SettingsSecurityKeyManualInputActivity.class));
            finish();
        });
        LayoutNode inputButtonLayout = new LayoutNode(inputButton);
        content.appendChild(inputButtonLayout);
        inputButtonLayout.setWidthPercent(100);
        inputButtonLayout.setMaxWidth(LayoutUtils.dp(360));
        // The top margin is the gap between the two stacked buttons.
        inputButtonLayout.setMargin(YogaEdge.TOP, LayoutUtils.dp(10));

        // Must come before the view is attached, or the first layout pass would be missed.
        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Lays out the tree for the measured size and writes the frames to the views.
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
