/*
 * Writes a verbose Android log line under a fixed tag, skipping null or empty messages.
 */
package activitysupport;

import android.text.TextUtils;
import android.util.Log;

public abstract class DexLog {
    public static void log(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Log.v("DexCompiler", message);
    }
}
