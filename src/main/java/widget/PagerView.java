package widget;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import pdf.PdfRecyclerView;

/**
 * A pager of full-size pages: a PdfRecyclerView (its first and only child) whose items fill the
 * view, scrolled horizontally or vertically, that reports the page shown to its callbacks.
 */
public class PagerView extends FrameLayout {

    private final PdfRecyclerView recyclerView;

    public PagerView(Context context) {
        super(context);
        recyclerView = new PdfRecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public RecyclerView.Adapter getAdapter() {
        return recyclerView.getAdapter();
    }

    /** RecyclerView.HORIZONTAL (0) or RecyclerView.VERTICAL (1). */
    public void setOrientation(int orientation) {
        recyclerView.setOrientation(orientation);
    }

    /** The listener is told the page shown (0-based) and the page count whenever either changes. */
    public void registerPageChangeCallback(PdfRecyclerView.PageListener listener) {
        recyclerView.addPageListener(listener);
    }

    public int getCurrentItem() {
        return Math.max(0, recyclerView.getCurrentPage());
    }

    /** Shows the page; positions out of range are ignored. */
    public void setCurrentItem(int position) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getItemCount())
            return;
        recyclerView.scrollToPosition(position);
    }
}
