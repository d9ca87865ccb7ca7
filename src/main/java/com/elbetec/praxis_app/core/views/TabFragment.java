package com.elbetec.praxis_app.core.views;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.activities.TabActivity;

/**
 * A page of the main screen's tabs.
 */
public class TabFragment extends Fragment {
    public String tag;

    /** Whether the tab is shown for the current account. */
    public Boolean isAllowed() {
        return Boolean.TRUE;
    }

    public TabActivity getTabActivity() {
        return (TabActivity) getActivity();
    }
}
