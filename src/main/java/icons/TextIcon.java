/*
 * Draws a text string as a drawable, centred in its bounds, with its size in dp and its colour set
 * on one shared paint. Each setter invalidates the drawable so the host redraws it.
 */
package icons;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * A drawable that shows one text glyph, centred.
 */
public class TextIcon extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public TextIcon() {
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTextSize(float dp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
        invalidateSelf();
    }

    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the glyphs. With ascent -30 and descent 8, the baseline sits 11 px below the
        // centre.
        canvas.drawText(text, b.exactCenterX(), b.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The width of the current text, rounded up. The height uses font spacing instead, so it
        // does not depend on the text.
        return (int) Math.ceil(paint.measureText(text));
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(paint.getFontSpacing());
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
