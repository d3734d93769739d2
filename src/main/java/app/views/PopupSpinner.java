package app.views;

import android.content.Context;
import android.widget.Spinner;

/**
 * The spinner of a combo field, in dialog or drop-down mode (Spinner.MODE_DIALOG or
 * MODE_DROPDOWN). Its arrow background can be taken away when the field draws its own button.
 */
public final class PopupSpinner extends Spinner {
    public PopupSpinner(Context context, int mode) {
        super(context, mode);
    }

    /** Removes the background that draws the drop-down arrow. */
    public void removeArrow() {
        setBackground(null);
    }
}
