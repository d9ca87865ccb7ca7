package com.elbetec.praxis_app.form.field;

import android.content.Context;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.ListControl;
import com.elbetec.praxis_app.form.control.list.ListSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A value picked from a long list in the list picker (ListPickerActivity, request code 1). The
 * picker's answer comes back to the activity, which sets value and valueCaption.
 */
public class ListField extends Field {

    public String valueCaption = "";
    public boolean canAdd;
    public String pickerTitle = "";
    public String filterTitle = "";
    public List<ListSource> sources = new ArrayList<>();

    public ListField(String name, String value, boolean canAdd) {
        super(name, value);
        this.canAdd = canAdd;
    }

    public ListField addListSource(ListSource source) {
        sources.add(source);
        return this;
    }

    public ListField setPickerTitle(String pickerTitle) {
        this.pickerTitle = pickerTitle;
        return this;
    }

    public ListField setFilterTitle(String filterTitle) {
        this.filterTitle = filterTitle;
        return this;
    }

    @Override
    public Control createControl(Context context, Form form) {
        return new ListControl(context, form);
    }
}
