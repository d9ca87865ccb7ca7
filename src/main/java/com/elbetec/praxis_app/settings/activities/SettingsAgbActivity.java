/*
 * Supplies a single settings-list entry, named "data_privacy" in the "section_information" group,
 * and implements ServiceListItem without being an Android activity. A tap opens the
 * "settings_agb_url" string in a browser via ACTION_VIEW, a long tap does nothing, and isAllowed
 * always returns true.
 */
package com.elbetec.praxis_app.settings.activities;

import common.Strings;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsAgbActivity implements ServiceListItem {

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> item = new ArrayList<ListInfo>();
        ListInfo info = new ListInfo();
        info.icon = "\uE2C8";
        info.name = "data_privacy";
        info.group = "section_information";
        // The entry stores this class's name, tying it back to this item.
        info.classname = getClass().getName();
        item.add(info);
        return item;
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo item) {

    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo item) {
        // The URL comes from the string table, so changing the target means changing the
        // "settings_agb_url" string rather than this code.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Strings.get("settings_agb_url")));
        fragment.startActivity(browserIntent);
    }

    @Override public boolean isAllowed() { return true; }
}
