package dialogs;

import android.content.DialogInterface;

/**
 * The negative button of a dialog: it cancels the dialog.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
