/*
 * Static getters and setters over two private SharedPreferences files: hotswap_preferences for
 * connection, download, proxy and disclaimer settings, and login-preferences for one stored login
 * JSON response. Getters fall back to fixed defaults when a key is absent. Setters on
 * hotswap_preferences write with commit() and throw RuntimeException when it returns false, while
 * setLoginResponse writes with apply() and reports nothing. The two disclaimer flags are stored
 * together with getAppVersionCode, so a stored answer counts only while the installed version code
 * stays the same.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import debug.protocol.DumpFormat;

import util.JsonUtils;

import errors.ExceptionWrapper;

import org.json.JSONObject;

/**
 * Abstract and with only static members, so it is used without an instance.
 */
public abstract class AppPreferences {

    public static int getSimultaneousDownloads(final Context applicationContext) {
        return applicationContext.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).getInt("simultaneous_downloads", 10);
    }

    public static boolean isProxyOnlyForCloud(final Context context) {
        return context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).getBoolean("proxy_only_for_cloud", false);
    }

    /**
     * True when the stored version code differs from the installed one or the flag is true.
     * Example: with nothing stored the version reads 0 and the flag true, so it is needed; a
     * stored version 41 with an installed 42 is needed even if the flag was false.
     */
    public static boolean isImageDisclaimerNeeded(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("disclaimer_image_version_code", 0) != getAppVersionCode(context) || sharedPreferences.getBoolean("disclaimer_image_needed", true);
    }

    public static boolean isGeneralDisclaimerNeeded(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("disclaimer_version_code", 0) != getAppVersionCode(context) || sharedPreferences.getBoolean("disclaimer_needed", true);
    }

    public static int getPortNumber(final Context context) {
        // Reads through getApplicationContext like the other port, download-mode and
        // secure-connection methods, while the proxy and disclaimer methods use the given context;
        // both resolve the same file name in the same app. The default -1 means no port has been
        // stored.
        return context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).getInt("port_number", -1);
    }

    public static int getPort(final Context context) {
        return getPortNumber(context);
    }

    public static void setPort(final Context context, final int n) {
        setPortNumber(context, n);
    }

    /**
     * Alias of isSecureConnection, which returns true when nothing is stored.
     */
    public static boolean isSslEnabled(final Context context) {
        return isSecureConnection(context);
    }

    public static DumpFormat getDownloadFilesMode(final Context context) {
        // Stored as the enum ordinal, default DumpFormat.All; reordering or removing DumpFormat
        // constants changes what stored values mean, and a stored ordinal outside values() throws
        // ArrayIndexOutOfBoundsException.
        final int ordinal = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).getInt("download_collection_files_preference", DumpFormat.All.ordinal());
        return DumpFormat.values()[ordinal];
    }

    public static void setPortNumber(final Context context, final int n) {
        final SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).edit();
        edit.putInt("port_number", n);
        // commit() writes synchronously and returns false on failure, which is turned into an
        // exception instead of being ignored.
        if (!edit.commit()) {
            throw new RuntimeException("Cannot set port number preference");
        }
    }

    public static void setDownloadFilesMode(final Context context, final DumpFormat dumpFormat) {
        final SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).edit();
        edit.putInt("download_collection_files_preference", dumpFormat.ordinal());
        if (!edit.commit()) {
            throw new RuntimeException("Cannot set download only xml files preference");
        }
    }
    public static void setSecureConnection(final Context context, final boolean b) {
        final SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).edit();
        edit.putBoolean("use_secure_connection", b);
        if (!edit.commit()) {
            throw new RuntimeException("Cannot set secure connection preference");
        }
    }

    public static boolean isSecureConnection(final Context context) {
        return context.getApplicationContext().getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).getBoolean("use_secure_connection", true);
    }

    public static String getProxyHost(final Context context) {
        return context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).getString("proxy_host", "");
    }

    public static int getProxyPort(final Context context) {
        return context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).getInt("proxy_port", 0);
    }

    public static String getProxyType(final Context context) {
        return context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).getString("proxy_type", "direct");
    }
    
    public static JSONObject getLoginResponse(final Context context) {
    	final SharedPreferences sharedPreferences = context.getSharedPreferences("login-preferences", Context.MODE_PRIVATE);
    	// A missing or empty value, or one JsonUtils cannot parse, yields a new empty JSONObject,
    	// so this never returns null.
    	final String string = sharedPreferences.getString("response", "");
    	if(TextUtils.isEmpty(string))
    		return new JSONObject();
    	
    	final JSONObject json = JsonUtils.parseJsonObject(string);    	
    	if(json == null)
    		return new JSONObject();
    	
    	return json;
    }

    public static void setGeneralDisclaimerNeeded(final Context context, final boolean b) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).edit();
        edit.putBoolean("disclaimer_needed", b);
        // Stores the current version code with the flag, so isGeneralDisclaimerNeeded honours the
        // flag only until the version code changes.
        edit.putInt("disclaimer_version_code", getAppVersionCode(context));
        if (!edit.commit()) {
            throw new RuntimeException("Cannot set general disclaimer needed preference");
        }
    }

    public static void setImageDisclaimerNeeded(final Context context, final boolean b) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).edit();
        edit.putBoolean("disclaimer_image_needed", b);
        edit.putInt("disclaimer_image_version_code", getAppVersionCode(context));
        if (!edit.commit()) {
            throw new RuntimeException("Cannot set image disclosure needed preference");
        }
    }

    public static void setSimultaneousDownloads(final Context context, final int n) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).edit();
        edit.putInt("simultaneous_downloads", n);
        if (!edit.commit()) {
            throw new RuntimeException("Cannot set port number preference");
        }
    }

    public static void setProxyHost(final Context context, final String host) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).edit();
        // A null host is stored as an empty string, the same value getProxyHost returns when
        // nothing is stored.
        String storedHost = host;
        if (host == null) {
            storedHost = "";
        }
        edit.putString("proxy_host", storedHost);
        if (!edit.commit()) {
            throw new RuntimeException("Cannot set proxy host address");
        }
    }

    public static void setProxyPort(final Context context, final int n) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).edit();
        edit.putInt("proxy_port", n);
        if (!edit.commit()) {
            throw new RuntimeException("Cannot set proxy port");
        }
    }

    public static void setProxyType(final Context context, final String s) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).edit();
        // Android's putString with null removes the key, after which getProxyType returns its
        // default direct.
        edit.putString("proxy_type", s);
        if (!edit.commit()) {
            throw new RuntimeException("Cannot set proxy mode type preference");
        }
    }

    public static void setProxyOnlyForCloud(final Context context, final boolean b) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("hotswap_preferences", Context.MODE_PRIVATE).edit();
        edit.putBoolean("proxy_only_for_cloud", b);
        if (!edit.commit()) {
            throw new RuntimeException("Cannot set only for cloud proxy preference");
        }
    }
    
    public static void setLoginResponse(final Context context, JSONObject json) {
    	// A null response is stored as an empty object, which getLoginResponse reads back as an
    	// empty JSONObject.
    	if(json == null)
    		json = new JSONObject();
    	
    	final SharedPreferences sharedPreferences = context.getSharedPreferences("login-preferences", Context.MODE_PRIVATE);
    	final SharedPreferences.Editor edit = sharedPreferences.edit();
    	edit.putString("response", json.toString());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later getLoginResponse sees the new value but a write failure is not reported.
        edit.apply();
    }

    public static int getAppVersionCode(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            // NameNotFoundException is wrapped and rethrown, and a null PackageInfo becomes
            // NullPointerException, so the disclaimer methods that call this throw instead of
            // comparing against a made-up version.
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null) {
                throw new NullPointerException("Cannot obtain own package info");
            }
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }
}
