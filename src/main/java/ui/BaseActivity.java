package ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.pelvera.android.framework.activities.XoneBaseActivity;

/**
 * The framework activity with the dialogs that the file browser and the file viewers use.
 */
public class BaseActivity extends XoneBaseActivity {

    /**
     * Asks for confirmation: the first listener answers "no", the second "yes".
     */
    public AlertDialog showConfirmDialog(int titleId, int messageId,
                                         DialogInterface.OnClickListener noListener,
                                         DialogInterface.OnClickListener yesListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setMessage(messageId)
                .setNegativeButton(android.R.string.no, noListener)
                .setPositiveButton(android.R.string.yes, yesListener)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows a progress dialog with the title; with a cancel listener it can be cancelled, and
     * with a click listener it has a cancel button.
     */
    @SuppressWarnings("deprecation")
    public ProgressDialog showProgressDialog(int titleId, CharSequence message,
                                             DialogInterface.OnCancelListener cancelListener,
                                             DialogInterface.OnClickListener cancelButtonListener) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(titleId);
        if (message != null) {
            dialog.setMessage(message);
        }
        dialog.setCancelable(cancelListener != null);
        dialog.setOnCancelListener(cancelListener);
        if (cancelButtonListener != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(android.R.string.cancel), cancelButtonListener);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Shows an error that the screen cannot go on after; the action runs once it is dismissed.
     */
    public void handleFatalError(Throwable e, Runnable afterDismiss) {
        showErrorDialog(e, (dialog, which) -> afterDismiss.run());
    }

    /** The typeface of the app's texts. */
    public android.graphics.Typeface getTypeface() {
        return getAppTypeface();
    }

    /** Leaves this screen, going back to the one that opened it. */
    public void parentCollection() {
        finish();
    }
}
