/*
 * Keeps currentPage and pageCount in step with scrolling and the adapter. Scroll events,
 * scrollToPosition and a full data change (onChanged) all end in setCurrentPage. setCurrentPage
 * clamps the page to the adapter's range and notifies listeners only when the page or the count
 * differ from the last ones reported. Both fields start at -1, which means nothing has been
 * reported yet.
 */
package pdf;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the pages of a PDF, one page per item, scrolled horizontally or vertically. It tells
 * its page listeners the page shown (0-based) and the page count whenever either changes.
 */
public class PdfRecyclerView extends RecyclerView {
    public interface PageListener {
        void onPageChanged(int page, int pageCount);
    }

    private final List<PageListener> pageListeners = new ArrayList<>();
    private final LinearLayoutManager layoutManager;
    private int currentPage = -1;
    private int pageCount = -1;

    private final AdapterDataObserver pagesObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            // Resetting to -1 makes setCurrentPage notify in every case, so listeners hear page 0
            // of the new data even when the page count is unchanged.
            currentPage = -1;
            setCurrentPage(0);
        }
    };

    public PdfRecyclerView(Context context) {
        super(context);
        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false);
        setLayoutManager(layoutManager);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The first visible item, even if it is only partly on screen, counts as the page
                // shown.
                int first = layoutManager.findFirstVisibleItemPosition();
                if (first != NO_POSITION)
                    setCurrentPage(first);
            }
        });
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer moves from the old adapter to the new one, so data changes of a replaced
        // adapter no longer reset the page.
        Adapter old = getAdapter();
        if (old != null)
            old.unregisterAdapterDataObserver(pagesObserver);
        super.setAdapter(adapter);
        if (adapter != null)
            adapter.registerAdapterDataObserver(pagesObserver);
    }

    /** RecyclerView.HORIZONTAL or RecyclerView.VERTICAL. */
    public void setOrientation(int orientation) {
        layoutManager.setOrientation(orientation);
    }

    public void addPageListener(PageListener listener) {
        pageListeners.add(listener);
        // A listener added late hears the current state at once, but only after some page has been
        // reported.
        if (currentPage >= 0)
            listener.onPageChanged(currentPage, pageCount);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        // Listeners are told at once instead of waiting for a scroll callback. setCurrentPage
        // clamps the position, so 99 with 10 pages reports page 9.
        setCurrentPage(position);
    }

    private void setCurrentPage(int page) {
        Adapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        // The page is clamped into 0..count-1, so page -3 with 5 items gives 0. With no adapter or
        // no items, the page is 0 and the count is 0.
        int newPage = count == 0 ? 0 : Math.max(0, Math.min(count - 1, page));
        if (newPage == currentPage && count == pageCount)
            return;
        currentPage = newPage;
        pageCount = count;
        // The loop runs over a copy, so a listener may add listeners while it is being notified.
        for (PageListener listener : new ArrayList<>(pageListeners))
            listener.onPageChanged(currentPage, pageCount);
    }
}
