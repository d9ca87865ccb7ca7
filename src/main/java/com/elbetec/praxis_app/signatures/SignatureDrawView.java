/*
 * Records one finger drawing as a single Path. onTouchEvent appends touch points and requests a
 * redraw, onDraw strokes the whole path with a 3 dp black pen with round joins and caps, and
 * clear() empties it. Strokes are not stored separately, so clearing removes everything at once.
 */
package com.elbetec.praxis_app.signatures;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import de.monks.libs.layout.LayoutUtils;

/**
 * A pad for a signature drawn with the finger: black strokes on a transparent view, so that an
 * untouched pad reads as blank in SignActivity.
 */
public class SignatureDrawView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignatureDrawView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(LayoutUtils.dp(3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down starts a new sub-path at the touch point; the line to that same point gives
                // a tap without movement a segment of its own.
                path.moveTo(event.getX(), event.getY());
                path.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event batches the samples since the previous event; adding these
                // historical points before the current one keeps fast strokes from turning into
                // straight chords.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                break;
            default:
                // Other actions are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        // Returning true for down is what makes the view receive the move and up events of the
        // same gesture.
        return true;
    }

    /**
     * Wipes the drawing.
     */
    public void clear() {
        path.reset();
        invalidate();
    }
}
