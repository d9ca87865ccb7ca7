/*
 * Shows a full-screen notice for a backend state carried in the intent, with a centered title, a
 * body text and an OK button that closes the screen. The strings are looked up by keys built from
 * error_code. The Yoga tree under root is computed and applied on the first layout pass and again
 * whenever the size changes.
 */
package com.elbetec.praxis_app.account.activities;

import android.os.Bundle;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.ui.GreenButton;

import common.Strings;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * Tells that the account is gone (error_code "410_error") or that the server is not available
 * ("503_error"). The text is the error_message sent along, else the one for the code.
 */
public class BackendInfoActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("app_name"));

        // When the extra is missing, the concatenations below build the keys "title_null" and
        // "body_null".
        String errorCode = getIntent().getStringExtra("error_code");
        String errorMessage = getIntent().getStringExtra("error_message");

        LayoutNode content = new LayoutNode(this);
        root.appendChild(content);
        content.setFlex(1);
        content.setAlignItems(YogaAlign.CENTER);
        content.setPadding(YogaEdge.ALL, LayoutUtils.dp(24));

        LabelView title = new LabelView(this);
        content.appendChild(title);
        title.applyStyles("label.header1.black.centered");
        // For "410_error" the key becomes "title_410_error".
        title.setText(Strings.get("title_" + errorCode));
        title.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(16));

        LabelView text = new LabelView(this);
        content.appendChild(text);
        text.applyStyles("label.black.centered");
        // An empty message counts as absent, so the text for the code is used instead.
        text.setText(errorMessage != null && !errorMessage.isEmpty() ? errorMessage : Strings.get("body_" + errorCode));
        text.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(20));

        GreenButton okButton = new GreenButton(this);
        okButton.setCaption(Strings.get("ok"));
        // OK only finishes this activity, returning to whatever screen lies beneath it.
        okButton.setOnClickListener(v -> finish());
        LayoutNode okButtonLayout = new LayoutNode(okButton);
        content.appendChild(okButtonLayout);
        // The button spans the column but is capped at 360 dp on wide screens.
        okButtonLayout.setWidthPercent(100);
        okButtonLayout.setMaxWidth(LayoutUtils.dp(360));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The tree is laid out for the current view size and then applied to the views; this must
        // be repeated on every size change, or the views keep positions from the old size.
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
