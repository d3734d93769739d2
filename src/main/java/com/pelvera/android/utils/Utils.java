/*
 * Static helpers for an Android app framework, gathered in one final class. They cover device
 * identification, path resolution for app resources, date parsing and formatting, size parsing,
 * stream, file and zip I/O, checksums and digests, toasts, notifications, shortcuts and service
 * start-up. Device identification tries its sources in a fixed order and stores some results in
 * shared preferences or in a file under the app's files directory. Path helpers all lead into
 * resolvePath, which expands placeholders and picks a folder by a numeric mode; the lookup methods
 * probe several candidate folders and return the first that exists. Static fields such as
 * appContext, appFlavor and replicatorServiceClass are set by setters or lazily and read
 * throughout, and the end of the class holds many alias methods that forward to the helpers above
 * unchanged.
 */
package com.pelvera.android.utils;

import app.permissions.PermissionsManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

import callbacks.ClickHandler;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.identity.MAMPolicyManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.pelvera.android.framework.xoneApp;

import helpers.BitmapLoader;
import core.BoolResources;
import errors.ExceptionWrapper;
import common.FileUtils;
import common.FontResources;
import helpers.LiveUpdateChecker;
import support.LogSettings;
import core.NetworkSpeed;
import helpers.ReflectionUtils;
import resources.StringResources;

import device.DeviceException;
import device.DeviceIdException;

import app.callbacks.DownloadCallback;

import androidx.core.content.res.ResourcesCompat;

import utils.IniFile;
import intents.IntentExtras;
import util.JsonUtils;
import utils.NumberUtils;
import utils.StringUtils;

import app.http.HttpClient;
import app.http.HttpRequest;

import android.app.Notification;

