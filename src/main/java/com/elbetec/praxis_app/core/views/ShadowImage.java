/*
 * Draws a fill pass and then an optional stroke pass with one shared Paint, so alpha and a color
 * filter set on the drawable apply to both. The public fields are read on each draw, and nothing
 * here calls invalidateSelf when they change.
 */
package com.elbetec.praxis_app.core.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A background: a rounded rectangle filled with backgroundColor, with a borderWidth line in
 * borderColor.
 */
public class ShadowImage extends Drawable {
    public int backgroundColor;
    public int borderColor;
    public float borderRadius;
    public float borderWidth;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void draw(Canvas canvas) {
        RectF r = new RectF(getBounds());
        // The stroke is centred on the path, so an inset of half the width keeps it inside the
        // bounds. For example, a 4 px border is drawn 2 px in from each edge.
        r.inset(borderWidth / 2, borderWidth / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(r, borderRadius, borderRadius, paint);
        if (borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            canvas.drawRoundRect(r, borderRadius, borderRadius, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the rounded corners leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
