/*
 * Shows DoctorShortInfo items in a ListView and narrows them by a typed search. All data sits in
 * list and the shown rows sit in filteredList, which getCount and getItem read instead of the
 * ArrayAdapter's own storage. addAll reruns the filter with the last query, and each published
 * result also applies a pending saved ListView state once.
 */
package com.elbetec.praxis_app.doctors.adapters;

import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;

import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.doctors.views.DoctorCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DoctorListAdapter extends ArrayAdapter<DoctorShortInfo> {
    private static final String TAG = "doc:";
    private List<DoctorShortInfo> list;
    /**
     * Positions passed to getItem and getView index this list, so they refer to filtered rows.
     */
    private List<DoctorShortInfo> filteredList;
    private Parcelable state;
    private ListView listView;
    /**
     * Last query, reused by addAll; the empty start value matches every item.
     */
    private String filteredText = "";

    /**
     * Resource id 0 is never used, since getView builds its own cells.
     */
    public DoctorListAdapter(ListView listView) {
        super(listView.getContext(), 0);
        this.listView = listView;
        list = new ArrayList<>();
        filteredList = new ArrayList<>();
        this.listView.setAdapter(this);
    }

    /**
     * Rows change only when the asynchronous filter publishes, not when this method returns.
     */
    public void addAll(List<DoctorShortInfo> data) {
        list = new ArrayList<>();
        list.addAll(data);
        getFilter().filter(filteredText);
    }

    @Override
    public void clear() {
        // filteredList is emptied before super.clear notifies the view, so getCount reports zero.
        list = new ArrayList<>();
        filteredList.clear();
        super.clear();
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public DoctorShortInfo getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public Filter getFilter() {
        // Android's Filter runs performFiltering on a worker thread and publishResults on the UI
        // thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                Log.i(TAG, "in filter: " + charSequence + " total: " + list.size());
                filteredText = charSequence.toString();
                FilterResults result = new FilterResults();
                ArrayList<DoctorShortInfo> filteredList = new ArrayList<>();
                // Runs of characters that are neither letters nor digits collapse to one space,
                // e.g. "Dr. Müller-Lüd" becomes "dr müller lüd".
                String keywordsString = charSequence.toString().toLowerCase(Locale.GERMANY)
                        .replaceAll("[^\\p{L}\\d]+", " ");
                List<String> keywordsStrSeparated = Arrays.asList(keywordsString.split("\\s+"));
                List<String> keywords = new ArrayList<>();
                for (String str : keywordsStrSeparated){
                    // The leading space makes a word match only at a word start in the
                    // space-prefixed item text: " mül" matches " müller", but " ller" does not.
                    if (!str.isEmpty()) keywords.add(" " + str);
                }
                int keywordsCount = keywords.size();
                Log.d(TAG, "start filtering: " + keywordsCount + " words...");
                // A query with no words, such as "--", keeps every item.
                if (keywordsCount == 0) {
                    filteredList.addAll(list);
                } else {
                    long t = System.currentTimeMillis();
                    long dt = 0;
                    boolean requestingFiltered = false;
                    for (int i=0; i<list.size(); i++) {
                        int foundCount = 0;
                        DoctorShortInfo doctorShortInfo =  list.get(i);
                        // Built once and cached on the item: name, employees and addresses, each
                        // lowercased and space-prefixed, with brackets and hyphens turned into
                        // spaces.
                        if (doctorShortInfo.keywords == null) {
                            doctorShortInfo.keywords = " " + doctorShortInfo.name
                                    .toLowerCase(Locale.GERMANY).replace('.', ' ').replace('(', ' ').replace(')', ' ').replace('-', ' ');
                            for (String n : doctorShortInfo.employees) {
                                doctorShortInfo.keywords += " " + n
                                        .toLowerCase(Locale.GERMANY).replace('.', ' ').replace('(', ' ').replace(')', ' ').replace('-', ' ');
                            }
                            for (String a : doctorShortInfo.addresses) {
                                doctorShortInfo.keywords += " " + a
                                        .toLowerCase(Locale.GERMANY).replace('(', ' ').replace(')', ' ').replace('\n', ' ').replace('-', ' ');
                            }
                        }
                        for (String keyword : keywords) {
                            if (doctorShortInfo.keywords.contains(keyword)) {
                                foundCount++;
                            }
                        }
                        // Every query word must be found; a repeated word counts on both sides, so
                        // it still matches.
                        if (foundCount == keywordsCount) {
                            filteredList.add(doctorShortInfo);
                        }
                        dt = System.currentTimeMillis() - t;
                        // extreme case
                        if (dt > 300 && !requestingFiltered) {
                            Log.d(TAG, "requesting indicator");
                            requestingFiltered = true;
                        }
                    }
                    Log.i(TAG, "filtering done in " + dt + "ms");
                }
                result.count = filteredList.size();
                result.values = filteredList;
                Log.i(TAG, "count filtered: " + result.count);
                return result;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The local filteredList in performFiltering shadows this field, hence the
                // qualified name.
                DoctorListAdapter.this.filteredList.clear();
                DoctorListAdapter.this.filteredList.addAll((List<DoctorShortInfo>) filterResults.values);
                DoctorListAdapter.this.notifyDataSetChanged();
                // Restoring only after rows exist lets the ListView reapply its scroll position to
                // the new data.
                if (state != null && listView != null) {
                    listView.onRestoreInstanceState(state);
                    // restore only once
                    state = null;
                }
            }
        };
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        DoctorShortInfo doctorShortInfo = getItem(position);
        // Every row created here is a DoctorCell, which the casts below rely on.
        if (converView == null) {
            converView = new DoctorCell(parent.getContext());
        }
        ((DoctorCell)converView).setDoctor(doctorShortInfo, true);
        ((CellWithMargin)converView).calcSize(parent.getWidth());
        return converView;
    }

    /**
     * Applied at the next publishResults.
     */
    public void setRestoreState(Parcelable p) {
        state = p;
    }
}
