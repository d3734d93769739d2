/*
 * Lets rows be swiped and never reorders them on drag, since onMove always refuses. A finished
 * swipe is handed, with its direction, to the list's onDismissItem. While a row moves, onChildDraw
 * first fills the uncovered strip with the background color and optional icon of the side the row
 * moves toward, then lets the default drawing move the row.
 */
package decor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.views.XOneContentRecyclerView;

import holders.CellHolder;

/**
 * Swipes the rows of a contents list away: the list decides (its ondismissitem) what a swipe does.
 * While a row moves, the uncovered space shows the style of that side.
 */
public final class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    public final XOneContentRecyclerView list;
    public final SwipeStyle leftStyle;
    public final SwipeStyle rightStyle;
    /**
     * A single Paint is reused for every frame instead of a new one per draw.
     */
    private final Paint paint = new Paint();

    public SwipeCallback(XOneContentRecyclerView list, int dragDirs, int swipeDirs, SwipeStyle leftStyle, SwipeStyle rightStyle) {
        super(dragDirs, swipeDirs);
        this.list = list;
        this.leftStyle = leftStyle;
        this.rightStyle = rightStyle;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        list.onDismissItem((CellHolder) viewHolder, direction);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View row = viewHolder.itemView;
        // A negative dX means the row moves left, so leftStyle is used and the uncovered strip is
        // at the right edge; a side without a style shows nothing.
        SwipeStyle style = dX < 0 ? leftStyle : rightStyle;
        if (dX != 0 && style != null) {
            // For a row spanning 0 to 1000, a dX of -200 fills 800 to 1000 and a dX of +200 fills
            // 0 to 200.
            int left = dX < 0 ? row.getRight() + (int) dX : row.getLeft();
            int right = dX < 0 ? row.getRight() : row.getLeft() + (int) dX;
            paint.setColor(style.backgroundColor);
            c.drawRect(left, row.getTop(), right, row.getBottom(), paint);
            if (style.icon != null) {
                int top = row.getTop() + (row.getHeight() - style.iconHeight) / 2;
                // The icon is centred vertically and sits half its width in from the uncovered
                // edge: with a width of 40 it spans 20 to 60 on a right swipe and 940 to 980 on a
                // left one.
                int iconLeft = dX < 0 ? row.getRight() - style.iconWidth - style.iconWidth / 2 : row.getLeft() + style.iconWidth / 2;
                style.icon.setBounds(iconLeft, top, iconLeft + style.iconWidth, top + style.iconHeight);
                style.icon.draw(c);
            }
        }
        // Calling super last draws the moved row over the background just painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
