/*
 * Draws a circular seek control and turns touches into a progress value between 0 and max. Changes
 * from code and from touches both go through updateProgress, which clamps the value, notifies the
 * listener and redraws. onDraw then derives the sweep and thumb position from progress, max and
 * direction. A touch sequence reports start tracking on down, progress on down, move and up, and
 * stop tracking on up or cancel.
 */
package app.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import seekarc.SeekArcChangeListener;
import util.ColorParser;

/**
 * A seek bar drawn as a 360 degree arc starting at the top: a track, the progress over it and a
 * thumb at the progress end. Touching or dragging on the arc sets the progress.
 */
public class SeekArc extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private SeekArcChangeListener listener;
    private Drawable thumb;
    private int max = 100;
    private int progress;
    private boolean clockwise = true;

    public SeekArc(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(0xFF2196F3);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnSeekArcChangeListener(SeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = Math.max(1, max);
        // Re-applies the current progress so that it is clamped to the new max, e.g. progress 80
        // becomes 50 when max is set to 50.
        setProgress(progress);
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int value, boolean fromUser) {
        int clamped = Math.max(0, Math.min(max, value));
        // Sets from code with an unchanged value are dropped, but touch updates always reach the
        // listener, even when the value is the same.
        if (clamped == progress && !fromUser)
            return;
        progress = clamped;
        if (listener != null)
            listener.onSeekArcChange(this, progress, fromUser);
        invalidate();
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        invalidate();
    }

    /** The colour ("#RRGGBB") of the progress; an invalid colour keeps the current one. */
    public void setProgressBarColor(String color) {
        progressPaint.setColor(ColorParser.parseColor(color, progressPaint.getColor()));
        invalidate();
    }

    public void setTrackColor(String color) {
        trackPaint.setColor(ColorParser.parseColor(color, trackPaint.getColor()));
        invalidate();
    }

    public void setProgressWidth(int width) {
        // Unlike the widths set in the constructor, this value is in pixels and is not scaled by
        // the display density.
        progressPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The arc is inset by the larger of the progress stroke width and half the thumb width so
        // that neither is clipped at the view edge.
        float inset = Math.max(progressPaint.getStrokeWidth(), thumb == null ? 0 : thumb.getIntrinsicWidth() / 2f);
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        if (size <= 0)
            return;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        arcRect.set(left, top, left + size, top + size);
        canvas.drawArc(arcRect, -90, 360, false, trackPaint);
        // Canvas angles run clockwise from three o'clock, so the arcs start at the top; progress
        // 25 of max 100 gives a sweep of 90, or -90 counter-clockwise.
        float sweep = 360f * progress / max * (clockwise ? 1 : -1);
        canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        if (thumb != null) {
            // The thumb sits on the arc at the sweep end: a sweep of 90 gives angle 0, the right
            // edge of the circle.
            double angle = Math.toRadians(-90 + sweep);
            int cx = (int) (arcRect.centerX() + size / 2 * Math.cos(angle));
            int cy = (int) (arcRect.centerY() + size / 2 * Math.sin(angle));
            int hw = thumb.getIntrinsicWidth() / 2;
            int hh = thumb.getIntrinsicHeight() / 2;
            thumb.setBounds(cx - hw, cy - hh, cx + hw, cy + hh);
            thumb.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            // Returning true on down makes the view receive the following move and up events.
            case MotionEvent.ACTION_DOWN:
                if (listener != null)
                    listener.onStartTracking(this);
                updateFromTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                updateFromTouch(event);
                if (listener != null)
                    listener.onStopTracking(this);
                return true;
            default:
                return false;
        }
    }

    private void updateFromTouch(MotionEvent event) {
        double dx = event.getX() - getWidth() / 2.0;
        double dy = event.getY() - getHeight() / 2.0;
        // atan2 with y growing downwards measures clockwise from three o'clock, and adding 90
        // moves zero to the top; a touch straight left of centre gives 180 + 90 = 270 degrees,
        // progress 75 of 100.
        double degrees = Math.toDegrees(Math.atan2(dy, dx)) + 90;
        // Touches up and to the left give values between -90 and 0, which wrap to between 270 and
        // 360.
        if (degrees < 0)
            degrees += 360;
        if (!clockwise)
            degrees = (360 - degrees) % 360;
        // Rounding lets angles near a full turn reach max: 358.5 degrees gives 99.6, rounded to
        // 100.
        updateProgress((int) Math.round(degrees / 360 * max), true);
    }
}
