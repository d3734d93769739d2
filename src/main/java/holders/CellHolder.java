package holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the view of one cell of a list, with the key of the item it shows.
 */
public class CellHolder extends RecyclerView.ViewHolder {
    private Object itemKey;

    public CellHolder(View itemView) {
        super(itemView);
    }

    public Object getItemKey() {
        return itemKey;
    }

    public void setItemKey(Object itemKey) {
        this.itemKey = itemKey;
    }

    /**
     * The position of the cell in its list.
     */
    public int getItemPosition() {
        return getAdapterPosition();
    }
}