import threading.UiThreadRunner;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Utils
{
    /**
     * Upper-case hex digits indexed by a nibble from 0 to 15. Callers take the high nibble with (b
     * & 0xFF) >>> 4 so that a negative byte does not sign-extend; (byte) 0xAB therefore yields 'A'
     * and then 'B'.
     */
    public static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
                                             '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Cached application context. getAppContext returns it when it is set and otherwise fills it
     * by calling a static getContext() through reflection.
     */
    public static Context appContext;
    /**
     * Written by setBaseDir and returned by getBaseDir; no other method of this class reads it.
     */
    public static File baseDir;
    /**
     * Resolved from a class name on the first call to startReplicator or stopReplicator. It stays
     * null when that class is not on the classpath, and both methods then return false without
     * starting anything.
     */
    public static Class replicatorServiceClass;

    /**
     * Written by setAppFlavor. getAppFlavor maps null or empty to "", and isPlayStoreDeveloper
     * compares it with "playStoreDeveloper".
     */
    public static String appFlavor;
    /**
     * Written by setBuildVariant. isDebugBuild treats the value "debug" as a debug build.
     */
    public static String buildVariant;
    public static String mobbSignFactoryClassName = "com.pelvera.mobbsign.XOneMobbSignViewFactory";
    /**
     * Class whose static getContext() getAppContext invokes; getAppContext sets it to
     * xoneApp.class when it is still null.
     */
    public static Class appClass;
    /**
     * Reflective handle to getContext(), cached after the first lookup so that later calls skip
     * getDeclaredMethod.
     */
    public static Method contextGetterMethod;

    public static final String[] placeholderPaths = new String[]{
            "##FILESPATH##", "./icons",
            "##APP##", "./fonts",
    };

    /**
     * Reads the whole file without trimming any zero bytes; it is readFileBytesTrimmed with the
     * flag off.
     */
    public static byte[] readFileBytes(File path)
            throws IOException
    {
        return readFileBytesTrimmed(path, false);
    }

    /**
     * Loads the file into memory and then, when trimZeroes is set, cuts away leading and trailing
     * zero bytes. From API 26 it uses Files.readAllBytes; below that it sizes the array from
     * File.length() and fills it with one read call.
     */
    public static byte[] readFileBytesTrimmed(File path, boolean trimZeroes)
            throws IOException
    {
        byte[] bytes;
        FileInputStream input = null;

        final int sdkLevel = Build.VERSION.SDK_INT;

        // java.nio.file.Files and File.toPath are only available from API 26, so older devices
        // take the stream branch below.
        if (sdkLevel >= Build.VERSION_CODES.O)
        // Use Java 7 API
        {
            bytes = java.nio.file.Files.readAllBytes(path.toPath());
        }
        else
        {
            // Use standard input stream
            bytes = new byte[(int)path.length()];

            try
            {
                input = new FileInputStream(path);

                // Only an end-of-stream result of -1 is rejected here.
                if (input.read(bytes) == -1)
                    throw new IOException("EOF reached while trying to read the whole file");
            }
            finally
            {
                // Runs even when the constructor or read throws; closeQuietly also accepts the
                // null left behind when opening failed.
                closeQuietly(input);
            }
        }

        // Without trimming, the array is returned as it was read.
        if (!trimZeroes)
            return bytes;

        int startPosition = 0;

        // Scans forward to the first non-zero byte; for {0,0,5,7,0} startPosition becomes 2.
        for (int i = 0; i < bytes.length; i++)
        {
            if (bytes[i] == 0)
                continue;

            startPosition = i;
            break;
        }

        int endPosition = 0;

        // Scans backward to the last non-zero byte; for {0,0,5,7,0} endPosition becomes 3.
        for (int i = bytes.length - 1; i > 0; i--)
        {
            if (bytes[i] == 0)
                continue;

            endPosition = i;
            break;
        }

        // copyOfRange takes an exclusive end, hence the +1; in the example the copy spans indices
        // 2..3 and yields {5,7}.
        return Utils.copyOfRange(bytes, startPosition, endPosition + 1);
    }

    /**
     * Copies original[from, to) into a new array of length to - from. When to runs past the end of
     * the source, only the available bytes are copied and the rest stay zero: with a source of
     * length 4, from 2 and to 6, the result is {o[2], o[3], 0, 0}.
     */
    public static byte[] copyOfRange(byte[] original, int from, int to)
    {
        int newLength = to - from;
        // A reversed range is rejected before allocating; from equal to to gives an empty array.
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);

        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0,
                         Math.min(original.length - from, newLength));
        return copy;
    }

    /**
     * Wraps getFileFromExecutionPath and turns every exception into null, including the
     * NullPointerException thrown when the file is not found and the IllegalArgumentException
     * thrown for bad arguments.
     */
    public static File getFileOrNull(String sAppName,
                                     String sExecutionPath,
                                     String sValue)
    {
        try
        {
            return getFileFromExecutionPath(sAppName, sExecutionPath, sValue);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Same pattern for getPathFromExecutionPath: an empty execution path, an empty app name or a
     * missing directory all give null.
     */
    public static String getPathSafe(String sAppName,
                                 String sExecutionPath,
                                 String sValue)
    {
        try
        {
            return getPathFromExecutionPath(sAppName, sExecutionPath, sValue);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reports a tablet when the bit with value 2 of screenLayout is set and the pixel size passes
     * orientation-dependent limits. Portrait needs a width above 700 and a height above 1200, and
     * landscape needs the pair swapped; for example, 800x1280 in portrait counts as a tablet and
     * 600x1024 does not.
     */
    public static boolean isTablet(Context context)
    {
        if ((context.getResources().getConfiguration().screenLayout & 2) > 0)
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                return (metrics.widthPixels > 700) && (metrics.heightPixels > 1200);

            return (metrics.widthPixels > 1200) && (metrics.heightPixels > 700);
        }

        return false;
    }

    /**
     * Reads the BoolResources.isTablet boolean from the application context's resources. Below API
     * 20 it returns false without consulting the resource.
     */
    public static boolean isTabletResource(Context context)
    {
        final int sdkLevel = Build.VERSION.SDK_INT;

        if (sdkLevel < Build.VERSION_CODES.KITKAT_WATCH)
            return false;

        final Context appContext = context.getApplicationContext();
        return appContext.getResources().getBoolean(BoolResources.isTablet);
    }

    /**
     * True for the small and normal size classes: the size bits are masked out of screenLayout and
     * compared with SCREENLAYOUT_SIZE_NORMAL, so large and xlarge screens return false.
     */
    public static boolean isSmallScreen(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * Queries FEATURE_WATCH only from API 20; earlier releases report false.
     */
    public static boolean hasWatchFeature(Context context)
    {
        final int sdkLevel = Build.VERSION.SDK_INT;

        if (sdkLevel < Build.VERSION_CODES.KITKAT_WATCH)
            return false;

        final Context appContext = context.getApplicationContext();
        final PackageManager packageManager = appContext.getPackageManager();

        return packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    /**
     * Splits a version or time string on ':' when its first token parses as an integer, and
     * otherwise on '.'. For example, "10:30" gives ["10","30"] and "1.2.3" gives ["1","2","3"].
     */
    public static String[] splitVersion(String version)
    {
        // Try to get the correct split chars and format
        String[] tokens = version.split(":");

        try
        {
            // Used only as a probe; the parsed value is discarded.
            Integer.parseInt(tokens[0]);
        }
        catch (NumberFormatException e1)
        {
            tokens = version.split("\\.");
            // This second probe is not caught, so text such as "abc" leaves with a
            // NumberFormatException.
            Integer.parseInt(tokens[0]);
        }

        return tokens;
    }

    /**
     * Maps ComponentCallbacks2 trim levels to short lower-case names; any value not listed gives
     * "unknown".
     */
    public static String getTrimLevelName(int trimLevel) {
        switch (trimLevel) {
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                return "background";
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                return "complete";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                return "moderate";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                return "ui_hidden";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                return "running_critical";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                return "running_moderate";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                return "running_low";
        }

        return "unknown";
    }

    /**
     * Parses text with the device's locale date format, extended by a time pattern when the
     * trimmed text contains ':' or '.' after its first character. Two separators add seconds and
     * one adds only hours and minutes. ParseException reaches the caller.
     */
    public static Date parseDate(Context context, String strDate)
            throws ParseException
    {
        // The cast relies on the platform returning a SimpleDateFormat; its pattern text is
        // extended below.
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateFormat(context);
        String fPattern = format.toPattern();

        // Unless the input itself contains Arabic letters, the right-to-left mark is removed from
        // the locale pattern so that it matches input typed without that mark.
        if (!containsArabic(strDate))
            fPattern = fPattern.replaceAll("\u200f", ""); // RIGHT-TO-LEFT MARK

        final String trimmedDate = strDate.trim();
        String fullPattern = null;

        // ':' is tested before '.', so "10:30.5" uses the colon patterns.
        if (trimmedDate.indexOf(":") > 0)
        {
            int firstFPos = trimmedDate.indexOf(":");
            int secondFPos = trimmedDate.indexOf(":", firstFPos + 1);

            // A second colon, as in "5/3/24 10:30:15", selects HH:mm:ss; a single colon selects
            // HH:mm.
            if (secondFPos > 0)
                fullPattern = fPattern + " HH:mm:ss";
            else
                fullPattern = fPattern + " HH:mm";
        }
        else if (trimmedDate.indexOf(".") > 0)
        {
            int firstFPos = trimmedDate.indexOf(".");
            int secondFPos = trimmedDate.indexOf(".", firstFPos + 1);

            if (secondFPos > 0)
                fullPattern = fPattern + " HH.mm.ss";
            else
                fullPattern = fPattern + " HH.mm";
        }

        final SimpleDateFormat dateFormat;

        // When no separator was found, fullPattern stays null and the locale format is used
        // unchanged for a date-only string.
        if (!TextUtils.isEmpty(fullPattern))
            dateFormat = new SimpleDateFormat(fullPattern);
        else
            dateFormat = format;

        // The trimmed text is parsed, so leading and trailing spaces are accepted.
        return dateFormat.parse(trimmedDate);
    }

    /**
     * Renders a Date, a GregorianCalendar or a date string with the device's locale formats. Type
     * "DT" appends the locale time after a space, and any other type gives only the date. A null
     * input returns null and an empty string returns "".
     */
    public static String formatDateValue(Context context,
                                         Object oDate,
                                         String strType)
    {
        if (oDate == null)
            return null;

        StringBuilder builder = null;

        if (oDate instanceof Date)
        {
            // strType is dereferenced before any check, so a null type throws here for non-null
            // dates.
            if (strType.equals("DT"))
            {
                Date tempDate = (Date) oDate;
                builder = new StringBuilder(formatDateOnly(context, tempDate));
                StringBuilder time = new StringBuilder(DateFormat.getTimeFormat(context).format(tempDate));
                builder.append(" ").append(time);
            }
            else
            {
                builder = new StringBuilder(formatDateOnly(context, (Date)oDate));
            }
        }
        else if (oDate instanceof GregorianCalendar)
        {
            if (strType.equals("DT"))
            {
                builder = new StringBuilder(formatCalendarDate(context, (GregorianCalendar) oDate));
                StringBuilder time = new StringBuilder(DateFormat.getTimeFormat(context)
                                                                 .format(((GregorianCalendar) oDate).getTime()));
                builder.append(" ").append(time);
            }
            else
                builder = new StringBuilder(formatCalendarDate(context, (GregorianCalendar) oDate));
        }
        else
        {
            // Any other object is cast to String, so a value of another type raises
            // ClassCastException.
            String strDate = (String) oDate;
            Date dDate;

            if (strDate.length() > 0)
            {
                // guessDatePattern always builds a year-first pattern, so text like "2024-03-05
                // 10:30" parses and day-first text does not.
                String pattern = guessDatePattern(strDate);
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);

                try
                {
                    dDate = sdf.parse(strDate);
                }
                catch (ParseException e)
                {
                    // sneakyThrow lets the checked ParseException leave without a throws clause.
                    throw sneakyThrow(e);
                }

                if (strType.equals("DT"))
                {
                    builder = new StringBuilder(formatDateOnly(context, dDate));
                    builder.append(" ").append(DateFormat.getTimeFormat(context).format(dDate));
                }
                else
                    builder = new StringBuilder(formatDateOnly(context, dDate));
            }
        }

        // builder stays null only for an empty input string.
        if (builder != null)
            return builder.toString();

        return "";
    }

    /**
     * Stores key=value in lastexecuted.ini under the app's files directory, creating the file on
     * first use; IniFile.save rewrites the whole file. Note the parameter order: value comes
     * before key.
     */
    public static void saveLastExecuted(Context context, String value, String key)
    {
        try
        {
            final Context applicationContext = context.getApplicationContext();

            File file = new File(applicationContext.getFilesDir(), "lastexecuted.ini");

            if (!file.exists())
            {
                // The file did not exist a moment ago, so a false result here means it could not
                // be created.
                if (!file.createNewFile())
                    throw new IOException("Cannot create file " + file.getAbsolutePath());
            }

            IniFile iniFile = new IniFile(file);
            iniFile.setValue(key, value);

            iniFile.save(file);
        }
        catch (IOException e)
        {
            // The IOException leaves unchecked through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads key from the same lastexecuted.ini. A missing file, a missing key and an empty value
     * all give defaultValue.
     */
    public static String getLastExecutedValue(Context context, String key, String defaultValue)
    {
        final Context applicationContext = context.getApplicationContext();
        File file = new File(applicationContext.getFilesDir(), "lastexecuted.ini");

        if (!file.exists())
            return defaultValue;
        else
        {
            IniFile iniFile = new IniFile(file);
            String value = iniFile.getValue(key);

            if (!TextUtils.isEmpty(value))
                return value;

            return defaultValue;
        }
    }

    /**
     * Returns the first non-empty device identifier from a chain of sources. In order these are
     * the id saved in the OverridenBuildValues preferences, the config-driven content provider,
     * the device-management provider when LiveUpdateChecker reports it available, the telephony
     * IMEI, MEID or device id, the Wi-Fi MAC below API 23, and finally the config id or ANDROID_ID
     * through getDeviceId.
     */
    public static String getDeviceIdentifier(final Context context)
    {
        final Context applicationContext = context.getApplicationContext();
        String deviceId = getOverriddenDeviceId(applicationContext);

        if (!TextUtils.isEmpty(deviceId))
            return deviceId;

        deviceId = getDeviceIdFromConfig(applicationContext);

        if (!TextUtils.isEmpty(deviceId))
            return deviceId;

        // The provider result is saved as the override, so later calls return it from the
        // preferences without another query. getPrimaryDeviceId throws DeviceIdException when it
        // gets no id, and that exception ends this call.
        if (LiveUpdateChecker.isAvailable(applicationContext))
        {
            deviceId = getPrimaryDeviceId(applicationContext);

            if (!TextUtils.isEmpty(deviceId))
            {
                saveDeviceIdOverride(applicationContext, deviceId);
                return deviceId;
            }
        }

        // getTelephonyManager throws NullPointerException when the device offers no telephony
        // service.
        final TelephonyManager manager = getTelephonyManager(applicationContext);
        final int sdkLevel = Build.VERSION.SDK_INT;

        // Without the phone-state permission these calls throw SecurityException; it is swallowed
        // so the chain moves on to the next source.
        try
        {
            // From API 26 the IMEI is tried first, and the MEID only when the IMEI is empty.
            if (sdkLevel >= Build.VERSION_CODES.O)
            {
                deviceId = manager.getImei();

                if (TextUtils.isEmpty(deviceId))
                    deviceId = manager.getMeid();
            }
            else
                deviceId = manager.getDeviceId();
        }
        catch (SecurityException e)
        {
            // noop
        }

        // The MAC fallback is used only below API 23; an id of fifteen zeros is handled like an
        // empty one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            if (TextUtils.isEmpty(deviceId) ||
                TextUtils.equals(deviceId, "000000000000000"))
                deviceId = getWifiMacAddress(applicationContext);
        }

        // getDeviceId repeats the config lookup and otherwise returns Settings.Secure.ANDROID_ID.
        if (TextUtils.isEmpty(deviceId) ||
            TextUtils.equals(deviceId, "000000000000000"))
            deviceId = getDeviceId(applicationContext);

        if (!TextUtils.isEmpty(deviceId))
            return deviceId;

        // When every source came back empty, a debuggable build returns a fixed test id and any
        // other build returns "".
        if (TextUtils.isEmpty(deviceId) ||
            TextUtils.equals(deviceId, "000000000000000"))
        {
            int appFlags = applicationContext.getApplicationInfo().flags;

            if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                deviceId = "1234567890";
            else
                deviceId = "";
        }

        return deviceId;
    }

    /**
     * Reads a JSON config from the deviceIdConfig string resource. Only the method
     * "content_provider" is handled, and it needs the keys "uri" and "deviceIdKey". An empty
     * resource, unparsable JSON, a missing or unknown method, or a missing key all give "".
     */
    public static String getDeviceIdFromConfig(final Context context)
    {
        final Context applicationContext = context.getApplicationContext();
        final String configJson = applicationContext.getString(StringResources.deviceIdConfig);

        if (TextUtils.isEmpty(configJson))
            return "";

        final JSONObject configObject = JsonUtils.parseObject(configJson);

        if (configObject == null)
            return "";

        final String method = JsonUtils.getString(configObject, "method", "");

        if (TextUtils.isEmpty(method))
            return "";

        switch(method)
        {
            case "content_provider":
                String uriStr = JsonUtils.getString(configObject, "uri", "");

                if (TextUtils.isEmpty(uriStr))
                    return "";

                String key = JsonUtils.getString(configObject, "deviceIdKey", "");

                if (TextUtils.isEmpty(key))
                    return "";

                Uri uri = Uri.parse(uriStr);

                // First, read value from file if cached
                final String schemeId = readAppSchemeId(applicationContext);

                if (!TextUtils.isEmpty(schemeId))
                    return schemeId;

                ContentResolver resolver = applicationContext.getContentResolver();
                Cursor cursor = null;

                try
                {
                    // The projection holds only the configured column, and its value is read from
                    // the first row.
                    cursor = resolver.query(uri, new String[]{ key }, null, null, null);

                    // A missing provider, an empty cursor or an empty value all go to
                    // checkErrorMessage. It throws DeviceException when the config carries an
                    // "errorMessage" and otherwise returns "".
                    if (cursor == null)
                        return checkErrorMessage(configObject);

                    if (!cursor.moveToFirst())
                        return checkErrorMessage(configObject);

                    final String deviceId = cursor.getString(cursor.getColumnIndex(key));

                    if (TextUtils.isEmpty(deviceId))
                        return checkErrorMessage(configObject);

                    // Cached so that readAppSchemeId can return it on the next call.
                    Utils.saveDeviceId(applicationContext, deviceId);

                    return deviceId;
                }
                finally
                {
                    // The cursor is closed on every path, including the returns and throws inside
                    // the try.
                    closeCursor(cursor);
                }
        }

        return "";
    }

    /**
     * Lets the config turn a failed lookup into a hard failure: a non-empty "errorMessage" becomes
     * a DeviceException carrying that text.
     */
    public static String checkErrorMessage(final JSONObject configObject)
    {
        final String errorString = JsonUtils.getString(configObject, "errorMessage");

        if (!TextUtils.isEmpty(errorString))
            throw new DeviceException(errorString);

        return "";
    }

    /**
     * Replaces app_scheme_id.txt with value written as UTF-8. Errors are only printed, so a failed
     * write just means the next lookup queries the provider again.
     */
    public static void saveDeviceId(final Context context, final String value)
    // The second time the device id is restored from this file
    {
        try
        {
            final File file = getAppSchemeIdFile(context);

            // deleteFileIfExists throws when the delete fails; that lands in the catch below and
            // the write is skipped.
            deleteFileIfExists(file);
            writeText(file, false, "UTF-8", value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached id decoded as UTF-8, or "" when the file is missing or cannot be read.
     */
    public static String readAppSchemeId(final Context context)
    {
        try
        {
            final File file = getAppSchemeIdFile(context);

            if (!file.exists())
                return "";

            final byte[] bytes = readFileBytes(file);
            return new String(bytes, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * One file name shared by saveDeviceId and readAppSchemeId, under the files directory of the
     * given context.
     */
    public static File getAppSchemeIdFile(final Context context)
    {
        return new File(context.getFilesDir(), "app_scheme_id.txt");
    }

    /**
     * Collects every known identifier in insertion order without duplicates. An override or config
     * id short-circuits and is returned alone. Otherwise the set gathers ANDROID_ID, the provider
     * IMEIs, the per-slot telephony ids, the MAC below API 23 and the MEID from API 26.
     */
    public static Set getAllDeviceIds(final Context context)
    {
        final Context applicationContext = context.getApplicationContext();
        final TelephonyManager manager = getTelephonyManager(applicationContext);
        Set deviceIds = new LinkedHashSet();

        String deviceId = getOverriddenDeviceId(applicationContext);

        if (!TextUtils.isEmpty(deviceId))
        {
            deviceIds.add(deviceId);
            return deviceIds;
        }

        deviceId = getDeviceIdFromConfig(applicationContext);

        if (!TextUtils.isEmpty(deviceId))
        {
            deviceIds.add(deviceId);
            return deviceIds;
        }

        // Here getDeviceId returns ANDROID_ID, because the config lookup just above came back
        // empty.
        deviceIds.add(getDeviceId(applicationContext));

        // getImeiFromProvider throws DeviceIdException when the provider has no data, and it is
        // not caught here.
        if (LiveUpdateChecker.isAvailable(applicationContext))
        {
            final Set imeis = getImeiFromProvider(applicationContext);

            if (!imeis.isEmpty())
                deviceIds.addAll(imeis);
        }

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            // One device id per SIM slot. A SecurityException on any slot stops the loop, and the
            // ids already added are kept.
            int phoneCount = manager.getPhoneCount();

            if (phoneCount > 0)
            {
                try
                {
                    for (int i = 0; i < phoneCount; i++)
                    {
                        deviceId = manager.getDeviceId(i);
                        deviceIds.add(deviceId);
                    }
                }
                catch (SecurityException e)
                {
                    // noop
                }
            }
            else
            {
                try
                {
                    deviceId = manager.getDeviceId();
                    deviceIds.add(deviceId);
                }
                catch (SecurityException e)
                {
                    // noop
                }
            }
        }
        else
        {
            // Below API 23 there is no per-slot call and no SecurityException handling.
            deviceId = manager.getDeviceId();
            deviceIds.add(deviceId);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            deviceId = getWifiMacAddress(applicationContext);

            // This fixed MAC value is not added to the set.
            if (!TextUtils.equals(deviceId, "02:00:00:00:00:00"))  // <- invalid MAC
                deviceIds.add(deviceId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            try
            {
                deviceId = manager.getMeid();
                deviceIds.add(deviceId);
            }
            catch (SecurityException e)
            {
                // noop
            }
        }

        // LinkedHashSet accepts null, so the nulls returned by telephony calls are dropped here
        // along with empty strings.
        deviceIds.remove("");
        deviceIds.remove(null);

        return deviceIds;
    }

    /**
     * Returns the connected Wi-Fi MAC, or "" when the service is missing, ACCESS_WIFI_STATE is not
     * granted, or no connection info or address is reported.
     */
    public static String getWifiMacAddress(Context context)
    {
        WifiManager wifiMan = (WifiManager) getSystemServiceOf(context, Context.WIFI_SERVICE);

        if (wifiMan == null)
            return "";

        if (!PermissionsManager.isPermissionGranted(context, "android.permission.ACCESS_WIFI_STATE"))
            return "";

        final WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        if (wifiInfo == null)
            return "";

        final String result = wifiInfo.getMacAddress();

        if (TextUtils.isEmpty(result))
            return "";

        return result;
    }

    /**
     * The config id when there is one, otherwise Settings.Secure.ANDROID_ID, which can be null.
     */
    public static String getDeviceId(final Context context)
    {
        final String configDeviceId = getDeviceIdFromConfig(context);

        if (!TextUtils.isEmpty(configDeviceId))
            return configDeviceId;

        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the "DeviceId" entry of the OverridenBuildValues preferences, the same file and key
     * that saveDeviceIdOverride writes. Any exception is printed and gives "".
     */
    public static String getOverriddenDeviceId(final Context context)
    {
        try
        {
            Context applicationContext = context.getApplicationContext();
            SharedPreferences prefs = applicationContext.getSharedPreferences("OverridenBuildValues",
                                                                              Context.MODE_PRIVATE);
            String deviceId = prefs.getString("DeviceId", "");

            if (TextUtils.isEmpty(deviceId))
                return "";
            return deviceId;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Uses commit, not apply, so the value is on disk before the method returns.
     */
    public static void saveDeviceIdOverride(final Context context,
                                            final String deviceId)
    {
        final Context applicationContext = context.getApplicationContext();
        final SharedPreferences prefs = applicationContext.getSharedPreferences("OverridenBuildValues",
                                                                                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString("DeviceId", deviceId);
        editor.commit();
    }

    /**
     * Queries the management provider with the DEVICE_IDS projection and reads PRIMARY_DEVICE_ID
     * from the first row. Every failure, including an empty value, is printed and passed to
     * saveErrorToFile before DeviceIdException is thrown, so the method never returns an empty
     * string.
     */
    public static String getPrimaryDeviceId(Context context)
    {
        Cursor cursor = null;

        try
        {
            // Reassigned so that saveErrorToFile below also receives the application context.
            context = context.getApplicationContext();

            Uri uri = Uri.parse("content://com.pelvera.dpc.dataprovider");

            ContentResolver cResolver = context.getContentResolver();

            if (cResolver == null)
                throw new DeviceIdException();

            cursor = cResolver.query(uri, new String[]{"DEVICE_IDS"}, null, null, null);

            if (cursor == null)
                throw new DeviceIdException();

            boolean moved = cursor.moveToFirst();

            if (!moved)
                throw new DeviceIdException();

            final String deviceId = cursor.getString(cursor.getColumnIndex("PRIMARY_DEVICE_ID"));

            if (TextUtils.isEmpty(deviceId))
                throw new DeviceIdException();

            return deviceId;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Starts at most one background error report per install (see saveErrorToFile).
            saveErrorToFile(context, e);
        }
        finally
        {
            Utils.closeCursor(cursor);
        }

        // Reached only after a caught failure.
        throw new DeviceIdException();
    }

    /**
     * Uses the same provider query as getPrimaryDeviceId, reads IMEI_COUNT and then the columns
     * IMEI0, IMEI1 and so on. Failures throw DeviceIdException directly and send no error report.
     */
    public static Set getImeiFromProvider(final Context context)
    {
        Cursor cursor = null;

        try
        {
            Context appContext = context.getApplicationContext();

            Uri uri = Uri.parse("content://com.pelvera.dpc.dataprovider");

            ContentResolver cResolver = appContext.getContentResolver();

            if (cResolver == null)
                throw new DeviceIdException();

            cursor = cResolver.query(uri, new String[]{"DEVICE_IDS"}, null, null, null);

            if (cursor == null)
                throw new DeviceIdException();

            boolean moved = cursor.moveToFirst();

            if (!moved)
                throw new DeviceIdException();

            int nimeis = cursor.getInt(cursor.getColumnIndex("IMEI_COUNT"));

            if (nimeis <= 0)
                throw new DeviceIdException();

            Set imeis = new LinkedHashSet(nimeis);

            // With IMEI_COUNT 2, the loop reads IMEI0 and IMEI1; equal values collapse into one
            // set entry.
            for (int i = 0; i < nimeis; ++i)
            {
                String imei = cursor.getString(cursor.getColumnIndex("IMEI" + i));

                imeis.add(imei);
            }

            return imeis;
        }
        finally
        {
            Utils.closeCursor(cursor);
        }
    }

    /**
     * Uploads one error report from a new thread unless dpc_bug.txt already exists.
     * submitErrorReport creates that marker only after an HTTP 200 answer, so failed uploads are
     * tried again on later errors.
     */
    public static void saveErrorToFile(final Context context,
                                       final Exception e)
    {
        File bugFile = new File(context.getFilesDir(), "dpc_bug.txt");

        if (bugFile.exists())
            return;

        new Thread(() -> submitErrorReport(context, e, bugFile)).start();
    }

    /**
     * Writes the exception summary, the stack trace and a dump of the device log to log.txt in a
     * random temporary folder. It zips that file and posts it as a multipart form, creating the
     * marker file on success. Every exception is only printed, and the temporary folder is deleted
     * in finally whatever happened.
     */
    public static void submitErrorReport(final Context context,
                                         final Exception e,
                                         final File bugFile)
    {
        File tmpLogsDirectory = null;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        int bytesRead;
        byte[] buffer;
        FileInputStream dinp = null;
        BufferedInputStream fileInputStream = null;

        try
        {
            // Ten random letters keep concurrent reports in separate folders.
            final String randomName = Utils.generateRandomString(10);
            tmpLogsDirectory = new File(context.getFilesDir(), "tempLogs/" + randomName);

            if (!tmpLogsDirectory.exists())
            {
                boolean createOk = tmpLogsDirectory.mkdirs();

                if (!createOk)
                    throw new IOException("Cannot create temporary directory" +
                                          tmpLogsDirectory.getAbsolutePath());
            }

            URL url = new URL("https://reports.example/LogRec/reclog.aspx");

            File outputZip = new File(tmpLogsDirectory, "log.txt");

            // The zip name embeds getDeviceId and the current time in milliseconds.
            String nombreArchivo = "framework_" + Utils.getDeviceId(context) + "_" +
                                   System.currentTimeMillis() + "_NODPCBUG.zip";
            final File zipFile = new File(tmpLogsDirectory, nombreArchivo);

            String message = Utils.getExceptionSummary(e);
            String stackTrace = Utils.getStackTraceString(e);

            StringBuilder builder = new StringBuilder();
            builder.append("----------- EXCEPTION MESSAGE -----------").append("\r\n");
            builder.append(TextUtils.isEmpty(message) ? "[empty exception message]" : message)
                   .append("\r\n").append("\r\n");
            builder.append("----------- FULL STACK TRACE -----------").append("\r\n");
            builder.append(TextUtils.isEmpty(stackTrace) ? "[empty stack trace]" : stackTrace)
                   .append("\r\n").append("\r\n");

            // "logcat -d" dumps the current log buffer and exits, so the read loop below reaches
            // end of stream.
            String[] commandline = new String[]{"logcat", "-d", "-v", "time"};
            Process ex = Runtime.getRuntime().exec(commandline);

            InputStream is = ex.getInputStream();

            try
            {
                buffer = new byte[65536];

                int n;
                // Each chunk read is decoded with StringUtils.bytesToString and appended to the
                // report text.
                while ((n = is.read(buffer)) != -1)
                    builder.append(StringUtils.bytesToString(copyOfRange(buffer, 0, n)));
            }
            finally
            {
                Utils.closeQuietly(is);
            }

            message = builder.toString();

            // Despite its name, outputZip is the plain-text log file that gets zipped next.
            Writer writer = new FileWriter(outputZip);

            try
            {
                writer.write(message);
                writer.flush();
            }
            finally
            {
                Utils.closeQuietly(writer);
            }

            List files = new ArrayList();

            if (outputZip.exists())
                files.add(outputZip);

            // The zip holds a single entry, log.txt.
            zipFilesOnly(zipFile, files);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "");
            // The boundary here must match the "*****" that the body below writes.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            dos = new DataOutputStream( conn.getOutputStream() );
            // The multipart body is the opening boundary, a part header naming the field
            // uploadedfile and the zip's file name, a blank line, the raw zip bytes, and then the
            // closing boundary with trailing "--".
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";" +
                           "filename=\"/" + zipFile.getName() + "\"" + lineEnd);
            dos.writeBytes(lineEnd);

            dinp = new FileInputStream(zipFile);
            fileInputStream = new BufferedInputStream(dinp);

            // Streams the zip in 128 KB chunks; a read result of 0 or -1 ends the loop.
            while (true)
            {
                buffer = new byte[128 * 1024];
                bytesRead = fileInputStream.read(buffer);

                if (bytesRead <= 0)
                    break;

                dos.write(buffer, 0, bytesRead);
            }

            Thread.sleep(100);

            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.flush();

            // getResponseCode sends the request and waits up to the 60-second read timeout.
            int respCode = conn.getResponseCode();
            conn.getResponseMessage();

            // Only a 200 answer has its body read and logged and the marker written; any other
            // code leaves no marker.
            if (respCode == HttpURLConnection.HTTP_OK)
            {
                InputStream fis = conn.getInputStream();

                try
                {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    buffer = new byte[8192];

                    int val;

                    while (-1 != (val = fis.read( buffer )))
                        os.write(buffer, 0, val);

                    String response = os.toString("UTF-8");

                    if (!TextUtils.isEmpty(response))
                        Utils.logMessage("XOneAndroidFramework", "Response: " + response);
                }
                finally
                {
                    Utils.closeQuietly(fis);
                }

                // The empty marker file stops further reports (see saveErrorToFile); its boolean
                // result is ignored.
                bugFile.createNewFile();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Closes the streams, drops the connection and removes the temporary folder, on
            // success and on failure alike.
            Utils.closeAll(dos, fileInputStream, dinp);
            Utils.disconnectQuietly(conn);
            Utils.deleteRecursivelyIfExists(tmpLogsDirectory);
        }
    }

    /**
     * Returns true at the first sign of root access, checked in order: test-keys in the build
     * tags, one of two superuser packages installed, or Superuser.apk or an su binary at one of
     * several fixed system paths.
     */
    public static boolean isRooted(Context context)
    {
        String tags = Build.TAGS;

        if (tags != null && tags.contains("test-keys"))
            return true;
        else if (isPackageInstalled(context, "eu.chainfire.supersu"))
            return true;
        else if (isPackageInstalled(context, "com.noshufou.android.su"))
            return true;
        else if (new File("/system/app/Superuser.apk").exists())
            return true;
        else if (new File("/system/xbin/su").exists())
            return true;
        else if (new File("/system/sbin/su").exists())
            return true;
        else if (new File("/bin/su").exists())
            return true;
        else
            return new File("/sbin/su").exists();
    }

    /**
     * NameNotFoundException means the package is not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName)
    {
        PackageManager pManager = context.getApplicationContext().getPackageManager();
        boolean installed;

        try
        {
            installed = pManager.getPackageInfo(packageName, 0) != null;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }

        return installed;
    }

    /**
     * The text of tv as a String, or defaultValue when tv is null, its text is empty or getText
     * throws.
     */
    public static String getTextOrDefault(TextView tv,
                                          String defaultValue)
    {
        if (tv == null)
            return defaultValue;

        try
        {
            CharSequence sequence = tv.getText();

            if (TextUtils.isEmpty(sequence))
                return defaultValue;

            return sequence.toString();
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * Same as getTextOrDefault but returns the CharSequence itself, so any spans are kept.
     */
    public static CharSequence getTextOrDefaultSequence(TextView tv,
                                                        CharSequence defaultValue)
    {
        if (tv == null)
            return defaultValue;

        try
        {
            CharSequence sequence = tv.getText();

            if (TextUtils.isEmpty(sequence))
                return defaultValue;

            return sequence;
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public static Uri getFileUri(Context context,
                                 File file)
    {
        final Context appContext = context.getApplicationContext();

        try
        {
            // Canonical paths resolve ".." and symbolic links, so "files/../cache/x" is compared
            // by its real location.
            String path = file.getCanonicalPath();
            // The parent of the files directory is the app's data root, so cache and database
            // files also match here.
            String fPath = appContext.getFilesDir().getParentFile().getCanonicalPath();

            if (path.startsWith(fPath))
                return FileProvider.getUriForFile(appContext, appContext.getPackageName() +
                                                                 ".provider", file);

            final int targetSdkVersion = getTargetSdkVersion(appContext);

            if (targetSdkVersion < Build.VERSION_CODES.N)
                return Uri.fromFile(file);

            final File externalFilesDirectory = Environment.getExternalStorageDirectory();

            if (externalFilesDirectory == null)
                return Uri.fromFile(file);

            final String externalFilesPath = externalFilesDirectory.getCanonicalPath();

            if (!path.startsWith(externalFilesPath))
                return Uri.fromFile(file);

            return FileProvider.getUriForFile(appContext, appContext.getPackageName() +
                                                             ".provider", file);
        }
        catch (IOException e)
        {
            // The IOException from getCanonicalPath is rethrown unchecked through
            // ExceptionWrapper.
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * The SIM serial number, or "" when the telephony call throws SecurityException for lack of
     * permission.
     */
    public static String getSimSerialNumber(final Context context)
    {
        final TelephonyManager manager = (TelephonyManager) getSystemServiceOf(context.getApplicationContext(),
                                                                               Context.TELEPHONY_SERVICE);

        try
        {
            return manager.getSimSerialNumber();
        }
        catch (SecurityException e)
        {
            // noop
        }

        return "";
    }

    public static void setAppFlavor(String flavor)
    {
        appFlavor = flavor;
    }

    /**
     * Never returns null: an unset flavor reads as "".
     */
    public static String getAppFlavor()
    {
        if (TextUtils.isEmpty(appFlavor))
            return "";

        return appFlavor;
    }

    public static void setBuildVariant(String variant)
    {
        buildVariant = variant;
    }

    /**
     * Never returns null: an unset variant reads as "".
     */
    public static String getBuildVariant()
    {
        if (TextUtils.isEmpty(buildVariant))
            return "";

        return buildVariant;
    }

    /**
     * True only for the flavor "playStoreDeveloper"; an unset flavor gives false.
     */
    public static boolean isPlayStoreDeveloper()
    {
        if (TextUtils.isEmpty(appFlavor))
            return false;

        return appFlavor.equals("playStoreDeveloper");
    }

    /**
     * True when the variant is "debug" or the flavor is playStoreDeveloper; getBuildVariant maps
     * null to "", so equals cannot throw.
     */
    public static boolean isDebugBuild()
    {
        return getBuildVariant().equals("debug") ||
               isPlayStoreDeveloper();
    }

    /**
     * True when the manifest's debuggable flag is set, or else for the playStoreDeveloper flavor.
     */
    public static boolean isAppDebuggable(final Context context)
    {
        int appFlags = context.getApplicationInfo().flags;

        if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return true;

        return isPlayStoreDeveloper();
    }

    /**
     * Builds number upper-case ASCII letters, each picked by a fresh java.util.Random.
     * submitErrorReport uses it for folder names, and randomAlphabetic does the same with
     * SecureRandom.
     */
    public static String generateRandomString(int number)
    {
        StringBuilder sb = new StringBuilder(number);

        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        for (int i = 0; i < number; i++)
            sb.append(alphabet.charAt(new Random().nextInt(alphabet.length())));

        return sb.toString();
    }

    /**
     * Renders v through its drawing cache, rescales the bitmap when the cache size differs from
     * width x height, and writes it to imagePath at quality 100. When the cache is null, the
     * method returns early and leaves the cache enabled.
     */
    public static void saveViewAsImage(View v,
                                       Bitmap.CompressFormat format,
                                       int width,
                                       int height,
                                       String imagePath)
    {
        v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        v.setDrawingCacheEnabled(true);

        Bitmap bitmap = v.getDrawingCache();

        if (bitmap == null)
            return;

        if ((bitmap.getWidth() != width) ||
            (bitmap.getHeight() != height))
        {
            // The filter argument is false, so the rescaling uses nearest-neighbour sampling.
            Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, width, height, false);

            // The cache bitmap is recycled once the scaled copy exists.
            if (!bitmap.isRecycled())
                bitmap.recycle();

            bitmap = scaledBmp;
        }

        File imageFile = new File(imagePath);

        FileOutputStream stream;

        try
        {
            stream = new FileOutputStream(imageFile);
        }
        catch (FileNotFoundException e)
        {
            // A FileNotFoundException for imagePath leaves unchecked through sneakyThrow.
            throw sneakyThrow(e);
        }

        try
        {
            bitmap.compress(format, 100, stream);
        }
        finally
        {
            Utils.closeQuietly(stream);
        }

        // The drawing cache is turned off only after a successful write.
        v.setDrawingCacheEnabled(false);

        if (!bitmap.isRecycled())
            bitmap.recycle();
    }

    /**
     * Restyles a toast's own view in place. A textColor or textSize of 0 and a null fontFile keep
     * the toast's defaults. The background is replaced by a shape only when a color is given or
     * round corners are asked for; with roundCorner alone the color 0 makes the fill transparent.
     */
    public static void styleToast(Toast toast,
                                  int backgroundColor,
                                  int textColor,
                                  File fontFile,
                                  int textSize,
                                  boolean roundCorner)
    {
        View toastView = toast.getView();

        // Text toasts on newer platform versions can have no custom view; in that case nothing is
        // styled.
        if (toastView == null)
            return;

        View v = toastView.findViewById(android.R.id.message);

        if (v instanceof TextView)
        {
            TextView textView = (TextView) v;

            if (textColor != 0)
                textView.setTextColor(textColor);

            if (fontFile != null)
            {
                Typeface face = Typeface.createFromFile(fontFile);
                textView.setTypeface(face);
            }

            if (textSize != 0)
                textView.setTextSize(textSize);
        }

        if ((backgroundColor != 0) ||
            roundCorner)
        {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);

            shape.setColor(backgroundColor);

            shape.setStroke(0, Color.BLACK);

            // The radius is 60 pixels, not density-independent units.
            if (roundCorner)
                shape.setCornerRadius(60.0f);

            toastView.setBackgroundDrawable(shape);
        }
    }

    /**
     * Forwards every argument to showStyledToast unchanged.
     */
    public static void showStyledToastAt(final Context context,
                                         final int backgroundColor,
                                         final CharSequence text,
                                         final int textColor,
                                         final File fontFile,
                                         final int textSize,
                                         final int duration,
                                         final boolean roundCorner)
    {
        showStyledToast(context, backgroundColor, text, textColor, fontFile, textSize, duration, roundCorner);
    }

    /**
     * Toasts have to be created on a thread with a Looper. Off the main thread, the call re-posts
     * itself through UiThreadRunner and returns at once, so the toast appears later.
     */
    public static void showStyledToast(final Context context,
                                       final int backgroundColor,
                                       final CharSequence text,
                                       final int textColor,
                                       final File fontFile,
                                       final int textSize,
                                       final int duration,
                                       final boolean roundCorner)
    {
        if (isMainThread())
        {
            Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
            styleToast(toast, backgroundColor, textColor, fontFile, textSize, roundCorner);
            toast.show();
        }
        else
            UiThreadRunner.runOnUiThread(() -> showStyledToastAt(context,
                                                                 backgroundColor,
                                                                 text,
                                                                 textColor,
                                                                 fontFile,
                                                                 textSize,
                                                                 duration,
                                                                 roundCorner));
    }

    /**
     * Shows view as a long toast anchored at the bottom. It must run on the UI thread, which
     * showViewToastSafe arranges.
     */
    public static void showViewToastBottom(final Context context,
                                           final View view)
    {
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setView(view);
        toast.show();
    }

    public static void showViewToast(final Context context,
                                     final View view)
    {
        showViewToastBottom(context, view);
    }

    /**
     * Posts showViewToast to the UI thread when called from another thread.
     */
    public static void showViewToastSafe(final Context context,
                                         final View view)
    {
        if (isMainThread())
            showViewToastBottom(context, view);
        else
            UiThreadRunner.runOnUiThread(() -> showViewToast(context, view));
    }

    /**
     * Sets the JVM-wide http.agent property from getUserAgent, so later HTTP connections without
     * their own User-Agent send it. An empty agent leaves the property as it was, and errors are
     * only printed.
     */
    public static void setDefaultUserAgent(final Context context) {
        try {
            String defaultAgent = getUserAgent(context);

            if (TextUtils.isEmpty(defaultAgent))
                return;

            String oldValue = System.setProperty("http.agent", defaultAgent);

            logMessage("XOneAndroidFramework", "Setting default user agent for HTTP requests: " + defaultAgent + "\nOld user agent: " + oldValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expands the userAgent string resource: "##DEVICE_OS##" becomes "android" and
     * "##FRAMEWORK_VERSION##" the app's versionName. A null context or an empty resource gives "".
     */
    public static String getUserAgent(Context context)
    {
        if (context == null)
            return "";

        final Context appContext = context.getApplicationContext();
        String userAgent = appContext.getString(StringResources.userAgent);

        if (TextUtils.isEmpty(userAgent))
            return "";

        if (userAgent.contains("##DEVICE_OS##"))
            userAgent = userAgent.replaceAll("##DEVICE_OS##", "android");

        if (userAgent.contains("##FRAMEWORK_VERSION##"))
            // Tratamos de obtener la versión del framework
        {
            try
            {
                final PackageManager pManager = appContext.getPackageManager();
                final String versionName = pManager.getPackageInfo(appContext.getPackageName(), 0).versionName;

                // When versionName is empty, the placeholder stays in the returned text.
                if (!TextUtils.isEmpty(versionName))
                    userAgent = userAgent.replaceAll("##FRAMEWORK_VERSION##", versionName);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // noop
            }
        }

        return userAgent;
    }

    /**
     * Null connections are ignored and a failing disconnect is only printed.
     */
    public static void disconnectQuietly(HttpURLConnection conn)
    {
        if (conn == null)
            return;

        try
        {
            conn.disconnect();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets the User-Agent header, falling back to a fixed MIDP-style string when getUserAgent
     * returns "".
     */
    public static void setUserAgent(final Context context,
                                    final HttpURLConnection con)
    {
        String userAgent = getUserAgent(context);

        if (TextUtils.isEmpty(userAgent))
            userAgent = "Profile/MIDP-2.0 Configuration/CLDC-1.0";

        con.setRequestProperty("User-Agent", userAgent);
    }

    /**
     * One-line device description made of the manufacturer, the model (or the device name when
     * MODEL is empty), the product and the display size in pixels, such as "MANUFACTURER MODEL
     * PRODUCT Display:1080X2400", optionally wrapped in double quotes.
     */
    public static String getDeviceInfo(final Context context,
                                       final boolean addQuotes)
    {
        final Context appContext = context.getApplicationContext();
        final Resources resources = appContext.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        final StringBuilder builder = new StringBuilder();

        if (addQuotes)
            builder.append('"');

        builder.append(Build.MANUFACTURER).append(" ");

        String model = Build.MODEL;

        if (!TextUtils.isEmpty(model))
            builder.append(model);
        else
        {
            String device = Build.DEVICE;

            if (!TextUtils.isEmpty(device))
                builder.append(device);
        }

        builder.append(" ").append(Build.PRODUCT)
               .append(" Display:").append(metrics.widthPixels)
               .append("X").append(metrics.heightPixels);

        if (addQuotes)
            builder.append('"');

        return builder.toString();
    }

    /**
     * The package's PackageInfo with metadata, or null when the package is not installed.
     */
    public static PackageInfo getPackageInfoOrNull(PackageManager packageManager, final String packageName)
    {
        try
        {
            return packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // noop
        }

        return null;
    }

    /**
     * Closes in argument order, so callers list the outermost wrapper first. Each failure is
     * printed and the remaining items are still closed.
     */
    public static void closeAll(Closeable... cl)
    {
        if (cl == null)
            return;

        if (cl.length == 0)
            return;

        for (int i = 0; i < cl.length; ++i)
        {
            try
            {
                Closeable c = cl[i];

                if (c == null)
                    continue;

                c.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Each slot is cleared afterwards, which also clears the caller's array when one was
            // passed in directly instead of varargs.
            cl[i] = null;
        }
    }

    /**
     * The locale date and the locale time of date, joined by a single space.
     */
    public static String formatDateTime(Context context,
                                        Date date)
    {
        String strDate = formatDateOnly(context, date);
        String strTime = DateFormat.getTimeFormat(context).format(date);

        return strDate + " " + strTime;
    }

    /**
     * The calendar's instant rendered as a locale date only; the time part is dropped.
     */
    public static String formatCalendarDate(Context context,
                                            Calendar c)
    {
        return formatDateOnly(context, c.getTime());
    }

    /**
     * Short date format of the device locale, taken from the platform's DateFormat helper.
     */
    public static String formatDateOnly(Context context,
                                        Date date)
    {
        return DateFormat.getDateFormat(context).format(date);
    }

    public static void installApk(final Context context,
                                  File outputFile)
    {
        final int targetSdkVersion = getTargetSdkVersion(context);
        final int sdkLevel = Build.VERSION.SDK_INT;

        if ((targetSdkVersion >= Build.VERSION_CODES.N) &&
            (sdkLevel >= Build.VERSION_CODES.N))
        {
            // getFileUri returns a FileProvider Uri for files inside the app's data root, and that
            // Uri needs the read grant added below.
            Uri uri = getFileUri(context, outputFile);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);
        }
        else
        {
            try
            {
                Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setDataAndType(getApkUri(context, outputFile),
                                        "application/vnd.android.package-archive");

                context.startActivity(promptInstall);
            }
            catch (ActivityNotFoundException e)
            {
                Utils.logMessage("XOneAndroidFramework", "An ActivityNotFoundException happened " +
                                                            "while trying to install APK. Retrying " +
                                                            "without using the FileProvider uri.");

                Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Below API 24 the APK is first copied to temp.apk in external storage, which
                // needs WRITE_EXTERNAL_STORAGE; without it a SecurityException is thrown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                    boolean granted = PermissionsManager.isGrantedIfNeeded(context, "android.permission.WRITE_EXTERNAL_STORAGE");

                    if (!granted)
                        throw new SecurityException("External storage permission is needed to install APKs on API levels < 24");

                    File writeFile = new File(Environment.getExternalStorageDirectory(), "temp.apk");

                    copyFile(outputFile, writeFile);
                    promptInstall.setDataAndType(Uri.fromFile(writeFile), "application/vnd.android.package-archive");
                }
                else
                    promptInstall.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");

                context.startActivity(promptInstall);
            }
        }
    }

    public static Uri getApkUri(final Context context,
                                final File outputFile)
    {
        final int sdkLevel = Build.VERSION.SDK_INT;

        Uri uri;

        if (sdkLevel <= Build.VERSION_CODES.M)
            uri = Uri.fromFile(outputFile);
        else
            uri = getFileUri(context, outputFile);

        return uri;
    }

    /**
     * Parses with parseDate and puts the result in a Calendar of the default zone and locale.
     */
    public static Calendar parseCalendar(Context context, String strDate)
            throws ParseException
    {
        Date date = parseDate(context, strDate);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Null databases are ignored and a failing close is only printed.
     */
    public static void closeDatabase(SQLiteDatabase database)
    {
        if (database == null)
            return;

        try
        {
            database.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes each one, skipping nulls; a failing close is printed and the next one still closed.
     */
    public static void closeSafely(Closeable... closeables)
    {
        if (closeables == null)
            return;

        for (Closeable c : closeables)
            closeQuietly(c);
    }

    /**
     * Settings that every web service connection of the framework shares: a read timeout of 60
     * seconds and the app's package as user agent.
     */
    public static void applyConnectionSettings(Context context, java.net.HttpURLConnection connection)
    {
        connection.setReadTimeout(60000);
        if (context != null)
            connection.setRequestProperty("User-Agent", context.getPackageName());
    }

    /**
     * Debug-level logcat line; a null message is logged as "null".
     */
    public static void log(String tag, String message)
    {
        android.util.Log.d(tag, String.valueOf(message));
    }

    /**
     * Closes c when it is non-null and prints any exception instead of throwing. The finally
     * blocks across this class rely on this.
     */
    public static void closeQuietly(Closeable c)
    {
        if (c == null)
            return;

        try
        {
            c.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Null cursors are ignored and a failing close is only printed.
     */
    public static void closeCursor(Cursor cursor)
    {
        if (cursor == null)
            return;

        try
        {
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A socket that is already closed is skipped.
     */
    public static void closeSocket(Socket socket)
    {
        if (socket == null)
            return;

        try
        {
            if (!socket.isClosed())
                socket.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Null descriptors are ignored and a failing close is only printed.
     */
    public static void closeDescriptor(final AssetFileDescriptor fd)
    {
        if (fd == null)
            return;

        try
        {
            fd.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Null server sockets are ignored and a failing close is only printed.
     */
    public static void closeServerSocket(ServerSocket serverSocket)
    {
        if (serverSocket == null)
            return;

        try
        {
            serverSocket.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Null zip files are ignored and a failing close is only printed.
     */
    public static void closeZip(ZipFile zipFile)
    {
        if (zipFile == null)
            return;

        try
        {
            zipFile.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Null scanners are ignored and a failing close is only printed.
     */
    public static void closeScanner(final Scanner scanner)
    {
        if (scanner == null)
            return;

        try
        {
            scanner.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** True when the device has a geocoder backend. */
    public static boolean isGeocoderAvailable(Context context)
    {
        return android.location.Geocoder.isPresent();
    }

    /**
     * Asks the application's package manager for FEATURE_LOCATION_GPS.
     */
    public static boolean hasGps(Context context)
    {
        return context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * True when the app's manifest declares the GPS feature as required.
     */
    public static boolean isGpsRequired(Context context)
    {
        try
        {
            // GET_CONFIGURATIONS fills reqFeatures; a null array means the manifest declares no
            // required features.
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            if (info.reqFeatures == null)
                return false;
            for (android.content.pm.FeatureInfo feature : info.reqFeatures)
            {
                // A GPS feature declared without FLAG_REQUIRED, that is android:required="false",
                // does not count.
                if (PackageManager.FEATURE_LOCATION_GPS.equals(feature.name) && (feature.flags & android.content.pm.FeatureInfo.FLAG_REQUIRED) != 0)
                    return true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The current moment rendered by formatDateTime.
     */
    public static String getCurrentDateTime(Context context)
    {
        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();

        return formatDateTime(context, currentDate);
    }

    /**
     * Throws NullPointerException rather than returning null when the service is missing.
     */
    public static ActivityManager getActivityManager(final Context context)
    {
        final Context appContext = context.getApplicationContext();
        final ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (manager == null)
            throw new NullPointerException("Cannot obtain ActivityManager service");

        return manager;
    }

    /**
     * Always asks the application context, so a service fetched here is not bound to an Activity;
     * the result can be null.
     */
    public static Object getSystemServiceOf(final Context context,
                                            final String serviceName)
    {
        final Context appContext = context.getApplicationContext();
        return appContext.getSystemService(serviceName);
    }

    /**
     * Checks an exact argument count for a script call. A null array passes only when count is 0.
     * Failures throw IllegalArgumentException with a Spanish message naming methodname.
     */
    public static void checkArgCount(String methodname,
                                     Object[] objArr,
                                     int count)
    {
        if (objArr == null)
        {
            if (count == 0)
                return;

            throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero " +
                                               "incorrecto de par\u00e1metros para '" +
                                               methodname + "'");
        }

        if (objArr.length != count)
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero " +
                                               "incorrecto de par\u00e1metros para '" +
                                               methodname + "'");
    }

    /**
     * Checks for at least count arguments; a null array passes only for a count of 0.
     */
    public static void checkMinArgCount(String methodname,
                                        Object[] objArr,
                                        int count)
    {
        if (objArr == null)
        {
            if (count == 0)
                return;

            throw new IllegalArgumentException("Error de ejecuci\u00f3n. Se necesita " +
                                               "un m\u00ednimo de " + count + " par\u00e1metros " +
                                               "para '" + methodname + "'");
        }

        if (objArr.length < count)
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. Se necesita " +
                                               "un m\u00ednimo de " + count + " par\u00e1metros " +
                                               "para '" + methodname + "'");
    }

    /**
     * Accepts minCount to maxCount arguments inclusive, and a maxCount of -1 removes the upper
     * limit. For example, (1, 3) accepts 1 to 3 arguments and (2, -1) accepts 2 or more. A null
     * array passes only when minCount is 0.
     */
    public static void checkArgRange(String methodname,
                                     Object[] objArr,
                                     int minCount,
                                     int maxCount)
    {
        if (objArr == null)
        {
            if (minCount == 0)
                return;

            throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero " +
                                               "incorrecto de par\u00e1metros para '" +
                                               methodname + "'");
        }

        if (objArr.length < minCount)
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero " +
                                               "incorrecto de par\u00e1metros para '" +
                                               methodname + "'");

        if ((objArr.length > maxCount) &&
            (maxCount != -1))
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero " +
                                               "incorrecto de par\u00e1metros para '" +
                                               methodname + "'");
    }

    /**
     * Only the array itself is checked; null elements pass.
     */
    public static void checkArgsNotNull(String methodname,
                                        Object[] objArr)
    {
        if (objArr == null)
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. Faltan par\u00e1metros " +
                                               "para '" + methodname + "'");
    }

    /**
     * The element at index, or defaultValue when the array is null or empty, the index is
     * negative, or the index is past the end. A null element is returned as null.
     */
    public static Object getArgOrDefault(Object[] objArr,
                                         int index,
                                         Object defaultValue)
    {
        if ((objArr == null) || (objArr.length == 0) || (index < 0))
            return defaultValue;
        else if (objArr.length <= index)
            return defaultValue;

        try
        {
            return objArr[index];
        }
        catch (ClassCastException e)
        {
            return defaultValue;
        }
    }


    /**
     * Parses the element's toString() with StringUtils.parseBoolean. A null array, a short array
     * or a null element gives defaultValue.
     */
    public static boolean getBooleanArg(Object[] objArr,
                                        int index,
                                        boolean defaultValue)
    {
        if (objArr == null)
            return defaultValue;

        if (objArr.length <= index)
            return defaultValue;

        Object o = objArr[index];

        if (o == null)
            return defaultValue;

        return StringUtils.parseBoolean(o.toString(), defaultValue);
    }

    /**
     * Converts the element with NumberUtils.toInt, which receives defaultValue for values it
     * cannot convert.
     */
    public static int getIntArg(Object[] objArr,
                                int index,
                                int defaultValue)

    {
        if (objArr == null)
            return defaultValue;

        if (objArr.length <= index)
            return defaultValue;

        Object o = objArr[index];

        if (o == null)
            return defaultValue;

        return NumberUtils.toInt(o, defaultValue);
    }

    /**
     * Unlike getObjectArg, a null element is returned as null rather than replaced by the default.
     */
    public static Object getRawArg(Object[] objArr,
                                   int index,
                                   Object defaultValue)

    {
        if (objArr == null)
            return defaultValue;

        if (objArr.length <= index)
            return defaultValue;

        return objArr[index];
    }

    public static double getDoubleArg(Object[] objArr,
                                      int index,
                                      double defaultValue)

    {
        if (objArr == null)
            return defaultValue;

        if (objArr.length <= index)
            return defaultValue;

        Object o = objArr[index];

        if (o == null)
            return defaultValue;

        return NumberUtils.toDouble(o, defaultValue);
    }

    /**
     * Converts the element with NumberUtils.toFloat; a null or missing element gives defaultValue.
     */
    public static float getFloatArg(Object[] objArr,
                                    int index,
                                    float defaultValue)

    {
        if (objArr == null)
            return defaultValue;

        if (objArr.length <= index)
            return defaultValue;

        Object o = objArr[index];

        if (o == null)
            return defaultValue;

        return NumberUtils.toFloat(o, defaultValue);
    }


    /**
     * Returns the element as is, replacing only a null or missing one with defaultValue.
     */
    public static Object getObjectArg(Object[] objArr,
                                      int index,
                                      Object defaultValue)

    {
        if (objArr == null)
            return defaultValue;

        if (objArr.length <= index)
            return defaultValue;

        Object o = objArr[index];

        if (o == null)
            return defaultValue;

        return o;
    }

    /**
     * Parses through StringUtils.parseBooleanObject; the fallback is the Boolean defaultValue,
     * which may itself be null.
     */
    public static Boolean getBooleanObjArg(Object[] objArr,
                                           int index,
                                           Boolean defaultValue)

    {
        if (objArr == null)
            return defaultValue;

        if (objArr.length <= index)
            return defaultValue;

        Object o = objArr[index];

        if (o == null)
            return defaultValue;

        return StringUtils.parseBooleanObject(o.toString(), defaultValue);
    }

    /**
     * Reads every line and concatenates them without separators, so "a\nb" becomes "ab". The
     * stream is closed afterwards, and a null stream gives an empty builder.
     */
    public static StringBuilder readStreamLines(java.io.InputStream is)
            throws java.io.IOException
    {

        if (is == null)
            return new java.lang.StringBuilder();

        InputStreamReader inp = null;
        java.io.BufferedReader reader = null;

        try
        {
            inp = new InputStreamReader(is);
            reader = new BufferedReader(inp);
            StringBuilder sb = new StringBuilder();

            for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine())
                sb.append(sLine);

            return sb;
        }
        finally
        {
            Utils.closeAll(reader, inp, is);
        }
    }

    /**
     * Appends each line followed by '\n', so a final line without a newline gains one. Lines are
     * decoded with charset, and the input stream is closed at the end.
     */
    public static StringBuilder readStreamText(InputStream input,
                                               String charset)
            throws IOException
    {
        BufferedReader reader = null;
        InputStreamReader inp = null;
        StringBuilder text = new StringBuilder();

        try
        {
            inp = new InputStreamReader(input, charset);
            reader = new BufferedReader(inp);

            for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine())
                text.append(sLine).append('\n');
        }
        finally
        {
            Utils.closeAll(reader, inp, input);
        }

        return text;
    }

    /**
     * File version of readStreamText: lines are decoded with charset and each one ends with '\n'.
     */
    public static StringBuilder readFileText(File input,
                                             String charset)
            throws IOException
    {
        BufferedReader reader = null;
        InputStreamReader inp = null;
        FileInputStream is = null;

        try
        {
            StringBuilder text = new StringBuilder();

            is = new FileInputStream(input);
            inp = new InputStreamReader(is, charset);
            reader = new BufferedReader(inp);

            for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine())
                text.append(sLine).append('\n');

            return text;
        }
        finally
        {
            Utils.closeAll(reader, inp, is);
        }
    }

    /**
     * Reads the process's stdout to its end through readStreamLines, so line breaks are dropped.
     * It blocks until the process closes its output.
     */
    public static StringBuilder readStdOutput(java.lang.Process p)
            throws java.io.IOException
    {
        java.io.InputStream is = p.getInputStream();

        try
        {
            return readStreamLines(is);
        }
        finally
        {
            Utils.closeQuietly(is);
        }
    }

    /**
     * Reads the process's stderr the same way, with line breaks dropped.
     */
    public static StringBuilder readErrorOutput(java.lang.Process p)
            throws java.io.IOException
    {

        java.io.InputStream is = p.getErrorStream();

        try
        {
            return readStreamLines(is);
        }
        finally
        {
            Utils.closeQuietly(is);
        }
    }

    /**
     * Throws NullPointerException when the service is missing or has another type.
     */
    public static KeyguardManager getKeyguardManager(Context context)
    {
        Object obj = context.getSystemService(Context.KEYGUARD_SERVICE);

        if (obj == null)
            throw new NullPointerException("Cannot obtain KeyguardManager service instance");

        if (!(obj instanceof KeyguardManager))
            throw new NullPointerException("Returned service is not an instance of KeyguardManager");

        return (KeyguardManager) obj;
    }

    /**
     * The text printStackTrace produces, including every "Caused by" section.
     */
    public static String getStackTraceString(java.lang.Throwable t)
    {
        java.io.StringWriter sw = null;
        java.io.PrintWriter pw = null;

        try
        {
            sw = new java.io.StringWriter();
            pw = new java.io.PrintWriter(sw);
            t.printStackTrace(pw);
            return sw.toString();
        }
        finally
        {
            closeAll(pw, sw);
        }
    }

    /**
     * Builds a trace by hand. It starts with a newline, then writes the class, message and "at
     * Class.method(File:line)" lines for t and, under "Caused by:", for each cause. A throwable
     * whose stack is empty contributes no lines, but its causes are still written. A null
     * throwable gives "".
     */
    public static String stackTraceToString(Throwable t)
    {
        if (t == null)
            return "";

        StringWriter sw = new StringWriter();
        sw.write('\n');
        StackTraceElement[] elements = t.getStackTrace();

        if ((elements != null) && (elements.length > 0))
        {
            sw.write(String.valueOf(t.getClass()) + ": " + t.getMessage());
            sw.write('\n');

            for (StackTraceElement element : elements)
            {
                sw.write("    at " + element.getClassName() + "." + element.getMethodName());
                sw.write("(" + element.getFileName() + ":" + element.getLineNumber() + ")");
                sw.write('\n');
            }
        }

        // Follows getCause until it returns null.
        Throwable innerException = t.getCause();

        while (innerException != null)
        {
            elements = innerException.getStackTrace();

            if ((elements != null) && (elements.length > 0))
            {
                sw.write("Caused by:");
                sw.write('\n');
                sw.write(String.valueOf(innerException.getClass()) + ": " + innerException.getMessage());
                sw.write('\n');

                for (StackTraceElement element : elements)
                {
                    sw.write("    at " + element.getClassName() + "." + element.getMethodName());
                    sw.write("(" + element.getFileName() + ":" + element.getLineNumber() + ")");
                    sw.write('\n');
                }
            }

            innerException = innerException.getCause();
        }

        return sw.toString();
    }

    /**
     * Gives "SimpleName(): message", or just the simple name when the message is empty;
     * IOException("disk full") becomes "IOException(): disk full".
     */
    public static String getExceptionSummary(Throwable e)
    {
        if (e == null)
            return "";

        String sClassName = e.getClass().getSimpleName();
        String sMessage = e.getMessage();

        if (!TextUtils.isEmpty(sMessage))
            return sClassName + "(): " + sMessage;

        return sClassName;
    }

    /**
     * Turns every backslash into '/' and optionally lower-cases the result, so "A\\B.txt" with
     * toLowerCase true becomes "a/b.txt". The recursion ends after one step, since no backslash
     * remains.
     */
    public static String normalizePath(String sPath, boolean toLowerCase)
    {
        if (sPath == null)
            throw new NullPointerException("fixPath(): Empty path parameter");

        int pos = sPath.indexOf("\\");

        if (pos >= 0)
            return normalizePath(sPath.replace("\\", "/"), toLowerCase);

        return (toLowerCase) ? sPath.toLowerCase() : sPath;
    }

    /**
     * The joined path from getFileIfExists when it names an existing regular file, otherwise null.
     */
    public static File getExistingFile(Object... elements)
    {
        File tempFile = getFileIfExists(elements);

        if (tempFile == null)
            return null;

        if (!tempFile.isFile())
            return null;

        return tempFile;
    }

    /**
     * Mode 1 (files) with lower-casing on.
     */
    public static String buildPathDefault(String sAppName, String sExecutionPath, String sValue)
    {
        return buildPathInternal(sAppName, sExecutionPath, sValue, true, 1);
    }

    /**
     * Mode 1 (files) with the caller's lower-casing choice.
     */
    public static String buildPathNoCreate(String sAppName, String sExecutionPath, String sValue, boolean lowerCase)
    {
        return buildPathInternal(sAppName, sExecutionPath, sValue, lowerCase, 1);
    }

    /**
     * Lower-casing on, with the caller's mode.
     */
    public static String buildPathWithMode(String sAppName, String sExecutionPath, String sValue, int mode)
    {
        return buildPathInternal(sAppName, sExecutionPath, sValue, true, mode);
    }

    /**
     * Resolves against the process-wide context from getAppContext.
     */
    public static String buildPathInternal(String sAppName,
                                           String sExecutionPath,
                                           String sValue,
                                           boolean lowerCase,
                                           int mode)
    {
        final Context appContext = getAppContext();
        return resolvePath(appContext, sAppName, sExecutionPath, sValue, lowerCase, mode);
    }

    /**
     * Maps a value to a full path. http(s) URLs return unchanged and an empty value returns null.
     * Backslashes become '/', and legacy "/rw/xone" prefixes map to the app placeholder. After
     * that, "##APP##…" resolves under the execution path, "##FILESPATH##…" under
     * FileUtils.getFilesPath, a bare relative name under the folder chosen by mode, and "./",
     * "../" or absolute paths are appended to the execution path.
     */
    public static String resolvePath(Context context, String sAppName, String sExecutionPath,
                                     String sValue, boolean lowerCase, int mode)
    // We allow that, as a parameter, the string comes with some unixisms like ./ or ../, which
    // represent relative paths
    {
        if (TextUtils.isEmpty(sValue))
            return null;

        String strTemp = sValue.toLowerCase();

        if (strTemp.startsWith("http://") || strTemp.startsWith("https://"))
            return sValue;

        String originalPath = normalizePath(sValue, lowerCase);
        // With lowerCase on, the path was already lower-cased above, so the placeholders are
        // matched in lower case too.
        String filesPathConst = (lowerCase) ? "##filespath##" : "##FILESPATH##";
        String appFolder = (lowerCase) ? "##app##" : "##APP##";

        // A slash before the app placeholder is dropped, so "/##APP##/x" and "##APP##/x" resolve
        // alike.
        if (originalPath.startsWith("/" + appFolder))
            originalPath = originalPath.replace("/" + appFolder, appFolder);

        // The longer prefix is tested first: "/rw/xone/iconos/a.png" becomes
        // "##APP##/icons/a.png", and "/rw/xone/a.txt" becomes "##APP##/a.txt".
        if (originalPath.startsWith("/rw/xone/iconos"))
            originalPath = originalPath.replace("/rw/xone/iconos", appFolder + "/icons");
        else if (originalPath.startsWith("/rw/xone"))
            originalPath = originalPath.replace("/rw/xone", appFolder);

        String separator = File.separator;

        // Guarantees a trailing separator before the combinePath calls below.
        if (!sExecutionPath.endsWith(separator))
            sExecutionPath += separator;

        if (originalPath.startsWith(appFolder))
        {
            // replace swaps every occurrence of the placeholder, so "##APP##/img/x.png" becomes
            // "./img/x.png", joined to the execution path.
            String clearPath = originalPath.replace(appFolder, ".");
            String totalPath = FileUtils.combinePath(sExecutionPath, clearPath);

            return totalPath;
        }
        else if (originalPath.startsWith(filesPathConst))
        {
            // The files-path placeholder becomes ".", and the remainder is resolved inside the
            // app's files folder through FileUtils.getFilesPath.
            String clearPath = originalPath.replace(filesPathConst, ".");
            String totalPath = FileUtils.getFilesPath(context, sAppName, clearPath);

            return totalPath;
        }
        else if (!originalPath.startsWith("./") &&
                 !originalPath.startsWith("/") &&
                 !originalPath.startsWith("../"))
        // Relative paths
        {
            // For bare names, mode picks the folder: 2 is icons (without doubling an existing
            // "icons/" prefix), 1 is files, 3 fonts, 4 bd and 5 certificates. Any other mode falls
            // back to files; for example, mode 3 with "arial.ttf" gives <exec>/fonts/arial.ttf.
            if (mode == 2)
            // Icons directory
            {
                if (originalPath.startsWith("icons/"))
                    return FileUtils.combinePath(sExecutionPath, originalPath);

                return FileUtils.combinePath(sExecutionPath, "icons/" + originalPath);
            }
            else if (mode == 1)
                return FileUtils.getFilesPath(context, sAppName, originalPath);
            else if (mode == 3) // fonts
                return FileUtils.combinePath(sExecutionPath, "fonts/" + originalPath);
            else if (mode == 4) // db
                return FileUtils.combinePath(sExecutionPath, "bd/" + originalPath);
            else if (mode == 5) // certificates
                return FileUtils.combinePath(sExecutionPath, "certificates/" + originalPath);

            return FileUtils.getFilesPath(context, sAppName, originalPath);
        }
        else
            return FileUtils.combinePath(sExecutionPath, originalPath);
    }

    /**
     * Requires a non-empty execution path and runs the search without the icon fallbacks; a
     * missing file throws NullPointerException.
     */
    public static File getFileFromExecutionPath(String sAppName, String sExecutionPath,
                                                String sValue)
    {
        if (TextUtils.isEmpty(sExecutionPath))
            throw new IllegalArgumentException("getFileFromAllDirectories(): sExecutionPath == null");

        return getFileFromAllDirectoriesWithPath(sAppName, new File(sExecutionPath), sValue, false);
    }

    /**
     * The same search with optional icon fallbacks, but every failure, including a bad argument,
     * gives null.
     */
    public static File getFileSafeFromExecutionPath(String sAppName, String sExecutionPath,
                                                String sValue, boolean returnDefaultPath)
    {
        try
        {
            if (TextUtils.isEmpty(sExecutionPath))
                throw new IllegalArgumentException("getFileFromAllDirectoriesSafe(): sExecutionPath == null");

            return getFileFromAllDirectoriesWithPath(sAppName, new File(sExecutionPath), sValue, returnDefaultPath);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the first existing regular file among <exec>/files/<value>, then
     * <exec>/icons/<value> when returnDefaultPath is set, then the mode-1 resolved path, and then
     * the mode-2 (icons) resolved path when returnDefaultPath is set. Arguments are validated
     * first and the first bad one raises IllegalArgumentException; finding nothing throws
     * NullPointerException.
     */
    public static File getFileFromAllDirectoriesWithPath(String sAppName, File execPath, String sValue, boolean returnDefaultPath)
            throws IllegalArgumentException
    {
        File tempFile;

        if (TextUtils.isEmpty(sAppName))
            throw new IllegalArgumentException("getFileFromAllDirectories(): sAppName == null");

        if (execPath == null)
            throw new IllegalArgumentException("getFileFromAllDirectories(): sExecutionPath == null");

        if (TextUtils.isEmpty(sValue))
            throw new IllegalArgumentException("getFileFromAllDirectories(): sValue == null");

        if (!execPath.exists())
            throw new IllegalArgumentException("getFileFromAllDirectories(): Execution path does not exist");

        if (!execPath.isDirectory())
            throw new IllegalArgumentException("getFileFromAllDirectories(): Execution path is not a directory");

        // Every occurrence of "##APP##" is replaced by the execution directory's absolute path
        // before the probes.
        if (sValue.startsWith("##APP##"))
            sValue = sValue.replace("##APP##", execPath.getAbsolutePath());

        // First of all, allow absolute paths
        tempFile = getExistingFile(execPath, "files", sValue);

        if (tempFile != null)
            return tempFile;

        if (returnDefaultPath)
        {
            // Try to read icon from desktop launchers
            tempFile = getExistingFile(execPath, "icons", sValue);

            if (tempFile != null)
                return tempFile;
        }

        // lowerCase false keeps the caller's spelling, which matters on case-sensitive file
        // systems.
        String sPath = buildPathInternal(sAppName, execPath.getAbsolutePath(), sValue, false, 1);
        tempFile = getExistingFile(sPath);

        if (tempFile != null)
            return tempFile;

        if (returnDefaultPath)
        {
            // File was not found on the files folder, perhaps is an icon
            sPath = buildPathInternal(sAppName, execPath.getAbsolutePath(), sValue, false, 2);

            tempFile = getExistingFile(sPath);

            if (tempFile != null)
                return tempFile;
        }

        throw new NullPointerException("getFileFromAllDirectories(): Cannot find file " + sValue);
    }

    /**
     * The path counterpart, without the icon probes. It returns an existing file's absolute path,
     * or else the mode-1 resolved path even when nothing exists there, so callers can create the
     * file. It does not expand "##APP##" first.
     */
    public static String getPathFromAllDirectoriesWithPath(String sAppName, File execPath, String sValue)
            throws IllegalArgumentException
    {
        File tempFile;

        if (TextUtils.isEmpty(sAppName))
            throw new IllegalArgumentException("getPathFromAllDirectories(): sAppName == null");

        if (execPath == null)
            throw new IllegalArgumentException("getPathFromAllDirectories(): sExecutionPath == null");

        if (TextUtils.isEmpty(sValue))
            throw new IllegalArgumentException("getPathFromAllDirectories(): sValue == null");

        if (!execPath.exists())
            throw new IllegalArgumentException("getPathFromAllDirectories(): Execution path does not exist");

        if (!execPath.isDirectory())
            throw new IllegalArgumentException("getPathFromAllDirectories(): Execution path is not a directory");

        // First of all, allow absolute paths
        tempFile = getExistingFile(execPath, "files", sValue);

        if (tempFile != null)
            return tempFile.getAbsolutePath();

        String sPath = buildPathInternal(sAppName, execPath.getAbsolutePath(), sValue, false, 1);
        tempFile = getExistingFile(sPath);

        if (tempFile != null)
            return tempFile.getAbsolutePath();
        else
            return sPath;
    }

    /**
     * Requires a non-empty execution path, then delegates to getPathFromAllDirectoriesWithPath.
     */
    public static String getPathFromExecutionPath(String sAppName, String sExecutionPath,
                                                  String sValue)
    {
        if (TextUtils.isEmpty(sExecutionPath))
            throw new IllegalArgumentException("getPathFromAllDirectories(): sExecutionPath == null");

        return getPathFromAllDirectoriesWithPath(sAppName, new File(sExecutionPath), sValue);

    }

    /**
     * Requires a non-empty execution path; returnImages enables the icon probes.
     */
    public static File getDirectoryFromExecutionPath(String sAppName, String sExecutionPath, String sValue, boolean returnImages)
    {
        if (TextUtils.isEmpty(sExecutionPath))
            throw new IllegalArgumentException("getDirectoryFromAllDirectories(): sExecutionPath == null");

        return getDirectoryFromAllDirectoriesWithPath(sAppName, new File(sExecutionPath), sValue, returnImages);
    }

    /**
     * Directory counterpart of getFileFromAllDirectoriesWithPath: the probe order is the same, but
     * only existing directories are accepted.
     */
    public static File getDirectoryFromAllDirectoriesWithPath(String sAppName, File execPath, String sValue,
                                                       boolean returnImages) throws IllegalArgumentException
    {
        File tempFile;

        if (TextUtils.isEmpty(sAppName))
            throw new IllegalArgumentException("getDirectoryFromAllDirectories(): sAppName == null");

        if (execPath == null)
            throw new IllegalArgumentException("getDirectoryFromAllDirectories(): sExecutionPath == null");

        if (TextUtils.isEmpty(sValue))
            throw new IllegalArgumentException("getDirectoryFromAllDirectories(): sValue == null");

        if (!execPath.exists())
            throw new IllegalArgumentException("getDirectoryFromAllDirectories(): Execution path does not exist");

        if (!execPath.isDirectory())
            throw new IllegalArgumentException("getDirectoryFromAllDirectories(): Execution path is not a directory");

        if (sValue.startsWith("##APP##"))
            sValue = sValue.replace("##APP##", execPath.getAbsolutePath());

        // First of all, allow absolute paths
        tempFile = getDirectoryIfExists(execPath, "files", sValue);

        if (tempFile != null)
            return tempFile;

        if (returnImages)
        {
            //Try to read icon from desktop launchers
            tempFile = getDirectoryIfExists(execPath, "icons", sValue);

            if (tempFile != null)
                return tempFile;
        }

        String sPath = buildPathInternal(sAppName, execPath.getAbsolutePath(), sValue, false, 1);
        tempFile = getDirectoryIfExists(sPath);

        if (tempFile != null)
            return tempFile;

        if (returnImages)
        {
            // File was not found on the files folder, perhaps is an icon
            sPath = buildPathInternal(sAppName, execPath.getAbsolutePath(), sValue, false, 2);

            tempFile = getDirectoryIfExists(sPath);

            if (tempFile != null)
                return tempFile;
        }

        throw new NullPointerException("getDirectoryFromAllDirectories(): Cannot find file " + sValue);
    }

    // Folder types: 1 files, 2 icons, 3 fonts, 4 db
    public static String getResourcePath(String sAppName, String sExecutionPath, String sValue)
    {
        // Returns the absolute path of the first existing candidate among the files (1), fonts
        // (3), db (4) and icons (2) resolutions, in that order; http(s) URLs pass through. When
        // none exists, FileNotFoundException is thrown unchecked, naming the last candidate tried.
        if (!TextUtils.isEmpty(sValue))
        {
            String lowerPath = sValue.toLowerCase();

            if (lowerPath.startsWith("http://") || lowerPath.startsWith("https://"))
                return sValue;
        }

        // lowerCase false keeps the value's case when building each candidate.
        File tempFile = getFileFromPaths(sAppName, sExecutionPath, sValue, false, 1);

        if (tempFile.exists())
            return tempFile.getAbsolutePath();

        // try fonts

        tempFile = getFileFromPaths(sAppName, sExecutionPath, sValue, false, 3);

        if (tempFile.exists())
            return tempFile.getAbsolutePath();

        // try db

        tempFile = getFileFromPaths(sAppName, sExecutionPath, sValue, false, 4);

        if (tempFile.exists())
            return tempFile.getAbsolutePath();

        //	try icon
        tempFile = getFileFromPaths(sAppName, sExecutionPath, sValue, false, 2);

        if (tempFile.exists())
            return tempFile.getAbsolutePath();

        throw sneakyThrow(new FileNotFoundException("File " + tempFile.getName() + " not found on any resource directory"));
    }

    /**
     * Checks this app's own package name.
     */
    public static boolean isIgnoringBatteryOptimizations(final Context context)
    {
        final Context appContext = context.getApplicationContext();
        return isIgnoringBattery(appContext, appContext.getPackageName());
    }

    /**
     * Below API 23 there are no battery-optimisation exemptions to check, so the answer is true;
     * above that PowerManager is asked for pkgName.
     */
    public static boolean isIgnoringBattery(final Context context, final String pkgName)
    {
        final Context appContext = context.getApplicationContext();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        PowerManager powerManager = getPowerManager(appContext);

        return powerManager.isIgnoringBatteryOptimizations(pkgName);
    }

    /**
     * Throws NullPointerException when the service is missing or has another type.
     */
    public static PowerManager getPowerManager(Context context)
    {
        Object obj = getSystemServiceOf(context, Context.POWER_SERVICE);

        if (!(obj instanceof PowerManager))
            throw new NullPointerException("Cannot obtain PowerManager instance");

        return (PowerManager) obj;
    }

    /**
     * The app name saved under "appname" in lastexecuted.ini, or "".
     */
    public static String getAppName(Context context)
    {
        return getLastExecutedValue(context, "appname", "");
    }

    /**
     * A null array and null entries are skipped; each bitmap goes through recycleBitmap.
     */
    public static void recycleBitmaps(final Bitmap... bmps)
    {
        if (bmps == null)
            return;

        for (Bitmap b : bmps)
        {
            if (b == null)
                continue;

            recycleBitmap(b);
        }
    }

    /**
     * A bitmap that is already recycled is left alone, and exceptions are only printed.
     */
    public static void recycleBitmap(final Bitmap b)
    {
        if (b == null)
            return;

        try
        {
            if (b.isRecycled())
                return;

            b.recycle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The data directory path from the ApplicationInfo of the given context.
     */
    public static String getDataDir(final Context context)
    {
        final ApplicationInfo aInfo = context.getApplicationInfo();
        return aInfo.dataDir;
    }

    /**
     * Pins a launcher shortcut for a sub-app that lives in <dataDir>/app_<name>. The icon falls
     * back to that folder's icon.png, and the label to Caption from its app.ini and then to the
     * app name. It returns false only when no icon file exists; from API 26 it uses
     * ShortcutManager.requestPinShortcut, and earlier releases get the INSTALL_SHORTCUT broadcast.
     */
    public static boolean createAppShortcut(final Context context,
                                            final String sAppName,
                                            final String caption,
                                            final File icon,
                                            final boolean preventDuplicate,
                                            final Bundle extractedParams)
    {
        try
        {
            final PackageManager manager = context.getPackageManager();
            final String packageName = context.getPackageName();

            final PackageInfo pInfo = manager.getPackageInfo(packageName, 0);
            // The sub-app folder is the data directory plus "/app_" plus the app name.
            final File dataDirectory = new File(pInfo.applicationInfo.dataDir,
                                                "/app_" + sAppName);
            File tempIcon = icon;

            if ((tempIcon == null) ||
                !tempIcon.exists() ||
                !tempIcon.isFile())
                tempIcon = new File(dataDirectory, "/icon.png");

            String label = caption;

            if (TextUtils.isEmpty(label))
            {
                label = Utils.getIniValueFromDir(dataDirectory.getAbsolutePath(),
                                                 "app.ini",
                                                 "Caption");

                if (TextUtils.isEmpty(label))
                    label = sAppName;
            }

            if (tempIcon.exists() &&
                tempIcon.isFile())
            {
                // loadScaledIcon resizes the icon to the launcher size for the screen density.
                final Bitmap scaledBmp = loadScaledIcon(context, tempIcon);

                Intent homeIntent = buildLauncherIntent(context, packageName, sAppName);
                homeIntent.putExtras(extractedParams);

                final int sdkLevel = Build.VERSION.SDK_INT;

                if (sdkLevel >= Build.VERSION_CODES.O)
                {
                    final ShortcutManager shortcutManager = (ShortcutManager) getSystemServiceOf(context,
                                                                                                 Context.SHORTCUT_SERVICE);

                    // The shortcut id is the app name, so pinning again with the same name refers
                    // to the same shortcut.
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, sAppName);
                    builder.setIntent(homeIntent);
                    builder.setShortLabel(label);
                    if (scaledBmp != null)
                        builder.setIcon(Icon.createWithBitmap(scaledBmp));
                    // requestPinShortcut only asks the launcher, which may prompt the user; the
                    // method returns true once the request is sent.
                    shortcutManager.requestPinShortcut(builder.build(), null);
                }
                else
                {
                    // Instruct the launcher to add the shortcut
                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBmp);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, homeIntent);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);

                    // The "duplicate" extra set to false asks older launchers not to add a second
                    // icon.
                    if (preventDuplicate)
                        intent.putExtra("duplicate", false);
                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    context.sendBroadcast(intent);
                }

                return true;
            }

            return false;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // NameNotFoundException for this app's own package leaves unchecked.
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends the legacy UNINSTALL_SHORTCUT broadcast with the same launch intent and label as
     * creation. The label is therefore derived the same way: the caption, then Caption from
     * app.ini, then the app name. It returns true once the broadcast is sent.
     */
    public static boolean removeShortcut(final Context context,
                                         final String sAppName,
                                         final String caption)
    {
        try
        {
            final String packageName = context.getPackageName();
            String label = caption;

            if (TextUtils.isEmpty(label))
            {
                final PackageManager manager = context.getPackageManager();
                final PackageInfo pInfo = manager.getPackageInfo(packageName,
                                                                 0);
                final File dataDirectory = new File(pInfo.applicationInfo.dataDir,
                                                    "/app_" + sAppName);

                label = Utils.getIniValueFromDir(dataDirectory.getAbsolutePath(),
                                                 "app.ini",
                                                 "Caption");

                if (TextUtils.isEmpty(label))
                    label = sAppName;
            }

            Intent homeIntent = buildLauncherIntent(context, packageName, sAppName);

            // Instruct the launcher to remove the shortcut
            final Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, homeIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            context.sendBroadcast(intent);

            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Prepares a user-typed date for SQL. The value is SQL-escaped and unquoted; for field types
     * containing "##F", it is parsed with the locale date format and returned as a quoted
     * year-first literal. "##FFVAL##" sets 00:00:00 and "##FTVAL##" sets 23:59:59; other types
     * return the escaped text unquoted.
     */
    public static CharSequence formatSqlDate(final Context context,
                                             final CharSequence input,
                                             final String fieldType)
    {
        CharSequence sql = input;

        try
        {
            if (!TextUtils.isEmpty(sql))
                sql = stripQuotes(DatabaseUtils.sqlEscapeString(sql.toString()));

            if (fieldType.contains("##F"))
            {
                Calendar cal = Calendar.getInstance();
                Date date = DateFormat.getDateFormat(context).parse(sql.toString());
                cal.setTime(date);

                if (fieldType.equals("##FFVAL##"))
                {
                    cal.set(Calendar.AM_PM, Calendar.AM);
                    // The time suffix is appended to the text so that guessDatePattern below finds
                    // a time part and adds HH:mm:ss to the output pattern.
                    sql = sql + " 00:00:00";
                    // With AM_PM set to AM, HOUR 0 means midnight.
                    cal.set(Calendar.HOUR, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                }
                else if (fieldType.equals("##FTVAL##"))
                {
                    sql = sql + " 23:59:59";
                    cal.set(Calendar.AM_PM, Calendar.PM);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                }

                // Slashes become dashes, so the output always uses '-', as in 2024-03-05 00:00:00.
                String temp = sql.toString().replace("/", "-");
                String strFormat = guessDatePattern(temp);
                SimpleDateFormat sdf = new SimpleDateFormat(strFormat);

                // The result is wrapped in single quotes, for example '2024-03-05 23:59:59'.
                return "'" + sdf.format(cal.getTime()) + "'";
            }

            return sql;
        }
        catch (ParseException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Replaces URL-significant characters with fixed tokens: space becomes "_", "?" becomes "$",
     * "=" becomes "$$" and "&" becomes "$_". The order matters; "a=b&c d?" ends up as
     * "a$$b$_c_d$".
     */
    public static String encodeUrlParam(String input)
    {
        String encoded = input.replace(" ", "_");
        encoded = encoded.replace("?", "$");
        encoded = encoded.replace("=", "$$");
        encoded = encoded.replace("&", "$_");

        return encoded;
    }

    /**
     * The lower-cased text after the last '.', or "" when there is none; "archive.tar.GZ" gives
     * "gz".
     */
    public static String getExtension(final String path)
    {
        if (TextUtils.isEmpty(path))
            return "";

        int pos = path.lastIndexOf(".");

        if (pos < 0)
            return "";

        return path.substring(pos + 1).toLowerCase();
    }

    /**
     * The extension of the file's absolute path, or "" for a null file.
     */
    public static String getFileExtensionOf(final File file)
    {
        if (file == null)
            return "";

        return getExtension(file.getAbsolutePath());
    }

    /**
     * A HashSet, so order is lost and duplicates collapse; null or empty input gives an empty set.
     */
    public static Set toSet(String... objArr)
    {
        if ((objArr == null) || (objArr.length == 0))
            return new HashSet();

        Set set = new HashSet(objArr.length);
        Collections.addAll(set, objArr);

        return set;
    }

    /**
     * True when any character belongs to the Arabic Unicode block; parseDate uses it to decide
     * whether to keep the right-to-left mark.
     */
    public static boolean containsArabic(String text)
    {
        char[] chars = text.toCharArray();

        for (char s : chars)
        {
            if (Character.UnicodeBlock.of(s) == Character.UnicodeBlock.ARABIC)
                return true;
        }

        return false;
    }

    /**
     * Upper-case letters drawn with SecureRandom.
     */
    public static String randomAlphabetic(int digits)
    {
        Random random = new SecureRandom();
        StringBuilder builder = new StringBuilder(digits);

        String alphabetChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        for (int i = 0; i < digits; ++i)
            builder.append(alphabetChars.charAt(random.nextInt(alphabetChars.length())));

        return builder.toString();
    }

    /**
     * Two upper-case hex digits per byte; {0x0F, (byte) 0xA0} gives "0FA0".
     */
    public static String bytesToHexString(byte[] bArray)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bArray)
        {
            sb.append(hexDigits[(b & 0xFF) >>> 4]);
            sb.append(hexDigits[b & 0x0F]);
        }

        return sb.toString();
    }

    /**
     * From API 22 isDeviceLocked is used; earlier releases fall back to isKeyguardLocked.
     */
    public static boolean isDeviceLocked(Context context)
    {
        KeyguardManager keyguardManager = getKeyguardManager(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            return keyguardManager.isDeviceLocked();
        else
            return keyguardManager.isKeyguardLocked();
    }

    /**
     * The buffer is sized by available() and filled with one read call.
     */
    public static byte[] readAvailableBytes(InputStream stream)
            throws IOException
    {
        byte[] buffer = new byte[stream.available()];

        if (stream.read(buffer) == -1)
            throw new IOException("EOF reached while trying to read the whole input stream");

        return buffer;
    }

    /**
     * Parses the URL text and downloads to the given path through downloadFile.
     */
    public static void downloadFromUrl(String sUrlParameter, String sFilePath)
    {
        File destFile = new File(sFilePath);

        Uri uri = Uri.parse(sUrlParameter);

        downloadFile(uri, destFile);
    }

    /**
     * Converts the URL to a Uri through its string form and downloads through downloadFile.
     */
    public static void downloadFromUrlObject(URL sUrlParameter, String sFilePath)
    {
        File destFile = new File(sFilePath);
        Uri uri = Uri.parse(sUrlParameter.toString());

        downloadFile(uri, destFile);
    }

    /**
     * Downloads through HttpClient and blocks the calling thread until the transfer ends. It
     * creates missing parent folders, accepts only http(s) URLs, waits for the future, polls the
     * callback every 100 ms and finally checks that a regular file exists.
     */
    public static void downloadFile(Uri uri, File destFile)
    {
        try
        {
            File parentFile = destFile.getParentFile();

            if (parentFile != null)
            {
                if (!parentFile.exists())
                {
                    boolean createOk = parentFile.mkdirs();

                    if (!createOk)
                        throw new IOException("Download failed! Cannot create parent folder " + parentFile.getAbsolutePath());
                }
            }

            String urlString = uri.toString();

            if (!urlString.startsWith("http://") && !urlString.startsWith("https://"))
                throw new IllegalArgumentException("Invalid URL");

            Utils.logMessage("XOneAndroidFramework", "Downloading file " + urlString + " to " + destFile.getAbsolutePath() + "...");

            HttpRequest request = new HttpRequest(uri);
            // A 15-second timeout on the request.
            request.setTimeout(15000);

            DownloadCallback callback = new DownloadCallback();

            Future future = HttpClient.getInstance().downloadFile(request, destFile, callback);

            File downloadedFile;

            try
            {
                downloadedFile = (File) future.get();
            }
            catch (ExecutionException e)
            {
                // ExceptionWrapper.unwrap turns the ExecutionException into the download's own
                // failure.
                throw ExceptionWrapper.unwrap(e);
            }

            // Returns only after both the future and the callback report completion.
            while (!callback.isFinished())
                Thread.sleep(100);

            if (downloadedFile == null)
                throw new NullPointerException("Download failed, file == null");
            else if (!downloadedFile.exists())
                throw new IOException("Download failed, file doesn't exist");
            else if (!downloadedFile.isFile())
                throw new NullPointerException("Download failed, path " + downloadedFile.getAbsolutePath() + " is not a file");

            Utils.logMessage("XOneAndroidFramework", "Download OK!");
        }
        catch (IOException | InterruptedException e)
        {
            // IOException and InterruptedException leave unchecked.
            throw sneakyThrow(e);
        }
    }

    /**
     * Compresses into memory. The first closeQuietly finishes the gzip stream and writes its
     * trailer before toByteArray reads the buffer.
     */
    public static byte[] gzip(byte[] uncompressed)
            throws IOException
    {
        GZIPOutputStream gzipOut = null;
        ByteArrayOutputStream baos = null;

        try
        {
            baos = new ByteArrayOutputStream();
            gzipOut = new GZIPOutputStream(baos);
            gzipOut.write(uncompressed);

            Utils.closeQuietly(gzipOut);

            return baos.toByteArray();
        }
        finally
        {
            Utils.closeAll(gzipOut, baos);
        }
    }

    /**
     * Uncompresses a gzip-compressed byte array.
     */
    public static byte[] gunzip(byte[] compressed)
            throws IOException
    {
        ByteArrayInputStream bais = null;
        InputStream gzipIn = null;
        ByteArrayOutputStream baos = null;

        try
        {
            bais = new ByteArrayInputStream(compressed);
            gzipIn = new GZIPInputStream(bais);
            baos = new ByteArrayOutputStream();

            byte[] size = new byte[1024];
            int sizeLength;

            // Copies in 1 KB steps until the gzip stream ends; a corrupt stream raises
            // IOException.
            while ((sizeLength = gzipIn.read(size)) != -1)
                baos.write(size, 0, sizeLength);

            return baos.toByteArray();
        }
        finally
        {
            Utils.closeAll(gzipIn, bais, baos);
        }
    }

    /**
     * Compresses a byte array using zlib.
     */
    public static byte[] deflate(byte[] uncompressed)
            throws IOException
    {
        if (uncompressed == null)
            throw new IllegalArgumentException("Input buffer must not be null");

        DeflaterOutputStream object = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try
        {
            byteArrayOutputStream = new ByteArrayOutputStream();

            object = new DeflaterOutputStream(byteArrayOutputStream);
            object.write(uncompressed);

            // This call is necessary for Deflater to deflate() the entire
            // remaining stream
            object.close();

            return byteArrayOutputStream.toByteArray();
        }
        finally
        {
            Utils.closeAll(object, byteArrayOutputStream);
        }
    }

    /**
     * Tries to determine if a byte array is zlib-compressed and if so, uncompresses it.
     * If no compression is detected, or the array is smaller than two bytes, the passed
     * in byte array is returned without modification.
     */
    public static byte[] unzipBytesIfNeeded(byte[] input)
            throws IOException
    {
        if (input == null)
            throw new IllegalArgumentException("Input buffer must not be null");

        if (input.length < 2)
            return input;

        // A zlib stream starts with 0x78 followed by one of the four second bytes tested below;
        // only those pairs are inflated.
        if (input[0] == (byte) 0x78)
        {
            // Check if this is zlib compression
            if ((input[1] == (byte) 0x01) ||
                (input[1] == (byte) 0x5e) ||
                (input[1] == (byte) 0x9c) ||
                (input[1] == (byte) 0xda))
            {
                InputStream inputStream = null;
                ByteArrayInputStream byteArrayInputStream = null;

                try
                {
                    byteArrayInputStream = new ByteArrayInputStream(input);

                    inputStream = new InflaterInputStream(byteArrayInputStream);

                    // readAllBytes inflates the whole payload; malformed data throws an
                    // IOException.
                    return readAllBytes(inputStream);
                }
                finally
                {
                    closeAll(inputStream, byteArrayInputStream);
                }
            }
        }

        return input;
    }

    /**
     * Reads in 16 KB chunks until -1. The input stream is not closed here.
     */
    public static byte[] readAllBytes(InputStream inputStream)
            throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            byte[] container = new byte[16384];

            while (true)
            {
                int len = inputStream.read(container, 0, 16384);

                if (len == -1)
                    return baos.toByteArray();

                baos.write(container, 0, len);
            }
        }
        finally
        {
            closeQuietly(baos);
        }
    }

    /**
     * File.renameTo reports failure only as false, which is turned here into an IOException naming
     * both paths.
     */
    public static void renameFile(final File source,
                                  final File targetFilePath)
            throws IOException
    {
        if (source == null)
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (targetFilePath == null)
            throw new IllegalArgumentException("Error, empty target path parameter");

        if (!source.exists())
            throw new FileNotFoundException("Error, file " + source.getAbsolutePath() +
                                            " does not exist");

        boolean successful = source.renameTo(targetFilePath);

        if (!successful)
            throw new IOException("Cannot rename file " + source.getAbsolutePath() +
                                  " to " + targetFilePath.getAbsolutePath());
    }

    /**
     * Copies in 4 KB chunks and returns the total byte count; neither stream is closed.
     */
    public static long copyStream(InputStream input, OutputStream output)
            throws IOException

    {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n;

        while (-1 != (n = input.read(buffer)))
        {
            output.write(buffer, 0, n);
            count += n;
        }

        return count;
    }

    /**
     * Copies input into destination, creating parent folders. A FileInputStream is copied channel
     * to channel, and closing its channel afterwards also closes the caller's stream; any other
     * stream goes through a 1 MB buffer and is left open.
     */
    public static void copyStreamToFile(InputStream input, File destination)
            throws IOException
    {
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;
        FileOutputStream output = null;

        if (input == null)
            throw new IllegalArgumentException("Source input stream argument cannot be null");

        if (destination == null)
            throw new IllegalArgumentException("Destination file argument cannot be null");

        File parent = destination.getParentFile();

        if (parent != null &&
            !parent.exists())
        {
            if (!parent.mkdirs())
                throw new IOException("Cannot create parent directory " + parent.getAbsolutePath());
        }

        if (input instanceof FileInputStream)
        {
            try
            {
                output = new FileOutputStream(destination);
                sourceChannel = ((FileInputStream) input).getChannel();
                destChannel = output.getChannel();

                // transferFrom reads size() bytes from the source channel's current position; an
                // empty source leaves an empty target file.
                if (sourceChannel.size() > 0)
                    destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            }
            finally
            {
                closeAll(sourceChannel, destChannel, output);
            }

            return;
        }

        // for any other InputStream, not FileInputStream:
        output = new FileOutputStream(destination);

        try
        {
            byte[] buffer = new byte[1000 * 1000];
            int length;

            while ((length = input.read(buffer)) != -1)
                output.write(buffer, 0, length);
        }
        finally
        {
            Utils.closeQuietly(output);
        }
    }

    /**
     * Must be called on a thread with a Looper; showToastOnUiThread takes care of that.
     */
    public static void showToast(Context context, int messageId)
    {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG)
             .show();
    }

    /**
     * The message is formatted from the resource before any thread switch. Off the main thread,
     * showToastMessage is posted with the finished text.
     */
    public static void showFormattedToast(final Context context,
                                          final int messageId,
                                          final int toastDuration,
                                          final Object... formatArgs)
    {
        final String message = context.getString(messageId,
                                                 formatArgs);

        if (isMainThread())
            Toast.makeText(context, message, toastDuration).show();
        else
            UiThreadRunner.runOnUiThread(() -> showToastMessage(context,
                                                                message,
                                                                toastDuration));
    }

    /**
     * Posts showToast to the UI thread when called from another thread.
     */
    public static void showToastOnUiThread(final Context context,
                                           final int messageId)
    {
        if (isMainThread())
            Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
        else
            UiThreadRunner.runOnUiThread(() -> showToast(context, messageId));
    }

    /**
     * Posts showToastText to the UI thread when called from another thread.
     */
    public static void showToastSafe(final Context context,
                                     final CharSequence text,
                                     final int toastDuration)
    {
        if (isMainThread())
            Toast.makeText(context, text, toastDuration).show();
        else
            UiThreadRunner.runOnUiThread(() -> showToastText(context,
                                                             text,
                                                             toastDuration));
    }

    public static void showToastText(final Context context,
                                     final CharSequence text,
                                     final int toastDuration)
    {
        Toast.makeText(context, text, toastDuration)
             .show();
    }

    public static void showToastMessage(final Context context,
                                        final String message,
                                        final int toastDuration)
    {
        Toast.makeText(context, message, toastDuration)
             .show();
    }

    /**
     * Shows a long toast formatted from a string resource, using the view's context.
     */
    public static void showViewMessage(final View v,
                                       final int messageId,
                                       final Object... formatArgs)
    {
        showFormattedToast(v.getContext(),
                           messageId,
                           Toast.LENGTH_LONG,
                           formatArgs);
    }

    /**
     * Uses the application context's resources; the target file is overwritten.
     */
    public static void copyRawResource(final Context context,
                                       final int rawResourceId,
                                       final File target)
            throws IOException
    {
        if (context == null)
            throw new IllegalArgumentException("Null context object");

        copyRawResourceTo(context.getApplicationContext().getResources(), rawResourceId, target);
    }

    public static void copyRawResourceTo(final Resources resources,
                                         final int rawResourceId,
                                         final File target)
            throws IOException
    {
        if (resources == null)
            throw new IllegalArgumentException("Null resources object");

        if (target == null)
            throw new IllegalArgumentException("Empty target parameter");

        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try
        {
            inputStream = resources.openRawResource(rawResourceId);
            outputStream = new FileOutputStream(target);

            copyStream(inputStream, outputStream);
        }
        finally
        {
            // The output is closed before the input.
            Utils.closeAll(outputStream, inputStream);
        }
    }

    /**
     * Two hex digits per byte, case-insensitive; "0fA0" gives {0x0F, (byte) 0xA0}.
     */
    public static byte[] hexStringToBytes(final String str)
    {
        final int len = str.length();
        final byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2)
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) +
                                  Character.digit(str.charAt(i + 1), 16));

        return data;
    }

    /**
     * Gives "0xAB", or "(byte) 0xAB" when addPrefix is set.
     */
    public static String byteToHexLiteral(final byte b,
                                          final boolean addPrefix)
    {
        String literal = "0x" + hexDigits[(b & 0xFF) >>> 4] + hexDigits[b & 0x0F];

        if (addPrefix)
            literal = "(byte) " + literal;

        return literal;
    }

    /**
     * Always includes the "(byte) " prefix.
     */
    public static String byteToHex(final byte b)
    {
        return byteToHexLiteral(b, true);
    }

    /**
     * Byte literals joined by ", "; {1, (byte) 0xFF} gives "(byte) 0x01, (byte) 0xFF". The
     * trailing separator is cut after the loop.
     */
    public static String bytesToHexLiteral(final byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();

        for (byte b : bytes)
            builder.append(byteToHexLiteral(b, true)).append(", ");

        String finalString = builder.toString();

        if (finalString.endsWith(", "))
            finalString = finalString.substring(0, finalString.length() - 2);

        return finalString;
    }

    /**
     * Throws NullPointerException when the service is missing.
     */
    public static TelephonyManager getTelephonyManager(Context context)
    {
        Object obj = context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (obj == null)
            throw new NullPointerException("Cannot obtain TelephonyManager service");

        return (TelephonyManager) obj;
    }

    /**
     * The platform's default launcher icon, or null when it cannot be loaded.
     */
    public static Drawable getDefaultAppIcon(Context context)
    {
        Drawable icon = null;

        try
        {
            icon = context.getResources()
                          .getDrawable(android.R.drawable.sym_def_app_icon);
        }
        catch (Exception ex)
        {
            // noop
        }

        return icon;
    }

    /**
     * The app's icon from the package manager, or null on any failure.
     */
    public static Drawable getAppIcon(Context context)
    {
        try
        {
            return context.getPackageManager()
                          .getApplicationIcon(context.getApplicationInfo());
        }
        catch (Exception ex)
        {
            // noop
        }

        return null;
    }

    /**
     * The default font resource, loaded with ResourcesCompat from the application context.
     */
    public static Typeface getDefaultTypeface(Context context)
    {
        return ResourcesCompat.getFont(context.getApplicationContext(), FontResources.defaultFont);
    }

    /**
     * Decodes the icon file, or falls back to the app icon and then to the default icon, and
     * returns null when no source can be obtained. It scales to a launcher size by screen density:
     * 36 px up to ldpi, 48 up to mdpi, 72 up to hdpi, 96 up to xhdpi and 144 above. A 420 dpi
     * screen is above xhdpi (320), so it gets 144x144.
     */
    public static Bitmap loadScaledIcon(Context context, File tempIcon)
    {
        final Bitmap bitmap;

        if (tempIcon.exists() && tempIcon.isFile())
            bitmap = BitmapFactory.decodeFile(tempIcon.getAbsolutePath());
        else
        {
            Drawable appIcon = getAppIcon(context);

            if (appIcon == null)
                appIcon = getDefaultAppIcon(context);

            if (appIcon == null)
                return null;

            bitmap = BitmapLoader.drawableToBitmap(appIcon);

            if (bitmap == null)
                return null;
        }

        WindowManager wm = (WindowManager) getSystemServiceOf(context, Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        bitmap.setDensity(metrics.densityDpi);

        final Bitmap scaledBmp;

        if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
            scaledBmp = Bitmap.createScaledBitmap(bitmap, 36, 36, true);
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
            scaledBmp = Bitmap.createScaledBitmap(bitmap, 48, 48, true);
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)
            scaledBmp = Bitmap.createScaledBitmap(bitmap, 72, 72, true);
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH)
            scaledBmp = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH)
            scaledBmp = Bitmap.createScaledBitmap(bitmap, 144, 144, true);
        else
            scaledBmp = Bitmap.createScaledBitmap(bitmap, 144, 144, true);

        // sameAs compares pixels. When the source already has the target size, createScaledBitmap
        // can hand back the same bitmap, and recycling it would destroy the result.
        if (!scaledBmp.sameAs(bitmap))
            bitmap.recycle();

        return scaledBmp;
    }

    @Keep
    public static boolean isIntuneCompilation()
    {
        return ReflectionUtils.getClassOrNull("com.microsoft.intune.mam.policy.MAMUserInfo") != null;
    }

    /**
     * The primary MAM user, or "" when the SDK is absent or reports no user.
     */
    @Keep
    public static String getIntuneId()
    {
        if (!isIntuneCompilation())
            return "";

        final MAMUserInfo userInfo = MAMComponents.get(MAMUserInfo.class);

        if (userInfo == null)
            return "";

        final String primaryUser = userInfo.getPrimaryUser();

        if (primaryUser == null)
            return "";

        return primaryUser;
    }

    /**
     * False without the SDK, otherwise the SDK's own answer.
     */
    @Keep
    public static boolean isIntuneAgentOutdated()
    {
        if (!isIntuneCompilation())
            return false;

        return MAMComponents.getAgentOutdated();
    }

    /**
     * "" without the SDK or when it returns no message.
     */
    @Keep
    public static String getIntuneAgentOutdatedMessage()
    {
        if (!isIntuneCompilation())
            return "";

        final String message = MAMComponents.getAgentOutdatedMessage();

        if (message == null)
            return "";

        return message;
    }

    /**
     * Reads the PIN requirement from the app's MAM policy; false without the SDK.
     */
    @Keep
    public static boolean isIntunePinRequired(final Context context)
    {
        if (!isIntuneCompilation())
            return false;

        final Context appContext = context.getApplicationContext();
        return MAMPolicyManager.getPolicy(appContext).getIsPinRequired();
    }

    /**
     * Starts the named service of another installed package, as a foreground service when asked.
     * Returns false when it could not be started; the failure is logged under logTag.
     */
    public static boolean runLiveServiceByName(final Context context, final String packageName,
                                               final String serviceClass, final boolean foreground,
                                               final String logTag)
    {
        final Intent intent = new Intent();
        intent.setClassName(packageName, serviceClass);
        try
        {
            // A null ComponentName, meaning the service was not found, gives false; any exception
            // is logged with its stack.
            return (foreground ? context.startForegroundService(intent) : context.startService(intent)) != null;
        }
        catch (Exception ex)
        {
            android.util.Log.e(logTag, "Cannot start service " + serviceClass + " of package " + packageName, ex);
            return false;
        }
    }

    /**
     * Starts the replicator service found by class name, passing a source name (default
     * "Framework"), an optional params bundle and an optional action. It returns whether a
     * component was started.
     */
    public static boolean startReplicator(final Context context,
                                          final String source,
                                          final String action,
                                          final Bundle extras)
    {
        if (replicatorServiceClass == null)
            replicatorServiceClass = ReflectionUtils.getClassOrNull("com.pelvera.replicator.ReplicatorIntentService");

        if (replicatorServiceClass == null)
            return false;

        final Context appContext = context.getApplicationContext();
        final String sourceStr = (TextUtils.isEmpty(source)) ? "Framework" : source;

        final Intent intent = new Intent();

        intent.setClass(appContext, replicatorServiceClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.pelvera.android.replicator.source", sourceStr);

        if (extras != null)
            intent.putExtra("com.pelvera.android.replicator.params", extras);

        if (!TextUtils.isEmpty(action))
            intent.setAction(action);

        try
        {
            // From API 26 a background start can be refused with IllegalStateException.
            return appContext.startService(intent) != null;
        }
        catch (IllegalStateException ex)
        {
            final int targetSdkVersion = getTargetSdkVersion(appContext);

            // When both the target SDK and the device are 26 or higher, it retries with
            // startForegroundService and an isForegroundService extra; otherwise the exception
            // propagates.
            if ((targetSdkVersion >= Build.VERSION_CODES.O) &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
            {
                logMessage("XOneReplicator", "Utils.startReplicator(): Catched an " +
                                             "IllegalStateException while starting replicator cycle, " +
                                             "targetSdkVersion >= 26 and Android >= 8.X, retrying as a " +
                                             "foreground service");

                intent.putExtra("isForegroundService", true);

                return appContext.startForegroundService(intent) != null;
            }

            throw ex;
        }
    }

    /**
     * The same start mechanism as startReplicator, with the stop action and the fixed source
     * "Framework", including the foreground retry.
     */
    public static boolean stopReplicator(final Context context)
    {
        if (replicatorServiceClass == null)
            replicatorServiceClass = ReflectionUtils.getClassOrNull("com.pelvera.replicator.ReplicatorIntentService");

        if (replicatorServiceClass == null)
            return false;

        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent();

        intent.setClass(appContext, replicatorServiceClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.pelvera.android.replicator.source", "Framework");
        intent.setAction("com.pelvera.android.framework.replica.stop");

        try
        {
            return appContext.startService(intent) != null;
        }
        catch (IllegalStateException ex)
        {
            final int targetSdkVersion = getTargetSdkVersion(appContext);

            if ((targetSdkVersion >= Build.VERSION_CODES.O) &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
            {
                logMessage("XOneReplicator", "Utils.startReplicator(): Catched an " +
                                             "IllegalStateException while starting replicator cyle, " +
                                             "targetSdkVersion >= 26 and Android >= 8.X, retrying as a " +
                                             "foreground service");

                intent.putExtra("isForegroundService", true);

                return appContext.startForegroundService(intent) != null;
            }

            throw ex;
        }
    }

    /**
     * Extracts one field from time text such as "10:30:15.250" or "3:05 p. m.". Field 0 is hours
     * (plus 12 with " p. m."), 1 minutes, 2 whole seconds, and 3 milliseconds, taken from a fourth
     * token or from the fraction after '.' in the seconds token. Empty text or a missing field
     * gives -1.
     */
    public static int parseTimeField(final String strTime,
                                     final int timeField)
    {
        if (TextUtils.isEmpty(strTime))
            return -1;

        // Non breaking spaces are handled as regular spaces
        final String temp = strTime.replace((char) 160, ' ');

        final boolean seemsAm = temp.contains(" a. m.");
        final boolean seemsPm = temp.contains(" p. m.");

        // splitVersion splits "10:30:15.250" into ["10","30","15.250"].
        final String[] tokens = Utils.splitVersion(temp);

        switch (timeField)
        {
            case 0: // Hours
            {
                if (tokens.length > 0)
                {
                    int intValue = Integer.parseInt(tokens[0]);

                    // "3:05 p. m." gives 15.
                    if (seemsPm)
                        intValue += 12;

                    return intValue;
                }

                break;
            }
            case 1: // Minutes
            {
                if (tokens.length > 1)
                {
                    final String token = tokens[1];
                    // The marker sits on the last token, so "05 p. m." is cut to "05" and parsed
                    // as 5.
                    return Integer.parseInt((seemsAm || seemsPm) ?
                                            token.replace(" a. m.", "").replace(" p. m.", "") : token);
                }

                break;
            }
            case 2: // Seconds
            {
                if (tokens.length > 2)
                {
                    final String token = tokens[2];
                    final String strRealTime = (seemsAm || seemsPm) ?
                                               token.replace(" a. m.", "").replace(" p. m.", "") : token;
                    // "15.250" gives 15 seconds; the fraction is read only for field 3.
                    final String[] secondParts = strRealTime.split("\\.");

                    if (secondParts.length == 1)
                        return Integer.parseInt(strRealTime);

                    // Ignore the fraction of second part
                    return Integer.parseInt(secondParts[0]);
                }

                break;
            }
            case 3: // Milliseconds
            {
                if (tokens.length > 3)
                {
                    final String token = tokens[3];
                    return Integer.parseInt((seemsAm || seemsPm) ?
                                            token.replace(" a. m.", "").replace(" p. m.", "") : token);
                }

                // With three tokens, milliseconds come from the seconds fraction as written:
                // "15.250" gives 250 and "15.5" gives 5.
                if (tokens.length > 2)
                {
                    final String token = tokens[2];
                    final String strRealTime = (seemsAm || seemsPm) ?
                                               token.replace(" a. m.", "").replace(" p. m.", "") : token;
                    final String[] secondParts = strRealTime.split("\\.");

                    if (secondParts.length > 1)
                        return Integer.parseInt(secondParts[1]);
                }

                break;
            }
        }

        return -1;
    }

    /**
     * Builds a year-first pattern: '/' when it appears after the first character, otherwise '-'. A
     * space or 'T' together with a ':' adds HH:mm, plus :ss when a second ':' follows. "2024/03/05
     * 10:30:15" gives "yyyy/MM/dd HH:mm:ss" and "2024-03-05T10:30" gives "yyyy-MM-dd'T'HH:mm".
     */
    public static String guessDatePattern(final String strDate)
    {
        final String trimmedDate = strDate.trim();
        final StringBuilder builder = new StringBuilder();
        final String separator = (strDate.indexOf("/") > 0) ? "/" : "-";

        builder.append("yyyy").append(separator);
        builder.append("MM").append(separator);
        builder.append("dd");

        final int pos = trimmedDate.indexOf(" ");
        final int tPos = trimmedDate.indexOf('T');

        if ((pos != -1) ||
            (tPos != -1))
        {
            final int timePos = trimmedDate.indexOf(":");

            if (timePos >= 0)
            {
                // A space wins over 'T' when both appear.
                if (pos != -1)
                    builder.append(' ');
                else
                    builder.append("'T'");

                if (trimmedDate.indexOf(':', timePos + 1) >= 0)
                    builder.append("HH:mm:ss");
                else
                    builder.append("HH:mm");
            }
        }

        return builder.toString();
    }

    /**
     * Signature of a dialog click listener; which is ignored.
     */
    public static void dismissDialog(DialogInterface dialog, int which)
    {
        if (dialog == null)
            return;

        dialog.dismiss();
    }

    /**
     * Dismisses only when the dialog is showing, and exceptions are only printed.
     */
    public static void dismissDialogSafe(Dialog dialog)
    {
        if (dialog == null)
            return;

        try
        {
            if (dialog.isShowing())
                dialog.dismiss();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Null processes are ignored and failures are only printed.
     */
    public static void destroyProcess(Process process)
    {
        if (process == null)
            return;

        try
        {
            process.destroy();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static boolean isServiceRunning(Context context, Class serviceClass)
    {
        return isServiceRunningByName(context, serviceClass.getName());
    }

    /**
     * Looks for a running service with this app's package and the given class name; from API 26
     * the platform lists only the caller's own services.
     */
    public static boolean isServiceRunningByName(Context context, String className)
    {
        context = context.getApplicationContext();
        ActivityManager activityManager = Utils.getActivityManager(context);

        List< ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (int i = 0; i < runningServices.size(); i++)
        {
            if ( (context.getPackageName().equals(runningServices.get(i).service.getPackageName())) &&
                 (className.equals(runningServices.get(i).service.getClassName())) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds the default zone's offset at that instant; in UTC+2, 10:00 UTC becomes 12:00.
     */
    public static void applyTimeZoneOffset(final Date d)
    {
        d.setTime(d.getTime() + TimeZone.getDefault().getOffset(d.getTime()));
    }

    /**
     * Right-aligns sValue to length and turns the padding into zeros, so ("42", 5) gives "00042".
     * Every space becomes '0', including spaces inside sValue, and a longer value is not cut.
     */
    public static String padLeft(String sValue, int length)
    {
        StringBuilder output;
        Formatter formatter;
        output = new StringBuilder();
        formatter = new Formatter(output);

        formatter.format("%" + length + "s", sValue);

        formatter.close();
        return output.toString().replace(" ", "0");
    }

    /**
     * Returns the cached context; otherwise it calls appClass.getContext() (xoneApp by default)
     * through reflection and caches the result. When contextGetterMethod is already set, its
     * result is returned without being cached. Any failure is printed and gives null.
     */
    public static Context getAppContext()
    {
        Context appContext = Utils.appContext;
        if (appContext != null) return appContext;

        try
        {
            Method getter = contextGetterMethod;

            if (getter != null)
                return (Context) getter.invoke(null);
            if (appClass == null) appClass = xoneApp.class;
            contextGetterMethod = appClass.getDeclaredMethod("getContext");
            return Utils.appContext = (Context) contextGetterMethod.invoke(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks only direct children with tagToFind.equals; a null root gives null.
     */
    public static View findChildByTag(ViewGroup root, Object tagToFind)
    {
        if (root == null)
            return null;

        for (int i = 0; i < root.getChildCount(); i++)
        {
            if (tagToFind.equals(root.getChildAt(i).getTag()))
                return root.getChildAt(i);
        }

        return null;
    }

    /**
     * Parses decimal integer text and reports whether it shares any bit with flag: "6" with flag 2
     * gives true. Non-numeric text throws NumberFormatException.
     */
    public static boolean isFlagSet(String intValue, int flag)
    {
        if (StringUtils.isEmpty(intValue))
            return false;

        int iValue = Integer.parseInt(intValue);

        if ((iValue & flag) > 0)
            return true;

        return false;
    }

    /**
     * Builds SmsMessage objects from the "pdus" extra of an SMS broadcast, one per PDU in order; a
     * missing or empty extra gives an empty array.
     */
    public static SmsMessage[] getSmsMessages(Intent intent)
    {
        Object[] rawPdus = (Object[]) IntentExtras.getExtra(intent, "pdus", null);

        if (rawPdus == null)
            return new SmsMessage[0];

        if (rawPdus.length == 0)
            return new SmsMessage[0];

        byte[][] pdus = new byte[rawPdus.length][];

        for (int i = 0; i < rawPdus.length; i++)
            pdus[i] = (byte[]) rawPdus[i];

        byte[][] pdusArr = new byte[pdus.length][];
        SmsMessage[] messages = new SmsMessage[pdus.length];

        for (int i = 0; i < pdus.length; i++)
        {
            pdusArr[i] = pdus[i];
            messages[i] = SmsMessage.createFromPdu(pdusArr[i]);
        }

        return messages;
    }

    /**
     * Creates one of two known channels on first use and returns its id. The high-priority channel
     * has high importance; the low-priority one has low importance and no sound; both use a green
     * light and vibration. Unknown ids are logged and give null, as do an empty id and API levels
     * below 26.
     */
    public static String createNotificationChannel(final Context context,
                                                   final String channelId)
    {
        if (TextUtils.isEmpty(channelId))
            return null;

        NotificationManager mNotificationManager = (NotificationManager) getSystemServiceOf(context,
                                                                                            Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return null;

        if (channelId.compareTo("XOneAndroidFrameworkHighPriority") == 0) {
            // An existing channel is left as it is, so later changes to these settings reach only
            // new installs.
            if (mNotificationManager.getNotificationChannel("XOneAndroidFrameworkHighPriority") == null) {
                NotificationChannel nc =
                        new NotificationChannel("XOneAndroidFrameworkHighPriority",
                                "XOneAndroidFramework high priority channel",
                                NotificationManager.IMPORTANCE_HIGH);

                nc.enableLights(true);
                nc.enableVibration(true);
                nc.setLightColor(Color.GREEN);

                mNotificationManager.createNotificationChannel(nc);
            }

            return channelId;
        } else if (channelId.compareTo("XOneAndroidFrameworkLowPriority") == 0)
        {
            if (mNotificationManager.getNotificationChannel("XOneAndroidFrameworkLowPriority") == null) {
                NotificationChannel nc =
                        new NotificationChannel("XOneAndroidFrameworkLowPriority",
                                "XOneAndroidFramework low priority channel",
                                NotificationManager.IMPORTANCE_LOW);

                nc.enableLights(true);
                nc.enableVibration(true);
                nc.setLightColor(Color.GREEN);
                nc.setSound(null, null);

                mNotificationManager.createNotificationChannel(nc);
            }

            return channelId;
        }

        logMessage("XOneAndroidFramework","Cannot add notification channel " + channelId +
                                          ", it is not defined, ignoring.");

        return null;
    }

    /**
     * Posts a notification with the title, a big-text style, auto-cancel and maximum priority. The
     * channel is used only when createNotificationChannel accepts it.
     */
    public static void showNotification(Context context,
                                        String channel,
                                        int notificationId,
                                        CharSequence titleText,
                                        CharSequence contentText,
                                        int smallIconId)
    {
        final Context appContext = context.getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) getSystemServiceOf(appContext,
                                                                                            Context.NOTIFICATION_SERVICE);

        String realChannel = createNotificationChannel(appContext, channel);

        Notification.Builder builder;

        if (TextUtils.isEmpty(realChannel))
            builder = new Notification.Builder(appContext);
        else
            builder = new Notification.Builder(appContext, realChannel);

        builder.setSmallIcon(smallIconId);
        builder.setContentText(contentText);
        builder.setContentTitle(titleText);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_MAX);

        builder.setLights(Color.WHITE, 1000, 1000);

        builder.setStyle(new Notification.BigTextStyle()
                        .bigText(contentText));

        Intent intent = new Intent();
        // getNotificationFlags(true) gives FLAG_MUTABLE on API 31 and later, and 0 before that.
        int flags = Utils.getNotificationFlags(true);

        // Using notificationId as the request code keeps the pending intents of different
        // notifications apart.
        PendingIntent pending = PendingIntent.getBroadcast(appContext, notificationId, intent, flags);

        builder.setContentIntent(pending);

        mNotificationManager.notify(notificationId, builder.build());
    }

    /**
     * Cancels only the notification posted under this fixed id.
     */
    public static void cancelNotification(Context context)
    {
        NotificationManager nMgr = (NotificationManager) getSystemServiceOf(context,
                                                                            Context.NOTIFICATION_SERVICE);

        nMgr.cancel(155555);
    }

    /**
     * Returns the app's cache directory when both the target SDK and the device are 29 or higher.
     * Otherwise it uses "xone/tmpfolder" on external storage, creating it when missing; a failure
     * throws, mentioning permission when the folder is not writable.
     */
    public static File getTempDir(Context context)
    {
        final Context appContext = context.getApplicationContext();
        final int targetSdkVersion = getTargetSdkVersion(appContext);

        if ((targetSdkVersion >= Build.VERSION_CODES.Q) &&
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
            return appContext.getCacheDir();

        File tempFolder = new File(Environment.getExternalStorageDirectory(), "xone/tmpfolder");

        if (tempFolder.exists())
        {
            return tempFolder;
        }
        else if (tempFolder.mkdirs())
        {
            return tempFolder;
        }
        else if (!tempFolder.canWrite())
        {
            throw ExceptionWrapper.ioError("Cannot create directory " + tempFolder.getAbsolutePath() +
                                           ", write permission for this folder is not granted");
        }

        throw ExceptionWrapper.ioError("Cannot create directory " + tempFolder.getAbsolutePath());
    }

    /**
     * Streams all input through a CheckedInputStream and returns the checksum as unsigned decimal
     * text. "adler32" selects Adler-32 and any other type CRC-32; the CRC-32 of "123456789" gives
     * "3421780262". The stream is closed.
     */
    public static String computeChecksum(InputStream inputStream,
                                         String type)
    {
        long result;
        CheckedInputStream cis = null;

        try
        {
            Checksum checksum;

            if (type.compareTo("adler32") == 0)
            {
                checksum = new Adler32();
            }
            else if (type.compareTo("crc32") == 0)
            {
                checksum = new CRC32();
            }
            else
            // Defaults to crc32
            {
                checksum = new CRC32();
            }

            cis = new CheckedInputStream(inputStream, checksum);

            // Read the whole stream so the checksum gets updated
            byte[] tempBuf = new byte[128];
            //noinspection StatementWithEmptyBody
            while (cis.read(tempBuf) >= 0)
            {
            }

            result = cis.getChecksum().getValue();
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
        finally
        {
            closeQuietly(cis);
        }

        return String.valueOf(result);
    }

    /**
     * Adler-32 of the whole stream as decimal text.
     */
    public static String adler32Of(InputStream inputStream)
    {
        return computeChecksum(inputStream, "adler32");
    }

    /**
     * "sha1", "sha2", "sha256" and "sha512" go to MessageDigest and come back as Base64 without
     * line breaks, using the URL-safe alphabet when chunk is set. Any other type, including an
     * empty one (which becomes "crc32"), goes to computeChecksum.
     */
    public static String computeDigest(InputStream inputStream,
                                       String type,
                                       boolean chunk)
    {
        if (TextUtils.isEmpty(type))
            type = "crc32";

        int flags = Base64.NO_WRAP;

        if (chunk)
            flags = Base64.NO_WRAP | Base64.URL_SAFE;

        if (type.equals("sha1") ||
            type.equals("sha2") ||
            type.equals("sha256") ||
            type.equals("sha512"))

        {
            MessageDigest digest;
            int bytesRead;

            try
            {
                // The algorithm name is the type upper-cased, so "sha1" becomes "SHA1".
                digest = MessageDigest.getInstance(type.toUpperCase(Locale.US));
                byte[] buffer = new byte[1024];

                while ((bytesRead = inputStream.read(buffer)) != -1)
                    digest.update(buffer, 0, bytesRead);

                byte[] finalDigest = digest.digest();

                // NO_WRAP omits newlines; URL_SAFE uses '-' and '_' instead of '+' and '/'.
                return Base64.encodeToString(finalDigest, flags);
            }
            catch (NoSuchAlgorithmException | IOException e)
            {
                throw sneakyThrow(e);
            }
        }
        else
        {
            return computeChecksum(inputStream, type);
        }
    }

    /**
     * SHA-1 of the file in standard Base64.
     */
    public static String computeSha1(File file)
    {
        return computeFileDigest(file, "sha1", false);
    }

    /**
     * computeFileDigest can throw checked exceptions unchecked through sneakyThrow; those two
     * types are rewrapped with ExceptionWrapper, and anything else is rethrown as it is.
     */
    public static String getSha1(File file)
    {
        try
        {
            return computeFileDigest(file, "sha1", false);
        }
        catch (Exception e)
        {
            if ((e instanceof IOException) || (e instanceof NoSuchAlgorithmException))
                throw ExceptionWrapper.wrap(e);

            throw e;
        }
    }

    /**
     * Opens the file, digests it with computeDigest and closes it; a missing file throws
     * FileNotFoundException unchecked.
     */
    public static String computeFileDigest(File file,
                                           String type,
                                           boolean chunk)
    {
        FileInputStream fileInputStream;

        try
        {
            fileInputStream = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            throw sneakyThrow(e);
        }

        try
        {
            return computeDigest(fileInputStream, type, chunk);
        }
        finally
        {
            closeQuietly(fileInputStream);
        }
    }

    /**
     * Digests the string's UTF-8 bytes; both branches encode the same way.
     */
    public static String digestString(String stringToDigest,
                                      String type,
                                      boolean chunk)
            throws UnsupportedEncodingException
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        // Android 4.4.X
        {
            return digestBytes(stringToDigest.getBytes(StandardCharsets.UTF_8), type, chunk);
        }

        return digestBytes(stringToDigest.getBytes("UTF-8"), type, chunk);
    }

    /**
     * Wraps the bytes in a stream for computeDigest.
     */
    public static String digestBytes(byte[] bytes,
                                     String type,
                                     boolean chunk)
    {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);

        try
        {
            return computeDigest(inputStream, type, chunk);
        }
        finally
        {
            closeQuietly(inputStream);
        }
    }

    /**
     * Writes each file as a top-level entry named by its file name, then each NamedContent as a
     * text entry, all at the best compression level. An empty list, or a missing or non-regular
     * file, throws.
     */
    public static void zipFiles(File outputZipFile, List files, List strings)
            throws IOException
    {
        if ((files == null) || files.isEmpty())
            throw new IllegalArgumentException("zipFiles(): No files to compress");

        // A single 3 MB buffer is reused for every file.
        int size = 3 * 1024 * 1024; // 3 mb buffer size
        File file;
        byte[] buffer = new byte[size];

        ZipOutputStream outputZipStream = null;
        FileOutputStream outputZipFileStream = null;

        try
        {
            outputZipFileStream = new FileOutputStream(outputZipFile);
            outputZipStream = new ZipOutputStream(outputZipFileStream);

            for (int i = 0; i < files.size(); i++)
            {
                file = (File) files.get(i);

                if (!file.exists())
                    throw new FileNotFoundException("File " + file.getAbsolutePath() + " not found");

                if (!file.isFile())
                    throw new FileNotFoundException("Path " + file.getAbsolutePath() + " is not a file");

                ZipEntry zipEntry = new ZipEntry(file.getName());
                outputZipStream.setLevel(Deflater.BEST_COMPRESSION);
                outputZipStream.putNextEntry(zipEntry);

                FileInputStream inputStream = new FileInputStream(file.getAbsolutePath());

                try
                {
                    int len;

                    while ((len = inputStream.read(buffer)) > 0)
                        outputZipStream.write(buffer, 0, len);
                }
                finally
                {
                    closeQuietly(inputStream);
                }
            }

            if (strings != null)
            {
                // Put strings
                for (int i = 0; i < strings.size(); i++)
                {
                    // Elements of strings are cast to NamedContent, so any other type throws
                    // ClassCastException.
                    final NamedContent cont = (NamedContent) strings.get(i);
                    final String fileName = cont.getName();
                    final String contents = cont.getContent();

                    final ZipEntry zipEntry = new ZipEntry(fileName);
                    outputZipStream.setLevel(Deflater.BEST_COMPRESSION);
                    outputZipStream.putNextEntry(zipEntry);

                    final byte[] inputBytes = StringUtils.getBytes(contents);

                    outputZipStream.write(inputBytes);
                }
            }
        }
        finally
        {
            // The open entry is closed before the streams are.
            closeZipEntry(outputZipStream);
            closeAll(outputZipStream, outputZipFileStream);
        }
    }

    public static void closeZipEntry(ZipOutputStream outputZipStream)
    {
        if (outputZipStream == null)
            return;

        try
        {
            outputZipStream.closeEntry();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only files, with no text entries.
     */
    public static void zipFilesOnly(File outputZip, List files)
            throws IOException
    {
        zipFiles(outputZip, files, null);
    }

    /**
     * Zips filePath with entry names relative to it and returns 0 on success or -1 with the error
     * printed.
     */
    public static int zipFileToPath(File filePath, File outputZip)
    {
        OutputStream outputStream = null;
        ZipOutputStream outputZipStream = null;

        try
        {
            outputStream = new FileOutputStream(outputZip);
            outputZipStream = new ZipOutputStream(outputStream);
            outputZipStream.setLevel(Deflater.BEST_COMPRESSION);

            addToZip(outputZipStream, filePath.getAbsolutePath(), filePath.getAbsolutePath());

            return 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return -1;
        }
        finally
        {
            closeAll(outputZipStream, outputStream);
        }
    }

    /**
     * Adds entries recursively. A directory adds an entry ending in the separator, except the base
     * itself, and a file adds an entry with its path relative to basePath; base /a and file
     * /a/b/c.txt give "b/c.txt". Missing paths are skipped.
     */
    public static void addToZip(ZipOutputStream zipStream, String filePath, String basePath)
            throws IOException
    {
        File inputFile = new File(filePath);

        if (!inputFile.exists())
            return;

        if (inputFile.isDirectory())
        {
            if (!filePath.equalsIgnoreCase(basePath))
            {
                // File.separatorChar is '/' on Android, which matches the separator zip entry
                // names use.
                String name = filePath.substring(basePath.length() + 1) +
                              File.separatorChar;
                ZipEntry zipEntry = new ZipEntry(name);
                zipStream.putNextEntry(zipEntry);
            }

            File[] files = inputFile.listFiles();

            if (files != null)
            {
                for (File file : files)
                    addToZip(zipStream, file.getAbsolutePath(), basePath);
            }
        }
        else
        {
            String name = filePath.substring(basePath.length() + 1);
            ZipEntry zipEntry = new ZipEntry(name);
            zipStream.putNextEntry(zipEntry);
            FileInputStream inputStream = new FileInputStream(filePath);

            try
            {
                byte[] buf = new byte[1024];
                int len;

                while ((len = inputStream.read(buf)) > 0)
                    zipStream.write(buf, 0, len);
            }
            finally
            {
                closeQuietly(inputStream);
            }

            zipStream.closeEntry();
        }
    }

    /**
     * Copies one regular file through FileChannel.transferFrom, creating parent folders first.
     * Every error comes back unchecked through ExceptionWrapper.
     */
    public static File copyFile(File source, File target)
    {
        if (source == null)
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (target == null)
            throw new IllegalArgumentException("Error, empty target path parameter");

        File destinationFileParent = target.getParentFile();

        if ((destinationFileParent != null) &&
            !destinationFileParent.exists())
        {
            boolean createOk = destinationFileParent.mkdirs();

            if (!createOk)
                throw ExceptionWrapper.wrap(new java.io.IOException("Cannot create " +
                                                                    "target file parent folder " +
                                                                    destinationFileParent.getAbsolutePath()));
        }

        if (!source.exists())
            throw ExceptionWrapper.wrap(new java.io.FileNotFoundException("Error, file " +
                                                                          source.getAbsolutePath() +
                                                                          " does not exist"));

        if (!source.isFile())
            throw ExceptionWrapper.wrap(new java.io.FileNotFoundException("Error, path " +
                                                                          source.getAbsolutePath() +
                                                                          " is not a file"));

        // Opening the output stream truncates the target, so copying a file onto itself would
        // empty it; the early return avoids that.
        if (source.getAbsolutePath()
                  .equals(target.getAbsolutePath()))
        // La ruta de origen y la ruta de destino apuntan al mismo archivo, nada que hacer
        {
            return target;
        }

        FileChannel sourceChannel = null;
        FileChannel destination = null;
        FileInputStream sourceStream = null;
        FileOutputStream destStream = null;

        try
        {
            sourceStream = new FileInputStream(source);
            destStream = new FileOutputStream(target);
            sourceChannel = sourceStream.getChannel();

            destination = destStream.getChannel();

            final File targetParent = target.getParentFile();

            if (targetParent != null &&
                !targetParent.exists())
            {
                final boolean created = targetParent.mkdirs();

                if (!created)
                    throw new IOException("Error, cannot create parent directory " +
                                          targetParent.getAbsolutePath());
            }

            // An empty source leaves an empty target, created when the output stream was opened.
            if (sourceChannel.size() > 0)
                destination.transferFrom(sourceChannel, 0, sourceChannel.size());

            return target;
        }
        catch (java.io.IOException e)
        {
            throw ExceptionWrapper.wrap(e);
        }
        finally
        {
            closeAll(sourceChannel, destination, sourceStream, destStream);
        }
    }

    /**
     * copyFile reduced to true or false, with the error printed.
     */
    public static boolean copyFileSafe(File source, File target)
    {
        try
        {
            copyFile(source, target);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Copies a tree recursively. An existing target is deleted first when overwrite is set and is
     * an error otherwise. After each child, file or subfolder, the handler runs on the UI thread
     * while this thread waits for it.
     */
    public static void copyDirectory(final ClickHandler handler,
                                     File sourceFolder,
                                     File destinationFolder,
                                     boolean overwrite)
    {
        if (sourceFolder == null)
            throw new IllegalArgumentException("Error, empty source directory parameter");

        if (destinationFolder == null)
            throw new IllegalArgumentException("Error, empty target directory parameter");

        if (!sourceFolder.exists())
            throw ExceptionWrapper.notFound("Error, source directory " +
                                            sourceFolder.getAbsolutePath() + " does not exist");

        if (!sourceFolder.isDirectory())
            throw ExceptionWrapper.notFound("Error, source path " +
                                            sourceFolder.getAbsolutePath() + " is not a directory");

        if (destinationFolder.exists())
        {
            if (overwrite)
                deleteRecursively(destinationFolder);
            else
                throw ExceptionWrapper.ioError("Error, target path " + destinationFolder.getAbsolutePath() +
                                               " already exists");
        }

        boolean createOk = destinationFolder.mkdirs();

        if (!createOk)
            throw ExceptionWrapper.ioError("Cannot create directory " +
                                           destinationFolder.getAbsolutePath());

        File[] sourceChildren = sourceFolder.listFiles();

        if (sourceChildren == null)
            return;

        for (File sourceChild : sourceChildren)
        {
            if (sourceChild.isFile())
            {
                File temp = new File(destinationFolder, sourceChild.getName());
                copyFile(sourceChild, temp);
            }
            else if (sourceChild.isDirectory())
            {
                File temp = new File(destinationFolder, sourceChild.getName());
                copyDirectory(handler,
                              sourceChild, temp, overwrite);
            }

            if (handler != null)
                UiThreadRunner.runOnUiThreadAndWait(() -> handler.handle());
        }
    }

    /**
     * Deletes a file if present and logs a failed delete; exceptions are only printed.
     */
    public static void deleteFileQuietly(File file)
    {
        if (file == null)
            return;

        try
        {
            if (!file.exists())
                return;

            boolean deleted = file.delete();

            if (!deleted)
                logMessage("XOneAndroidFramework", "Error deleting file " + file.getAbsolutePath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each file goes through deleteFileQuietly; a null array is ignored.
     */
    public static void deleteFiles(File... files)
    {
        if (files == null)
            return;

        for (File file : files)
            deleteFileQuietly(file);
    }

    /**
     * Deletes a folder tree depth-first, logging failures and carrying on. A regular file passed
     * in is left alone.
     */
    public static void deleteRecursivelyIfExists(File folder)
    {
        if ((folder == null) ||
            !folder.exists())
            return;

        if (!folder.isDirectory())
            return;

        File[] children = folder.listFiles();

        if (children != null)
        {
            for (File child : children)
            {
                if (child.isDirectory())
                    deleteRecursivelyIfExists(child);
                else
                {
                    boolean deleted = child.delete();

                    if (!deleted)
                        logMessage("XOneAndroidFramework", "Error, cannot delete file " +
                                                           child.getAbsolutePath());
                }
            }
        }

        boolean deleted = folder.delete();

        if (!deleted)
            logMessage("XOneAndroidFramework", "Error, cannot delete folder " +
                                               folder.getAbsolutePath());
    }

    /**
     * The same walk as deleteRecursivelyIfExists, but the argument must not be null.
     */
    public static void deleteRecursively(File targetFile)
    // Not throwing exception in case of error
    {
        if (!targetFile.exists())
            return;

        if (!targetFile.isDirectory())
            return;

        File[] children = targetFile.listFiles();

        if (children != null)
        {
            for (File child : children)
            {
                if (child.isDirectory())
                    deleteRecursively(child);
                else
                {
                    boolean deleted = child.delete();

                    if (!deleted)
                        logMessage("XOneAndroidFramework", "Error, cannot delete file " +
                                                           child.getAbsolutePath());
                }
            }
        }

        boolean deleted = targetFile.delete();

        if (!deleted)
            logMessage("XOneAndroidFramework", "Error, cannot delete folder " +
                                               targetFile.getAbsolutePath());
    }

    /**
     * Like deleteRecursively, but stops at the first failure with IOException, which can leave
     * part of the tree behind.
     */
    public static void deleteRecursivelyOrThrow(File targetFile)
            throws IOException

    {
        if (!targetFile.exists())
            return;

        if (!targetFile.isDirectory())
            return;

        File[] children = targetFile.listFiles();

        if (children != null)
        {
            for (File child : children)
            {
                if (child.isDirectory())
                    deleteRecursivelyOrThrow(child);
                else
                {
                    boolean deleted = child.delete();

                    if (!deleted)
                        throw new IOException("Error, cannot delete file " + child.getAbsolutePath());
                }
            }
        }

        boolean deleted = targetFile.delete();

        if (!deleted)
            throw new IOException("Error, cannot delete folder " + targetFile.getAbsolutePath());
    }


    /**
     * Empties the directory but keeps it. It returns false when the directory is missing, is not a
     * directory, or is empty or unlistable, and true once deletion was attempted, even if some
     * deletes failed.
     */
    public static boolean deleteDirectoryContents(File directory)
    {
        if (!directory.exists())
            return false;

        if (!directory.isDirectory())
            return false;

        File[] fileArr = directory.listFiles();

        if ((fileArr == null) ||
            (fileArr.length == 0))
            return false;

        for (File file : fileArr)
        {
            if (file.isDirectory())
                deleteRecursively(file);
            else
            {
                boolean deleted = file.delete();

                if (!deleted)
                    logMessage("XOneAndroidFramework", "Error, cannot delete " +
                                                       file.getAbsolutePath());
            }
        }

        return true;
    }

    /**
     * For blocking operations: throws IllegalStateException when called on the main thread.
     */
    public static void checkNotUiThread(String operationName)
    {
        if (isMainThread())
            throw new IllegalStateException(operationName + " cannot be called from the UI thread");
    }

    /**
     * Compares this thread's Looper with the main Looper; a thread without a Looper counts as a
     * background thread.
     */
    public static boolean isMainThread()
    {
        Looper looper = Looper.myLooper();

        if (looper == null)
            return false;

        return looper.equals(Looper.getMainLooper());
    }

    public static String getLine1Number2(Context context)
    {
        Object obj = getSystemServiceOf(context, Context.TELEPHONY_SERVICE);
        TelephonyManager manager = (TelephonyManager) obj;

        return manager.getLine1Number();
    }

    public static File getBaseDir()
    {
        return baseDir;
    }

    public static void setBaseDir(File f)
    {
        baseDir = f;
    }

    /**
     * A missing or null file is ignored; a failed delete throws unchecked.
     */
    public static void deleteFileIfExists(File file)
    {
        if ((file == null) ||
            !file.exists())
            return;

        boolean deleted = file.delete();

        if (!deleted)
            throw ExceptionWrapper.ioError("Cannot delete file " + file.getAbsolutePath());
    }

    /**
     * Writes text in the given charset, truncating the file unless append is set.
     */
    public static void writeText(File file,
                                 boolean append,
                                 String charset,
                                 CharSequence text)
            throws IOException
    {
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStream = null;
        BufferedWriter writer = null;

        try
        {
            fileOutputStream = new FileOutputStream(file, append);
            outputStream = new OutputStreamWriter(fileOutputStream, charset);
            writer = new BufferedWriter(outputStream);

            if (text == null)
                writer.write((String)null);
            else
                writer.write(text.toString());
        }
        finally
        {
            // Closed outermost first, so the BufferedWriter flushes before the file stream closes.
            Utils.closeAll(writer, outputStream, fileOutputStream);
        }
    }

    /**
     * Writes the bytes as given; append keeps the existing content.
     */
    public static void writeBytes(File file,
                                  boolean append,
                                  byte[] bytes)
            throws IOException
    {
        FileOutputStream fileOutputStream = null;

        try
        {
            fileOutputStream = new FileOutputStream(file, append);

            fileOutputStream.write(bytes);
        }
        finally
        {
            Utils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * Runs the command line, which Runtime.exec splits on whitespace, reads stdout to its end and
     * then waits for the exit. A non-zero exit code throws RuntimeException with the command, the
     * code and any stderr text.
     */
    public static StringBuilder executeCommand(final CharSequence commandLine)
    {
        try
        {
            final Process process = Runtime.getRuntime().exec(commandLine.toString());
            // stdout is drained before waitFor, so a process writing a lot of output does not
            // stall on a full pipe.
            final StringBuilder output = Utils.readStdOutput(process);
            final int exitCode = process.waitFor();

            if (exitCode != 0)
            {
                StringBuilder errMessage = new StringBuilder();
                errMessage.append("Command execution failed.");
                errMessage.append("\nCommand line: ").append(commandLine)
                          .append("\nExit code: ").append(exitCode);

                final StringBuilder errorOutput = Utils.readErrorOutput(process);

                if (!TextUtils.isEmpty(errorOutput))
                    errMessage.append("\nError message: ").append(errorOutput);

                throw new RuntimeException(errMessage.toString());
            }

            return output;
        }
        catch (IOException | InterruptedException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * The resolved path for whatFolder as a File, whether or not it exists; the fourth argument is
     * passed on as the lowerCase flag. An empty resolution throws NullPointerException.
     */
    public static File getFileFromPaths(String sAppName, String sExecutionPath, String sValue, boolean returnImages, int whatFolder)
    {
        String sFullPath = buildPathInternal(sAppName, sExecutionPath, sValue, returnImages, whatFolder);

        if (TextUtils.isEmpty(sFullPath))
            throw new NullPointerException("getFile(): sPath == null");

        return new File(sFullPath);
    }

    /**
     * Rescales value from base to maxValue with integer arithmetic; (50, 320, 480) gives 75. A
     * negative base returns value unchanged.
     */
    public static int scaleValue(int value, int base, int maxValue)
    {
        if (base < 0)
            return value;

        return value * maxValue / base;
    }

    /**
     * dp converted to pixels with the display density; 10 dp at density 2.0 gives 20.0.
     */
    public static float dpToPx(Context context, float dp)
    {
        final Context appContext = context.getApplicationContext();
        final DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        return Utils.dpToPxMetrics(metrics, dp);
    }

    /**
     * Same conversion, truncated to an int.
     */
    public static int dpToPxInt(Context context, float dp)
    {
        final Context appContext = context.getApplicationContext();
        final DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        return (int) Utils.dpToPxMetrics(metrics, dp);
    }

    /**
     * TypedValue.applyDimension multiplies dp by the display density.
     */
    public static float dpToPxMetrics(DisplayMetrics displayMetrics, float dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Truncated to an int.
     */
    public static int dpToPxFromResources(Resources resources, float dp)
    {
        return (int) Utils.dpToPxMetrics(resources.getDisplayMetrics(), dp);
    }

    public static float dpToPxRes(Resources resources, float dp)
    {
        return Utils.dpToPxMetrics(resources.getDisplayMetrics(), dp);
    }

    /**
     * Parses with the context's resources; see parseDimension.
     */
    public static int getDimensionPx(Context context, String token, int base)
    {
        return parseDimension(context.getResources(), token, base);
    }

    /**
     * Parses "Ndp" into pixels, "Np" as raw pixels, "N%" as a percent of base (or -2 when base is
     * negative), and a bare number multiplied by 10. Empty text gives 0. For example, "25%" with
     * base 400 gives 100.
     */
    public static int parseDimension(Resources appResources, String token, int base)
    {
        if (TextUtils.isEmpty(token))
            return 0;

        int iPos = token.indexOf("dp");

        if (iPos >= 0)
        {
            final String subString = token.substring(0, iPos);
            final int intValue = Integer.parseInt(subString);
            final int pixelVal = dpToPxFromResources(appResources, intValue);
            return pixelVal;
        }

        // Runs after the "dp" test, so "10dp" never gets here; any other text containing 'p' is
        // cut at it.
        iPos = token.indexOf("p");

        if (iPos >= 0)
        {
            final String subString = token.substring(0, iPos);
            return Integer.parseInt(subString);
        }

        iPos = token.indexOf("%");

        if (iPos >= 0)
        {
            if (base >= 0)
                return (base * Integer.parseInt(token.substring(0, iPos))) / 100;

            return -2;
        }

        // Bare numbers count in tenths: "2.5" gives 25.
        return (int) (Double.parseDouble(token) * 10);
    }

    public static int getDimensionPxWithBase(Context context, String str, int base, int absoluteValue, int baseSize)
    {
        return parseDimensionWithBase(context.getResources(), str, base, absoluteValue, baseSize);
    }

    /**
     * For "Ndp" the number is rescaled from base to baseSize and then converted to pixels; at
     * density 2, "10dp" with base 320 and baseSize 480 gives 15 dp, which is 30 px. "Np" is
     * rescaled only, "N%" takes a percent of absoluteValue, and bare numbers are multiplied by ten
     * first.
     */
    public static int parseDimensionWithBase(Resources resource, String str, int base, int absoluteValue, int baseSize)
    {
        if (TextUtils.isEmpty(str))
            return 0;

        int iPos = str.indexOf("dp");

        if (iPos >= 0)
        {
            final String subString = str.substring(0, iPos);
            final int intValue = Integer.parseInt(subString);
            final int scaledVal = scaleValue(intValue, base, baseSize);
            final int pixelVal = dpToPxFromResources(resource, scaledVal);
            return pixelVal;
        }

        iPos = str.indexOf("p");

        if (iPos >= 0)
        {
            final String subString = str.substring(0, iPos);
            final int intValue = Integer.parseInt(subString);
            final int scaledVal = scaleValue(intValue, base, baseSize);
            return scaledVal;
        }

        iPos = str.indexOf("%");

        if (iPos >= 0)
        {
            if (baseSize >= 0)
            {
                final double baseDouble = absoluteValue;
                final double percentDouble = Double.parseDouble(str.substring(0, iPos));

                // With absoluteValue 1080, "50%" gives 540.
                return (int) (baseDouble * percentDouble / 100.0);
            }

            return -2;
        }

        final double doubleValue = Double.parseDouble(str);
        final int value = (int) (doubleValue * 10);

        // A bare value is rescaled when base is positive and otherwise rescaled and converted from
        // dp; negative values return unchanged.
        if (value >= 0)
        {
            if (base > 0)
                return scaleValue(value, base, baseSize);
            else
            {
                final int scaledVal = scaleValue(value, base, baseSize);
                return dpToPxFromResources(resource, scaledVal);
            }
        }

        return value;
    }

    /**
     * base -1 turns scaleValue into a no-op, and the default doubles as the size for percentages.
     */
    public static int getDimensionPxOrDefault(Context context, String token, int defaultValue)
    {
        return parseDimensionWithDefault(context.getResources(), token, -1, defaultValue, defaultValue, defaultValue);
    }

    public static int getDimensionPxFull(Context context, String token, int base, int absoluteValue, int baseSize, int defaultValue)
    {
        return parseDimensionWithDefault(context.getResources(), token, base, absoluteValue, baseSize, defaultValue);
    }

    /**
     * Like parseDimensionWithBase, but it trims, returns defaultValue for empty text and parses
     * bare values as integers without the factor of ten. For "%" it uses baseSize when
     * absoluteValue is negative; "20%" with absoluteValue -1 and baseSize 500 gives 100.
     */
    public static int parseDimensionWithDefault(Resources appResources, String token, int base, int absoluteValue, int baseSize, int defaultValue)
    {
        if (TextUtils.isEmpty(token))
            return defaultValue;

        token = token.trim();

        int iPos = token.indexOf("dp");

        if (iPos >= 0)
        {
            final String subString = token.substring(0, iPos);
            final int intValue = Integer.parseInt(subString);
            final int scaledVal = scaleValue(intValue, base, baseSize);

            return (int) dpToPxRes(appResources, scaledVal);
        }

        iPos = token.indexOf("p");

        if (iPos >= 0)
        {
            final String subString = token.substring(0, iPos);
            final int intValue = Integer.parseInt(subString);
            final int scaledVal = scaleValue(intValue, base, baseSize);
            return scaledVal;
        }

        iPos = token.indexOf("%");

        if (iPos >= 0)
        {
            if (baseSize >= 0)
            {
                double baseDouble;
                final double percentDouble = Double.parseDouble(token.substring(0, iPos)) / 100;

                if (absoluteValue < 0)
                    baseDouble = baseSize;
                else
                    baseDouble = absoluteValue;

                return (int) (baseDouble * percentDouble);
            }

            return -2;
        }

        // Integer.parseInt rejects "1.5" here, unlike parseDimension.
        final int value = Integer.parseInt(token);

        if (value >= 0)
        {
            // With a positive base the value is rescaled and stays in pixels; otherwise it is read
            // as dp and converted.
            if (base > 0)
                return scaleValue(value, base, baseSize);
            else
            {
                final int scaledVal = scaleValue(value, base, baseSize);
                return (int) dpToPxRes(appResources, scaledVal);
            }
        }

        return value;
    }

    /**
     * defaultValue is -1 here.
     */
    public static int getDimensionPxWithBaseAll(Context context, String token, int base, int absoluteValue, int baseSize)
    {
        return parseDimensionWithDefault(context.getResources(), token, base, absoluteValue, baseSize, -1);
    }

    /**
     * Like parseDimensionWithDefault, except that bare numbers skip scaleValue and are always read as dp.
     * "dp" and "p" values are still scaled.
     */
    public static int parseDimensionNoScale(Resources appResources, String token, int base, int absoluteValue, int baseSize, int defaultValue)
    {
        if (TextUtils.isEmpty(token))
            return defaultValue;

        token = token.trim();

        int iPos = token.indexOf("dp");

        if (iPos >= 0)
        {
            String subString = token.substring(0, iPos);
            int intValue = Integer.parseInt(subString);
            int scaledVal = scaleValue(intValue, base, baseSize);

            return (int) dpToPxRes(appResources, scaledVal);
        }

        iPos = token.indexOf("p");

        if (iPos >= 0)
        {
            String subString = token.substring(0, iPos);
            int intValue = Integer.parseInt(subString);
            int scaledVal = scaleValue(intValue, base, baseSize);
            return scaledVal;
        }

        iPos = token.indexOf("%");

        if (iPos >= 0)
        {
            if (baseSize >= 0)
            {
                double baseDouble;
                double percentDouble = Double.parseDouble(token.substring(0, iPos)) / 100;

                if (absoluteValue < 0)
                    baseDouble = baseSize;
                else
                    baseDouble = absoluteValue;

                return (int) (baseDouble * percentDouble);
            }

            return -2;
        }

        // A non-negative bare value is read as dp: "12" at density 3 gives 36 px.
        int intValue = Integer.parseInt(token);

        if (intValue >= 0)
            return (int) dpToPxRes(appResources, intValue);

        return intValue;
    }

    /**
     * Checks the view itself and its subtree, then walks up, searching each ancestor's subtree, so
     * the match found is the nearest one around the view. It returns null when nothing matches.
     */
    public static View findViewByIdRecursive(View grandParent, int id)
    {
        if (grandParent == null)
            return null;

        if (grandParent.getId() == id)
            return grandParent;

        if (grandParent instanceof ViewGroup)
        {
            final View candidate = grandParent.findViewById(id);

            if (candidate != null)
                return candidate;
        }

        final ViewParent parent = grandParent.getParent();

        if (parent instanceof View)
            return findViewByIdRecursive((View) parent, id);

        return null;
    }

    /**
     * Same walk for String tags; the view's own tag is compared with StringUtils.areEqual and the
     * subtrees with findViewWithTag.
     */
    public static View findViewByTagRecursive(View grandParent, String tag)
    {
        if (grandParent == null)
            return null;

        Object viewTag = grandParent.getTag();

        if ((viewTag instanceof String) &&
            StringUtils.areEqual((String) viewTag, tag))
            return grandParent;

        if (grandParent instanceof ViewGroup)
        {
            View candidate = grandParent.findViewWithTag(tag);

            if (candidate != null)
                return candidate;
        }

        final ViewParent parent = grandParent.getParent();

        if (parent instanceof View)
            return findViewByTagRecursive((View) parent, tag);

        return null;
    }

    /**
     * Returns the recommended line spacing in pixels for this size and typeface; the color and
     * alignment do not affect it.
     */
    public static float getFontSpacing(Paint.Align alignment, float fontSize, Typeface typeFace)
    {
        TextPaint textPaint = new TextPaint();

        textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        textPaint.setTextAlign(alignment);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(typeFace);

        return textPaint.getFontSpacing();
    }

    /**
     * Bounds of the text relative to its baseline origin, so top is usually negative.
     */
    public static Rect getTextBounds(String columnValue, Paint.Align alignment, float fontSize, Typeface typeFace)
    {
        TextPaint textPaint = new TextPaint();

        textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        textPaint.setTextAlign(alignment);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(typeFace);

        final Rect bounds = new Rect();
        textPaint.getTextBounds(columnValue, 0, columnValue.length(), bounds);

        return bounds;
    }

    public static String concat(final String a, final String b)
    {
        return a + b;
    }

    /**
     * Joins the strings with "_$_": ("a", "b") gives "a_$_b".
     */
    public static String concatWithMarker(final String a, final String b)
    {
        return a + "_$_" + b;
    }

    /**
     * Collects every byte first and decodes once at the end, so multi-byte characters that span
     * chunks decode correctly. The input stream is not closed.
     */
    public static String readStreamWithCharset(final InputStream inputStream,
                                               final String charSet)
            throws IOException
    {
        int singleByte;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        try
        {
            byte[] totalSize = new byte[16 * 1024];

            while (true)
            {
                singleByte = inputStream.read(totalSize, 0, totalSize.length);

                if (singleByte == -1)
                    return byteStream.toString(charSet);

                byteStream.write(totalSize, 0, singleByte);
            }
        }
        finally
        {
            Utils.closeQuietly(byteStream);
        }
    }

    /**
     * Returns -1 when the count exceeds Integer.MAX_VALUE, as for a 3 GB copy; the copy itself has
     * already happened.
     */
    public static long copyStreamSafe(final InputStream inputStream,
                                      final OutputStream outputStream)
            throws IOException
    {
        long bytesRead = copyStream(inputStream, outputStream);

        if (bytesRead > Integer.MAX_VALUE)
            return -1;

        return bytesRead;
    }

    /**
     * Null when the file is missing; otherwise the IniFile value, which can be null for a missing
     * key.
     */
    public static String getIniValue(File path, String iniVariable)
    {
        if (!path.exists())
            return null;

        final IniFile tempFile = new IniFile();
        tempFile.load(path);

        return tempFile.getValue(iniVariable);
    }

    /**
     * Joins the directory and the file name with "/".
     */
    public static String getIniValueFromDir(String directory, String file, String iniVariable)
    {
        File newPath = new File(directory + "/" + file);

        return getIniValue(newPath, iniVariable);
    }

    /**
     * Routed through LogSettings, with the tag converted to a String.
     */
    public static void logInfo(CharSequence tag, CharSequence logMessage)
    {
        LogSettings.log(String.valueOf(tag), logMessage);
    }

    public static void logDefaultException()
    {
        logException("XOneAndroidFramework", null);
    }

    /**
     * Logs the optional message and then the current call stack, taken from a new
     * UnavailableException so that the trace starts here.
     */
    public static void logException(CharSequence tag, CharSequence logMessage)
    {
        if (!TextUtils.isEmpty(logMessage))
            logInfo(tag, logMessage);

        logInfo(tag, stackTraceToString(new UnavailableException()));
    }

    public static void logError(String tag, String logMessage)
    {
        LogSettings.logError(tag, logMessage);
    }

    public static void logMessage(final String tag,
                                  final String message)
    {
        LogSettings.log(tag, message);
    }

    /**
     * Compares the installer recorded for this package with the store package name
     * "com.android.vending"; sideloaded installs give false.
     */
    public static boolean isInstalledFromPlayStore(Context context)
    {
        final String packageName = context.getPackageName();

        return TextUtils.equals("com.android.vending",
                                context.getPackageManager().getInstallerPackageName(packageName));
    }

    public static void recycleTypedArray(TypedArray array)
    {
        if (array == null)
            return;

        array.recycle();
    }

    /**
     * Throws NullPointerException when the service is missing or has another type.
     */
    public static InputMethodManager getInputMethodManager(Context context)
    {
        Object obj = getSystemServiceOf(context, Context.INPUT_METHOD_SERVICE);

        if (!(obj instanceof InputMethodManager))
            throw new NullPointerException("Cannot obtain InputMethodManager service");

        return (InputMethodManager) obj;
    }

    /**
     * Double.parseDouble, with defaultValue for empty or malformed text.
     */
    public static double parseDoubleOrDefault(CharSequence value, double defaultValue)
    {
        if (TextUtils.isEmpty(value))
            return defaultValue;

        try
        {
            return Double.parseDouble(value.toString());

        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * Integer.decode also accepts hex and octal: "0x1F" and "#1F" give 31, and "010" gives 8.
     */
    public static int parseIntOrDefault(CharSequence value, int defaultValue)
    {
        if (TextUtils.isEmpty(value))
            return defaultValue;

        try
        {
            return Integer.decode(value.toString());

        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * "Np" gives N, "N%" gives a percent of iCoordActualAbsoluta, and anything else is parsed as
     * an integer; empty text gives -1. For example, ("25%", 800) gives 200.
     */
    public static int parseDimensionOrDefault(String sQuantoToParsear, int iCoordActualAbsoluta)
    {

        if (TextUtils.isEmpty(sQuantoToParsear))
            return -1;

        int iPos = sQuantoToParsear.indexOf("p");

        if (iPos >= 0)
            return Integer.parseInt(sQuantoToParsear.substring(0, iPos));

        // Percentages are applied to the given absolute coordinate
        iPos = sQuantoToParsear.indexOf("%");

        if (iPos >= 0)
            return (int) (iCoordActualAbsoluta * Double.parseDouble(sQuantoToParsear.substring(0, iPos)) / 100.0);

        return Integer.parseInt(sQuantoToParsear);
    }

    /**
     * True when every bit of value is set in mask; hasAllBits(6, 4) is true, and a value of 0 is
     * always true.
     */
    public static boolean hasAllBits(int mask, int value)
    {
        return (mask & value) == value;
    }

    /**
     * True when mask and value share a set bit, as tested with > 0.
     */
    public static boolean hasBits(int mask, int value)
    {
        return (mask & value) > 0;
    }

    /**
     * value * percent / 100, truncated; (300, 33) gives 99, and values of 0 or below return
     * unchanged.
     */
    public static int percentOf(int value, int percent)
    {
        if (value <= 0)
            return value;

        return (int) (value * (percent / 100.0F));
    }

    /**
     * Extracts zipFile into outputDirectory, or into the zip's own folder when that is null. The
     * file must exist and pass isZipFile. Entries that would land outside the target are rejected,
     * and existing files are overwritten.
     */
    public static void unzipFileTo(File zipFile, File outputDirectory)
            throws IOException
    {
        if (zipFile == null)
            throw new NullPointerException("unzipFile(): Empty file parameter");

        if (!zipFile.isFile())
            throw new FileNotFoundException("unzipFile(): File " +
                                            zipFile.getAbsolutePath() + " not found");

        if (!isZipFile(zipFile))
            throw new IOException("unzipFile(): File " +
                                  zipFile.getAbsolutePath() + " is not zipped");

        ZipInputStream zipInputStream = null;
        FileInputStream fileInputStream = null;
        byte[] buffer = new byte[1024];
        FileOutputStream fileOutputStream;

        try
        {
            File fileDir = zipFile.getParentFile();

            if (fileDir != null)
            {
                if (!fileDir.exists())
                {
                    boolean createOk = fileDir.mkdirs();

                    if (!createOk)
                        throw new java.io.IOException("unzipFile(): Cannot create parent " +
                                                      "directory " + fileDir.getAbsolutePath());
                }
            }

            if (outputDirectory == null)
                outputDirectory = fileDir;

            fileInputStream = new FileInputStream(zipFile);
            zipInputStream = new ZipInputStream(fileInputStream);

            ZipEntry ze = zipInputStream.getNextEntry();

            while (ze != null)
            {
                String fileName = ze.getName();

                if (TextUtils.isEmpty(fileName))
                {
                    ze = zipInputStream.getNextEntry();
                    continue;
                }

                // On systems that use '/', backslashes in entry names become '/', so "a\\b.txt"
                // extracts to a/b.txt.
                if (File.separatorChar == '/')
                    // Unixisms
                    fileName = fileName.replace('\\', '/');

                File newFile = new File(outputDirectory, fileName);

                // Reject entries that would be extracted outside of the output directory
                if (outputDirectory != null)
                {
                    // The trailing separator keeps "/out" from matching "/outside/…"; an entry
                    // "../x" resolves outside the target and throws.
                    final String outputPath = outputDirectory.getCanonicalPath() + File.separator;

                    if (!newFile.getCanonicalPath().startsWith(outputPath))
                        throw new IOException("unzipFile(): Entry " + fileName +
                                              " is outside of the target directory");
                }

                File newFileDir = newFile.getParentFile();

                if (newFileDir != null)
                {
                    if (!newFileDir.exists())
                    {
                        boolean createOk = newFileDir.mkdirs();

                        if (!createOk)
                            throw new IOException("unzipFile(): Cannot create parent directory " +
                                                  newFileDir.getAbsolutePath());
                    }
                }

                if (ze.isDirectory())
                {
                    if (!newFile.exists())
                    {
                        boolean createOk = newFile.mkdirs();

                        if (!createOk)
                            throw new IOException("unzipFile(): Cannot create directory " +
                                                  newFile.getAbsolutePath());
                    }

                    ze = zipInputStream.getNextEntry();

                    continue;
                }

                fileOutputStream = new FileOutputStream(newFile);

                try
                {
                    int len;

                    // read returns only the current entry's data and signals its end, after which
                    // getNextEntry moves on.
                    while ((len = zipInputStream.read(buffer)) > 0)
                        fileOutputStream.write(buffer, 0, len);
                }
                finally
                {
                    closeQuietly(fileOutputStream);
                }

                ze = zipInputStream.getNextEntry();
            }

            zipInputStream.closeEntry();
        }
        finally
        {
            closeAll(zipInputStream, fileInputStream);
        }
    }

    /**
     * Extracts next to the zip file itself.
     */
    public static void unzipFileInItsFolder(File zipFile)
            throws IOException
    {
        unzipFileTo(zipFile, null);
    }

    /**
     * Reads the first four bytes as a big-endian int and compares them with the zip local file
     * header signature. Directories, unreadable files, files under 4 bytes and any error give
     * false.
     */
    public static boolean isZipFile(File path)
    {
        try
        {
            // don't try to open a directory and don't try to open non readable
            // files
            if (path.isDirectory() || !path.canRead())
                return false;

            // don't open files smaller than 4 bytes
            if (path.length() < 4)
                return false;

            // read the signature
            DataInputStream data = null;
            boolean isZip;
            FileInputStream fileStream = null;
            BufferedInputStream bufferStream = null;

            try
            {
                fileStream = new FileInputStream(path);
                bufferStream = new BufferedInputStream(fileStream);
                data = new DataInputStream(bufferStream);

                isZip = data.readInt() == 0x504b0304;

            }
            finally
            {
                closeAll(data, bufferStream, fileStream);
            }
            // is it a zip?
            return isZip;

        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        // we return false on any exception
        return false;
    }

    /**
     * A valid app folder exists, has a name starting with "app_" and contains a license.ini
     * regular file.
     */
    public static boolean isValidAppDirectory(File directory)
    {
        if (directory == null)
            return false;

        if (!directory.exists())
            return false;

        if (!(directory.getName().startsWith("app_")))
            return false;

        File licenseFile = new File(directory, "license.ini");

        if (licenseFile.exists() &&
            licenseFile.isFile())
            return true;

        return false;
    }

    /**
     * StringUtils.toBoolean converts the element, so a null element is handled there.
     */
    public static boolean getBooleanArgOrDefault(Object[] objArr,
                                                 int index,
                                                 boolean defaultValue)
    {
        if ((objArr == null) || (objArr.length == 0) || (index < 0))
            return defaultValue;

        if (objArr.length <= index)
            return defaultValue;

        return StringUtils.toBoolean(objArr[index], defaultValue);
    }

    /**
     * Non-null elements are converted with StringUtils.toStringOrDefault.
     */
    public static String getStringArg(Object[] objArr,
                                      int index,
                                      String defaultValue)
    {
        if (objArr == null)
            return defaultValue;

        if (objArr.length <= index)
            return defaultValue;

        Object o = objArr[index];

        if (o == null)
            return defaultValue;

        return StringUtils.toStringOrDefault(o, defaultValue);
    }

    /**
     * Overload that lets the caller enable the icon fallbacks.
     */
    public static File getFileFromExecutionPath(String sAppName, String sExecutionPath,
                                                String sValue, boolean returnDefaultPath)
    {
        if (TextUtils.isEmpty(sExecutionPath))
            throw new IllegalArgumentException("getFileFromAllDirectories(): sExecutionPath == null");

        return getFileFromAllDirectoriesWithPath(sAppName, new File(sExecutionPath), sValue, returnDefaultPath);
    }

    /**
     * Joins the elements into one path, each followed by a separator: a File by its absolute path
     * and a CharSequence as given, skipping nulls. (File "/a", "files", "x.png") becomes
     * "/a/files/x.png/", which File normalises by dropping the trailing slash. Other element types
     * throw, and the File is returned only when it exists.
     */
    public static File getFileIfExists(Object... elements)
    {
        if ((elements == null) || (elements.length == 0))
            return null;

        StringBuilder builder = new StringBuilder();

        for (Object element : elements)
        {
            if (element == null)
                continue;

            if (element instanceof File)
            {
                builder.append(((File) element).getAbsolutePath());
                builder.append(File.separator);
            }
            else
            {
                if (!(element instanceof CharSequence))
                    throw new IllegalArgumentException("getFileIfExists(): Invalid argument of type: " +
                                                       element.getClass().getSimpleName());

                builder.append(element);
                builder.append(File.separator);
            }
        }

        File file = new File(builder.toString());

        if (!file.exists())
            return null;

        return file;
    }

    /**
     * The joined path when it is an existing directory, otherwise null.
     */
    public static File getDirectoryIfExists(Object... elements)
    {
        File tempFile = getFileIfExists(elements);

        if (tempFile == null)
            return null;

        if (!tempFile.isDirectory())
            return null;

        return tempFile;
    }

    /**
     * Top of the window's visible display frame, read from the decor view.
     */
    public static int getStatusBarHeight(Window window)
    {
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        return rect.top;
    }

    /**
     * Name of the first activity of the package whose class name ends with suffix. flags must
     * include GET_ACTIVITIES for activities to be filled in; no match throws NullPointerException.
     */
    public static String findActivityClassName(Context context,
                                               String packageName,
                                               String suffix,
                                               int flags)
            throws PackageManager.NameNotFoundException
    {
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();

        for (ActivityInfo info : packageManager.getPackageInfo(packageName, flags).activities)
        {
            if (info.name.endsWith(suffix))
                return info.name;
        }

        throw new NullPointerException("Cannot find framework entry point class");
    }

    /**
     * An explicit launcher intent for the activity whose name ends in "mainEntry", carrying the
     * app name in the "appname" extra. An empty packageName means this app.
     */
    public static Intent buildLauncherIntent(Context context,
                                             String packageName,
                                             String appName)
            throws PackageManager.NameNotFoundException
    {
        Intent intent = new Intent();

        if (TextUtils.isEmpty(packageName))
            packageName = getPackageName(context);

        String className = findActivityClassName(context, packageName, "mainEntry", PackageManager.GET_ACTIVITIES);

        if (TextUtils.isEmpty(className))
            throw new NullPointerException("Cannot get framework entry point class");

        intent.setComponent(new ComponentName(packageName, className));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("appname", appName);

        return intent;
    }

    /**
     * Like createAppShortcut, but takes the icon file directly and reads Caption from the app.ini
     * beside it. From API 26 it returns false when the launcher cannot pin shortcuts; an
     * IllegalStateException while pinning is logged and the method still returns true.
     */
    public static boolean createShortcut(Context context,
                                         File iconFile,
                                         String packageName,
                                         String appName)
            throws PackageManager.NameNotFoundException
    {
        String label = getIniValueFromDir(iconFile.getParent(), "app.ini", "Caption");

        if (TextUtils.isEmpty(label))
            label = appName;

        final Bitmap scaledBmp = loadScaledIcon(context, iconFile);
        Intent homeIntent = buildLauncherIntent(context, packageName, appName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final ShortcutManager shortcutManager = (ShortcutManager) getSystemServiceOf(context,
                                                                                         Context.SHORTCUT_SERVICE);

            if (!shortcutManager.isRequestPinShortcutSupported())
            {
                logMessage("XOneAndroidFramework", "Cannot create shortcut for app " + appName +
                                                   ", shortcuts are disabled on this launcher application, or they are not supported.");
                return false;
            }

            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, appName);
            builder.setIntent(homeIntent);
            builder.setShortLabel(label);

            if (scaledBmp != null)
                builder.setIcon(Icon.createWithBitmap(scaledBmp));

            try
            {
                shortcutManager.requestPinShortcut(builder.build(), null);
            }
            catch (IllegalStateException e)
            {
                logMessage("XOneAndroidFramework", "Cannot create new shortcut for application " + appName +
                                                   ", no activity or service in foreground.");
            }
        }
        else
        {
            // Instruct the launcher to add the shortcut
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBmp);
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, homeIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(intent);
        }

        return true;
    }

    /**
     * Dismisses the dialog and finishes the referenced Activity unless it has been collected or,
     * from API 17, already destroyed.
     */
    public static void dismissAndFinish(WeakReference reference, DialogInterface dialog, int which)
    {
        if (dialog != null)
            dialog.dismiss();

        Activity activity = (Activity) reference.get();

        if (activity == null)
            return;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && activity.isDestroyed())
            return;

        activity.finish();
    }

    /**
     * Each char's hex value without padding, so 'A' gives "41" and '\n' gives "a"; the digits are
     * not fixed-width.
     */
    public static String stringToHex(String text)
    {
        char[] chars = text.toCharArray();
        StringBuilder builder = new StringBuilder();

        for (char c : chars)
            builder.append(Integer.toHexString(c));

        return builder.toString();
    }

    /**
     * Removes at most one leading and one trailing quote of either kind, which need not match:
     * 'abc" becomes abc.
     */
    public static String stripQuotes(String text)
    {
        if (TextUtils.isEmpty(text))
            return text;

        if (text.startsWith("'") || text.startsWith("\""))
            text = text.substring(1);

        if (text.endsWith("'") || text.endsWith("\""))
            return text.substring(0, text.length() - 1);

        return text;
    }

    /**
     * The package name taken from the application context.
     */
    public static String getPackageName(Context context)
    {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * From API 23, immutable requests get FLAG_IMMUTABLE and mutable ones get FLAG_MUTABLE only on
     * API 31 and later. The extra flags are OR'ed in, so (false, FLAG_UPDATE_CURRENT) on API 33
     * gives IMMUTABLE | UPDATE_CURRENT.
     */
    public static int getCompatMutabilityFlags(boolean mutable, int... extraFlags)
    {
        final int sdkLevel = Build.VERSION.SDK_INT;
        int flags = 0;

        if (sdkLevel >= Build.VERSION_CODES.M)
        {
            if (!mutable)
                flags = PendingIntent.FLAG_IMMUTABLE;
            else if (sdkLevel >= Build.VERSION_CODES.S)
                flags = PendingIntent.FLAG_MUTABLE;
        }

        if (extraFlags != null)
        {
            for (int extraFlag : extraFlags)
                flags |= extraFlag;
        }

        return flags;
    }

    /**
     * The same computation as getCompatMutabilityFlags.
     */
    public static int getNotificationFlags(boolean mutable, int... extraFlags)
    {
        final int sdkLevel = Build.VERSION.SDK_INT;
        int flags = 0;

        if (sdkLevel >= Build.VERSION_CODES.M)
        {
            if (!mutable)
                flags = PendingIntent.FLAG_IMMUTABLE;
            else if (sdkLevel >= Build.VERSION_CODES.S)
                flags = PendingIntent.FLAG_MUTABLE;
        }

        if (extraFlags != null)
        {
            for (int extraFlag : extraFlags)
                flags |= extraFlag;
        }

        return flags;
    }

    /**
     * The app's targetSdkVersion; a null context or missing info throws.
     */
    public static int getTargetSdkVersion(Context context)
    {
        if (context == null)
            throw new IllegalArgumentException("Context argument cannot be null");

        final Context applicationContext = context.getApplicationContext();

        if (applicationContext == null)
            throw new NullPointerException("Cannot obtain application context");

        final ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();

        if (applicationInfo == null)
            throw new NullPointerException("Cannot obtain application info");

        return applicationInfo.targetSdkVersion;
    }

    /**
     * Fills a buffer sized by available() with one read call, decodes it with charset and closes
     * the stream.
     */
    public static String readAvailableString(InputStream stream, String charset)
            throws IOException
    {
        try
        {
            byte[] buffer = new byte[stream.available()];

            if (stream.read(buffer) == -1)
                throw new IOException("EOF reached while trying to read the whole input stream");

            return new String(buffer, charset);
        }
        finally
        {
            closeQuietly(stream);
        }
    }

    /**
     * Reads the whole file as text and parses a JSON array; I/O and JSON errors leave unchecked.
     */
    public static JSONArray readJsonArray(File file, String charset)
    {
        try
        {
            StringBuilder text = readFileText(file, charset);
            return new JSONArray(text.toString());
        }
        catch (IOException | JSONException e)
        {
            throw sneakyThrow(e);
        }
    }

    public static JSONObject readJsonObject(File file)
    {
        return readJsonObject(file, "UTF-8");
    }

    /**
     * Reads the whole file as text and parses a JSON object; errors leave unchecked.
     */
    public static JSONObject readJsonObject(File file, String charset)
    {
        try
        {
            StringBuilder text = readFileText(file, charset);
            return new JSONObject(text.toString());
        }
        catch (IOException | JSONException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads and closes the stream, then parses a JSON object; errors leave unchecked.
     */
    public static JSONObject readJsonObject(InputStream stream, String charset)
    {
        try
        {
            StringBuilder text = readStreamText(stream, charset);
            return new JSONObject(text.toString());
        }
        catch (IOException | JSONException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rates the active network. No network or no connection is SLOW; Wi-Fi, Ethernet and WiMAX are
     * VERY_FAST; VPN is FAST; Bluetooth is SLOW; mobile networks are rated by subtype; anything
     * else is SLOW.
     */
    public static NetworkSpeed getNetworkSpeed(Context context)
    {
        NetworkInfo networkInfo = getConnectivityManager(context.getApplicationContext()).getActiveNetworkInfo();

        if (networkInfo == null)
            return NetworkSpeed.SLOW;

        if (!networkInfo.isConnected())
            return NetworkSpeed.SLOW;

        int type = networkInfo.getType();
        int subtype = networkInfo.getSubtype();

        if (type == ConnectivityManager.TYPE_WIFI)
            return NetworkSpeed.VERY_FAST;

        if (type == ConnectivityManager.TYPE_ETHERNET)
            return NetworkSpeed.VERY_FAST;

        if (type == ConnectivityManager.TYPE_WIMAX)
            return NetworkSpeed.VERY_FAST;

        if (type == ConnectivityManager.TYPE_BLUETOOTH)
            return NetworkSpeed.SLOW;

        if (type == ConnectivityManager.TYPE_VPN)
            return NetworkSpeed.FAST;

        if (type == ConnectivityManager.TYPE_MOBILE)
        {
            // Mobile network subtypes
            switch (subtype)
            {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return NetworkSpeed.FAST;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NetworkSpeed.VERY_SLOW;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return NetworkSpeed.VERY_FAST;
                default:
                    return NetworkSpeed.SLOW;
            }
        }

        return NetworkSpeed.SLOW;
    }

    /**
     * A size of 0 uses defaultSize in dp; otherwise size is multiplied by ten and read as dp, so
     * 1.2 gives 12 dp, which is 24 px at density 2.
     */
    public static int getSizeInPixels(Context context, Double size, Integer defaultSize)
    {
        if (size.doubleValue() == 0.0)
            return (int) dpToPx(context, defaultSize.intValue());

        return (int) dpToPx(context, (float) (size.doubleValue() * 10.0));
    }

    /**
     * Throws NullPointerException when the service is missing or has another type.
     */
    public static ConnectivityManager getConnectivityManager(Context context)
    {
        Object obj = context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!(obj instanceof ConnectivityManager))
            throw new NullPointerException("Cannot obtain ConnectivityManager instance");

        return (ConnectivityManager) obj;
    }

    /**
     * The first non-digit character, or ":" when there is none; "10.30" gives ".".
     */
    public static String getSeparator(String text)
    {
        String nonDigits = text.replaceAll("[0-9]", "");

        if (TextUtils.isEmpty(nonDigits))
            return ":";

        return String.valueOf(nonDigits.charAt(0));
    }

    /**
     * The text after the first occurrence of token, or the whole text when it is absent; ("=",
     * "a=b=c") gives "b=c".
     */
    public static String substringAfter(String token, String text)
    {
        if (TextUtils.isEmpty(token))
            return text;

        int pos = text.indexOf(token);

        if (pos >= 0)
            return text.substring(pos + token.length());

        return text;
    }

    public static CharSequence getTextOf(View view)
    {
        if (view instanceof TextView)
            return ((TextView) view).getText();

        return null;
    }

    /**
     * The device id with ':', '/' and '\' replaced by '_', as "aa:bb" becomes "aa_bb", so it can
     * form part of a file name.
     */
    public static String getSafeDeviceIdentifier(Context context)
    {
        return getDeviceIdentifier(context).replace(":", "_").replace("/", "_").replace("\\", "_");
    }

    /**
     * Starts serviceClass unless it is already running, in which case it returns false; the extras
     * "source" and "manual_launch" go with it. On API 26 and later, a refused background start is
     * retried in the foreground with the isForegroundService extra.
     */
    public static boolean runLiveService(Context context,
                                         Class serviceClass,
                                         boolean manualLaunch,
                                         String source)
    {
        final Context appContext = context.getApplicationContext();

        if (isServiceRunning(appContext, serviceClass))
            return false;

        final Intent intent = new Intent(appContext, serviceClass);
        intent.putExtra("source", source);
        intent.putExtra("manual_launch", manualLaunch);

        try
        {
            return appContext.startService(intent) != null;
        }
        catch (IllegalStateException ex)
        {
            if ((getTargetSdkVersion(appContext) >= Build.VERSION_CODES.O) &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
            {
                logMessage("XOneAndroidFramework", "runLiveService(): Catched an IllegalStateException " +
                                                   "while starting live cyle, targetSdkVersion >= 26 and " +
                                                   "Android >= 8.X, retrying as a foreground service");

                intent.putExtra("isForegroundService", true);

                return appContext.startForegroundService(intent) != null;
            }

            throw ex;
        }
    }

    /**
     * The same start sequence, addressed by package and class name. The running check matches only
     * services of this app's own package.
     */
    public static boolean runLiveService(Context context,
                                         String packageName,
                                         String className,
                                         boolean manualLaunch,
                                         String source)
    {
        final Context appContext = context.getApplicationContext();

        if (isServiceRunningByName(appContext, className))
            return false;

        final Intent intent = new Intent();
        intent.setClassName(packageName, className);
        intent.putExtra("source", source);
        intent.putExtra("manual_launch", manualLaunch);

        try
        {
            return appContext.startService(intent) != null;
        }
        catch (IllegalStateException ex)
        {
            if ((getTargetSdkVersion(appContext) >= Build.VERSION_CODES.O) &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
            {
                logMessage("XOneAndroidFramework", "runLiveService(): Catched an IllegalStateException " +
                                                   "while starting live cyle, targetSdkVersion >= 26 and " +
                                                   "Android >= 8.X, retrying as a foreground service");

                intent.putExtra("isForegroundService", true);

                return appContext.startForegroundService(intent) != null;
            }

            throw ex;
        }
    }

    /**
     * getDefaultAdapter runs on the UI thread, and this thread waits for its result; a device
     * without Bluetooth throws UnsupportedOperationException.
     */
    public static BluetoothAdapter getBluetoothAdapter()
    {
        BluetoothAdapter adapter = UiThreadRunner.runOnUiThreadAndGet(BluetoothAdapter::getDefaultAdapter);

        if (adapter == null)
            throw new UnsupportedOperationException("Bluetooth adapter not found");

        return adapter;
    }

    /**
     * Null when FEATURE_BLUETOOTH_LE is absent or any error occurs.
     */
    public static BluetoothAdapter getBluetoothLeAdapter(Context context)
    {
        try
        {
            if (!context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                return null;

            return getBluetoothAdapter();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static String getFirstToken(String text)
    {
        return getFirstToken(text, ";");
    }

    /**
     * String.split treats the separator as a regular expression, with ";" as the default; "a;b"
     * gives "a" and ";b" gives "".
     */
    public static String getFirstToken(String text, String separator)
    {
        try
        {
            if (TextUtils.isEmpty(text))
                return "";

            String[] tokens = text.split(TextUtils.isEmpty(separator) ? ";" : separator);

            if (tokens.length == 0)
                return "";

            return tokens[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sets the text only while the referenced TextView is still reachable.
     */
    public static void setTextOnReference(WeakReference reference, CharSequence text)
    {
        TextView view = (TextView) reference.get();

        if (view == null)
            return;

        view.setText(text);
    }

    /**
     * Uses the platform count from API 23; below that it is 1 when a device id is present and 0
     * otherwise.
     */
    public static int getPhoneCount(Context context)
    {
        TelephonyManager manager = getTelephonyManager(context.getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return manager.getPhoneCount();

        if (TextUtils.isEmpty(manager.getDeviceId()))
            return 0;

        return 1;
    }

    /**
     * TOTAL holds the runtime's maxMemory in bytes, MAX the memory class in megabytes, USED the
     * heap in use (total minus free) in bytes, and FREE the free bytes of the current heap.
     */
    public static JSONObject getMemoryInfo(Context context)
    {
        try
        {
            JSONObject info = new JSONObject();
            long memoryClass = ((ActivityManager) getSystemServiceOf(context, Context.ACTIVITY_SERVICE)).getMemoryClass();
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            long freeMemory = runtime.freeMemory();

            info.put("TOTAL", maxMemory);
            info.put("MAX", memoryClass);
            info.put("USED", usedMemory);
            info.put("FREE", freeMemory);

            return info;
        }
        catch (JSONException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * MAX is turned from megabytes into bytes before formatting, so every column goes through
     * formatShortFileSize in the same unit.
     */
    public static String getMemoryReport(Context context, String header)
    {
        JSONObject info = getMemoryInfo(context);

        return header + "\r\n" + String.format("%s%12s%12s", "MAX", "USED", "FREE") + "\r\n" +
               String.format("%s%12s%12s",
                             android.text.format.Formatter.formatShortFileSize(context, JsonUtils.getLong(info, "MAX") * 1024L * 1024L),
                             android.text.format.Formatter.formatShortFileSize(context, JsonUtils.getLong(info, "USED")),
                             android.text.format.Formatter.formatShortFileSize(context, JsonUtils.getLong(info, "FREE")));
    }

    /**
     * Adler-32 of the file as decimal text.
     */
    public static String computeAdler32(File file)
    {
        return computeFileDigest(file, "adler32", false);
    }

    /**
     * Parses a refresh spec. With the keyword, the part after the first "refresh"
     * (case-insensitive) is used, and no keyword gives null. "refresh" alone, or followed by ",",
     * gives {"255"}; "refresh(1,2)" gives {"1","2"}, as does a list without parentheses. Entries
     * are not trimmed, so "(1, 2)" gives {"1", " 2"}.
     */
    public static Set getRefreshValues(String value, boolean hasRefreshKeyword)
    {
        if (TextUtils.isEmpty(value))
            return null;

        int start;
        int keywordLength;

        if (hasRefreshKeyword)
        {
            start = value.toLowerCase().indexOf("refresh");
            keywordLength = 7;
        }
        else
        {
            start = 0;
            keywordLength = 0;
        }

        if (start < 0)
            return null;

        int pos = start + keywordLength;

        if (pos == value.length())
        {
            Set set = new HashSet(1);
            set.add("255");
            return set;
        }

        String rest = value.substring(pos).trim();

        if (rest.startsWith("("))
        {
            int end = rest.indexOf(")");
            // A missing ')' takes the rest of the text.
            return toSet(rest.substring(1, (end < 0) ? rest.length() : end).split(","));
        }

        if (rest.startsWith(","))
        {
            Set set = new HashSet(1);
            set.add("255");
            return set;
        }

        return toSet(rest.split(","));
    }

    /**
     * When the bit with value 2 of screenLayout is set, the device counts as small only if its
     * physical diagonal is under 3.4 inches. For 480x800 at 240 dpi that is 2 by 3.33 inches, a
     * diagonal of 3.89, so the answer is false.
     */
    public static boolean isSmallDevice(Context context)
    {
        int screenLayout = context.getResources().getConfiguration().screenLayout;

        if ((screenLayout & 2) > 0)
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float width = metrics.widthPixels / metrics.xdpi;
            float height = metrics.heightPixels / metrics.ydpi;

            // Screen diagonal in inches
            return Math.sqrt(Math.pow(width, 2.0) + Math.pow(height, 2.0)) < 3.4;
        }

        // Otherwise true only when the bit with value 1 is set.
        return (screenLayout & 1) > 0;
    }

    public static void showToastSafe(Context context, CharSequence text)
    {
        showToastSafe(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Sums getTop up the parent chain until the direct child of the root view, giving the offset
     * from the root's top.
     */
    public static int getTopInRoot(View view)
    {
        if (view.getParent() == view.getRootView())
            return view.getTop();

        return view.getTop() + getTopInRoot((View) view.getParent());
    }

    /**
     * URLs are returned unchanged, and values containing '/' or starting with '.' are resolved in
     * mode 2 (icons). Every other value is returned as "icons/" + value, relative.
     */
    public static String getIconPath(String sAppName, String sExecutionPath, String sValue)
    {
        if (!TextUtils.isEmpty(sValue))
        {
            String lowerPath = sValue.toLowerCase();

            if (lowerPath.startsWith("http://") || lowerPath.startsWith("https://"))
                return sValue;

            if (sValue.contains("/") || sValue.startsWith("."))
                return buildPathInternal(sAppName, sExecutionPath, sValue, false, 2);
        }

        return "icons/" + sValue;
    }

    /**
     * Adds the default zone's offset, as applyTimeZoneOffset does.
     */
    public static void addTimeZoneOffset(Date date)
    {
        date.setTime(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
    }

    /**
     * Null when the extra is absent; getStringExtra also gives null for a value that is not a
     * String.
     */
    public static String getStringExtraOrNull(Intent intent, String key)
    {
        if (intent.hasExtra(key))
            return intent.getStringExtra(key);

        return null;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast to the erased T throws any Throwable as it is; the RuntimeException
        // return type lets callers write "throw sneakyThrow(e)" so the compiler treats the branch
        // as ended.
        throw (T) thrown;
    }

    /**
     * A name and text pair that zipFiles writes as a text entry.
     */
    public static class NamedContent
    {
        public final String name;
        public final String content;

        public NamedContent(String name, String content)
        {
            this.name = name;
            this.content = content;
        }

        public String getContent()
        {
            return content;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * Created only in logException, so that its stack trace records the caller.
     */
    public static class UnavailableException extends Throwable
    {
    }

    public enum ScriptType
    {
        JAVASCRIPT,
        VBSCRIPT
    }

    // ---------------------------------------------------------------------------------------
    // The same helpers under the names that callers use.
    // ---------------------------------------------------------------------------------------

    /**
     * Exact argument count; the same check as checkArgCount.
     */
    public static void checkArgumentCount(String methodName, Object[] args, int count)
    {
        // Exact count: a null array passes only when count is 0.
        checkArgCount(methodName, args, count);
    }

    public static void checkArgumentsCount(String methodName, Object[] args, int count)
    {
        checkArgCount(methodName, args, count);
    }

    public static void checkParamsCount(String methodName, Object[] args, int count)
    {
        checkArgCount(methodName, args, count);
    }

    public static void checkParameterCount(String methodName, Object[] args, int count)
    {
        checkArgCount(methodName, args, count);
    }

    public static void checkNumberOfArguments(String methodName, Object[] args, int count)
    {
        checkArgCount(methodName, args, count);
    }

    public static void checkArgumentsLength(String methodName, Object[] args, int count)
    {
        checkArgCount(methodName, args, count);
    }

    public static void checkArguments(String methodName, Object[] args, int count)
    {
        checkArgCount(methodName, args, count);
    }

    public static void checkIllegalParameters(String methodName, Object[] args, int count)
    {
        checkArgCount(methodName, args, count);
    }

    /**
     * Count between minCount and maxCount (-1: no upper limit); the same check as checkArgRange.
     */
    public static void checkArgumentsRange(String methodName, Object[] args, int minCount, int maxCount)
    {
        // maxCount -1 removes the upper limit.
        checkArgRange(methodName, args, minCount, maxCount);
    }

    public static void checkArgumentCountRange(String methodName, Object[] args, int minCount, int maxCount)
    {
        checkArgRange(methodName, args, minCount, maxCount);
    }

    public static void checkArgumentsCount(String methodName, Object[] args, int minCount, int maxCount)
    {
        checkArgRange(methodName, args, minCount, maxCount);
    }

    public static void checkArgumentCount(String methodName, Object[] args, int minCount, int maxCount)
    {
        checkArgRange(methodName, args, minCount, maxCount);
    }

    public static void checkArgumentRange(String methodName, Object[] args, int minCount, int maxCount)
    {
        checkArgRange(methodName, args, minCount, maxCount);
    }

    public static void checkNumberOfArgumentsRange(String methodName, Object[] args, int minCount, int maxCount)
    {
        checkArgRange(methodName, args, minCount, maxCount);
    }

    public static void checkParameterCountRange(String methodName, Object[] args, int minCount, int maxCount)
    {
        checkArgRange(methodName, args, minCount, maxCount);
    }

    public static void checkParameterRange(String methodName, Object[] args, int minCount, int maxCount)
    {
        checkArgRange(methodName, args, minCount, maxCount);
    }

    public static void checkParamsCountRange(String methodName, Object[] args, int minCount, int maxCount)
    {
        checkArgRange(methodName, args, minCount, maxCount);
    }

    /**
     * At most maxCount arguments.
     */
    public static void checkMaxParameters(String methodName, Object[] args, int maxCount)
    {
        // minCount 0 lets a null array pass.
        checkArgRange(methodName, args, 0, maxCount);
    }

    public static void checkMinParameterCount(String methodName, Object[] args, int minCount)
    {
        // At least minCount arguments.
        checkMinArgCount(methodName, args, minCount);
    }

    /**
     * The argument array itself must not be null; the same check as checkArgsNotNull.
     */
    public static void checkNotNull(String methodName, Object[] args)
    {
        checkArgsNotNull(methodName, args);
    }

    public static void checkNotNullArguments(String methodName, Object[] args)
    {
        checkArgsNotNull(methodName, args);
    }

    public static void checkNullParameters(String methodName, Object[] args)
    {
        checkArgsNotNull(methodName, args);
    }

    public static void checkNullArguments(String methodName, Object[] args)
    {
        checkArgsNotNull(methodName, args);
    }

    public static void checkArgumentsNotNull(String methodName, Object[] args)
    {
        checkArgsNotNull(methodName, args);
    }

    public static void checkArguments(String methodName, Object[] args)
    {
        checkArgsNotNull(methodName, args);
    }

    /**
     * For calls that wait for the user's answer, which must not run on the UI thread.
     */
    public static void checkInvocation(String methodName)
    {
        // Throws IllegalStateException when called on the main thread.
        checkNotUiThread(methodName);
    }

    /**
     * The argument at index, or defaultValue past the end; a null element is returned as is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getArgument(Object[] args, int index, Object defaultValue)
    {
        // The unchecked cast is enforced at the caller's assignment, where a value of the wrong
        // type raises ClassCastException.
        return (T) getArgOrDefault(args, index, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getParameter(Object[] args, int index, Object defaultValue)
    {
        return (T) getArgOrDefault(args, index, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getArgumentValue(Object[] args, int index, Object defaultValue)
    {
        return (T) getArgOrDefault(args, index, defaultValue);
    }

    public static String getStringArgument(Object[] args, int index, String defaultValue)
    {
        return getStringArg(args, index, defaultValue);
    }

    public static String getStringParameter(Object[] args, int index, String defaultValue)
    {
        return getStringArg(args, index, defaultValue);
    }

    /**
     * Parses the element's text; see getBooleanArg.
     */
    public static boolean getBooleanArgument(Object[] args, int index, boolean defaultValue)
    {
        return getBooleanArg(args, index, defaultValue);
    }

    /**
     * Boolean overload; the default may be null.
     */
    public static Boolean getBooleanArgument(Object[] args, int index, Boolean defaultValue)
    {
        return getBooleanObjArg(args, index, defaultValue);
    }

    public static int getIntArgument(Object[] args, int index, int defaultValue)
    {
        return getIntArg(args, index, defaultValue);
    }

    public static double getDoubleArgument(Object[] args, int index, double defaultValue)
    {
        return getDoubleArg(args, index, defaultValue);
    }

    public static boolean isUiThread()
    {
        return isMainThread();
    }

    /**
     * String.valueOf turns a null message into "null".
     */
    public static void logDebug(String tag, CharSequence message)
    {
        log(tag, String.valueOf(message));
    }

    public static void debugLog(String tag, String message)
    {
        log(tag, message);
    }

    public static void logWarning(String tag, String message)
    {
        // Goes straight to logcat, not through LogSettings.
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void logErrorMessage(String tag, String message)
    {
        // Routed through LogSettings.logError.
        logError(tag, message);
    }

    /**
     * Appends a time-stamped line to the named log file in the app's files directory. A failure
     * to write is only printed.
     */
    public static void writeLog(String fileName, String message)
    {
        final Context context = getAppContext();
        if (context == null)
            return;

        java.io.FileWriter writer = null;
        try
        {
            // Appends in the platform default charset; getAppContext supplies the context, and
            // without one the method returns silently.
            writer = new java.io.FileWriter(new File(context.getFilesDir(), fileName), true);
            writer.write(new Date().toString() + " " + message + "\n");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeQuietly(writer);
        }
    }

    /**
     * Closes each in the order given; the same as closeAll.
     */
    public static void closeAllQuietly(Closeable... closeables)
    {
        closeAll(closeables);
    }

    public static void closeAllSafely(Closeable... closeables)
    {
        closeAll(closeables);
    }

    public static void closeStreams(Closeable... closeables)
    {
        closeAll(closeables);
    }

    /**
     * Dismisses the dialog when it is showing; a null dialog is skipped.
     */
    public static void closeDialog(Dialog dialog)
    {
        dismissDialogSafe(dialog);
    }

    public static void disconnect(HttpURLConnection connection)
    {
        disconnectQuietly(connection);
    }

    public static void disconnectSafely(HttpURLConnection connection)
    {
        disconnectQuietly(connection);
    }

    public static String getExceptionMessage(Throwable t)
    {
        return getExceptionSummary(t);
    }

    public static String getErrorMessage(Throwable t)
    {
        return getExceptionSummary(t);
    }

    public static String getExceptionStackTrace(Throwable t)
    {
        return getStackTraceString(t);
    }

    /**
     * Stored value for key, or defaultValue; the same store as saveLastExecuted.
     */
    public static String getPreference(Context context, String key, String defaultValue)
    {
        return getLastExecutedValue(context, key, defaultValue);
    }

    /**
     * Stores value under key (value first, as in saveLastExecuted).
     */
    public static void savePreference(Context context, String value, String key)
    {
        saveLastExecuted(context, value, key);
    }

    /**
     * The stream's content stamp: its CRC32 as a decimal number, which the launcher compares
     * between a bundled app's mappings and the installed copy. The stream is closed.
     */
    public static String readStream(InputStream input)
    {
        // CRC-32 through computeChecksum, which also closes the stream.
        return computeChecksum(input, "crc32");
    }

    /**
     * An IOException goes on unchecked, as in saveLastExecuted.
     */
    public static String readStreamString(InputStream input, String charset)
    {
        try
        {
            // Keeps line breaks and closes the stream; an IOException leaves unchecked.
            return readStreamText(input, charset).toString();
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * The file's content stamp, like readStream.
     */
    public static String readFile(File file)
    {
        try
        {
            // computeChecksum closes the stream; FileNotFoundException leaves unchecked.
            return readStream(new java.io.FileInputStream(file));
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Overload that returns the file's text, with a newline after each line.
     */
    public static StringBuilder readFile(File file, String charset)
    {
        try
        {
            return readFileText(file, charset);
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    public static JSONObject readJsonFile(File file, String charset)
    {
        // Reads the file in the given charset and parses one JSON object.
        return readJsonObject(file, charset);
    }

    /**
     * True for a debuggable build of the app.
     */
    public static boolean isDebugEnabled(Context context)
    {
        return isAppDebuggable(context);
    }

    /**
     * True when this build lets the user pick among installed apps rather than opening the one
     * that it ships.
     */
    public static boolean isDeveloperFramework()
    {
        // Looks the bool resource "developer_framework" up by name at runtime; a missing resource
        // (id 0) gives false.
        final Context context = getAppContext();
        if (context == null)
            return false;

        final int id = context.getResources().getIdentifier("developer_framework", "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }

    /**
     * True while no activity of this process is in the foreground.
     */
    public static boolean isInBackground(Context context)
    {
        // getMyMemoryState fills in this process's importance; any value other than
        // IMPORTANCE_FOREGROUND counts as background.
        final android.app.ActivityManager.RunningAppProcessInfo info = new android.app.ActivityManager.RunningAppProcessInfo();
        android.app.ActivityManager.getMyMemoryState(info);
        return info.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean isWatch(Context context)
    {
        return hasWatchFeature(context);
    }

    public static boolean isRoundWatch(Context context)
    {
        return isRoundScreen(context);
    }

    public static boolean isRoundScreen(Context context)
    {
        // Asks the current configuration whether the screen is round.
        return context.getResources().getConfiguration().isScreenRound();
    }

    public static boolean isMiniDevice(Context context)
    {
        return isSmallDevice(context);
    }

    /**
     * A phone whose screen is at least xxhdpi.
     */
    public static boolean isHighResolutionPhone(Context context)
    {
        // DENSITY_XXHIGH is 480 dpi.
        return context.getResources().getDisplayMetrics().densityDpi >= android.util.DisplayMetrics.DENSITY_XXHIGH;
    }

    /**
     * Hides the keyboard for the focused view; with no focus, nothing happens.
     */
    public static void hideSoftKeyboard(Activity activity)
    {
        final View focus = activity.getCurrentFocus();
        if (focus == null)
            return;

        final android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Starts a service of this app, in the foreground when asked; source names the caller in the
     * log.
     */
    public static boolean startService(Context context, Class serviceClass, boolean foreground, String source)
    {
        // The third argument reaches runLiveService as manualLaunch and is stored in the
        // "manual_launch" extra; the foreground retry there depends only on API levels.
        return runLiveService(context, serviceClass, foreground, source);
    }

    /**
     * Asks this app's widgets to redraw, naming the screen that changed.
     */
    public static void updateWidgets(Context context, String source, String collectionName, Bundle extras)
    {
        // Broadcasts ACTION_APPWIDGET_UPDATE to this package only, carrying the source, an
        // optional "collname" and the extras; no widget ids are attached.
        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("source", source);
        if (collectionName != null)
            intent.putExtra("collname", collectionName);
        if (extras != null)
            intent.putExtras(extras);
        appContext.sendBroadcast(intent);
    }

    public static void refreshActivity(Context context, String source, String collectionName, Bundle extras)
    {
        updateWidgets(context, source, collectionName, extras);
    }

    /**
     * Broadcasts action within this app; source names the caller in the log.
     */
    public static boolean sendAction(Context context, String source, String action, Bundle extras)
    {
        // A broadcast restricted to this package; it returns true without any delivery check.
        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(action);
        intent.setPackage(appContext.getPackageName());
        if (extras != null)
            intent.putExtras(extras);
        logMessage("XOneAndroidFramework", source + ": sending " + action);
        appContext.sendBroadcast(intent);
        return true;
    }

    /**
     * Sends a special command (the "command" extra) to this app's broadcast receiver.
     */
    public static boolean sendBroadcastCommand(Context context, String source, String command, Bundle extras)
    {
        // The extras are copied, so the caller's bundle is not changed.
        final Bundle commandExtras = extras == null ? new Bundle() : new Bundle(extras);
        commandExtras.putString("command", command);
        return sendAction(context, source, "XONESPECIALCOMMAND", commandExtras);
    }

    public static boolean hasMask(int mask, int value)
    {
        // Any shared bit; see hasBits.
        return hasBits(mask, value);
    }

    public static boolean hasAnyFlag(int mask, int value)
    {
        return hasBits(mask, value);
    }

    public static boolean hasMaskFlag(String mask, int flag)
    {
        // Parses decimal text and tests for any shared bit; see isFlagSet.
        return isFlagSet(mask, flag);
    }

    public static int applyPercent(int value, int percent)
    {
        // Values of 0 or below are returned unchanged; see percentOf.
        return percentOf(value, percent);
    }

    public static Set parseRefreshValues(String value, boolean hasRefreshKeyword)
    {
        // null without the keyword; see getRefreshValues.
        return getRefreshValues(value, hasRefreshKeyword);
    }

    public static Set parseStringSet(String value, boolean hasRefreshKeyword)
    {
        return getRefreshValues(value, hasRefreshKeyword);
    }

    public static Set splitToSet(String value, boolean hasRefreshKeyword)
    {
        return getRefreshValues(value, hasRefreshKeyword);
    }

    public static String randomString(int length)
    {
        // Upper-case letters from SecureRandom.
        return randomAlphabetic(length);
    }

    public static String bytesToHex(byte[] bytes)
    {
        return bytesToHexString(bytes);
    }

    public static int getTimeField(String time, int field)
    {
        // Field 0 hours, 1 minutes, 2 seconds, 3 milliseconds; -1 when missing.
        return parseTimeField(time, field);
    }

    public static String detectDateFormat(String date)
    {
        // A year-first pattern built from the text's separators.
        return guessDatePattern(date);
    }

    public static String getSeparatorChar(String text)
    {
        // The first non-digit character, or ":".
        return getSeparator(text);
    }

    /**
     * Shifts a UTC instant to the same wall-clock time in the default time zone.
     */
    public static void utcToLocal(Date date)
    {
        applyTimeZoneOffset(date);
    }

    /**
     * The reverse of utcToLocal.
     */
    public static void localToUtc(Date date)
    {
        // Subtracts the default zone's offset: in UTC+2, 12:00 becomes 10:00.
        date.setTime(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }

    public static String formatDate(Context context, Date date)
    {
        // The locale date format only.
        return formatDateOnly(context, date);
    }

    public static String formatDate(Context context, Calendar calendar)
    {
        return formatCalendarDate(context, calendar);
    }

    /** A PendingIntent's flags: FLAG_MUTABLE (from S) or FLAG_IMMUTABLE, with the extra flags. */
    public static int getPendingIntentFlags(boolean mutable, int... extraFlags)
    {
        // FLAG_IMMUTABLE is set here without an API-level check, and a mutable request below API
        // 31 gives 0 plus the extra flags.
        int flags = !mutable ? PendingIntent.FLAG_IMMUTABLE : Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        for (int extraFlag : extraFlags)
            flags |= extraFlag;
        return flags;
    }

    public static BluetoothAdapter getBluetoothAdapterSafe(Context context)
    {
        return getBluetoothAdapter();
    }

    public static boolean isIgnoringBatteryOptimizations2(Context context)
    {
        return isIgnoringBatteryOptimizations(context);
    }

    public static CharSequence getViewText(View view)
    {
        return getTextOf(view);
    }

    public static String getIntentString(Intent intent, String key)
    {
        return getStringExtraOrNull(intent, key);
    }

    public static View findViewByPropName(View view, String propName)
    {
        return findViewByTagRecursive(view, propName);
    }

    public static void setTextSafe(WeakReference reference, CharSequence text)
    {
        setTextOnReference(reference, text);
    }

    public static void setTextSafely(WeakReference reference, CharSequence text)
    {
        setTextOnReference(reference, text);
    }

    public static void setTextOnView(WeakReference reference, CharSequence text)
    {
        setTextOnReference(reference, text);
    }

    public static void setViewText(WeakReference reference, CharSequence text)
    {
        setTextOnReference(reference, text);
    }

    public static void setTextFromReference(WeakReference reference, CharSequence text)
    {
        setTextOnReference(reference, text);
    }

    public static void showToastSimple(Context context, String text)
    {
        showToastSafe(context, text);
    }

    public static void showError(Context context, String text)
    {
        showToastSafe(context, text);
    }

    public static String getAndroidId(Context context)
    {
        // The raw ANDROID_ID, without the config lookup that getDeviceId makes first.
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /** The name of a memory trim level that the system reports (ComponentCallbacks2.TRIM_MEMORY_*). */
    public static String getMemoryLevelName(int level)
    {
        // Full constant names; any value not listed gives "NORMAL", whereas getTrimLevelName gives
        // "unknown".
        switch (level)
        {
            case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE: return "TRIM_MEMORY_COMPLETE";
            case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE: return "TRIM_MEMORY_MODERATE";
            case android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: return "TRIM_MEMORY_BACKGROUND";
            case android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: return "TRIM_MEMORY_UI_HIDDEN";
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: return "TRIM_MEMORY_RUNNING_CRITICAL";
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW: return "TRIM_MEMORY_RUNNING_LOW";
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: return "TRIM_MEMORY_RUNNING_MODERATE";
            default: return "NORMAL";
        }
    }

    /**
     * The device ids that the device-management agent holds. The agent answers by broadcast only,
     * and none is asked here, so the list is empty.
     */
    public static java.util.List<String> getMdmDeviceIds(Context context)
    {
        return new java.util.ArrayList<>();
    }

    public static String getHardwareId(Context context)
    {
        // The same source chain as getDeviceIdentifier.
        return getDeviceIdentifier(context);
    }

    public static String getIccid(Context context)
    {
        // The SIM serial number, or "" without permission.
        return getSimSerialNumber(context);
    }

    public static String getPhoneNumber(Context context)
    {
        return getLine1Number2(context);
    }

    public static void setDeviceId(Context context, String deviceId)
    {
        // Writes the app_scheme_id.txt cache that readAppSchemeId reads, not the override
        // preference.
        saveDeviceId(context, deviceId);
    }

    public static int parseInt(String value, int defaultValue)
    {
        // Integer.decode rules apply, so "010" gives 8.
        return parseIntOrDefault(value, defaultValue);
    }

    public static int toInt(String value, int defaultValue)
    {
        return parseIntOrDefault(value, defaultValue);
    }

    public static int toIntOrDefault(String value, int defaultValue)
    {
        return parseIntOrDefault(value, defaultValue);
    }

    /**
     * True when the file is gone after the attempt, which includes a file that never existed.
     */
    public static boolean deleteFile(File file)
    {
        deleteFileQuietly(file);
        return !file.exists();
    }

    public static void deleteDirectory(File directory)
    {
        deleteRecursively(directory);
    }

    public static void deleteDirectoryQuietly(File directory)
    {
        try
        {
            // The catch also covers the NullPointerException that deleteRecursively raises for a
            // null directory.
            deleteRecursively(directory);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static String getFileExtension(File file)
    {
        return getFileExtensionOf(file);
    }

    public static String getFileExtension(String fileName)
    {
        return getExtension(fileName);
    }

    public static float dpToPixels(Context context, float dp)
    {
        return dpToPx(context, dp);
    }

    public static float dipToPixels(Context context, float dp)
    {
        return dpToPx(context, dp);
    }

    /**
     * Path of value for the app (appName, executionPath); mode as in buildPathInternal: 1 files,
     * 2 icons, 3 fonts, 4 db, 5 certificates.
     */
    public static String resolveFilePath(String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        // Modes as in resolvePath.
        return buildPathInternal(appName, executionPath, value, lowerCase, mode);
    }

    public static String resolveFilePath(String appName, String executionPath, String value, boolean lowerCase)
    {
        return buildPathNoCreate(appName, executionPath, value, lowerCase);
    }

    public static String resolveFilePath(String appName, String executionPath, String value)
    {
        return buildPathDefault(appName, executionPath, value);
    }

    public static String resolveFilePath(Context context, String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        // Falls back to getAppContext when context is null.
        return resolvePath(context != null ? context : getAppContext(), appName, executionPath, value, lowerCase, mode);
    }

    public static String resolveFileName(Context context, String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        return resolveFilePath(context, appName, executionPath, value, lowerCase, mode);
    }

    public static String resolveFileUrl(Context context, String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        return resolveFilePath(context, appName, executionPath, value, lowerCase, mode);
    }

    public static String resolveTargetPath(Context context, String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        return resolveFilePath(context, appName, executionPath, value, lowerCase, mode);
    }

    public static String getResolvedPath(String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        return buildPathInternal(appName, executionPath, value, lowerCase, mode);
    }

    public static String getImagePath(String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        return buildPathInternal(appName, executionPath, value, lowerCase, mode);
    }

    /**
     * Path of an image of the app, looked up with the icons (mode 2).
     */
    public static String getImageFilePath(String appName, String executionPath, String value, boolean lowerCase)
    {
        // Mode 2 looks in the icons folder.
        return buildPathInternal(appName, executionPath, value, lowerCase, 2);
    }

    public static String getFilePath(String appName, String executionPath, String value, int mode)
    {
        // Lower-casing on, with the given mode.
        return buildPathWithMode(appName, executionPath, value, mode);
    }

    public static String findFile(String appName, String executionPath, String value, int mode)
    {
        return buildPathWithMode(appName, executionPath, value, mode);
    }

    public static String getAppFilePath(String appName, String executionPath, String value)
    {
        return buildPathDefault(appName, executionPath, value);
    }

    public static String getExecutionFilePath(String appName, String executionPath, String value)
    {
        // The file's path when it exists, otherwise the resolved files path.
        return getPathFromExecutionPath(appName, executionPath, value);
    }

    public static String combinePath(String appName, String executionPath, String value, boolean lowerCase)
    {
        return buildPathNoCreate(appName, executionPath, value, lowerCase);
    }

    /**
     * The file at the resolved path, whether or not it exists yet; null for an empty value.
     */
    public static File getFile(String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        // path is null only for an empty value, since resolvePath returns null then.
        final String path = buildPathInternal(appName, executionPath, value, lowerCase, mode);
        return path == null ? null : new File(path);
    }

    public static File getFile(String appName, String executionPath, String value, boolean lowerCase)
    {
        return getFile(appName, executionPath, value, lowerCase, 1);
    }

    public static File getFile(String appName, String executionPath, String value)
    {
        // Mode 1 with lower-casing on, which lower-cases the value but not the execution path.
        return getFile(appName, executionPath, value, true, 1);
    }

    public static File getImageFile(String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        return getFile(appName, executionPath, value, lowerCase, mode);
    }

    public static File getAppFile(String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        return getFile(appName, executionPath, value, lowerCase, mode);
    }

    public static File getAppFile(String appName, String executionPath, String value)
    {
        return getFile(appName, executionPath, value);
    }

    public static File getNewAppFile(String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        return getFile(appName, executionPath, value, lowerCase, mode);
    }

    public static File resolveFile(String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        return getFile(appName, executionPath, value, lowerCase, mode);
    }

    public static File resolveFile(String appName, String executionPath, String value)
    {
        return getFile(appName, executionPath, value);
    }

    public static File resolveNewFile(String appName, String executionPath, String value, boolean lowerCase)
    {
        return getFile(appName, executionPath, value, lowerCase);
    }

    public static File findFile(String appName, String executionPath, String value, boolean lowerCase, int mode)
    {
        return getFile(appName, executionPath, value, lowerCase, mode);
    }

    /**
     * Sizes given as text ("Ndp", "Np", "N%" or a bare number), rescaled from base to baseSize;
     * the same as getDimensionPxWithBase.
     */
    public static int getDimension(Context context, String value, int base, int absoluteValue, int baseSize)
    {
        // "dp" and "p" values are rescaled; percentages use absoluteValue.
        return getDimensionPxWithBase(context, value, base, absoluteValue, baseSize);
    }

    public static int parseSize(Context context, String value, int base, int absoluteValue, int baseSize)
    {
        return getDimensionPxWithBase(context, value, base, absoluteValue, baseSize);
    }

    public static int toPixels(Context context, String value, int base, int absoluteValue, int baseSize)
    {
        return getDimensionPxWithBase(context, value, base, absoluteValue, baseSize);
    }

    public static int getMarginPixels(Context context, String value, int base, int absoluteValue, int baseSize)
    {
        return getDimensionPxWithBase(context, value, base, absoluteValue, baseSize);
    }

    public static int computeDimension(Context context, String value, int base, int absoluteValue, int baseSize)
    {
        return getDimensionPxWithBase(context, value, base, absoluteValue, baseSize);
    }

    public static int parseSize(Context context, String value, int base)
    {
        // Percentages are of base; bare numbers count in tenths.
        return getDimensionPx(context, value, base);
    }

    public static int getDimension(Context context, double size, int defaultSize)
    {
        // A size of 0 uses defaultSize dp, otherwise size times ten dp.
        return getSizeInPixels(context, size, defaultSize);
    }

    public static int getDimensionPixels(Context context, String value, int base, int absoluteValue, int baseSize, int defaultValue)
    {
        // Empty text gives defaultValue.
        return getDimensionPxFull(context, value, base, absoluteValue, baseSize, defaultValue);
    }

    public static int getDimensionOrDefault(Context context, String value, int base, int absoluteValue, int baseSize, int defaultValue)
    {
        return getDimensionPxFull(context, value, base, absoluteValue, baseSize, defaultValue);
    }

    public static int parseDimensionFull(Resources resources, String value, int base, int absoluteValue, int baseSize, int defaultValue)
    {
        return parseDimensionWithDefault(resources, value, base, absoluteValue, baseSize, defaultValue);
    }

    /**
     * dp to whole pixels.
     */
    public static int toPixels(Resources resources, int dp)
    {
        // Truncated to a whole pixel count.
        return (int) dpToPxMetrics(resources.getDisplayMetrics(), dp);
    }

    /**
     * A size scaled by a percentage; MATCH_PARENT, WRAP_CONTENT and 0 stay as they are (see
     * percentOf).
     */
    public static int applyScale(int value, int percent)
    {
        return percentOf(value, percent);
    }

    public static int applyMargin(int value, int percent)
    {
        return percentOf(value, percent);
    }

    public static int scaleDimension(int value, int percent)
    {
        return percentOf(value, percent);
    }

    public static int toLayoutDimension(int value, int percent)
    {
        return percentOf(value, percent);
    }

    public static int limitSize(int value, int percent)
    {
        return percentOf(value, percent);
    }

    public static int applySizeSpec(int value, int percent)
    {
        return percentOf(value, percent);
    }

    /**
     * Top of the window's visible frame, below the status bar.
     */
    public static int getVisibleFrameTop(Window window)
    {
        return getStatusBarHeight(window);
    }

    /**
     * Six-argument form of parseDimension; the same as parseDimensionWithDefault.
     */
    public static int parseDimension(Resources resources, String token, int base, int absoluteValue, int baseSize, int defaultValue)
    {
        return parseDimensionWithDefault(resources, token, base, absoluteValue, baseSize, defaultValue);
    }

    /**
     * Asks the launcher for the app's shortcut; true when it was accepted (see createShortcut).
     */
    public static boolean isShortcutEnabled(Context context, File iconFile, String packageName, String appName)
            throws PackageManager.NameNotFoundException
    {
        return createShortcut(context, iconFile, packageName, appName);
    }

    public static boolean deleteShortcut(Context context, String appName, String caption)
    {
        return removeShortcut(context, appName, caption);
    }

    public static void handleDialogClick(WeakReference reference, DialogInterface dialog, int which)
    {
        dismissAndFinish(reference, dialog, which);
    }

    public static boolean isAppDirectory(File directory)
    {
        return isValidAppDirectory(directory);
    }

    /**
     * The view itself or its nearest ancestor with the given id, or null.
     */
    public static View findParentViewById(View view, int id)
    {
        // The view itself is checked first, then each ancestor that is a View.
        View current = view;
        while (current != null)
        {
            if (current.getId() == id)
                return current;

            final ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * A size given as text, rescaled from base to baseSize (see getDimensionPxWithBase).
     */
    public static int resolveDimension(Context context, String value, int base, int absoluteValue, int baseSize)
    {
        return getDimensionPxWithBase(context, value, base, absoluteValue, baseSize);
    }

    /**
     * A filter value typed by the user, ready to stand inside a quoted SQL literal of the
     * collection's filter: single quotes are doubled.
     */
    public static String formatFilterValue(Context context, CharSequence value, String marker)
    {
        // A null value gives "".
        if (value == null)
            return "";

        return value.toString().replace("'", "''");
    }

    /**
     * Button listener that closes the dialog.
     */
    public static void closeDialog(DialogInterface dialog, int which)
    {
        // Signature of a dialog click listener; which is ignored.
        if (dialog != null)
            dialog.dismiss();
    }

    public static void closeQuietly(Closeable... closeables)
    {
        // With a single argument Java picks closeQuietly(Closeable), so this overload runs for
        // none or several.
        closeSafely(closeables);
    }

    /**
     * Opens the help page of a screen: url when given, else nothing (the app ships no help).
     */
    public static void openHelp(Context context, String topic, String url, Bundle extras)
    {
        // With no url the request is only logged.
        if (TextUtils.isEmpty(url))
        {
            logMessage("XOneAndroidFramework", "No help available for " + topic);
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-Activity context start the viewer; ActivityNotFoundException
        // propagates when nothing can open the url.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null)
            intent.putExtras(extras);
        context.startActivity(intent);
    }

    public static Uri getUriForFile(Context context, File file)
    {
        return getFileUri(context, file);
    }

    /**
     * Folder for captured media waiting to be used (see getTempDir).
     */
    public static File getTempFolder(Context context)
    {
        // Same folder as getTempDir.
        return getTempDir(context);
    }

    public static File getPhotosDirectory(Context context)
    {
        return getTempDir(context);
    }

    public static boolean isSuperuserAvailable(Context context)
    {
        // The root checks of isRooted.
        return isRooted(context);
    }

    public static void showCustomToast(Context context, View view)
    {
        // Posts to the UI thread when needed.
        showViewToastSafe(context, view);
    }

    /**
     * A relative path made safe to join under an app folder: backslashes become '/', and "..",
     * "." and empty segments are dropped.
     */
    public static String sanitizePath(String path)
    {
        if (path == null)
            return null;

        final StringBuilder sb = new StringBuilder();
        // Examples: "..\\a/./b//c" becomes "a/b/c", and "/etc/x" becomes "etc/x", since a leading
        // slash leaves an empty first segment.
        for (String part : path.replace('\\', '/').split("/"))
        {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part))
                continue;

            if (sb.length() > 0)
                sb.append('/');
            sb.append(part);
        }
        return sb.toString();
    }

    public static void showToast(Context context, CharSequence text, int duration)
    {
        // Posts to the UI thread when needed.
        showToastSafe(context, text, duration);
    }

    /**
     * Path of value for the app, in mode 1 (files); see buildPathDefault.
     */
    public static String resolvePath(String appName, String executionPath, String value)
    {
        return buildPathDefault(appName, executionPath, value);
    }

    public static void downloadFile(String url, String destination)
    {
        // The url text is parsed into a Uri; see downloadFile for the blocking rules.
        downloadFile(Uri.parse(url), new File(destination));
    }

    /**
     * A size given as text ("Ndp", "Np", "N%" or a bare number), rescaled from base to baseSize;
     * the same as getDimensionPxWithBase.
     */
    public static int parseDimension(Context context, String value, int base, int absoluteValue, int baseSize)
    {
        return getDimensionPxWithBase(context, value, base, absoluteValue, baseSize);
    }

    /**
     * A frame margin given as text, rescaled like any other size (see getDimensionPxWithBase).
     */
    public static int getMarginDimension(Context context, String value, int base, int absoluteValue, int baseSize)
    {
        return getDimensionPxWithBase(context, value, base, absoluteValue, baseSize);
    }

    /**
     * True when script and page errors are turned into error reports: in debuggable builds.
     */
    public static boolean isErrorReportingEnabled(Context context)
    {
        return context != null && isAppDebuggable(context);
    }

    /**
     * True when the device can tell whether it has a WebView (PackageManager.FEATURE_WEBVIEW,
     * API 20 on); older devices are taken to have one.
     */
    public static boolean shouldCheckWebViewFeature(Context context)
    {
        // Only the null check and the API level are tested; no package-manager feature is queried
        // here.
        return context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * The text of an edit field, or defaultValue when it is null or empty.
     */
    public static String getEditTextValue(TextView view, String defaultValue)
    {
        // Falls back to defaultValue also when getText throws.
        return getTextOrDefault(view, defaultValue);
    }
}
