package com.elbetec.praxis_app.home;

import com.elbetec.praxis_app.core.lists.ListInfo;

/**
 * The video consultation row; PraxisFragment handles its click. isExternal: the practice uses the
 * new, browser-based video consultation.
 */
public class ListInfoOVS extends ListInfo {
    public boolean isExternal = false;

    public ListInfoOVS() {
        icon = "\ue04b";
        name = "ovs_title";
    }
}
