/*
 * Either setItems replaces the whole row list. getView looks up in a weak map which ListInfo class
 * built each recycled view, and reuses a view only on a match, so a row never fills a view laid
 * out by another class.
 */
package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows ListInfo rows: each row creates its view (reused for rows of the same class) and fills it.
 */
public class ListAdapter extends BaseAdapter {
    private List<ListInfo> items = new ArrayList<>();
    /**
     * Weak keys let views dropped by the list be garbage collected instead of being held here.
     */
    private final Map<View, Class<?>> viewClasses = new WeakHashMap<>();

    public void setItems(List<ListInfo> items) {
        // Copies the list, so later changes to the caller's list do not change the rows shown.
        this.items = new ArrayList<>(items);
    }

    /** One section per key: a header titled with the translated key, then its rows. */
    public void setItems(Map<String, List<ListInfo>> sections) {
        List<ListInfo> list = new ArrayList<>();
        // Sections appear in the map's iteration order, so a LinkedHashMap keeps them in insertion
        // order.
        for (Map.Entry<String, List<ListInfo>> section : sections.entrySet()) {
            ListInfoSubheader header = new ListInfoSubheader();
            header.name = section.getKey();
            header.group = section.getKey();
            list.add(header);
            list.addAll(section.getValue());
        }
        items = list;
    }

    public ListInfo getListItem(int position) {
        // Returns null for positions outside the list, such as -1 or getCount().
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getListItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListInfo info = items.get(position);
        View view = convertView != null && viewClasses.get(convertView) == info.getClass() ? convertView : info.createView(parent);
        viewClasses.put(view, info.getClass());
        info.setupView(view);
        // calcSize runs after setupView and gets the parent's current width.
        if (view instanceof CellWithMargin) ((CellWithMargin) view).calcSize(parent.getWidth());
        return view;
    }
}
