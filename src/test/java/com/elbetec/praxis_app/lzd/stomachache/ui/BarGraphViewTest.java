/*
 * Checks that a tap on a BarGraphView bar starts AddEventActivity for that bar's event. Two saved
 * events, on the start day and two days later, fill the chart's dates. The chart is laid out and
 * drawn at a fixed size, and a tap is dispatched over the third day's slot. The intent recorded by
 * the host activity must carry that event's id and logbook id.
 */
package com.elbetec.praxis_app.lzd.stomachache.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import de.monks.libs.layout.LayoutUtils;

import java.util.Date;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarGraphViewTest {
    /**
     * One pixel size serves the layout, the bitmap and the tap coordinates.
     */
    private static final int W = 400, H = 300;

    private static Event event(Date start, int vas) {
        Event event = new Event();
        event.logbook_id = "lb-1";
        event.start = start;
        event.ivalue = vas;
        // Saved so that each event has the uid the started intent must carry.
        DBHolder.getInstance().getDefSession().getEventDao().save(event);
        return event;
    }

    @Test
    public void barTapOpensAddEventActivityForThatBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fixed locale and time zone keep the start day independent of the machine's settings.
        Date monday = DateHelper.parse("06.05.2024", "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin);
        Event first = event(monday, 8);
        Event third = event(DateHelper.addDays(monday, 2), 5);
        BarGraphView chart = new BarGraphView(activity);
        chart.start_day = monday;
        chart.dates = new LinkedHashMap<>();
        chart.dates.put(first.start, first);
        chart.dates.put(third.start, third);
        // Laid out by hand, because the chart is never attached to a window.
        chart.layout(0, 0, W, H);
        chart.draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));

        // the third day's bar: 2 slots of two bar widths right of the y axis, just above the x axis
        int barWidth = (W - LayoutUtils.dp(30) - LayoutUtils.dp(16)) / 13;
        // For example, if dp(n) gave n pixels, barWidth = (400 - 30 - 16) / 13 = 27 and x = 30 +
        // 108 + 13.5 = 151.5.
        float x = LayoutUtils.dp(30) + 2 * 2 * barWidth + barWidth / 2f;
        float y = H - LayoutUtils.dp(40) - 10;
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));

        // Robolectric records the started intent instead of launching the activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(third.uid, started.getSerializableExtra("event_id"));
        assertEquals("lb-1", started.getStringExtra("logbook_id"));
    }
}
