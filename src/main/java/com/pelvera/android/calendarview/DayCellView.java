/*
 * Draws one calendar day as a FrameLayout. bind sets the day, colours, margins and minimum height
 * for the view type, and onDraw paints hour lines, event boxes and the day number. View type 0 is
 * a month cell that shows boxes and the day label. Types 1 and 2 are tall timeline cells with a
 * 1440 px minimum height, in which an event's box runs from its start minute to its end. Each draw
 * rebuilds eventBounds in event order, and on touch-down findEventAt and yToMinute use it to
 * record the pressed event index and minute, which getPressedEvent and getPressedMinute expose.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.pelvera.android.utils.Utils;

import utils.CalendarUtils;

import util.ColorParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DayCellView extends FrameLayout {
    /**
     * Multiplier on pixels per minute; bind resets it to 1.
     */
    public int scale;
    public String firstColor;
    /**
     * Paints keyed by colour int, filled lazily by getPaint.
     */
    public Map paintCache;
    /**
     * One Rect per drawn event, in the same order as the day's event list, so an index here is
     * also an index into that list.
     */
    public List eventBounds;
    /**
     * Index of the event under the last touch-down, or -1 for none.
     */
    public int pressedEvent;
    public Map eventsByDate;
    public Calendar date;
    public int verticalMargin;
    public int horizontalMargin;
    public int viewType;
    public String dayLabel;
    /**
     * Foreground colour parsed in bind, used for the day label, the hour lines and the cell
     * border.
     */
    public int color;
    public int pressedMinute;

    public DayCellView(Context context) {
        super(context);
    }

    /**
     * Clears eventBounds and returns when the date has no events; otherwise the bounds are
     * rebuilt each pass so hit tests match the boxes on screen.
     */
    public final void drawEvents(Canvas canvas) {
        int eventCount;
        int i;

        List events = (List) eventsByDate.get(date);
        if ((events == null) || (events.isEmpty())) {
            if (eventBounds != null) {
                eventBounds.clear();
            }
            return;
        }

        eventCount = events.size();
        if (eventBounds == null) {
            eventBounds = new ArrayList();
        } else
            eventBounds.clear();

        // firstColor is only filled while it is empty, so it keeps the first non-empty event
        // colour this view sees; bind does not reset it.
        for (i = 0; i < eventCount; i++) {
            if (TextUtils.isEmpty(firstColor)) {
                firstColor = ((CalendarEvent) events.get(i)).getColor();
            }

            drawEvent(canvas, (CalendarEvent) events.get(i), i, eventCount);
        }
    }


    /**
     * Draws a line every 60 px from the top, height / 60 lines in all. In a 1440 px cell at scale
     * 1 that gives 24 lines from y 0 to 1380, one per hour, since one pixel is one minute there.
     */
    public final void drawHourLines(Canvas canvas) {
        int i;

        int iHeight = getHeight();
        int height = iHeight;
        int width = getWidth();
        int heightHour = height / 60;
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(2);
        paint.setTextSize(16);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        Rect bounds = new Rect();
        paint.getTextBounds("MM", 0, 2, bounds);
        int initY = 0;
        for (i = 0; i < heightHour; i++) {
            initY = 60 * i;
            canvas.drawLine(0, initY, width, initY, paint);
        }
    }

    /**
     * All-day events span the full cell height, while timed ones are placed by minute; for
     * example, start 540 and duration 60 in a 1440 px cell give y 540 to 600. The box is pushed
     * right past any overlaps, stored in eventBounds at the same index as the event, and filled
     * with the event's colour gradient, or a fixed fallback colour when the event's colour is
     * empty.
     */
    public final void drawEvent(Canvas canvas, CalendarEvent event, int index, int eventCount) {
        String color = event.getColor();
        // Each event gets an equal share of the inner width, but never less than verticalMargin in
        // px; e.g. 300 px wide with 20 px margins and 4 events gives (300 - 40) / 4 = 65 px.
        int width = Math.max(
                (getWidth() - (2 * horizontalMargin)) / eventCount,
                verticalMargin);
        // Pixels per minute of the day
        float heightScale = getHeight() / 1440f * scale;

        int startTime = 0;
        int endTime = getHeight();
        if (!event.isAllDay()) {
            startTime = (int) (event.getStartMinute() * heightScale);
            endTime = (int) (startTime + event.getDurationMinutes() * heightScale);
        }

        int[] gradient = ColorParser.parseColors(TextUtils.isEmpty(color) ? "#F2F5A9" : color);
        GradientDrawable gradDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, gradient
        );
        gradDrawable.setCornerRadii(new float[]{1, 1, 1, 1, 1, 1, 1, 1});
        gradDrawable.setCornerRadius(1);
        gradDrawable.setShape(GradientDrawable.RECTANGLE);
        // Only the pressed event gets a visible blue outline; the others keep a transparent stroke
        // of the same width, so every box is the same size.
        if (pressedEvent != index) {
            gradDrawable.setStroke(2, Color.TRANSPARENT);
        } else {
            gradDrawable.setStroke(2, Color.BLUE);
        }
        Rect bounds = new Rect(horizontalMargin, startTime, horizontalMargin + width, endTime);
        // The first box cannot overlap anything, so only later boxes are shifted.
        if (!eventBounds.isEmpty()) {
            bounds = avoidOverlap(bounds, 0);
        }
        // Stored after shifting, so hit tests use the box's final position.
        eventBounds.add(bounds);
        gradDrawable.setBounds(bounds);
        gradDrawable.draw(canvas);

        if ((viewType == 1 || viewType == 2) && bounds.width() > 40) {
            // If enough space, draw text
            drawEventText(canvas, event, bounds);
        }
    }

    /**
     * Draws the text within an event
     */
    public final void drawEventText(Canvas canvas, CalendarEvent event, Rect bounds) {
        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        paint.setTextSize(16);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);

        canvas.save();
        // The title wraps to the box width less 6 dp.
        StaticLayout layout = new StaticLayout(event.getTitle(),
                paint, bounds.width() - Utils.dpToPxInt(getContext(), (2 * 3)),
                Layout.Alignment.ALIGN_NORMAL, 1.1f, 0, false);
        // The title's height is kept so the description can be drawn directly below it.
        int topMargin = layout.getHeight();
        // The clip keeps long text inside the box, and save and restore undo the clip and both
        // translations before later drawing.
        canvas.clipRect(bounds);
        canvas.translate(bounds.left + Utils.dpToPxInt(getContext(), 4), bounds.top + Utils.dpToPxInt(getContext(), 4));
        layout.draw(canvas);
        paint.setTextSize(14);
        paint.setFakeBoldText(false);
        layout = new StaticLayout(event.getDescription(),
                paint, bounds.width() - Utils.dpToPxInt(getContext(), (2 * 3)),
                Layout.Alignment.ALIGN_NORMAL, 1.1f, 0, false);
        canvas.translate(0, topMargin);
        layout.draw(canvas);
        canvas.restore();
    }

    public Calendar getDate() {
        return date;
    }

    /**
     * Returns the index of the first stored box that contains the point, or -1 when none does or
     * nothing has been drawn yet; where boxes overlap, the earlier event wins.
     */
    public final int findEventAt(float x, float y) {
        if (eventBounds != null) {
            for (int i = 0; i < eventBounds.size(); i++) {
                if (((Rect) eventBounds.get(i)).contains((int) x, (int) y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Keyed by the boxed colour int, so each colour gets one Paint that is reused across draws.
     */
    public final Paint getPaint(int color) {
        if (paintCache == null) {
            paintCache = new HashMap();
        }

        Paint paint = (Paint) paintCache.get(color);
        if (paint == null) {
            paint = new Paint();
            paint.setColor(color);
            paint.setTextSize(16);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(1);

            paintCache.put(color, paint);
        }

        return paint;
    }

    // Shifts the rectangle one column to the right for each already placed event it overlaps
    public final Rect avoidOverlap(Rect bounds, int index) {
        int width = bounds.right - bounds.left;
        int overlapSize = eventBounds.size();
        // Each stored box from index onward is checked once, in order. On overlap, the box moves
        // to column index + 1 at its own width; for example, width 65 and margin 20 against box 0
        // give left 85 and right 150. When there is no overlap, the recursive call carries on from
        // index + 1.
        for (; index < overlapSize; index++) {
            Rect old = (Rect) eventBounds.get(index);
            if (Rect.intersects(old, bounds)) {
                int right = horizontalMargin + ((index + 2) * width);
                bounds = new Rect(horizontalMargin + ((index + 1) * width), bounds.top, right,
                        bounds.bottom);
            } else {
                // Check next event
                return avoidOverlap(bounds, index + 1);
            }
        }

        return bounds;
    }

    public int getPressedEvent() {
        return pressedEvent;
    }

    public int getPressedMinute() {
        return pressedMinute;
    }

    /**
     * Converts a y position to the minute of the day, e.g. y = 150 gives 150 in a 1440 px cell at
     * scale 1.
     */
    public final int yToMinute(float y) {
        return (int) (y / (getHeight() / 1440f * scale));
    }

    /**
     * Resets per-cell state so a recycled view can be reused: scale becomes 1, pressedEvent
     * becomes -1, and the date is stored as the view's tag with its time cleared.
     */
    public void bind(Map eventsByDate, Calendar date, boolean selected, int viewType,
                     int selectedMonth, String foregroundColor, String bgColor, int weekCount, int weekHeight) {
        this.scale = 1;
        this.eventsByDate = eventsByDate;
        this.date = date;
        this.setTag(date);
        CalendarUtils.clearTime(this.date);

        // Clear previous values if any
        this.pressedEvent = -1;

        int borderColor = 0;
        this.viewType = viewType;
        // Month view (type 0) gets a minimum height of weekHeight / weekCount, for example 600 / 6
        // = 100 px. Types 1 and 2 get 1440 px, so one pixel is one minute at scale 1. Any other
        // value keeps whatever margins the view already had.
        switch (viewType) {
            case 0: {
                setMinimumHeight(weekHeight / weekCount);
                horizontalMargin = Utils.dpToPxInt(getContext(), 5);
                verticalMargin = Utils.dpToPxInt(getContext(), 2);
                break;
            }
            case 1: {
                setMinimumHeight(1440);
                horizontalMargin = Utils.dpToPxInt(getContext(), 20);
                verticalMargin = Utils.dpToPxInt(getContext(), 4);
                break;
            }
            case 2: {
                setMinimumHeight(1440);
                horizontalMargin = Utils.dpToPxInt(getContext(), 5);
                verticalMargin = Utils.dpToPxInt(getContext(), 4);
                break;
            }
        }

        // Color.parseColor throws IllegalArgumentException for an unparseable string; the adapter
        // catches it and returns an empty layout.
        color = Color.parseColor(foregroundColor);
        borderColor = color;

        // A selected cell outside view type 1 gets a diagonal base, shaded, base gradient with a 3
        // px blue border.
        if (selected && (viewType != 1)) {
            int[] gradientColors = ColorParser.concat(ColorParser.concat(ColorParser.parseColors(bgColor), ColorParser.shade(ColorParser.parseColors(bgColor), 0.3f)), ColorParser.parseColors(bgColor));
            GradientDrawable gradDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, gradientColors
            );
            gradDrawable.setCornerRadii(new float[]{4, 4, 4, 4, 4, 4, 4, 4});
            gradDrawable.setCornerRadius(4);
            gradDrawable.setShape(GradientDrawable.RECTANGLE);
            gradDrawable.setStroke(3, Color.BLUE);
            setBackgroundDrawable(gradDrawable);
        } else {
            int[] gradient;
            // Only a selected cell in view type 1 gets the 0.7 shade here; unselected days outside
            // selectedMonth use the 0.3 shade, and the rest use the plain colours.
            if (selected) {
                gradient = ColorParser.shade(ColorParser.parseColors(bgColor), 0.7f);
            } else {
                if (selectedMonth == date.get(Calendar.MONTH))
                    gradient = ColorParser.parseColors(bgColor);
                else
                    gradient = ColorParser.shade(ColorParser.parseColors(bgColor), 0.3f);
            }
            GradientDrawable gradDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, gradient
            );
            gradDrawable.setCornerRadii(new float[]{4, 4, 4, 4, 4, 4, 4, 4});
            gradDrawable.setCornerRadius(4);
            gradDrawable.setShape(GradientDrawable.RECTANGLE);
            gradDrawable.setStroke(1, borderColor);
            setBackgroundDrawable(gradDrawable);
        }
        this.dayLabel = String.valueOf(date.get(Calendar.DATE));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if ((viewType == 2) || (viewType == 1)) {
            drawHourLines(canvas);
        }
        drawEvents(canvas);

        Paint paint = getPaint(color);

        // The day number is drawn last, over the event boxes, and only in month view.
        if (viewType == 0) {
            canvas.drawText(dayLabel, Utils.dpToPxInt(getContext(), 4),
                    Utils.dpToPxInt(getContext(), 16), paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                pressedEvent = findEventAt(ev.getX(), ev.getY());
                pressedMinute = yToMinute(ev.getY());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onInterceptTouchEvent(ev);
    }

}
