package decor;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.views.XOneContentRecyclerView;

import holders.CellHolder;
import interaction.ClickHandler;

/**
 * Moves the rows of a contents list up and down by dragging; the list decides (its
 * onreorderitem) whether a move is taken, and the adapter moves the row. A long press starts a
 * drag; a swipe does nothing unless asked to.
 */
public final class ReorderCallback extends ItemTouchHelper.SimpleCallback {
    public final XOneContentRecyclerView list;
    public final RecyclerView.Adapter adapter;
    public final boolean swipeEnabled;

    public ReorderCallback(XOneContentRecyclerView list, RecyclerView.Adapter adapter, boolean swipeEnabled) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        this.list = list;
        this.adapter = adapter;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (!list.onReorderItem((CellHolder) viewHolder, from, to))
            return false;
        return ((ClickHandler) adapter).moveItem(from, to);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }
}
