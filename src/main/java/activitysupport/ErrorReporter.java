package activitysupport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvera.interfaces.IXoneApp;

/**
 * showErrorDialog takes a click listener; the other two methods take none.
 * The static methods hand an error to a screen's handler as message 701 (code, title, message,
 * throwable, critical): an exception as a critical error, or else the application's pending
 * error, which is then cleared.
 */
public interface ErrorReporter {
    /** The "what" of the error message that the screens' handlers show. */
    int MSG_ERROR = 701;

    void showErrorDialog(Throwable e, DialogInterface.OnClickListener listener);
    void showError(Throwable e);
    void showMessage(CharSequence text);

    default void handleError(Throwable e) {
        showError(e);
    }

    default void reportError(Throwable e) {
        showError(e);
    }

    /** Negative codes are errors (or script messages); 0 and up are none. */
    static boolean isError(int code) {
        return code < 0;
    }

    static boolean isMessageCode(int code) {
        return code < 0;
    }

    static void report(Handler handler, String title, Throwable e, IXoneApp app) {
        final Bundle data = new Bundle();
        if (e != null) {
            data.putInt("code", -1);
            data.putString("message", e.getMessage() == null ? e.toString() : e.getMessage());
            data.putSerializable("throwable", e);
            data.putBoolean("critical", true);
        } else {
            final SqlErrorInfo error = app == null ? null : app.getError();
            if (error == null) {
                return;
            }
            data.putInt("code", error.getNumber());
            data.putString("message", error.getDescription());
            data.putBoolean("critical", false);
            error.Clear();
        }
        data.putString("title", title);
        if (handler == null) {
            if (e != null) {
                e.printStackTrace();
            } else {
                Log.e("XOneAndroidFramework", String.valueOf(data.getString("message")));
            }
            return;
        }
        final Message msg = handler.obtainMessage(MSG_ERROR);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Hands the screen's handler a message to show as message 701: code, title, text and
     * whether it is critical (e, when given, goes along).
     */
    static void reportMessage(Handler handler, int code, Throwable e, String title, String message, boolean critical) {
        if (handler == null) {
            return;
        }
        final Bundle data = new Bundle();
        data.putInt("code", code);
        data.putString("title", title);
        data.putString("message", message);
        data.putBoolean("critical", critical);
        if (e != null) {
            data.putSerializable("throwable", e);
        }
        final Message msg = handler.obtainMessage(MSG_ERROR);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    static void showError(Handler handler, int code, Throwable e, String title, String message, boolean critical) {
        reportMessage(handler, code, e, title, message, critical);
    }

    static void reportError(Handler handler, String title, Throwable e, IXoneApp app) {
        report(handler, title, e, app);
    }

    static void reportException(Handler handler, String title, Throwable e, IXoneApp app) {
        report(handler, title, e, app);
    }

    static void showError(Handler handler, String title, Throwable e, IXoneApp app) {
        report(handler, title, e, app);
    }

    static void postError(Handler handler, String title, Throwable e, IXoneApp app) {
        report(handler, title, e, app);
    }

    /** Reports the error; false, for the event that failed. */
    static boolean handleError(Handler handler, String title, Throwable e, IXoneApp app) {
        report(handler, title, e, app);
        return false;
    }
}
