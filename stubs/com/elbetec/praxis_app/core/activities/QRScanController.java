package com.elbetec.praxis_app.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.ui.GreenButtonNew;

import common.Strings;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * Stand-in for the camera QR scanner (a camera is a device that can't run here): the code text is
 * handed in by typing or pasting it, or by calling onCodeScanned. Like the scanner, it answers result
 * code 1 with the String extra qr_code_result; leaving it otherwise counts as cancelled.
 */
public class QRScanController extends ToolbarActivity {
    public static final int RESULT_SCANNED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setDisplayHomeAsUpEnabled(true);

        EditText input = new EditText(this);
        LayoutNode inputNode = new LayoutNode(input);
        inputNode.applyStyles("text-field");
        inputNode.setMargin(YogaEdge.ALL, LayoutUtils.dp(16));
        inputNode.setMinHeight(LayoutUtils.dp(40));
        root.appendChild(inputNode);

        GreenButtonNew okButton = new GreenButtonNew(this, "button.green");
        okButton.setCaption(Strings.get("ok"));
        okButton.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        root.appendChild(okButton);
        disposables.add(okButton.onClick().subscribe(b -> onCodeScanned(input.getText().toString().trim())));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns the scanned text to the caller and closes the screen.
     */
    public void onCodeScanned(String text) {
        setResult(RESULT_SCANNED, new Intent().putExtra("qr_code_result", text));
        finish();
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
