/*
 * Puts a ListAdapter behind a real ListView in a bare activity and feeds it one section holding
 * one row whose item class is Clicks. The list is laid out at 480 by 800, and the test checks that
 * a header and a row are shown and that the row shows the app_name string. It also checks that
 * only a click on the row reaches its item, with the very ListInfo that was clicked.
 */
package com.elbetec.praxis_app.core.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.services.ServiceListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListAdapterTest {
    /**
     * Records each onItemClick; the list is static because the row names this class by classname
     * and the test holds no instance of it.
     */
    public static class Clicks implements ServiceListItem {
        static final List<ListInfo> clicked = new ArrayList<>();

        public boolean isAllowed() { return true; }

        public List<ListInfo> getListInfos() { return null; }

        public void onItemClick(Fragment fragment, ListInfo info) { clicked.add(info); }

        public void onItemLongClick(Fragment fragment, ListInfo info) { }
    }

    @Test
    public void showsSectionsAndRowsAndReportsClicksToTheirItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        ListAdapter adapter = new ListAdapter();
        list.setAdapter(adapter);
        activity.setContentView(list);
        ListInfo row = new ListInfo();
        // name and group are given as resource names, and the row's label is checked against
        // R.string.app_name.
        row.name = "app_name";
        row.group = "section_security";
        row.classname = Clicks.class.getName();
        Map<String, List<ListInfo>> sections = new LinkedHashMap<>();
        sections.put(row.group, Collections.singletonList(row));
        adapter.setItems(sections);
        adapter.notifyDataSetChanged();
        // the settings screen's click handling
        list.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo info = adapter.getListItem(position);
            if (info.isClickable) info.getServiceListItem().onItemClick(null, info);
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // The section header plus one row make two children, with the header at position 0.
        assertEquals(2, list.getChildCount());
        assertEquals(activity.getString(com.elbetec.praxis_app.R.string.app_name), text(list.getChildAt(1)));
        // Clicking the header must record nothing, so after both clicks only the row's ListInfo is
        // in clicked.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(1, Clicks.clicked.size());
        assertSame(row, Clicks.clicked.get(0));
    }

    /** The text of the row's name label. */
    private static String text(View v) {
        // The search runs depth-first and the first TextView with more than one character wins, so
        // single-character labels are passed over; it returns null when none is found.
        if (v instanceof TextView && ((TextView) v).length() > 1) return ((TextView) v).getText().toString();
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }
}
