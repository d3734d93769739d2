package pdf;

import com.pelvera.android.framework.views.pdf2.XOnePdfView2;

/** Shows the page number of a PDF view in its counter whenever the page shown changes. */
public final class PdfPageListener implements PdfRecyclerView.PageListener {

    private final XOnePdfView2 view;

    public PdfPageListener(XOnePdfView2 view) {
        this.view = view;
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        if (view.getPaginationTextView() != null)
            view.showPageNumber(page);
    }
}
