package pdfpages;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelvera.android.framework.views.pdfview2.XOnePdfView2;

/**
 * The positive button of the page jump dialog of a PDF field: it goes to the page typed in the
 * text box (1-based) or, without one, to the page chosen in the spinner. A text that is no
 * number, or no choice, goes nowhere.
 */
public final class PageSkipListener implements DialogInterface.OnClickListener {
    private final XOnePdfView2 pdfView;
    private final boolean input;
    private final EditText editText;
    private final Spinner spinner;

    public PageSkipListener(XOnePdfView2 pdfView, boolean input, EditText editText, Spinner spinner) {
        this.pdfView = pdfView;
        this.input = input;
        this.editText = editText;
        this.spinner = spinner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int position;
        if (input) {
            String text = editText.getText() == null ? "" : editText.getText().toString().trim();
            if (TextUtils.isEmpty(text))
                return;
            try {
                position = Integer.parseInt(text) - 1;
            } catch (NumberFormatException e) {
                return;
            }
        } else {
            position = spinner.getSelectedItemPosition();
        }
        if (position < 0)
            return;
        pdfView.setPage(position);
    }
}
