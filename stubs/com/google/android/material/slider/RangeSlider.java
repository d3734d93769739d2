package com.google.android.material.slider;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Material's RangeSlider: a horizontal track between valueFrom and valueTo with one
 * thumb per value. A touch moves the nearest thumb, snapped to the step size; touch listeners are
 * told when the drag starts and stops.
 */
public class RangeSlider extends View {
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<BaseOnSliderTouchListener> touchListeners = new ArrayList<>();
    private final List<Float> values = new ArrayList<>();
    private LabelFormatter labelFormatter;
    private float valueFrom = 0f;
    private float valueTo = 1f;
    private float stepSize = 0f;
    private int activeThumb = -1;

    public RangeSlider(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        inactivePaint.setColor(Color.LTGRAY);
        inactivePaint.setStrokeWidth(4 * density);
        activePaint.setColor(0xFF6200EE);
        activePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(0xFF6200EE);
        values.add(valueFrom);
        setMinimumHeight((int) (48 * density));
    }

    public float getValueFrom() {
        return valueFrom;
    }

    public void setValueFrom(float valueFrom) {
        this.valueFrom = valueFrom;
        invalidate();
    }

    public float getValueTo() {
        return valueTo;
    }

    public void setValueTo(float valueTo) {
        this.valueTo = valueTo;
        invalidate();
    }

    public float getStepSize() {
        return stepSize;
    }

    public void setStepSize(float stepSize) {
        this.stepSize = stepSize;
        invalidate();
    }

    public List<Float> getValues() {
        return new ArrayList<>(values);
    }

    /**
     * Values are kept as given, with no sorting and no range or step check, whereas Material's
     * slider sorts them and throws IllegalStateException when drawing out-of-range or off-step
     * values; moveThumb clamps to neighbours, which assumes ascending order.
     */
    public void setValues(List<Float> newValues) {
        values.clear();
        values.addAll(newValues);
        invalidate();
    }

    public void setValues(Float... newValues) {
        values.clear();
        for (Float value : newValues)
            values.add(value);
        invalidate();
    }

    /**
     * The formatter is only stored and no value label is ever drawn, unlike Material's slider,
     * which shows one while a thumb is dragged.
     */
    public void setLabelFormatter(LabelFormatter formatter) {
        this.labelFormatter = formatter;
    }

    public LabelFormatter getLabelFormatter() {
        return labelFormatter;
    }

    public void addOnSliderTouchListener(BaseOnSliderTouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeOnSliderTouchListener(BaseOnSliderTouchListener listener) {
        touchListeners.remove(listener);
    }

    public void setThumbTintList(ColorStateList tint) {
        // Only the default colour is used, so pressed or disabled colours in the list are ignored,
        // unlike Material.
        thumbPaint.setColor(tint.getDefaultColor());
        invalidate();
    }

    public void setTrackActiveTintList(ColorStateList tint) {
        activePaint.setColor(tint.getDefaultColor());
        invalidate();
    }

    public void setTrackInactiveTintList(ColorStateList tint) {
        inactivePaint.setColor(tint.getDefaultColor());
        invalidate();
    }

    private float xOf(float value) {
        float pad = getHeight() / 2f;
        float range = valueTo - valueFrom;
        float fraction = range == 0 ? 0 : (value - valueFrom) / range;
        return pad + fraction * (getWidth() - 2 * pad);
    }

    private float valueAt(float x) {
        float pad = getHeight() / 2f;
        float width = Math.max(1, getWidth() - 2 * pad);
        float value = valueFrom + Math.max(0, Math.min(1, (x - pad) / width)) * (valueTo - valueFrom);
        if (stepSize > 0)
            value = valueFrom + Math.round((value - valueFrom) / stepSize) * stepSize;
        return Math.max(valueFrom, Math.min(valueTo, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        canvas.drawLine(xOf(valueFrom), cy, xOf(valueTo), cy, inactivePaint);
        if (!values.isEmpty()) {
            float start = values.size() > 1 ? xOf(values.get(0)) : xOf(valueFrom);
            float end = xOf(values.get(values.size() - 1));
            canvas.drawLine(start, cy, end, cy, activePaint);
            for (Float value : values)
                canvas.drawCircle(xOf(value), cy, getHeight() / 4f, thumbPaint);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || values.isEmpty())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activeThumb = nearestThumb(event.getX());
                for (BaseOnSliderTouchListener listener : touchListeners)
                    listener.onStartTrackingTouch(this);
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveThumb(event.getX());
                activeThumb = -1;
                for (BaseOnSliderTouchListener listener : touchListeners)
                    listener.onStopTrackingTouch(this);
                return true;
            default:
                return false;
        }
    }

    private int nearestThumb(float x) {
        int nearest = 0;
        for (int i = 1; i < values.size(); i++) {
            if (Math.abs(xOf(values.get(i)) - x) < Math.abs(xOf(values.get(nearest)) - x))
                nearest = i;
        }
        return nearest;
    }

    private void moveThumb(float x) {
        if (activeThumb < 0)
            return;
        float value = valueAt(x);
        if (activeThumb > 0)
            value = Math.max(value, values.get(activeThumb - 1));
        if (activeThumb < values.size() - 1)
            value = Math.min(value, values.get(activeThumb + 1));
        values.set(activeThumb, value);
        invalidate();
    }
}
