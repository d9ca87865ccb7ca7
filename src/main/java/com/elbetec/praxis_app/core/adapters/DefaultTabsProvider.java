package com.elbetec.praxis_app.core.adapters;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.chat.fragments.MyChatFragment;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.home.fragments.PraxisFragment;
import com.elbetec.praxis_app.messages.fragments.MyMessagesFragment;
import com.elbetec.praxis_app.settings.fragments.SettingsFragment;

import common.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of the main screen: home, messages, chat and settings. filter() keeps those whose
 * fragment is allowed; positions and titles refer to the kept tabs.
 */
public class DefaultTabsProvider {

    private final List<TabFragment> all = new ArrayList<>();
    private final List<TabFragment> tabs = new ArrayList<>();

    public DefaultTabsProvider() {
        all.add(new PraxisFragment());
        all.add(new MyMessagesFragment());
        all.add(new MyChatFragment());
        all.add(new SettingsFragment());
        tabs.addAll(all);
    }

    public void filter() {
        tabs.clear();
        for (TabFragment fragment : all) {
            if (Boolean.TRUE.equals(fragment.isAllowed())) {
                tabs.add(fragment);
            }
        }
    }

    public int size() {
        return tabs.size();
    }

    public Fragment get(int position) {
        return tabs.get(position);
    }

    /**
     * Stays the same for a tab whatever the filter keeps, e.g. 3 for settings.
     */
    public long getStableId(int position) {
        return all.indexOf(tabs.get(position));
    }

    public String getTabTitle(int position) {
        return Strings.get("tab_" + tabs.get(position).tag);
    }

    public Fragment getFragmentByTag(String tag) {
        for (TabFragment fragment : tabs) {
            if (fragment.tag.equals(tag)) {
                return fragment;
            }
        }
        return null;
    }

    public int getFragmentPosition(Fragment fragment) {
        return tabs.indexOf(fragment);
    }
}
