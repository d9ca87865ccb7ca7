package com.elbetec.praxis_app.news.model;

import android.util.Log;

import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import xml.FormTemplate;

/**
 * One article of the practice's news feed. NewsScheduler keeps the feed as downloaded in
 * news.xml: &lt;news&gt;&lt;item&gt;&lt;id/&gt;&lt;title/&gt;&lt;date&gt;dd.MM.yyyy HH:mm&lt;/date&gt;&lt;image/&gt;&lt;content/&gt;&lt;/item&gt;&lt;/news&gt;.
 */
public class NewsItem {
    private static final String TAG = "News";
    public static final String FILENAME = "news.xml";

    public String uid = "";
    public Date date;
    public String title = "";
    /**
     * Image URL, relative to api_base_url, or empty.
     */
    public String image = "";
    public String content = "";

    /**
     * The 20 newest stored items, newest first; empty when no feed is stored.
     */
    public static List<NewsItem> loadLast20() {
        List<NewsItem> items = loadAll();
        // Items without a date go last.
        items.sort((a, b) -> Long.compare(b.date == null ? Long.MIN_VALUE : b.date.getTime(),
                a.date == null ? Long.MIN_VALUE : a.date.getTime()));
        return items.size() > 20 ? new ArrayList<>(items.subList(0, 20)) : items;
    }

    /**
     * The stored item with this uid, or null.
     */
    public static NewsItem get(String uid) {
        for (NewsItem item : loadAll()) {
            if (item.uid.equals(uid)) return item;
        }
        return null;
    }

    private static List<NewsItem> loadAll() {
        List<NewsItem> items = new ArrayList<>();
        if (!LocalStorage.fileExists(FILENAME)) return items;
        try {
            FormTemplate xml = FormTemplate.parse(LocalStorage.readString(FILENAME));
            if (xml == null) return items;
            for (FormTemplate node : xml.findAll("item")) {
                NewsItem item = new NewsItem();
                item.uid = node.getString("id");
                item.title = node.getString("title");
                item.date = DateHelper.parse(node.getString("date"), "dd.MM.yyyy HH:mm",
                        DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin);
                item.image = node.getString("image");
                item.content = node.getString("content");
                items.add(item);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read news: " + e.getMessage());
        }
        return items;
    }
}
