package replica;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The replication debug log, written while an app runs in replica debug mode: each statement
 * that the local connection runs or queues, and each failure, as a timestamped line of a text
 * file in the app's files folder (replica_debug_APPNAME.log, replica_debug.log for the queue).
 */
public final class ReplicaDebugLog {
    private static final String TAG = "ReplicaDebugLog";

    private ReplicaDebugLog() {
    }

    public static void logSql(Context context, String appName, String sql) {
        write(context, appName, "SQL " + sql);
    }

    public static void logQueueSql(Context context, String sql) {
        write(context, null, "QUEUE " + sql);
    }

    public static void logMessage(Context context, String appName, String code, String message) {
        write(context, appName, "MSG " + code + " " + message);
    }

    public static void logException(Context context, String appName, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        write(context, appName, "EXCEPTION " + trace);
    }

    private static synchronized void write(Context context, String appName, String line) {
        String name = appName == null || appName.length() == 0 ? "replica_debug.log" : "replica_debug_" + appName + ".log";
        File file = new File(context.getFilesDir(), name);
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(stamp + " " + line + "\n");
        } catch (IOException ex) {
            Log.e(TAG, "Cannot write " + file, ex);
        }
    }
}
