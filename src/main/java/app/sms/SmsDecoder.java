/*
 * Turns an incoming SMS into actions according to rules kept in preferences. Each app in the
 * ';'-separated app-name list has commands numbered from 0; a command's first ';' entry is a rule
 * such as contains('code'), scored by matchRule, and each later entry is an execute, insert or
 * notify action dispatched by executeActions. applyRules runs the first matching command of each
 * app, while findMatchingRule only reports a score. Execute brings the application up and logs the
 * last user on through runWhenReady before running a data node, insert writes a row into the app's
 * stored database file, and notify posts on one shared channel.
 */
package app.sms;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import common.FilePaths;
import utils.IniFile;

import connections.ConnectionFactory;

import app.state.AppState;

import helpers.BitmapLoader;
import errors.ExceptionWrapper;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import activitysupport.AppContext;
import activitysupport.XmlNode;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;

public abstract class SmsDecoder {
    private static final String TITLE = "Sms Alerts";
    /**
     * These keys must match the ones SmsSettings writes with, or no app or rule is found here.
     */
    private static final String PREF_KEY_APP_NAME = "appname";
    private static final String PREF_KEY_CONN_STRING = "connstring";
    private static final String PREF_KEY_COMMAND = "command";
    private static final String ACTION_EXECUTE = "execute";
    private static final String ACTION_INSERT = "insert";
    private static final String ACTION_NOTIFY = "notify";
    /**
     * Rule names are compared lowercased and with '*' removed, so Contains*('x') still selects
     * RULE_CONTAINS.
     */
    private static final String RULE_EQUALS = "equals";
    private static final String RULE_STARTS_WITH = "startwith";
    private static final String RULE_ENDS_WITH = "endwith";
    private static final String RULE_CONTAINS = "contains";
    private static final String RULE_SENDER = "sender";
    /**
     * Node run by an execute action that names no node or an empty one.
     */
    private static final String ONSMSRECEIVED_FLAG = "onsmsreceived";

    /**
     * Posts a notification on the SMS channel, creating the channel first when needed. actionClass
     * only decides whether a tap target exists; the intent launches the activity found by
     * findEntryActivity and carries appName as the appname extra.
     */
    public static void showNotification(AppContext context, String appName, CharSequence title, CharSequence content, int icon, int largeIconRes, String actionClass) {
        PendingIntent contentIntent = null;

        if (!TextUtils.isEmpty(actionClass)) {
            Intent notificationIntent = new Intent();
            notificationIntent.setClassName(context.getPackageName(), findEntryActivity(context));
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.putExtra("appname", appName);
            contentIntent = PendingIntent.getActivity((Context) context, 0, notificationIntent, 0);
        }

        long when = System.currentTimeMillis();
        NotificationManagerCompat nb = getNotificationHelper(context);
        createNotificationChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder((Context) context, "notification_channel_sms");
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setWhen(when);
        builder.setSmallIcon(icon);
        builder.setAutoCancel(true);

        Bitmap largeIcon = loadNotificationIcon(context, largeIconRes);

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        // Every call uses id 1015 with no tag, so a newer notification replaces the one still
        // showing instead of stacking.
        nb.notify(1015, builder.build());
    }

