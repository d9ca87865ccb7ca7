/*
 * Shows the settings tab as a list whose rows come from per-item classes. onCreateView builds a
 * borderless ListView backed by a ListAdapter and sends taps and long presses to the
 * ServiceListItem behind each row's ListInfo. It also subscribes to the AccountSource subject on
 * the main thread. Every account that subject emits runs update, which rebuilds the rows from the
 * whitespace-separated keys in the settings_items string. Keys are filtered by configuration and
 * password state, each key is turned into a class name and instantiated, and the ListInfos of
 * allowed items are grouped for the adapter.
 */
package com.elbetec.praxis_app.settings.fragments;

import common.ServiceLocator;
import common.Strings;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.Utils;

import de.monks.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class SettingsFragment extends TabFragment {

    private static final String TAG = "Settings";
    /**
     * Created in onCreateView and used by both list listeners and by update, so update depends on
     * the view having been created first.
     */
    private ListAdapter adapter;
    public ProgressDialog progress = null;
    /**
     * Created in the constructor so it already exists when onCreateView adds the account
     * subscription to it.
     */
    private CompositeDisposable compositeDisposable;

    public SettingsFragment() {

        this.compositeDisposable = new CompositeDisposable();
        this.tag = "settings";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ListView list = new ListView(container.getContext());
        list.setDividerHeight(0);
        list.setDivider(null);
        list.setCacheColorHint(Color.TRANSPARENT);
        // An empty StateListDrawable draws nothing, so pressed rows get no selection highlight.
        StateListDrawable selector = new StateListDrawable();
        list.setSelector(selector);

        LayoutNode wrapper = new LayoutNode(list);
        adapter = new ListAdapter();
        list.setAdapter(adapter);

        LayoutNode root = new LayoutNode(container.getContext());
        root.appendChild(wrapper);

        // Only rows marked clickable react, and the click is handed to the row's ServiceListItem
        // with this fragment as host.
        list.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo info = adapter.getListItem(position);
            if (info != null && info.isClickable) {
                info.getServiceListItem().onItemClick(SettingsFragment.this, info);
            }
        });

        // Returns true, telling the ListView the long press was consumed, only when the row is
        // long-clickable and the press was handed on; otherwise it returns false.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            ListInfo info = adapter.getListItem(position);
            boolean res = false;
            if (info != null) {
                if (info.isLongClickable) {
                    res = true;
                    info.getServiceListItem().onItemLongClick(SettingsFragment.this, info);
                }
            }
            return res;
        });

        // Delivery is moved to the main thread because update replaces adapter items and triggers
        // a redraw; each emitted account rebuilds the whole list.
        Disposable disposable = ServiceLocator.getInstance().get(AccountSource.class)
                                    .getSubject()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(value -> {
                                                    update(value);
                                                },
                                                error -> {
                                                // Fehler werden ignoriert
                                                },
                                                () -> {
                                                // nichts
                                                });
        compositeDisposable.add(disposable);

        return root.view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void update(Account account) {

        // LinkedHashMap keeps the groups in the order their first ListInfo appears; when
        // settings_items is missing, this empty map clears the list.
        Map<String, List<ListInfo>> lists = new LinkedHashMap<>();
        String items = Strings.get("settings_items");
        if (items != null) {

            // Copied into a LinkedList because the list returned by Arrays.asList has a fixed
            // size, and removing from it would throw UnsupportedOperationException.
            List<String> itemList = new LinkedList<>(Arrays.asList(items.split("\\s+")));

            // The patients entry stays only when patient_kid_model is exactly "true"; each remove
            // below drops only the first matching key, so a key listed twice keeps one copy.
            if (!Strings.get("patient_kid_model").equals("true")) {
                itemList.remove("patients");
            }

            // Only one password entry remains: setPassword when no password is set, changePassword
            // otherwise.
            if (account.isPasswordSet) {
                itemList.remove("setPassword");
            } else {
                itemList.remove("changePassword");
            }

            // logout is dropped unconditionally, so it never becomes a row even if it is listed.
            itemList.remove("logout");

            for (String item: itemList) {

                // Key k becomes "Settings" + ucfirst(k); unless that already contains a dot, it is
                // qualified as settings.activities.<name>Activity before reflective creation.
                String cls = "Settings" + StringHelper.ucfirst(item);
                if (!cls.contains(".")) {
                    cls = "settings.activities." + cls + "Activity";
                }
                Object obj = Utils.newInstance(cls);
                // Objects that are not a ServiceListItem, including a null result, are skipped, as
                // are items whose isAllowed returns false.
                if (obj instanceof ServiceListItem) {
                    ServiceListItem serviceListItem = (ServiceListItem)obj;
                    if (!serviceListItem.isAllowed()) {
                        continue;
                    }
                    List<ListInfo> sections = serviceListItem.getListInfos();
                    if (sections != null) {
                        for (ListInfo info : sections) {
                            // Rows are bucketed by info.group in arrival order; for example,
                            // ListInfos with groups A, B, A give A holding the first and third,
                            // and B holding the second.
                            if (!lists.containsKey(info.group)) {
                                lists.put(info.group, new ArrayList<>());
                            }
                            lists.get(info.group).add(info);
                        }
                    }
                }
            }
        }
        // Without notifyDataSetChanged the ListView would keep showing the previous rows.
        adapter.setItems(lists);
        adapter.notifyDataSetChanged();
        Log.d(TAG, "items updated");
    }
}
