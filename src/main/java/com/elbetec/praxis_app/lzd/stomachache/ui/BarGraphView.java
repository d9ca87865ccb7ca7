/*
 * Draws a seven-day bar chart of pain values on a ten-step VAS scale and opens the matching event
 * when a bar is tapped. Callers set dates and start_day, then onDraw draws the axes, the grid and
 * the day labels, and one bar per map entry. While drawing, it rebuilds paths with one rectangle
 * per bar, tagged with the event's uid and logbook id. onTouchEvent hit-tests those rectangles, so
 * a tap only matches bars from the latest draw.
 */
package com.elbetec.praxis_app.lzd.stomachache.ui;

import com.richpath.util.PathUtils;

import common.Strings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGPath;
import com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.richpath.RichPath;

import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.StyleManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BarGraphView extends View {
    private Paint paint = new Paint();
    private TextPaint textPaint = new TextPaint();
    /**
     * Bars keyed by their day and drawn in insertion order; this must be non-null before the first
     * draw, since onDraw walks its keys without a check.
     */
    public LinkedHashMap<Date, Event> dates;
    public Date start_day;
    private List<SVGPath> paths = new ArrayList<>();
    private static final String TAG = "BarGraphView_Stomachache";

    public BarGraphView(Context context) {
        super(context);

        // setup our paint engine for text
        this.textPaint.setTypeface(StyleManager.getInstance().typeface("Roboto-Regular"));
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(LayoutUtils.dp(10));
        this.textPaint.setColor(Color.parseColor("#485465"));
        this.textPaint.setTextAlign(Paint.Align.LEFT);

        setLayerType(LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        int margin_left = LayoutUtils.dp(30);
        int margin_right = LayoutUtils.dp(16);
        int margin_top = LayoutUtils.dp(20);
        int margin_bottom = LayoutUtils.dp(40);
        int chart_height = h - margin_top - margin_bottom;
        int chart_width = w - margin_left - margin_right;
        int c = Color.parseColor("#979797");
        paint.setColor(c);
        paint.setStrokeWidth(LayoutUtils.strokeWidth() + 2);
        canvas.drawLine(margin_left, margin_top, margin_left, margin_top + chart_height, paint);
        canvas.drawLine(margin_left, margin_top + chart_height, margin_left + chart_width, margin_top + chart_height, paint);
        // lets draw 10 horizontal lines with vas 1 - 10
        for (int i = 1; i <= 10; i++) {
            // Line i sits i tenths of the way up from the x axis: with chart_height 200, i=1 gives
            // lh 180 and i=10 gives 0, the top of the chart.
            int lh = (int) (chart_height - (i * 0.1 * chart_height));
            paint.setColor(c);
            paint.setStrokeWidth(LayoutUtils.strokeWidth());
            canvas.drawLine(margin_left, margin_top + lh, margin_left + chart_width, margin_top + lh, paint);
            String text = Strings.format("lzd_stomachache_vas", String.valueOf(i));

            // The label is right-aligned 5dp left of the y axis, and its baseline is dropped 4dp
            // so it sits roughly level with its line.
            canvas.drawText(text, margin_left - textPaint.measureText(text) - LayoutUtils.dp(5), margin_top + lh + LayoutUtils.dp(4), textPaint);
        }

        // Thirteen slots fit seven bars with six bar-wide gaps, and bars repeat every ang =
        // 2*bar_w; with chart_width 650, bar_w is 50, ang 100 and b_m 25.
        int bar_w = chart_width / 13;
        int ang = 2 * bar_w;
        int b_m = bar_w / 2;


        // now lets draw the seven days from start date
        if (start_day != null) {
            // Ticks mark the centre of each bar column, half a bar right of the y axis.
            int xc = margin_left + b_m;
            int offset = LayoutUtils.dp(7);
            paint.setColor(Color.parseColor("#979797"));
            paint.setStrokeWidth(LayoutUtils.strokeWidth());
            for (int i = 0; i < 7; i++) {
                canvas.drawLine(xc + i * ang, margin_top + chart_height, xc + i * ang, margin_top + chart_height + offset, paint);
                String day = DateHelper.format(DateHelper.addDays(start_day, i), "dd.MM.", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                canvas.drawText(day, (float) (xc + i * ang) - textPaint.measureText(day) / 2, (margin_top + chart_height + offset) + LayoutUtils.dp(10), textPaint);

            }

        }

        // now lets draw our rectangels
        paths.clear();
        // paths is emptied just before this loop, so it holds only the bars of this draw and no
        // rectangles from an earlier data set.
        for (Date date : dates.keySet()) {
            Event event = dates.get(date);
            // The whole days between start_day and the bar's date pick its column, where 0 is the
            // first tick and 6 the last.
            int days = (int) DateHelper.getDateDiff(start_day, date, TimeUnit.DAYS);
            // our hight is 10 times the hight for one vas point
            int vas_h = chart_height / 10;

            // height depends on value of our pain
            int p_h = event.ivalue.intValue() * vas_h;
            // x-start depends on acount of days plus b_m
            int xs = margin_left + b_m + (days * ang) - b_m;
            // top left corner: x-position (depends on days), y-position (depens on value)
            int tlc_y = margin_top + chart_height - p_h;

            // The colour is looked up by the same pain value that sets the height. xs reduces to
            // margin_left + days*ang, so with the numbers above day 2 spans 200 to 250 px past the
            // axis, centred on its tick.
            paint.setColor(ScalaField.colors.get(event.ivalue.intValue()));
            paint.setStyle(Paint.Style.FILL);
            SVGPath svgPath = new SVGPath();
            paths.add(svgPath);
            Path path = new Path();
            // The rectangle runs from tlc_y down to the x axis, so a value of 0 gives a bar of
            // zero height.
            path.addRect(xs, tlc_y, xs + bar_w, tlc_y + p_h, Path.Direction.CW);
            svgPath.path = new RichPath(path);
            svgPath.properties = new HashMap<>();
            // The uid is stored as text and parsed back with Long.valueOf when the bar is tapped.
            svgPath.properties.put("uid", event.uid.toString());
            svgPath.properties.put("lid", event.logbook_id);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-up is acted on; the bars are tested in draw order and the first hit opens
        // its event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            for (SVGPath path : paths) {
                if (PathUtils.INSTANCE.isTouched(path.path, event.getX(), event.getY())) {
                    Intent intent = new Intent(this.getContext(), AddEventActivity.class);
                    intent.putExtra("event_id", Long.valueOf(path.properties.get("uid")));
                    intent.putExtra("logbook_id", path.properties.get("lid"));
                    this.getContext().startActivity(intent);
                    this.invalidate();

                    return true;
                }
            }
        }
        // Returning true for every action, ACTION_DOWN included, keeps the gesture routed to this
        // view so that ACTION_UP arrives.
        return true;
    }
}
