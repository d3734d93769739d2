package pdfpages;

import android.widget.TextView;

import com.pelvera.android.framework.views.pdfview2.XOnePdfView2;

import pdf.PdfRecyclerView;

/**
 * Shows the page of a PDF field as "page/count" (1-based) in its pagination label.
 */
public final class PdfRecyclerCallback implements PdfRecyclerView.PageListener {
    private final XOnePdfView2 pdfView;

    public PdfRecyclerCallback(XOnePdfView2 pdfView) {
        this.pdfView = pdfView;
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        TextView label = pdfView.getPaginationTextView();
        if (label == null)
            return;
        label.setText(pageCount == 0 ? "" : (page + 1) + "/" + pageCount);
    }
}
