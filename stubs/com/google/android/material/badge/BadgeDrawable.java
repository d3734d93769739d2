/*
 * Paints the badge in a fixed red with white text at a fixed size, and uses the context only for
 * its screen density. The library's BadgeDrawable.create takes its default colors from the
 * context's theme instead.
 */
package com.google.android.material.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for Material's BadgeDrawable: a filled circle, with a number when one is set, drawn
 * over the top end corner of the view it is attached to.
 */
public class BadgeDrawable extends Drawable {
    public static final int TOP_END = 8388661;
    public static final int TOP_START = 8388659;
    public static final int BOTTOM_END = 8388693;
    public static final int BOTTOM_START = 8388691;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int number = -1;
    private int maxCharacterCount = 4;
    private int badgeGravity = TOP_END;
    private boolean visible = true;

    private BadgeDrawable(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        backgroundPaint.setColor(0xFFB3261E);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * density);
    }

    public static BadgeDrawable create(Context context) {
        return new BadgeDrawable(context);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        invalidateSelf();
    }

    public boolean isBadgeVisible() {
        return visible;
    }

    public void setNumber(int number) {
        this.number = Math.max(0, number);
        invalidateSelf();
    }

    public int getNumber() {
        return Math.max(0, number);
    }

    public boolean hasNumber() {
        return number >= 0;
    }

    public void clearNumber() {
        number = -1;
        invalidateSelf();
    }

    public void setBadgeGravity(int gravity) {
        this.badgeGravity = gravity;
        invalidateSelf();
    }

    public int getBadgeGravity() {
        return badgeGravity;
    }

    public void setBadgeTextColor(int color) {
        textPaint.setColor(color);
        invalidateSelf();
    }

    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidateSelf();
    }

    public void setMaxCharacterCount(int count) {
        this.maxCharacterCount = count;
        invalidateSelf();
    }

    /** The text drawn: the number, or "999+" style when it has more digits than allowed. */
    public String getBadgeText() {
        if (!hasNumber())
            return "";
        String text = String.valueOf(number);
        if (maxCharacterCount > 1 && text.length() > maxCharacterCount - 1) {
            int max = (int) Math.pow(10, maxCharacterCount - 1) - 1;
            return max + "+";
        }
        return text;
    }

    /** Places the badge on the corner of the anchor's bounds that its gravity names. */
    public void updateBadgeCoordinates(Rect anchorBounds) {
        int radius = (int) ((hasNumber() ? 8 : 4) * density);
        boolean end = badgeGravity == TOP_END || badgeGravity == BOTTOM_END;
        boolean top = badgeGravity == TOP_END || badgeGravity == TOP_START;
        int cx = end ? anchorBounds.right - radius : anchorBounds.left + radius;
        int cy = top ? anchorBounds.top + radius : anchorBounds.bottom - radius;
        setBounds(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!visible)
            return;
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, backgroundPaint);
        if (hasNumber()) {
            float y = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(getBadgeText(), b.exactCenterX(), y, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
