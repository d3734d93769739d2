package logging;

import android.util.Log;

/**
 * Writes to the Android log under a tag. The static log writes the framework's own traces (SQL
 * that collections run, script console output).
 */
public class Logger {
    private static final String DEFAULT_TAG = "XOneAndroidFramework";

    private final String tag;
    private final String prefix;

    public Logger(String tag, String prefix) {
        this.tag = tag;
        this.prefix = prefix == null ? "" : prefix;
    }

    public static void debug(Object message) {
        Log.d(DEFAULT_TAG, String.valueOf(message));
    }

    public void error(Object message, Throwable e) {
        Log.e(tag, prefix + message, e);
    }

    public static void log(Object message) {
        Log.d(DEFAULT_TAG, String.valueOf(message));
    }

    /** Traces one executed script line: its source name, number and text. */
    public static void traceLine(String sourceName, String lineText, int lineNumber) {
        Log.v(DEFAULT_TAG, sourceName + ":" + lineNumber + ": " + lineText);
    }
}
