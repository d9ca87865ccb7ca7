/*
 * Lists the stored therapy notifications and keeps the list current. onCreate reads the intent
 * extras, builds a full-height ListView backed by a ListAdapter, subscribes to app messages and
 * fills the list once from storage. Each later message of type "therapy", which TherapyFeed posts
 * when a reload ends, runs update() again on the main thread. update() reads TherapyFeed's
 * entries, sorts them and hands one EntryRow per entry to the adapter, and each row fills an
 * EntryCell with a date and a text. The two layout callbacks recalculate the Yoga tree for the
 * current size.
 */
package com.elbetec.praxis_app.therapies.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.NotificationBuilder;

import common.ServiceLocator;
import common.Strings;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Opened from a therapy push notification: the therapy notifications of the feed, newest first,
 * those of the pushed therapy (extra therapy_id) before the others. The list is read again when a
 * reload of the feed ends. With clear_notifications the accumulated notification texts are dropped.
 */
public class TherapyNotificationListActivity extends ToolbarActivity {

    private ListAdapter adapter;
    /**
     * Id from the therapy_id extra. It is null when the extra is absent; then no entry matches it
     * and the list is sorted only by date.
     */
    private String therapyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("therapy_notifications"));

        // Only a true extra drops the texts, and a missing extra counts as false. This happens
        // before the list is built.
        if (getIntent().getBooleanExtra("clear_notifications", false)) {
            NotificationBuilder.getInstance().clearMessages();
        }
        therapyId = getIntent().getStringExtra("therapy_id");

        ListView list = new ListView(this);
        list.setDividerHeight(0);
        list.setDivider(null);
        list.setCacheColorHint(Color.TRANSPARENT);
        adapter = new ListAdapter();
        list.setAdapter(adapter);
        LayoutNode listNode = new LayoutNode(list);
        // Flex 1 lets the list grow into the free space of root.
        listNode.setFlex(1);
        root.appendChild(listNode);

        // Reloads post from an io thread, so observeOn moves update() to the main thread, where
        // the adapter may be changed. The subscription is added to disposables.
        disposables.add(ServiceLocator.getInstance().get(AppMessageService.class).getSubject()
                .filter(event -> event.type.equals("therapy"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> update(), error -> {
                }));
        // Shows what is stored now; this call starts no network reload.
        update();

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    private void update() {
        // getEntries builds a new list on each call, so sorting it in place leaves the stored data
        // untouched. The key !equals puts matching entries first, since false sorts before true.
        // With therapyId "7", entries 7/10:00, 3/11:00 and 7/09:00 come out as 7/10:00, 7/09:00,
        // 3/11:00. Entries without a date go last within their part.
        List<TherapyFeed.Entry> entries = ServiceLocator.getInstance().get(TherapyFeed.class).getEntries();
        // the pushed therapy first, each part newest first (entries of one minute in the server's order)
        entries.sort(Comparator.comparing((TherapyFeed.Entry e) -> !e.therapyId.equals(therapyId))
                .thenComparing(e -> e.date, Comparator.nullsLast(Comparator.reverseOrder())));
        List<ListInfo> rows = new ArrayList<>();
        for (TherapyFeed.Entry entry : entries) {
            rows.add(new EntryRow(entry));
        }
        // setItems replaces all rows, then notifyDataSetChanged tells the list that the rows
        // changed.
        adapter.setItems(rows);
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds one entry to a cell: createView builds an empty EntryCell and setupView fills it. The
     * view passed to setupView must therefore be an EntryCell, or the cast fails.
     */
    static class EntryRow extends ListInfo {
        final TherapyFeed.Entry entry;

        EntryRow(TherapyFeed.Entry entry) {
            this.entry = entry;
        }

        @Override
        public View createView(ViewGroup parent) {
            return new EntryCell(parent.getContext());
        }

        @Override
        public void setupView(View view) {
            EntryCell cell = (EntryCell) view;
            // dirty() after each text change marks the label for remeasuring, since a new text can
            // change its height.
            cell.dateLbl.setText(DateHelper.format(entry.date, "dd.MM.yyyy HH:mm"));
            cell.dateLbl.dirty();
            cell.textLbl.setText(entry.text);
            cell.textLbl.dirty();
        }
    }

    static class EntryCell extends CellWithMargin {
        final LabelView dateLbl;
        final LabelView textLbl;

        /**
         * The date label goes above the text, which is set 4dp below it; both are appended to
         * contLo.
         */
        EntryCell(Context context) {
            super(context);
            dateLbl = new LabelView(context);
            dateLbl.applyStyles("label.date");
            contLo.appendChild(dateLbl);
            textLbl = new LabelView(context);
            textLbl.applyStyles("label.black");
            textLbl.setMargin(YogaEdge.TOP, LayoutUtils.dp(4));
            contLo.appendChild(textLbl);
        }
    }

    /**
     * Lays root out at the window size once the first size is known, then applies the computed
     * frames to the views.
     */
    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * Same work as the first pass, so a rotation or any other size change redoes the layout.
     */
    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
