/*
 * Shows one stored news article: onCreate looks up the item by the intent's id, builds a padded
 * scrolling panel of date, title and text labels, fills them when the item exists, and installs
 * the Yoga root as content view. The layout is computed only in the two size callbacks, which size
 * the root to the window and apply the result.
 */
package com.elbetec.praxis_app.news.activities;

import common.Strings;

import android.os.Bundle;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.news.model.NewsItem;
import com.elbetec.praxis_app.ui.ScrollViewWithPanel;
import com.elbetec.praxis_app.utils.DateHelper;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import formatting.HtmlText;

import links.LinkClickMovement;

/**
 * One news article (extra "news_id" = NewsItem.uid): date, title and the text, whose links open.
 */
public class NewsArticleActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("my_praxis_feed_title"));
        toolbar.setDisplayHomeAsUpEnabled(true);

        // NewsItem.get reads and scans the whole stored feed here on the main thread; an id not in
        // the feed gives null.
        NewsItem item = NewsItem.get(getIntent().getStringExtra("news_id"));

        ScrollViewWithPanel scroll = new ScrollViewWithPanel(this);
        root.appendChild(scroll);
        LayoutNode content = scroll.panel;
        content.setPadding(YogaEdge.ALL, LayoutUtils.dp(16));
        LabelView dateLbl = new LabelView(this);
        dateLbl.applyStyles("label.date");
        content.appendChild(dateLbl);
        LabelView titleLbl = new LabelView(this);
        titleLbl.applyStyles("label.header2.black");
        titleLbl.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(8));
        content.appendChild(titleLbl);
        LabelView textLbl = new LabelView(this);
        textLbl.applyStyles("label.black");
        // Lets taps on links inside the HTML text be handled; without a movement method the text
        // view would not react to them.
        textLbl.getTextView().setMovementMethod(LinkClickMovement.getInstance());
        content.appendChild(textLbl);

        // An article that is no longer stored shows an empty page.
        if (item != null) {
            dateLbl.setText(DateHelper.format(item.date, "dd.MM.yyyy HH:mm"));
            titleLbl.setText(item.title);
            textLbl.setText(HtmlText.fromHtml(item.content));
        }

        // Nothing else here calls calculateLayout, so the root stays unmeasured until a size
        // callback below runs.
        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(
                YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Order matters: calculateLayout computes frames for the given size, and apply then copies
        // them onto the Android views.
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
