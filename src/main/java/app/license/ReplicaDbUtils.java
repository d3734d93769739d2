package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvera.db.commons.Recordset;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Small helpers of the replicator: recordset reads, network state, per-app preferences and the
 * formats the protocol uses.
 */
public abstract class ReplicaDbUtils {
    /** Timestamp of queued and sent operations; 19 characters, within the 20 a record holds. */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** The column's text; "" when it is null. */
    public static String getString(Recordset recordset, String column) {
        final String value = recordset.getString(column);
        return value == null ? "" : value;
    }

    /** The column's text as stored, null included. */
    public static String getStringValue(Recordset recordset, String column) {
        return recordset.getString(column);
    }

    public static int getInt(Recordset recordset, String column) {
        return recordset.getInt(column);
    }

    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        final char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(chars);
    }

    public static NetworkInfo getActiveNetwork(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        final NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isMobileDataNetwork(Context context) {
        final NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Reads an int from the preferences file prefix + "." + app name. */
    public static int getIntPreference(Context context, String appName, String prefix, String key, int defaultValue) {
        final SharedPreferences preferences = context.getSharedPreferences(prefix + "." + appName, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    /** Stores the count of failed cycles in a row, which the retry backoff reads. */
    public static void setErrorRepeatCount(Context context, AppDescriptor descriptor, int count) {
        context.getSharedPreferences("com.pelvera.replicator.common." + descriptor.getAppName(), Context.MODE_PRIVATE)
                .edit().putInt("error_repeat", count).apply();
    }

    /** The block size of file transfers, from license.ini, 32 KB by default. */
    public static int getBlockSize(AppDescriptor descriptor) {
        return descriptor.getFileBlockSize();
    }

    public static void appendFrameworkName(Context context, StringBuilder builder) {
        builder.append(context.getPackageName());
    }

    public static void appendFrameworkVersion(Context context, StringBuilder builder) {
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            builder.append(' ').append(info.versionName);
        } catch (Exception e) {
            builder.append(" ?");
        }
    }
}
