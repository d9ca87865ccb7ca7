/*
 * Loads text by the name in the view_url extra through PreferenceStore.loadText, turns it into
 * styled text with HtmlText and shows it in a scrolling panel under a toolbar with an up arrow.
 */
package com.elbetec.praxis_app.core.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.ui.ScrollViewWithPanel;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutUtils;
import formatting.HtmlText;
import storage.PreferenceStore;

/**
 * Shows the HTML asset named by the extra view_url (without ".html") as text with working links.
 */
public class TextViewActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setDisplayHomeAsUpEnabled(true);

        // A missing extra yields the name "null.html", and a null result is shown as empty text
        // below instead of failing.
        String html = PreferenceStore.loadText(this, getIntent().getStringExtra("view_url") + ".html");
        ScrollViewWithPanel scrollView = new ScrollViewWithPanel(this);
        root.appendChild(scrollView);

        LabelView text = new LabelView(this);
        text.applyStyles("label.black");
        text.setMargin(YogaEdge.ALL, LayoutUtils.dp(16));
        text.setText(HtmlText.fromHtml(html != null ? html : ""));
        // LinkMovementMethod lets link spans in the converted text react to taps; without it links
        // render but do nothing.
        text.getTextView().setMovementMethod(LinkMovementMethod.getInstance());
        scrollView.panel.appendChild(text);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Same layout pass as the other screens: compute for the size, then apply.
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
