package pdfpages;

import pdf.PdfRecyclerView;

/**
 * Scrolls the pages of a PDF to the page at the position (0-based).
 */
public final class ScrollToPageRunnable implements Runnable {
    private final PdfRecyclerView recycler;
    private final int position;

    public ScrollToPageRunnable(PdfRecyclerView recycler, int position) {
        this.recycler = recycler;
        this.position = position;
    }

    @Override
    public void run() {
        recycler.scrollToPosition(position);
    }
}
