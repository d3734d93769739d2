/*
 * Declares calendar-cell callbacks: item clicks, drops carrying the cell's date, row, column and
 * data, and a drop-support flag.
 */
package app.calendar;

import java.util.Calendar;

import widget.CalendarCellView;

public interface CalendarCellListener {

    void onCellItemClick(CalendarCellView cell);

    boolean onViewDroppedInCell(CalendarCellView ccv, Calendar date, int row, int column, Object data);

    boolean hasOnCellDropEvent();
}
