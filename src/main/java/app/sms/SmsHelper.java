/*
 * Small static helpers for the SMS code: a tagged log call, dotted preference-key building, and
 * string reads from a private SharedPreferences file.
 */
package app.sms;

import android.content.Context;
import android.content.SharedPreferences;

import activitysupport.AppContext;

public abstract class SmsHelper {
    public static void logMessage(String message) {
        com.pelvera.android.utils.Utils.logMessage("XOneSMS", message);
    }

    /**
     * Builds "appname.<group>.<key>" and adds ".<rowIndex>" only for a row index of zero or more.
     * For example, ("g", "k", 2) gives "appname.g.k.2", and ("g", "k", -1) gives "appname.g.k".
     */
    public static String buildKey(String group, String key, int rowIndex) {
        StringBuilder builder = new StringBuilder("appname");
        builder.append('.').append(group).append('.').append(key);
        if (rowIndex >= 0) {
            builder.append('.').append(rowIndex);
        }
        return builder.toString();
    }

    public static String getPrefString(AppContext context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("com.pelvera.sms.apps", Context.MODE_PRIVATE);
        // A missing key yields "" instead of null.
        return prefs.contains(key) ? prefs.getString(key, "") : "";
    }
}
