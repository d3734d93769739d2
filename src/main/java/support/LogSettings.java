package support;

import android.util.Log;

/**
 * The framework's log: messages go to the Android log under the tag that the caller gives.
 */
public final class LogSettings {
    /** The log level that the app definition sets ("loglevel" of its app node; 6 when absent). */
    public static int logLevel = 6;

    private LogSettings() {
    }

    public static void log(String tag, Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logDebug(String tag, Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logInfo(String tag, Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logError(String tag, Object message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logErrorWithThrowable(String tag, Object message, Throwable e) {
        Log.e(tag, String.valueOf(message), e);
    }

    public static void logThrowable(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
