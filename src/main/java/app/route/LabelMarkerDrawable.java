/*
 * Draws a marker bitmap with a rounded text label above it. The bitmap sits at the top-left of the
 * bounds; the label band is fontHeight tall just above bounds.top, inside a border band 10 pixels
 * wider on every side, and the centred text has its baseline 12 pixels above the top. The label
 * therefore draws outside getBounds, whose intrinsic size comes from the bitmap alone.
 */
package app.route;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public final class LabelMarkerDrawable extends Drawable {

    public final Paint borderPaint;
    public final TextPaint textPaint;
    public final Paint labelPaint;
    public final int fontHeight;
    public final Bitmap bitmap;
    public final String text;

    public LabelMarkerDrawable(final Bitmap bitmap, final CharSequence text, final Typeface typeface, final int textColor, final float textSize, final int labelColor, final int borderColor) {
        this.bitmap = bitmap;
        this.text = text.toString();

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(typeface);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        fontHeight = textPaint.getFontMetricsInt(null);

        labelPaint = new Paint();
        labelPaint.setColor(labelColor);

        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
    }

    /**
     * Example: bounds from 0,100 to 80,140 with fontHeight 20 give a border from -10,70 to 90,110
     * and a label from 0,80 to 80,100, so the border rings the label by 10 pixels.
     */
    public final RectF borderRect(final Rect bounds) {
        return new RectF(bounds.left - 10, bounds.top - fontHeight - 10, bounds.right + 10, bounds.top + 10);
    }

    public final RectF labelRect(final Rect bounds) {
        return new RectF(bounds.left, bounds.top - fontHeight, bounds.right, bounds.top);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
        canvas.drawRoundRect(borderRect(bounds), 90, 90, borderPaint);
        canvas.drawRoundRect(labelRect(bounds), 90, 90, labelPaint);
        canvas.drawText(text, bounds.centerX(), bounds.top - 12, textPaint);
    }

    /**
     * Alpha and the color filter reach only the text; the bitmap, label and border ignore them.
     */
    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }
}
