package activitysupport;

import android.content.DialogInterface;

/**
 * showErrorDialog takes a click listener; the other two methods take none.
 */
public interface ErrorReporter {
    void showErrorDialog(Throwable e, DialogInterface.OnClickListener listener);
    void showError(Throwable e);
    void showMessage(CharSequence text);
}
