/*
 * Draws one calendar day and turns taps and drops on it into listener calls. render stores the
 * day, events, mode, listener, colours and size, and onDraw, onTouchEvent and the drop handler all
 * work from that stored state. Until render runs, onDraw paints only the background and border,
 * and drops are refused. Drawing and hit-testing share one line height, so the height of a tap
 * maps back to the line drawn there.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.calendar.CalendarCellListener;
import model.CalendarEventItem;
import model.CalendarMode;
import model.CalendarSettings;
import util.ColorParser;

/**
 * One day of a calendar page: the day number over its background and border, then the day's
 * events, one line each, or (in month pages) a marker when it has any. A tap reports the day,
 * the event line and the hour touched; a view dropped on it is reported with the day.
 */
public final class CalendarCellView extends View {
    private final Paint backgroundPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private List<CalendarEventItem> events = Collections.emptyList();
    private Calendar date;
    private CalendarMode mode = CalendarMode.Month;
    private CalendarCellListener listener;
    private int markerSize;
    private boolean today;
    /**
     * Both stay -1 until the first tap; onTouchEvent sets them before it calls the listener.
     */
    private int selectedEvent = -1;
    private int selectedHour = -1;

    public CalendarCellView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(12 * density);
        // Every drag event other than a drop returns true, so the view keeps receiving the drag; a
        // drop returns what drop() decides.
        setOnDragListener((v, event) -> event.getAction() != DragEvent.ACTION_DROP || drop(event));
    }

    /** Shows the day with its events in the given colours and size. */
    public void render(CalendarSettings settings, List<CalendarEventItem> events, Calendar date, boolean selected,
                       CalendarMode mode, int collectionId, float dayFontSize, float weekFontSize, float monthFontSize,
                       String foreground, String background, int markerColor, int borderWidth, int markerSize,
                       int rows, int cellHeight, boolean first, Boolean eventLineWidthSplit, Map cellParams,
                       CalendarCellListener listener) {
        // A null list becomes the empty list, so onDraw and onTouchEvent can size it without
        // checks.
        this.events = events == null ? Collections.emptyList() : events;
        this.date = date;
        this.mode = mode;
        this.listener = listener;
        this.markerSize = markerSize;
        setTag(date);
        backgroundPaint.setColor(ColorParser.parseColor(background, Color.WHITE));
        int foregroundColor = ColorParser.parseColor(foreground, Color.BLACK);
        textPaint.setColor(foregroundColor);
        borderPaint.setColor(foregroundColor);
        borderPaint.setStrokeWidth(Math.max(0, borderWidth));
        markerPaint.setColor(markerColor);
        Calendar now = Calendar.getInstance();
        // Today is matched on year and day of year only, so the time of day makes no difference.
        today = now.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
        // The size is picked by mode. A size of 0 or less keeps the current size, which starts at
        // 12 dp.
        float fontSize = mode == CalendarMode.Month ? monthFontSize : mode == CalendarMode.Week ? weekFontSize : dayFontSize;
        if (fontSize > 0)
            textPaint.setTextSize(fontSize);
        // The cell height is that of the grid under the day names, shared by the rows of weeks.
        int height = cellHeight > 0 ? cellHeight / Math.max(1, rows) : android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        // For example, a cellHeight of 600 over 6 rows gives 100 px per cell. A cellHeight of 0 or
        // less leaves the height to wrap content, and rows below 1 count as 1.
        setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, height));
        setSelected(selected);
        invalidate();
    }

    public Calendar getDate() {
        return date;
    }

    /** The event line last tapped, -1 when the tap hit no event. */
    public int getSelectedEvent() {
        return selectedEvent;
    }

    /** The hour of the day at the height last tapped (0 at the top, 23 at the bottom). */
    public int getSelectedHour() {
        return selectedHour;
    }

    /**
     * For example, 24 px text gives 31.2 px lines.
     */
    private float lineHeight() {
        return textPaint.getTextSize() * 1.3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        if (borderPaint.getStrokeWidth() > 0)
            canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
        if (date == null)
            return;
        float line = lineHeight();
        textPaint.setTypeface(today ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // The day number sits on the first line's baseline, and each event takes one line below
        // it.
        float y = getPaddingTop() + line;
        canvas.drawText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)), getPaddingLeft() + 2 * density, y, textPaint);
        if (mode == CalendarMode.Month) {
            if (!events.isEmpty()) {
                // For example, markerSize 6 at density 2 gives a 6 px radius, centred 12 px above
                // the bottom padding; sizes below 2 are drawn as 2.
                float radius = Math.max(2, markerSize) * density / 2;
                canvas.drawCircle(getWidth() / 2f, getHeight() - getPaddingBottom() - 2 * radius, radius, markerPaint);
            }
            return;
        }
        textPaint.setTypeface(Typeface.DEFAULT);
        for (CalendarEventItem event : events) {
            y += line;
            // An event whose baseline would fall below the cell is not drawn, and neither is any
            // event after it.
            if (y > getHeight())
                break;
            canvas.drawText(event.getTitle(), getPaddingLeft() + 2 * density, y, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Accepting ACTION_DOWN is what makes the view receive the matching ACTION_UP.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            return true;
        if (event.getActionMasked() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(event);
        float y = event.getY();
        // The first line holds the day number, hence the -1. For example, with 31.2 px lines, no
        // padding and a tap at y=70, 70/31.2=2.24 truncates to 2, and 2-1 gives 1, the second
        // event. In month mode no line is ever selected.
        int index = (int) ((y - getPaddingTop()) / lineHeight()) - 1;
        selectedEvent = mode != CalendarMode.Month && index >= 0 && index < events.size() ? index : -1;
        // The height is split into 24 equal bands. For example, a 240 px cell tapped at y=70 gives
        // 24*70/240=7, hour 7. Results are clamped to 0..23, and a zero height gives 0.
        selectedHour = getHeight() > 0 ? Math.max(0, Math.min(23, (int) (24 * y / getHeight()))) : 0;
        if (listener != null)
            listener.onCellItemClick(this);
        // This runs after the listener, so ordinary click listeners and accessibility also see the
        // tap.
        performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private boolean drop(DragEvent event) {
        // The drop is refused when there is no listener, no rendered date, or the listener takes
        // no drops; the coordinates are truncated to whole pixels.
        if (listener == null || date == null || !listener.hasOnCellDropEvent())
            return false;
        return listener.onViewDroppedInCell(this, date, (int) event.getX(), (int) event.getY(), event.getLocalState());
    }
}
