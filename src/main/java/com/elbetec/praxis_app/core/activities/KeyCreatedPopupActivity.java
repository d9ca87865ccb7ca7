/*
 * Builds a centred column under the toolbar: an explanatory text, the key as a 200 dp QR bitmap
 * from the KeystoreService in the ServiceLocator, and a button that opens the security key
 * settings and closes this screen. The layout is computed only once the root view has a size,
 * through the base class callbacks.
 */
package com.elbetec.praxis_app.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;

import common.ServiceLocator;
import common.Strings;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * Shown once a security key was created on this device: the key as QR code and the way to the
 * security key screen, where the user saves it.
 */
public class KeyCreatedPopupActivity extends ToolbarActivity {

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
        text.setText(Strings.get("ks_key_created"));

        ImageView qrCode = new ImageView(this);
        // The bitmap is fetched once while the screen is built and is not refreshed while it stays
        // open.
        qrCode.setImageBitmap(ServiceLocator.getInstance().get(KeystoreService.class).keyAsQRCode());
        // Wrapping the ImageView in a node lets Yoga size it; the equal width and height below
        // make the code square.
        LayoutNode qrCodeLayout = new LayoutNode(qrCode);
        content.appendChild(qrCodeLayout);
        qrCodeLayout.setWidth(LayoutUtils.dp(200));
        qrCodeLayout.setHeight(LayoutUtils.dp(200));
        qrCodeLayout.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(20));

        GreenButton saveButton = new GreenButton(this);
        saveButton.setCaption(Strings.get("ks_save_key"));
        saveButton.setOnClickListener(v -> {
            startActivity(new Intent(this, SettingsSecurityKeyActivity.class));
            // Finishing removes this screen from the back stack, so going back from the settings
            // does not return to the QR code.
            finish();
        });
        LayoutNode saveButtonLayout = new LayoutNode(saveButton);
        content.appendChild(saveButtonLayout);
        // Full width, capped at 360 dp so the button does not stretch across wide screens.
        saveButtonLayout.setWidthPercent(100);
        saveButtonLayout.setMaxWidth(LayoutUtils.dp(360));

        // Registered before the view is attached, so the first layout after attaching already
        // reaches onFirstLayoutPass.
        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // calculateLayout computes the frames for the given size and apply writes them to the
        // Android views; both steps run on the first pass and on every size change.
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
