package holder;

import androidx.recyclerview.widget.RecyclerView;

import widget.CalendarCellView;

/**
 * The holder of a day cell of a calendar grid.
 */
public final class CellViewHolder extends RecyclerView.ViewHolder {
    public final CalendarCellView cellView;

    public CellViewHolder(CalendarCellView cellView) {
        super(cellView);
        this.cellView = cellView;
    }

    public CalendarCellView getCellView() {
        return cellView;
    }
}
