package com.elbetec.praxis_app.form.control.list;

import java.util.ArrayList;
import java.util.List;

/**
 * Items of a ListField: a caption to show and a value to store, at the same index.
 */
public abstract class ListSource {

    public final List<String> captions = new ArrayList<>();
    public final List<String> values = new ArrayList<>();

    /**
     * Loads the items again; sources whose items are fixed keep them.
     */
    public void refreshSource() {
    }
}
