package com.elbetec.praxis_app.core.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of the main screen's pager, taken from the tabs provider. The fragments are told when they
 * become visible (setUserVisibleHint), which the chat tab relies on.
 */
public class PageViewAdapter extends FragmentPagerAdapter {

    public DefaultTabsProvider tabsProvider;

    @SuppressWarnings("deprecation")
    public PageViewAdapter(DefaultTabsProvider tabsProvider, FragmentManager fm) {
        super(fm);
        this.tabsProvider = tabsProvider;
    }

    @Override
    public int getCount() {
        return tabsProvider.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return tabsProvider.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tabsProvider.getStableId(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabsProvider.getTabTitle(position);
    }

    /**
     * Every page is looked up again after notifyDataSetChanged, so a new filter takes effect.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
