package com.elbetec.praxis_app.home;

import com.elbetec.praxis_app.core.lists.ListInfo;

/**
 * The online appointment row; PraxisFragment handles its click.
 */
public class ListInfoOTV extends ListInfo {
    public ListInfoOTV() {
        icon = "\ue878";
        name = "otv_title";
    }
}
