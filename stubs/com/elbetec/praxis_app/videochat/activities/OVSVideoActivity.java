package com.elbetec.praxis_app.videochat.activities;

import common.Strings;

import android.Manifest;
import android.os.Bundle;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButtonNew;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutUtils;

/**
 * The call screen of the practice's own video consultation (extra "room").
 * Stand-in: the video stream needs the practice's media server and a camera, which can't run
 * here, so the screen shows the room it would join and a button that ends the call.
 */
public class OVSVideoActivity extends ToolbarActivity {

    /**
     * What a video call needs: camera and microphone.
     */
    public static String[] getMandatoryPermissions() {
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("ovs_title"));
        String room = getIntent().getStringExtra("room");
        TeleMedOVSService.log("OVS " + room);

        LabelView roomLbl = new LabelView(this);
        roomLbl.applyStyles("label.black.centered");
        roomLbl.setMargin(YogaEdge.ALL, LayoutUtils.dp(24));
        roomLbl.setText(Strings.get("ovs_call_connected") + " " + room);
        root.appendChild(roomLbl);

        GreenButtonNew hangUpButton = new GreenButtonNew(this, "button.green");
        hangUpButton.setCaption(Strings.get("ovs_call_end"));
        hangUpButton.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        root.appendChild(hangUpButton);
        disposables.add(hangUpButton.onClick().subscribe(b -> finish()));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(
                YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }
}
