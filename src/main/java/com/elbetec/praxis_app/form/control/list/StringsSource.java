package com.elbetec.praxis_app.form.control.list;

import java.util.ArrayList;

/**
 * A plain list of texts; each text is its own value.
 */
public class StringsSource extends ListSource {

    public StringsSource(ArrayList<String> items) {
        captions.addAll(items);
        values.addAll(items);
    }
}
