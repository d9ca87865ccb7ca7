package com.elbetec.praxis_app.services;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;

import java.util.List;

/**
 * An entry provider of the settings list: its rows, and what a click on one of them does.
 */
public interface ServiceListItem {
    boolean isAllowed();

    List<ListInfo> getListInfos();

    void onItemClick(Fragment fragment, ListInfo info);

    void onItemLongClick(Fragment fragment, ListInfo info);
}
