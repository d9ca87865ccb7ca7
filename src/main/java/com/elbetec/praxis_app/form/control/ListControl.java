/*
 * Merges the items of every ListSource of the field into parallel caption and value lists,
 * skipping values already taken. It hands them to ListPickerActivity with the field's name, titles
 * and canAdd flag. The box shows the field's valueCaption, which the receiving activity sets.
 */
package com.elbetec.praxis_app.form.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.ListPickerActivity;
import com.elbetec.praxis_app.form.control.list.ListSource;
import com.elbetec.praxis_app.form.field.ListField;

import java.util.ArrayList;

/**
 * Shows the caption of the chosen list item and opens the list picker with request code 1. The
 * activity that shows the form receives the answer in onActivityResult.
 */
public class ListControl extends PickerControl {

    public ListControl(Context context, Form form) {
        super(context, form);
    }

    @Override
    protected String valueText() {
        return ((ListField) field).valueCaption;
    }

    @Override
    protected void pick() {
        ListField listField = (ListField) field;
        ArrayList<String> captions = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        // Sources are read in order, so with a duplicate value the caption of the first source
        // wins; value "x" in two sources keeps the first caption. Items are used as they stand,
        // because refreshSource is not called here.
        for (ListSource source : listField.sources) {
            // The loop runs to captions.size(), so each source needs at least as many values as
            // captions.
            for (int i = 0; i < source.captions.size(); i++) {
                if (!values.contains(source.values.get(i))) {
                    captions.add(source.captions.get(i));
                    values.add(source.values.get(i));
                }
            }
        }
        // getContext() must be an Activity, or the cast that starts the picker fails.
        Intent intent = new Intent(getContext(), ListPickerActivity.class);
        intent.putExtra(ListPickerActivity.EXTRA_FIELD, listField.name);
        intent.putExtra(ListPickerActivity.EXTRA_TITLE, listField.pickerTitle);
        intent.putExtra(ListPickerActivity.EXTRA_FILTER_TITLE, listField.filterTitle);
        intent.putExtra(ListPickerActivity.EXTRA_CAN_ADD, listField.canAdd);
        intent.putStringArrayListExtra(ListPickerActivity.EXTRA_CAPTIONS, captions);
        intent.putStringArrayListExtra(ListPickerActivity.EXTRA_VALUES, values);
        ((Activity) getContext()).startActivityForResult(intent, 1);
    }
}
