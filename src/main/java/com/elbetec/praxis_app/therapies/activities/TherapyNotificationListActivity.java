package com.elbetec.praxis_app.therapies.activities;

import android.os.Bundle;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.utils.NotificationBuilder;

import common.Strings;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * Opened from a therapy push notification: names the therapy (extra therapy_id) that has a new
 * message. With clear_notifications the accumulated notification texts are dropped.
 */
public class TherapyNotificationListActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("therapy_notifications"));

        if (getIntent().getBooleanExtra("clear_notifications", false)) {
            NotificationBuilder.getInstance().clearMessages();
        }
        String therapyId = getIntent().getStringExtra("therapy_id");

        LayoutNode content = new LayoutNode(this);
        root.appendChild(content);
        content.setFlex(1);
        content.setPadding(YogaEdge.ALL, LayoutUtils.dp(24));

        LabelView text = new LabelView(this);
        content.appendChild(text);
        text.applyStyles("label.black");
        text.setText(therapyId != null ? Strings.format("therapy_new_message", therapyId) : Strings.get("therapy_no_messages"));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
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