    /**
     * Returns the icon as a 48 dp square in pixels, or null. It decodes res with BitmapFactory
     * first and, when that yields nothing, tries BitmapLoader.loadBitmap with the same id.
     */
    public static Bitmap loadNotificationIcon(AppContext context, int res) {
        final int largeIconSize = (int) Utils.dpToPxRes(context.getResources(), 48.0F);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), res);
        if (largeIcon != null) {
            return scaleBitmap(largeIconSize, largeIcon);
        }

        largeIcon = BitmapLoader.loadBitmap((Context) context, res);
        if (largeIcon != null) {
            return scaleBitmap(largeIconSize, largeIcon);
        }

        return null;
    }

    /**
     * Returns largeIcon untouched when both sides already equal largeIconSize; otherwise returns a
     * new square copy, stretched without filtering, and recycles the source in the finally block
     * even if scaling throws, so callers must not use the passed bitmap afterwards. Example: a
     * 96x72 bitmap with size 144 comes back as a new 144x144 bitmap.
     */
    public static Bitmap scaleBitmap(int largeIconSize, Bitmap largeIcon) {
        if (largeIcon.getWidth() != largeIconSize || largeIcon.getHeight() != largeIconSize) {
            try {
                return Bitmap.createScaledBitmap(largeIcon, largeIconSize, largeIconSize, false);
            } finally {
                BitmapLoader.recycle(largeIcon);
            }
        }

        return largeIcon;
    }

    public static void createNotificationChannel(AppContext context) {
        // The manager is fetched before the version check, so a missing notification service
        // throws even on versions below O.
        final NotificationManager nm = getNotificationManager(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // The channel is created only when absent; Android keeps an existing channel's importance,
        // lights and sound, so edits below don't reach devices that already have it.
        if (nm.getNotificationChannel("notification_channel_sms") == null) {
            // Create a notification Channel
            final int importance = NotificationManager.IMPORTANCE_HIGH;
            final NotificationChannel channel = new NotificationChannel("notification_channel_sms", TITLE, importance);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.RED);

            // Set Sound
            final AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
            builder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            final Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            channel.setSound(soundUri, builder.build());

            // Register the channel with the system.
            nm.createNotificationChannel(channel);
        }
    }

    public static NotificationManagerCompat getNotificationHelper(AppContext context) {
        return NotificationManagerCompat.from((Context) context);
    }

    /**
     * Throws rather than returning null when the service is missing or of another type, so callers
     * need no null check.
     */
    public static NotificationManager getNotificationManager(AppContext context) {
        Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (service instanceof NotificationManager) {
            return (NotificationManager) service;
        }

        throw new NullPointerException("Cannot obtain NotificationManager");
    }

    /**
     * A new formatter per call avoids sharing SimpleDateFormat between threads; Locale.US keeps
     * the digits ASCII, and the time is local.
     */
    public static String currentTimestamp() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar cal = Calendar.getInstance();
        return df.format(cal.getTime());
    }

    /**
     * Returns the first declared activity whose full class name ends in .mainEntry; a missing
     * package is rethrown wrapped, and no match throws NullPointerException.
     */
    public static String findEntryActivity(AppContext context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo ai : pi.activities) {
                if (ai.name.endsWith(".mainEntry")) {
                    return ai.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw ExceptionWrapper.wrap(e);
        }

        throw new NullPointerException("Cannot find framework entry point activity!");
    }

    public static ActivityManager getActivityManager(AppContext context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            throw new NullPointerException("Cannot obtain ActivityManager service");
        }

        return manager;
    }

    /**
     * Package of the top activity in the most recent task, or an empty string when there is none
     * or anything fails, for example an empty task list making get(0) throw.
     */
    public static String getTopPackage(AppContext context) {
        try {
            ActivityManager am = getActivityManager(context);
            List<ActivityManager.RunningTaskInfo> ai = am.getRunningTasks(1);
            ComponentName componentInfo = ai.get(0).topActivity;
            if (componentInfo == null) {
                return "";
            }

            return componentInfo.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * No application object means NotRunning and a logged-in user means Running. Otherwise the top
     * package decides: empty gives NotRunning, this app's own package gives NotLoggedInYet, and
     * any other package gives Running.
     */
    public static AppState getAppStatus(AppContext context) {
        IXoneApp xoneApp = context.getXoneApp();
        if (xoneApp == null) {
            return AppState.NotRunning;
        }

        if (xoneApp.getUser() != null) {
            return AppState.Running;
        }

        String topPackage = getTopPackage(context);
        if (TextUtils.isEmpty(topPackage)) {
            return AppState.NotRunning;
        }

        return (topPackage.compareTo(context.getPackageName()) == 0) ? AppState.NotLoggedInYet : AppState.Running;
    }

    public static IniFile getLastExecutedFile(AppContext context) {
        final File filesDir = context.getFilesDir();
        File lastexecutedfile = new File(filesDir, "lastexecuted.ini");
        if (!lastexecutedfile.exists()) {
            return null;
        }

        return new IniFile(lastexecutedfile);
    }

    public static String getLastLoggedUser(AppContext context) {
        try {
            IniFile lastexec = getLastExecutedFile(context);
            if (lastexec == null) {
                return null;
            }

            // The user name is stored per user agent under userAgent##user; an absent key, an
            // empty value or any exception gives null.
            final String key = context.getUserAgent() + "##user";
            if (!lastexec.containsKey(key)) {
                return null;
            }

            final String username = lastexec.getString(key);
            return TextUtils.isEmpty(username) ? null : username;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Initialises through initApp only when no application object exists yet, then logs on the
     * last user from lastexecuted.ini. Returns the logon result, or null when initialisation
     * fails, no user was recorded or logon throws.
     */
    public static IXoneObject logonUser(AppContext context, String appName) {
        if (context.getXoneApp() == null && !initApp(context, appName)) {
            return null;
        }

        IXoneApp xoneApp = context.getXoneApp();
        if (xoneApp == null) {
            return null;
        }

        try {
            String lastUser = getLastLoggedUser(context);
            if (lastUser == null) {
                SmsHelper.logMessage("User has never loggued in the app before");
                return null;
            }

            // Only the stored user name is supplied; the second and third arguments are empty
            // strings and the fourth is true.
            return xoneApp.LogonUser(lastUser, "", "", true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the application scope from installed files: install and cache reset when the object
     * is missing, license data, configuration and finally the database connection. Returns false
     * when a required file is missing, the license result is -1 or -2, or the install step throws.
     */
    public static boolean initApp(AppContext context, String appName) {
        IXoneApp app = context.getXoneApp();
        try {
            if (app == null) {
                context.clearCache();
                context.installFile(appName);
                app = context.getXoneApp();
                context.pause();

                final File f = new File(context.getAppFilesPath(), "app.ini");
                IniFile ini = new IniFile(f);
                // UseTranslation, default true, goes to setDebugOverlay and EncryptApp, default
                // false, goes to setLoggingEnabled.
                context.setDebugOverlay(ini.getBoolean("UseTranslation", true));
                context.setLoggingEnabled(ini.getBoolean("EncryptApp", false));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            app.setDatemask("ymd");

            InputStream i = null;
            try {
                i = context.readResource((Context) context, "license.ini");
                if (i == null) {
                    return false;
                }

                // Results -1 and -2 both stop initialisation with false; the license stream is
                // closed quietly on every path.
                int initres = app.InitMasterData(i);
                if (initres == -1) {
                    return false;
                }
                if (initres == -2) {
                    return false;
                }
            } finally {
                Utils.closeQuietly(i);
            }

            // The resolved mappings.xml must exist even when mappings.xne is loaded below.
            File dirxiConf = new File(FilePaths.resolvePath((Context) context, context.resolveResourcePath("mappings.xml"), context.isLoggedIn()));
            if (!dirxiConf.exists()) {
                return false;
            }

            final String deviceId = context.getAppFilesPath();
            final boolean encryptFiles = app.isEncryptFiles();
            // The existence check uses app.xml.sec when files are encrypted, while openAsset gets
            // app.xml plus the encryption flag; when the checked file is absent, LoadConfigFile
            // receives a null app stream.
            final String app_xml_sec = encryptFiles ? "app.xml.sec" : "app.xml";
            final File f_app_xml = new File(FilePaths.resolvePath((Context) context, context.resolveResourcePath(app_xml_sec), context.isLoggedIn()));

            InputStream appxml = null;
            if (f_app_xml.exists()) {
                appxml = context.openAsset("app.xml", encryptFiles);
            }

            InputStream insMap = null;
            try {
                int appResourceVersion;
                final String mappingsXnePath;
                // mappings.xne is preferred and loads as resource version 2; without it
                // mappings.xml loads as version 1.
                final boolean hasmappingxne = context.hasAsset("mappings.xne", app.isEncryptFiles());
                if (hasmappingxne) {
                    appResourceVersion = 2;
                    mappingsXnePath = "mappings.xne";
                } else {
                    mappingsXnePath = "mappings.xml";
                    appResourceVersion = 1;
                }

                insMap = context.openAsset(mappingsXnePath, app.isEncryptFiles());
                app.LoadConfigFile(deviceId, appxml, insMap, context.isLoggedIn(), appResourceVersion);
            } finally {
                Utils.closeQuietly(insMap);
                Utils.closeQuietly(appxml);
            }

            app.setObjectPrefix("gen");

            // The connection string is sqlite: followed by the absolute database path; a missing
            // database file returns false before Initialize.
            StringBuilder conn = new StringBuilder();
            conn.append("sqlite:");
            File file = new File(context.resolveResourcePath(app.getDataBasePath()));
            if (!file.exists()) {
                return false;
            }

            conn.append(file.getAbsolutePath());
            app.Initialize(conn.toString());

            return true;
        } catch (Exception e) {
            // Errors after the application scope was set up are only logged
            e.printStackTrace();
        }

        return true;
    }

    /**
     * For each listed app, tries commands from number 0 upward and runs the actions of the first
     * one whose rule matches, then moves on to the next app. An app's scan stops at the first
     * missing or empty command, so numbering must be contiguous. Example: with apps Shop;Bank, an
     * SMS matching Shop's command 0 runs only that command, and Bank's commands are still checked.
     */
    public static void applyRules(AppContext context, String sender, String smsBody) {
        final String appnames = SmsHelper.getPrefString(context, PREF_KEY_APP_NAME);
        if (TextUtils.isEmpty(appnames)) {
            return;
        }

        final Pattern pattern_rule = Pattern.compile(";");
        final String[] parsedNames = pattern_rule.split(appnames);

        for (String appName : parsedNames) {
            // Index -1 gives the key under which SmsSettings.saveConnString stores the database
            // path; insert actions open it as a file.
            final String connString = SmsHelper.getPrefString(context, SmsHelper.buildKey(appName, PREF_KEY_CONN_STRING, -1));

            int ruleNumber = 0;
            String command = SmsHelper.getPrefString(context, SmsHelper.buildKey(appName, PREF_KEY_COMMAND, ruleNumber));

            while (!TextUtils.isEmpty(command)) {
                if (matchRule(smsBody, sender, command) > 0) {
                    runRuleActions(context, appName, smsBody, sender, connString, command);
                    break;
                }

                command = SmsHelper.getPrefString(context, SmsHelper.buildKey(appName, PREF_KEY_COMMAND, ++ruleNumber));
            }
        }
    }

    /**
     * Runs nodeName once the application can execute it. NotRunning initialises and logs on the
     * last user, Running executes at once, and NotLoggedInYet logs the last user on with the
     * existing application object. Failures are logged and the node skipped, except logon
     * exceptions in NotLoggedInYet and node exceptions, which are rethrown wrapped.
     */
    public static void runWhenReady(AppContext context, String nodeName, String sender, String smsBody, String appName) {
        AppState status = getAppStatus(context);

        switch (status) {
            case NotRunning: {
                IXoneObject company = null;
                try {
                    // Looper.prepare throws on a thread that already has a Looper; that exception
                    // is only printed.
                    Looper.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                company = logonUser(context, appName);

                if (company == null) {
                    SmsHelper.logMessage("Cannot create application scope, skipping sms received node execution");
                    return;
                }

                executeNode(context, nodeName, sender, smsBody);

                // Reset only on the path that started the application here; an exception from
                // executeNode skips it.
                context.setPreference("FrameworkSmsDecoder.doLoginCheckInternal()", false);
                break;
            }
            case Running: {
                executeNode(context, nodeName, sender, smsBody);
                break;
            }
            case NotLoggedInYet: {
                IXoneApp app = context.getXoneApp();
                if (app == null) {
                    Utils.logMessage("XOneDebug.log", "FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, inconsistent state, appData is null");
                    break;
                }

                String lastUser = getLastLoggedUser(context);
                if (lastUser == null) {
                    SmsHelper.logMessage("User has never loggued in the app before, skipping sms received node execution");
                    return;
                }

                IXoneObject company;
                try {
                    // Unlike logonUser, a logon exception here propagates wrapped instead of
                    // becoming null.
                    company = app.LogonUser(lastUser, "", "", true);
                } catch (Exception e) {
                    throw ExceptionWrapper.wrap(e);
                }

                if (company != null) {
                    executeNode(context, nodeName, sender, smsBody);
                    break;
                }

                Utils.logMessage("XOneDebug.log", "FrameworkSmsDecoder.doLoginCheckInternal(): FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, cannot login");
            }
        }
    }

    /**
     * Looks up nodeName on the company object of the running application and executes it; a
     * missing application, company or node is logged and skipped.
     */
    public static void executeNode(AppContext context, String nodeName, String sender, String smsBody) {
        IXoneApp app = context.getXoneApp();
        if (app == null) {
            SmsHelper.logMessage("FrameworkSmsDecoder(): AppData not found");
            return;
        }

        IXoneObject company = app.getCompany();
        if (company == null) {
            SmsHelper.logMessage("FrameworkSmsDecoder(): Company not found");
            return;
        }

        XmlNode node = company.GetNode(nodeName);
        if (node == null) {
            SmsHelper.logMessage("FrameworkSmsDecoder(): Node " + nodeName + " not found in data object " + company);
            return;
        }

        try {
            // The node gets two parameters in fixed order, sender then body, with null replaced by
            // an empty string.
            String[] xfParamValues = new String[2];
            xfParamValues[0] = sender != null ? sender : "";
            xfParamValues[1] = smsBody != null ? smsBody : "";
            company.ExecuteNode(node, xfParamValues);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    public static void runRuleActions(AppContext context, String appName, String smsBody, String sender, String connString, String command) {
        final Pattern pattern_rule = Pattern.compile(";");
        final String[] actions = pattern_rule.split(command);

        executeActions(context, appName, smsBody, sender, connString, actions);
    }

    /**
     * Dispatches each entry after the first by the name before its '(', or the whole entry when it
     * has none, compared case-insensitively; unknown names are skipped. Whitespace is not trimmed,
     * so ' notify(...)' matches nothing. Example: equals('hi');execute('onsms');notify('A','B')
     * runs node onsms, then posts a notification.
     */
    public static void executeActions(AppContext context, String appName, String smsBody, String sender, String connString, String[] actions) {
        if (actions == null || actions.length == 0) {
            return;
        }

        // The first entry is the matching rule, the rest are actions
        for (int i = 1; i < actions.length; i++) {
            int pos = actions[i].indexOf('(');
            if (pos < 0) {
                pos = actions[i].length();
            }

            final String actionName = actions[i].substring(0, pos);

            switch (actionName.toLowerCase()) {
                case ACTION_EXECUTE: {
                    executeAction(context, appName, sender, smsBody, actions[i]);
                    break;
                }

                case ACTION_INSERT: {
                    insertRecord(context, smsBody, sender, connString, actions[i]);
                    break;
                }

                case ACTION_NOTIFY: {
                    notifyAction(context, appName, actions[i]);
                    break;
                }
            }
        }
    }

    /**
     * Up to three arguments: title, default SMS; content, default DATA IN; and a third value that
     * only decides whether tapping opens the app. Example: notify('Alert','New code') shows Alert
     * with New code and no tap action.
     */
    public static void notifyAction(AppContext context, String appName, String action) {
        String[] params = parseArgs(action);

        String notificationTitle = "SMS";
        if (params.length >= 1) {
            notificationTitle = params[0];
        }

        String content = "DATA IN";
        if (params.length >= 2) {
            content = params[1];
        }

        String activityName = "";
        if (params.length >= 3) {
            activityName = params[2];
        }

        showNotification(context, appName, notificationTitle, content, SmsIcons.smsIcon, SmsIcons.smsIcon, activityName);
    }

    /**
     * Inserts one row from up to five positional arguments: the table, then column names for the
     * body, an updated flag set to 1, the sender and a timestamp. Defaults are gen_recsms, TEXTO,
     * ACTUALIZADO, REMITENTE and FECHA, and ROWID always gets a random UUID. Example:
     * insert('sms_in','BODY') writes into sms_in with the body in BODY and the other defaults
     * kept.
     */
    public static void insertRecord(AppContext appData, String smsBody, String sender, String connString, String action) {
        String[] params = new String[0];

        // Arguments are parsed only when the action has a '(', so a bare insert uses every
        // default.
        int bracketpos = action.indexOf('(');
        if (bracketpos >= 0) {
            params = parseArgs(action);
        }

        String tableName = "gen_recsms";
        if (params.length >= 1) {
            tableName = params[0];
        }

        ContentValues cv = new ContentValues();

        String fieldName = "TEXTO";
        if (params.length >= 2) {
            fieldName = params[1];
        }
        cv.put(fieldName, smsBody);

        fieldName = "ACTUALIZADO";
        if (params.length >= 3) {
            fieldName = params[2];
        }
        cv.put(fieldName, 1);

        fieldName = "REMITENTE";
        if (params.length >= 4) {
            fieldName = params[3];
        }
        cv.put(fieldName, sender);

        fieldName = "FECHA";
        if (params.length >= 5) {
            fieldName = params[4];
        }
        cv.put(fieldName, currentTimestamp());

        cv.put("ROWID", UUID.randomUUID().toString());

        // A missing database file, a null connection or an insert result of -1 each throw, so the
        // SMS is not recorded.
        final File file = new File(connString);
        if (!file.exists()) {
            throw ExceptionWrapper.fromMessage("Database not found in path " + connString);
        }

        DbConnection db = ConnectionFactory.getConnection((Context) appData, file);
        if (db == null) {
            throw new SQLException("Cannot obtain database connection");
        }

        // Operation 1 is an insert
        final long result = db.executeOperation(1, tableName, cv, null);
        if (result == -1) {
            throw new SQLException("doInsert(): Error inserting row in table " + tableName);
        }
    }

    /**
     * No arguments or an empty first argument fall back to onsmsreceived. Example:
     * execute('onsms') runs node onsms.
     */
    public static void executeAction(AppContext context, String appName, String sender, String smsBody, String action) {
        String[] params = parseArgs(action);

        String nodeName = null;
        if (params.length >= 1) {
            nodeName = params[0];
        } else {
            nodeName = ONSMSRECEIVED_FLAG;
        }

        if (TextUtils.isEmpty(nodeName)) {
            nodeName = "onsmsreceived";
        }

        runWhenReady(context, nodeName, sender, smsBody, appName);
    }

    /**
     * Tests only the command's first ';' entry and returns 2 for a plain match, 1 when the rule
     * name ends in '*', and 0 for no match, an unknown rule or a malformed entry. Body comparisons
     * are case-sensitive, and sender needs the whole sender to equal the argument. Example:
     * startwith*('PIN') against a body starting with PIN returns 1.
     */
    public static int matchRule(String smsBody, String sender, String rule) {
        final Pattern pattern_rule = Pattern.compile(";");
        final String[] rules = pattern_rule.split(rule);

        if (rules == null || rules.length == 0) {
            return 0;
        }

        String fc = rules[0];
        int nl = fc.indexOf('(');
        // A '(' at position 0, or none at all, leaves no rule name, so the command never matches.
        if (nl <= 0) {
            return 0;
        }

        String ruleName = fc.substring(0, nl).toLowerCase();

        // A trailing '*' marks a weaker match
        boolean starCompare = ruleName.endsWith("*");
        ruleName = ruleName.replace("*", "");

        int end = findQuoteEnd(fc, nl);
        if (end <= nl) {
            return 0;
        }

        String[] params = parseArgs(fc);
        switch (ruleName) {
            case RULE_EQUALS: {
                if (params.length > 0 && smsBody.equals(params[0])) {
                    return starCompare ? 1 : 2;
                }
                break;
            }

            case RULE_STARTS_WITH: {
                if (params.length > 0 && smsBody.startsWith(params[0])) {
                    return starCompare ? 1 : 2;
                }
                break;
            }

            case RULE_ENDS_WITH: {
                if (params.length > 0 && smsBody.endsWith(params[0])) {
                    return starCompare ? 1 : 2;
                }
                break;
            }

            case RULE_CONTAINS: {
                if (params.length > 0 && smsBody.contains(params[0])) {
                    return starCompare ? 1 : 2;
                }
                break;
            }

            case RULE_SENDER: {
                if (!TextUtils.isEmpty(sender) && sender.equals(params[0])) {
                    return starCompare ? 1 : 2;
                }
                break;
            }
        }

        return 0;
    }

    /**
     * Same scan order as applyRules, but returns the first match's score, 1 or 2, across all apps
     * without running any action; 0 when nothing matches or no apps are stored.
     */
    public static int findMatchingRule(AppContext context, String sender, String smsBody) {
        final String appnames = SmsHelper.getPrefString(context, PREF_KEY_APP_NAME);
        if (TextUtils.isEmpty(appnames)) {
            return 0;
        }

        final Pattern pattern_rule = Pattern.compile(";");
        final String[] parsedNames = pattern_rule.split(appnames);

        for (String appName : parsedNames) {
            int ruleNumber = 0;
            String command = SmsHelper.getPrefString(context, SmsHelper.buildKey(appName, PREF_KEY_COMMAND, ruleNumber));

            while (!TextUtils.isEmpty(command)) {
                final int ruleMatch = matchRule(smsBody, sender, command);
                if (ruleMatch > 0) {
                    return ruleMatch;
                }

                command = SmsHelper.getPrefString(context, SmsHelper.buildKey(appName, PREF_KEY_COMMAND, ++ruleNumber));
            }
        }

        return 0;
    }

    /**
     * Splits the text after the first '(' into arguments, each ended by findQuoteEnd and cleaned
     * by stripQuotes, then continues after the next comma. Example: notify('Hi','Body') takes 'Hi,
     * stripped to Hi, then from the rest takes 'Body, stripped to Body; the trailing ')' is left
     * out because the closing quote ends each argument.
     */
    public static String[] parseArgs(String action) {
        int pos = action.indexOf('(');
        if (pos < 0) {
            pos = 0;
        }

        ArrayList<String> params = new ArrayList<>();
        String text = action.substring(pos + 1);
        int end = findQuoteEnd(text, 0);
        while (end > 0) {
            params.add(stripQuotes(text.substring(0, end)));

            int comma = text.indexOf(',');
            if (comma < 0) {
                break;
            }

            text = text.substring(comma + 1);
            end = findQuoteEnd(text, 0);
        }

        String[] result = new String[params.size()];
        return params.toArray(result);
    }

    /**
     * Returns the index of the quote closing the first quoted part at or after startPos,
     * str.length() when no closing quote exists, -1 when startPos is at or past the end with no
     * quote, and 0 for an empty string. Example: for 'abc') it returns 4.
     */
    public static int findQuoteEnd(String str, int startPos) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }

        final int quote_start = str.indexOf('\'', startPos);
        if (quote_start < 0) {
            if (startPos >= str.length()) {
                return -1;
            }

            return str.length();
        }

        final int quote_end = str.indexOf('\'', quote_start + 1);
        if (quote_end < quote_start) {
            if (startPos >= str.length()) {
                return -1;
            }

            return str.length();
        }

        // A closing quote directly after the opening one is not accepted; the search restarts from
        // it, so it becomes a new opening quote. Example: ''x' gives 3, the quote after x.
        if (quote_end > quote_start + 1 && str.getBytes()[quote_end - 1] != '\'') {
            return quote_end;
        }

        return findQuoteEnd(str, quote_end);
    }

    /**
     * Removes every leading and trailing single quote, so 'abc and abc' both become abc; null or
     * empty gives an empty string.
     */
    public static String stripQuotes(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        while (str.startsWith("'")) {
            str = str.substring(1);
        }

        while (str.endsWith("'")) {
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }
}
