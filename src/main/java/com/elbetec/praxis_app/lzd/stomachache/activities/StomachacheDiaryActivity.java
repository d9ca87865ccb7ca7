package com.elbetec.praxis_app.lzd.stomachache.activities;

import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.stomachache.ui.BarGraphView;
import com.elbetec.praxis_app.lzd.stomachache.ui.EventCell;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The stomach-ache diary of the patient's logbook of type "stomachache": the chart of the last
 * seven days (a tap on a bar edits that entry), a button that adds an entry, and one row per entry,
 * newest first. Reached from a practice message whose go-to names this class. Without such a
 * logbook it says so in one line and creates none. It redraws on coming back and after each
 * logbook sync.
 */
public class StomachacheDiaryActivity extends ToolbarActivity {

    /**
     * Null while no logbook of this type exists. The add button is hidden then, so its listener
     * never runs with null.
     */
    private Logbook logbook;
    private BarGraphView chart;
    private LayoutNode chartNode, addNode, rows;
    private LabelView noLogbook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("lzd_stomachache_diary"));

        LayoutNode sv = new LayoutNode(new ScrollView(this));
        root.appendChild(sv);
        sv.setFlex(1);
        sv.setFlexDirection(YogaFlexDirection.COLUMN);
        sv.setOverflow(YogaOverflow.SCROLL);

        LayoutNode content = new LayoutNode(this);
        sv.appendChild(content);
        content.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));

        noLogbook = new LabelView(this);
        content.appendChild(noLogbook);
        noLogbook.applyStyles("label.black");
        noLogbook.setMargin(YogaEdge.ALL, LayoutUtils.dp(16));
        noLogbook.setText(Strings.get("lzd_no_stomachache_logbook"));

        chart = new BarGraphView(this);
        // Insertion order is kept, and load inserts newest first.
        chart.dates = new LinkedHashMap<>();
        chartNode = new LayoutNode(chart);
        content.appendChild(chartNode);
        chartNode.setHeight(LayoutUtils.dp(240));

        GreenButton addButton = new GreenButton(this);
        addButton.setCaption(Strings.get("lzd_add_event"));
        addNode = new LayoutNode(addButton);
        content.appendChild(addNode);
        addNode.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        addNode.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(10));
        // The logbook is read at tap time, so the new entry goes to the logbook of the latest
        // load.
        addButton.setOnClickListener(v -> startActivity(new Intent(this, AddEventActivity.class).putExtra("logbook_id", logbook.uid)));

        rows = new LayoutNode(this);
        content.appendChild(rows);

        // Each app message of type "lb" reloads the screen on the main thread.
        disposables.add(ServiceLocator.getInstance().get(AppMessageService.class).getSubject()
                .filter(m -> m.type.equals("lb"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(m -> load()));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume shows what AddEventActivity saved or deleted.
        load();
    }

    /**
     * Reads the logbook and its entries again: the chart gets this week's entries, the rows all.
     */
    private void load() {
        // The first logbook of type "stomachache" in file order is used.
        logbook = null;
        for (Logbook l : Logbook.loadLZDLogbooks()) {
            if (l.type.equals("stomachache")) {
                logbook = l;
                break;
            }
        }
        // Rows and chart data are cleared first, so repeated loads do not duplicate entries.
        rows.removeChildren();
        chart.dates.clear();
        // The chart covers seven days, from six days ago through today.
        chart.start_day = DateHelper.addDays(DateField.today(), -6);
        if (logbook == null) {
            noLogbook.show();
            chartNode.hide();
            addNode.hide();
        } else {
            noLogbook.hide();
            chartNode.show();
            addNode.show();
            EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
            // Entries that are flagged deleted or lack a start or a value are left out; the rest
            // arrive newest first.
            for (Event event : eventDao.queryBuilder().where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                    EventDao.Properties.Typ.eq("stomachache"), EventDao.Properties.IsLocalDeleted.eq(false),
                    EventDao.Properties.Start.isNotNull(), EventDao.Properties.Ivalue.isNotNull()).orderDesc(EventDao.Properties.Start).list()) {
                // Only entries 0 to 6 days after start_day go into the chart. One from the day
                // before start_day gives a negative value and is only listed below.
                long day = DateHelper.getDateDiff(chart.start_day, event.start, TimeUnit.DAYS);
                if (day >= 0 && day < 7) {
                    chart.dates.put(event.start, event);
                }
                EventCell cell = new EventCell(this);
                // The value picks its colour from ScalaField.colors, which stays in range because
                // AddEventActivity only accepts indexes of that list.
                cell.setData(DateField.format(event.start), Strings.format("lzd_stomachache_vas", String.valueOf(event.ivalue)),
                        "label.black", "\uE061", ScalaField.colors.get(event.ivalue));
                rows.appendChild(new LayoutNode(cell));
            }
        }
        chart.invalidate();
        // Before the first layout pass has applied the tree, there is nothing to update;
        // onFirstLayoutPass applies everything then.
        if (root.applied) {
            root.applyToChildren();
        }
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
