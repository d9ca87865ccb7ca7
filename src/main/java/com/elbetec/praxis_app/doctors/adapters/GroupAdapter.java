/*
 * Supplies a fixed list of doctor groups for a chooser view. The groups are read from the
 * whitespace-separated "doctor_groups" string, and each row shows the group name.
 */
package com.elbetec.praxis_app.doctors.adapters;

import common.Strings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.DoctorGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends BaseAdapter {
    private List<DoctorGroup> groups;

    public GroupAdapter() {
        groups = new ArrayList<>();
        // Ids follow string order starting at 1: "a b c" gives ids 1, 2 and 3, and leading
        // whitespace would add an empty-named first group.
        String[] groupsStr = Strings.get("doctor_groups").split("\\s+");
        long idx = 0;
        for (String name : groupsStr) {
            groups.add(new DoctorGroup(name, ++idx));
        }
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int i) {
        return groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        return ((DoctorGroup)getItem(i)).id;
    }

    /**
     * Unlike getItemId, this returns the group's key field.
     */
    public String getKey(int i) {
        return groups.get(i).key;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflates with the application context, and reuses the recycled row when one is
            // passed in.
            LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.doctor_group_chooser_cell, viewGroup, false);
        }
        DoctorGroup g = (DoctorGroup) getItem(i);
        TextView nameLbl = view.findViewById(R.id.doctor_group_label);
        nameLbl.setText(g.name);
        return view;
    }
}
