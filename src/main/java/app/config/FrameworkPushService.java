/*
 * Receives push-message intents and decides what each one does. handlePushIntent logs timing and
 * priority in debuggable builds, then routes by the "source" extra to the replicator, push-server,
 * cloud-studio or cloud handler, or shows a plain notification when no source is set.
 * Notifications go through one channel, created on demand, and can carry a PendingIntent that
 * hands the push data back through an activity or a broadcast receiver, depending on overlay
 * permission. Push-server messages can start the replicator, launch live-update services, and run
 * the app's "onpushreceived" node on a serial background executor, first starting the runtime and
 * logging in the stored user when needed. The only stored state is the application context, which
 * getAppContext casts to AppContext, so the application object must be of that type.
 */
package app.config;

import app.webcommand.JsonCommand;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.push.PushNotificationActivity;
import com.pelvera.android.push.PushNotificationReceiver;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import util.BundleUtils;
import common.FilePaths;
import utils.IniFile;
import intents.IntentExtras;
import utils.StringUtils;

import app.bugreport.BugReporter;
import app.bugreport.CloudSyncTask;
import app.bugreport.ReplicaSyncTask;

import helpers.NotificationColors;
import helpers.ReflectionUtils;

import androidx.core.app.NotificationCompat;

import appstate.AppState;

import hotswap.HotswapAction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.NetworkHelper;
import activitysupport.RequestClient;
import activitysupport.ScreenController;
import activitysupport.SqlErrorInfo;

/**
 * Holds nothing but the application context and reaches all other app state through getAppContext,
 * so a new instance can be created for each push.
 */
public final class FrameworkPushService {

    private final static String LOG_TAG = "FrameworkPushService";
    /** Extras bundle key that contains the text message sent together with a push notification. */
    private final static String NOTIFICATION_MESSAGE_EXTRA = "notification_message";
    /**
     * Preferred bundle key for the title. doPushServerNotification falls back to the plain "title"
     * key when this one is empty.
     */
    private final static String NOTIFICATION_TITLE_EXTRA = "notification_title";

    /**
     * Always the application context taken in the constructor, so keeping it does not hold on to
     * an activity, and getAppContext can cast it.
     */
    public final Context context;

    public FrameworkPushService(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context object cannot be null");
        }
        // Stores the application context, not the object passed in, so a service or activity
        // context given here is not retained.
        this.context = context.getApplicationContext();
    }

    /**
     * Entry point for a received push intent. A null intent is ignored. A missing extras bundle is
     * thrown as an exception and ends in the catch below, as do failures in any handler. Example:
     * extras with source "cloud" go to doCloudPush, while extras with only a message_type map to
     * "gcm" and are just logged.
     */
    public void handlePushIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        try {

            // Every extra is dumped to the log, but only in debuggable builds.
            if (Utils.isAppDebuggable(context)) {
                IntentExtras.logIntent(LOG_TAG, intent);
            }

            Bundle extras = intent.getExtras();
            if (extras == null) {
                throw new NullPointerException("Push notification error, no extras received on intent");
            }

            // Both calls do nothing outside debuggable builds. They run before dispatch, so timing
            // is logged even when a handler later fails.
            logSentTime(extras);
            logPushPriorities(extras);

            String source = getSource(extras);
            // Neither source nor message_type is set, so the push is treated as a plain message:
            // it is shown under a fixed id and followed by a replicator start.
            if (TextUtils.isEmpty(source)) {
                showSimpleNotification(intent);
            } else {
                switch (source) {
                    case "replicator_server":
                        doReplicatorPush(intent);
                        break;
                    case "push_server":
                        doPushServerNotification(intent);
                        break;
                    case "cloudstudio":
                        doCloudStudioPush(intent);
                        break;
                    case "cloud":
                        doCloudPush(intent);
                        break;
                    case "gcm":
                        log("Push notification received from GCM. No need to do anything with it, ignoring.");
                        break;
                    default:
                        log("Unknown source " + source + ", ignoring push message.");
                        break;
                }
            }
        }
        catch (Exception error) {
            // The error is shown on screen only when the activity returned by getFragmentManager
            // is a ScreenController. Otherwise only the stack trace is printed.
            FragmentActivity current = getAppContext().getFragmentManager();
            ErrorReporter errorReporter = current instanceof ScreenController ? (ScreenController) current : null;
            if (errorReporter != null) {
                errorReporter.showError(error);
            } else {
                error.printStackTrace();
            }
        }
    }

    /**
     * Returns the "source" extra, or "gcm" when only a "message_type" extra is present.
     */
    public static String getSource(Bundle extras) {
        String source = BundleUtils.getStringOrDefault(extras, "source", "");
        if (TextUtils.isEmpty(source)) {
            // Example: any non-empty message_type yields "gcm". With neither key set, the empty
            // string is returned and handlePushIntent shows a simple notification.
            source = BundleUtils.getStringOrDefault(extras, "message_type", "");
            if (TextUtils.isEmpty(source) == false) {
                source = "gcm";
            }
        }

        return source;
    }

    /**
     * When this app itself carries the isXOneLive meta-data flag, only its embedded service is
     * started. Installed packages are searched only when the flag is absent or false.
     */
    public final void launchAllLiveApps() {
        if (isLiveAppInstalled() == true) {
            // If a xonelive module is embedded into the app running right now, then launch
            // it and we are done.
            launchEmbeddedLive();
            return;
        }
        else {
            // No embedded xonelive modules found. Look for installed "xonelive" android apps.
            List<String> packageNames = findLiveAppPackages();
            if (packageNames.isEmpty()) {
                log("No XOneLive apps found to be launched by this push message. Nothing to do");
                return;
            }
            // A SecurityException from one package does not stop the loop. Other runtime errors
            // propagate to the caller.
            for (String packageName : packageNames) {
                try {
                    launchLiveApp(packageName);
                } catch (SecurityException ex) {
                    // No permission to launch the given live app. Skip it and try the rest.
                    log("No permission to launch XOneLive on app " + packageName + ". Skipping");
                }
            }
        }
    }

    /**
     * Reads the boolean isXOneLive meta-data of this package, where a missing key counts as false.
     * A NameNotFoundException for its own package name is rethrown as an unchecked exception.
     */
    public final boolean isLiveAppInstalled() {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = applicationInfo.metaData;
            return BundleUtils.getBoolean(bundle, "isXOneLive", false);
        }
        catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Collects the installed packages whose isXOneLive flag is present and true. Packages without
     * applicationInfo or meta-data are skipped, and the list is empty rather than null when none
     * match.
     */
    public final List<String> findLiveAppPackages() {
        final PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        List<String> packageNames = new ArrayList<>();
        for (PackageInfo packageInfo : packages) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo == null) {
                continue;
            }
            Bundle bundle = applicationInfo.metaData;
            if (bundle == null) {
                continue;
            }
            // The "isXOneLive" meta data flag indicates if one app is valid for xone live.
            if (bundle.containsKey("isXOneLive") == false) {
                continue;
            }
            boolean isValidXOneLiveApk = bundle.getBoolean("isXOneLive");
            if (isValidXOneLiveApk) {
                String packageName = packageInfo.packageName;
                packageNames.add(packageName);
            }
        }

        return packageNames;
    }

    /**
     * Starts the live update service by class name inside the given package, in non-foreground
     * mode. launchAllLiveApps calls it once for each package found by findLiveAppPackages.
     */
    public final void launchLiveApp(String packageName) {
        final String LIVE_SERVICE_CLASS = "com.pelvera.live.services.LiveUpdateService";
        final boolean FOREGROUND = false;
        Utils.runLiveServiceByName(context, packageName, LIVE_SERVICE_CLASS, FOREGROUND, LOG_TAG);
    }

    /**
     * Looks up the service class by reflection inside this app. If the class is not bundled, the
     * failure is logged and nothing else happens.
     */
    public final void launchEmbeddedLive() {
        final String LIVE_UPDATE_SERVICE = "com.pelvera.live.services.LiveUpdateService";
        Class<?> serviceClass = ReflectionUtils.findClass(LIVE_UPDATE_SERVICE);
        if (serviceClass == null) {
            Utils.logMessage(LOG_TAG, "Error in launchEmbeddedXOneLive(), cannot find LiveUpdateService class");
            return;
        }
        final boolean FOREGROUND = false;
        Utils.runLiveService(context, serviceClass, FOREGROUND, LOG_TAG);
    }

    /**
     * Null or empty text is dropped, so callers can pass optional values without checking them.
     */
    public static void log(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Utils.logInfo(LOG_TAG, text);
    }

    /**
     * Called before every notification. Creating a channel with an existing id only updates that
     * channel, so repeated calls do not add channels. Below Android O channels do not exist and
     * nothing is done.
     */
    public final void createPushNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Same value as NotificationManager.IMPORTANCE_HIGH, written as a literal.
        int IMPORTANCE_HIGH = 4;
        // This channel id must match the one given to the builder in showNotification. Otherwise
        // notifications on Android O and later would name a channel that was never created.
        NotificationChannel channel = new NotificationChannel(
            "FrameworkPushIntentServiceChannel",
            "XOne Android Framework",
            IMPORTANCE_HIGH
        );
        channel.setDescription("General notifications channel");
        NotificationManager notificationManager = getNotificationManager();
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Decides how a tapped notification reaches the app. From Android 10, starting activities from
     * the background is restricted. Without overlay permission, the code therefore opens an
     * activity directly instead of routing through a broadcast receiver.
     */
    public final boolean needsTrampolineFix() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            log("Android < 10, no notification trampoline fix needed");
            return false;
        }
        boolean hasPermission = Settings.canDrawOverlays(context);
        if (!hasPermission) {
            log("Using notification trampoline fix");
        }
        else {
            log("Notification trampoline fix not needed, overlay permission is granted");
        }

        return !hasPermission;
    }

    /**
     * Wraps the original push intent as the push_server_intent extra, so the receiving component
     * gets the full push data. The notification id doubles as the request code: different ids give
     * distinct PendingIntents, and FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
     */
    public final PendingIntent buildPendingIntent(int id, Intent data) {
        final int flags = Utils.getNotificationFlags(true, PendingIntent.FLAG_CANCEL_CURRENT);
        if (needsTrampolineFix()) {
            final Intent intent = new Intent(context, PushNotificationActivity.class);
            intent.putExtra("push_server_intent", data);
            return PendingIntent.getActivity(context, id, intent, flags);
        }
        else {
            final Intent intent = new Intent(context, PushNotificationReceiver.class);
            intent.putExtra("push_server_intent", data);
            return PendingIntent.getBroadcast(context, id, intent, flags);
        }
    }

    /**
     * Builds and posts a notification under the given id. Posting again with the same id replaces
     * the earlier notification, which happens with the fixed id 888 used by the simple and
     * replicator paths.
     */
    public final void showNotification(int id, String title, String message, PendingIntent pendingInfo) {

        createPushNotificationChannel();

        NotificationManager manager = getNotificationManager();
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "FrameworkPushIntentServiceChannel");
        } else {
            // Builder without a channel, for Android versions before O.
            builder = new NotificationCompat.Builder(context);
        }

        int ledOnMS = 1000; // Length of time the light is on before turning off.
        int ledOffMS = 1000; // Length of time the light is off before turning on.
        // The LED blinks one second on and one second off, in the same default color used for the
        // notification accent.
        builder.setLights(NotificationColors.defaultColor, ledOnMS, ledOffMS);
        builder.setColor(NotificationColors.defaultColor);
        // The notification is removed once tapped.
        builder.setAutoCancel(true);

        if (pendingInfo != null) {
            builder.setContentIntent(pendingInfo);
        }
        // The message fills both the title and the text, and BigTextStyle lets long messages
        // expand. With an empty message, only the subtext is set.
        if (!TextUtils.isEmpty(message)) {
            builder.setContentTitle(message);
            builder.setContentText(message);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        // The title goes on the subtext line, not in the content title.
        if (!TextUtils.isEmpty(title)) {
            builder.setSubText(title);
        }

        // Priority applies on versions before O. From O on, the channel importance is used
        // instead.
        int importance = NotificationCompat.PRIORITY_DEFAULT;
        builder.setPriority(importance);

        manager.notify(id, builder.build());
    }

    /**
     * Throws instead of returning null, so callers can use the manager directly. A missing service
     * shows up as a NullPointerException with a message.
     */
    public final NotificationManager getNotificationManager() {
        Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!(service instanceof NotificationManager)) {
            throw new NullPointerException("Cannot NotificationManager service instance");
        }
        return (NotificationManager) service;
    }

    /**
     * Shows the "message" extra under the fixed id 888, with a fixed title and no tap action. It
     * then starts the replicator, even when the message was empty.
     */
    public final void showSimpleNotification(Intent intent) {
        Bundle pushData = intent.getExtras();
        int id = 888;
        String message = BundleUtils.getString(pushData, "message");
        showNotification(id, "XOne", message, null);
        Utils.startReplicator(context, "Push", null, null);
    }

    /**
     * Returns null when the app runtime has not been set up. getAppStatus, createAppScope and
     * others use that null to detect a stopped app.
     */
    public final IXoneApp getAppInstance() {
        AppContext appContext = getAppContext();
        return appContext.getXoneApp();
    }

    /**
     * Collects app names from subdirectories of the data directory that are named app_<name> and
     * contain bd/gestion.db. Example: a directory app_sales holding bd/gestion.db yields "sales",
     * while app_empty without that file is skipped.
     */
    public final List<String> listAppNames() {
        List<String> appNames = new ArrayList<>();
        File dataDir = getDataDir();
        File[] directories = dataDir.listFiles();
        // listFiles returns null when the directory cannot be read, and an empty list is returned
        // then.
        if (directories == null) {
            return appNames;
        }
        for (File directory : directories) {
            if (directory.isDirectory() == false) {
                continue;
            }
            String dirName = directory.getName();
            if (TextUtils.isEmpty(dirName)) {
                continue;
            }
            if (dirName.startsWith("app_") == false) {
                continue;
            }
            File gestionFile = new File(directory, "bd/gestion.db");
            if (gestionFile.exists() == false) {
                continue;
            }
            // Strips the four-character "app_" prefix.
            String appName = dirName.substring(4);
            appNames.add(appName);
        }

        return appNames;
    }

    /**
     * Private data directory of the running package. findAppTitleForDatabase scans the same root.
     */
    public final File getDataDir() {
        AppContext appContext = getAppContext();
        ApplicationInfo appInfo = appContext.getApplicationInfo();
        File dataDir = new File(appInfo.dataDir);

        return dataDir;
    }

    /**
     * Two checks give three states: no runtime object means NotRunning, a runtime without a user
     * means NotLoggedInYet, and anything else means Running.
     */
    public final AppState getAppStatus() {
        IXoneApp appData = getAppInstance();
        if (appData == null) {
            return AppState.NotRunning;
        }
        IXoneObject user = appData.getUser();
        if (user == null) {
            return AppState.NotLoggedInYet;
        }
        return AppState.Running;
    }

    /**
     * Runs on the serial background executor. It brings the app to a state where the
     * onpushreceived node can run: it starts the runtime and logs in when the app is not running,
     * logs the stored user in when there is no user yet, and runs the node directly otherwise. All
     * exceptions are caught and only printed.
     */
    public final void processPushReceived(String appName, Bundle bundle) {
        try {
            // Renames the executor thread, so log output from this work carries the class tag.
            Thread.currentThread().setName(LOG_TAG);

            AppState status = getAppStatus();
            switch (status) {
                case NotRunning: {
                    try {
                        // Prepares a Looper for this worker thread. Looper.prepare throws if the
                        // thread already has one, as a reused executor thread may, and that case
                        // is ignored.
                        Looper.prepare();
                    } catch (Exception ex) {
                        // Already set
                    }

                    IXoneObject appData = createAppScope(appName);
                    if (appData == null) {
                        Utils.logMessage(LOG_TAG, "Cannot create application scope, " +
                                "skipping onpushreceived node execution");
                        // The same preference key is set to false on both the failure path and the
                        // success path below.
                        getAppContext().setPreference("PushMessageProcessor.doOnPushReceivedNode()", false);
                        return;
                    }
                    executeOnPushReceivedNode(bundle);
                    getAppContext().setPreference("PushMessageProcessor.doOnPushReceivedNode()", false);
                    break;
                }
                case NotLoggedInYet: {
                    IXoneApp appData = getAppInstance();
                    if (appData == null) {
                        Utils.logMessage("XOneDebug.log",
                                "PushMessageProcessor.doOnPushReceivedNode(): " +
                                "FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, inconsistent state, appData is null");
                        break;
                    }
                    String user = getStoredUser();
                    if (user == null) {
                        Utils.logMessage(LOG_TAG, "PushMessageProcessor.doOnPushReceivedNode(): " +
                                "User has never loggued in the app before, skipping onpushreceived node execution");
                        return;
                    }
                    // Logs in with the stored user name, an empty password and company, and the
                    // lowercase flag set.
                    String password = "", userName = user, company = "";
                    boolean lowercase = true;
                    IXoneObject userObject = appData.LogonUser(userName, password, company, lowercase);
                    if (userObject != null) {
                        executeOnPushReceivedNode(bundle);
                    } else {
                        Utils.logMessage("XOneDebug.log",
                                "PushMessageProcessor.doOnPushReceivedNode(): " +
                                "FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, cannot login");
                    }
                    break;
                }
                case Running:
                    executeOnPushReceivedNode(bundle);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the runtime only when none exists, then logs in as the stored user. Returns null when
     * startup fails, when no user was ever stored, or when logon throws; the caller then skips the
     * node.
     */
    public final IXoneObject createAppScope(String appName) {
        // Short-circuit: initializeApp runs only when getAppInstance returned null.
        if (getAppInstance() == null && !initializeApp(appName)) {
            return null;
        }
        IXoneApp appData = getAppInstance();
        if (appData == null) {
            return null;
        }
        try {
            String user = getStoredUser();
            if (user == null) {
                Utils.logMessage(LOG_TAG, "User has never loggued in the app before");
                return null;
            }
            return appData.LogonUser(user, "", "", true);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the current company's onpushreceived script node, with the push bundle wrapped as its
     * single parameter. It returns quietly when there is no runtime, no config file, no current
     * company or no such node.
     */
    public final void executeOnPushReceivedNode(Bundle pushData) {
        try {
            IXoneApp appData = getAppInstance();
            if (appData == null) {
                return;
            }
            if (appData.getConfigFile() == null) {
                return;
            }

            IXoneObject companyInstance = appData.getCurrentCompany();
            if (companyInstance == null) {
                return;
            }

            if (companyInstance.GetNode("onpushreceived") == null) {
                return;
            }

            Utils.logMessage("XOneAndroidFramework", "OnPushReceived node execution");

            AppContext appContext = getAppContext();
            FragmentActivity fragment = null;
            try {
                // The busy flag is set before the script runs. The finally block clears it on a
                // freshly fetched instance, so a failing node still clears it.
                appData.setisbusy(true);
                Object[] parameters = {new ScriptBundleWrapper(pushData)};
                companyInstance.ExecuteNode("onpushreceived", parameters);
                // The node's return value is popped from the runtime. A non-null result is
                // registered with the app context. A value of another type throws
                // ClassCastException and is handled like a script error.
                IXoneObject result = (IXoneObject) appData.PopValue();
                if (result != null) {
                    appContext.registerObject(result);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                String errorMessage = ex.getMessage();
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "";
                }
                appData = getAppInstance();
                if (appData != null) {
                    // A runtime SQL error description, when present, replaces the exception
                    // message. The text is shown as a message if it is non-empty, and the
                    // exception itself otherwise, but only when the current activity is a
                    // ScreenController.
                    SqlErrorInfo errorInfo = appData.getError();
                    if (errorInfo != null) {
                        errorMessage = errorInfo.getDescription();
                    }
                    fragment = appContext.getFragmentManager();
                    if (fragment instanceof ScreenController) {
                        if (!TextUtils.isEmpty(errorMessage)) {
                            ((ScreenController) fragment).showMessage(errorMessage);
                        } else {
                            ((ScreenController) fragment).showError(ex);
                        }
                    }
                }
            } finally {
                appData = getAppInstance();
                if (appData != null) {
                    appData.setisbusy(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up the runtime from the app's files in a fixed order: license, then mappings and app
     * configuration, then object prefix, then the SQLite connection. Returns true only when every
     * step succeeds; any missing file or exception gives false.
     */
    public final boolean initializeApp(String appName) {
        AppContext appContext = getAppContext();
        IXoneApp appData = getAppInstance();
        try {
            if (appData == null) {
                // After the cache is cleared, the instance is fetched again, and the rest of the
                // method expects it to be non-null.
                appContext.clearCache();
                appData = getAppInstance();

                appContext.installFile(appName);

                appData.setUserInterface(ReflectionUtils.instantiate("com.pelvera.android.framework.XoneGlobalUI"));
                File file = new File(appContext.getAppFilesPath(), "app.ini");

                IniFile iniFile = new IniFile(file);

                appContext.setDebugOverlay(iniFile.getBoolean("UseTranslation", true));
                appContext.setLoggingEnabled(iniFile.getBoolean("EncryptApp", false));
            }

            InputStream appStream = null;
            InputStream mappingsStream = null;
            InputStream licenseStream = null;
            try {
                appData.setDatemask("ymd");

                licenseStream = appContext.readResource((Context) appContext, "license.ini");

                // Without a license resource, startup stops before any configuration is loaded.
                if (licenseStream == null) {
                    return false;
                }

                // InitMasterData results -1 and -2 both abort; any other value continues.
                int result = appData.InitMasterData(licenseStream);
                if (result == -1) {
                    return false;
                } else if (result == -2) {
                    return false;
                }

                // Closed once consumed. The finally block closes it again, which covers the early
                // returns above.
                Utils.closeQuietly(licenseStream);

                String mappingsConfigXml = appContext.resolveResourcePath("mappings.xml");
                File mappingsConfig = new File(FilePaths.getFullPath((Context) appContext, mappingsConfigXml, appContext.isLoggedIn()));
                // Fails only when the plain mappings.xml file is missing and the mappings.xne
                // setting is off. With that setting on, the xne mappings are opened below instead.
                if (mappingsConfig.exists() == false && !appContext.getBooleanSetting("mappings.xne", appData.isEncryptFiles())) {
                    return false;
                }

                String appConfigFilePath = appContext.getAppFilesPath();
                boolean encrypt = appData.isEncryptFiles();
                // Example: with encrypted files the path checked is app.xml.sec, otherwise
                // app.xml. The asset is then opened by its plain name, with the encrypt flag
                // passed along.
                String appConfigXml = "app.xml" + (encrypt ? ".sec" : "");
                String appXmlConfig =  appContext.resolveResourcePath(appConfigXml);
                File appFile = new File(FilePaths.getFullPath((Context) appContext, appXmlConfig, getAppContext().isLoggedIn()));
                // When the app configuration file is missing, appStream stays null and is passed
                // as null to LoadConfigFile.
                if (appFile.exists()) {
                    appStream = appContext.openAsset("app.xml", encrypt);
                }

                try {
                    // Format 1 goes with mappings.xml and format 2 with mappings.xne, chosen by
                    // the same setting checked above.
                    int configFileFormat = 1;
                    String fileName = "mappings.xml";
                    // Use new XNE format
                    if (appContext.getBooleanSetting("mappings.xne", appData.isEncryptFiles())) {
                        configFileFormat = 2;
                        fileName = "mappings.xne";
                    }

                    mappingsStream = appContext.openAsset(fileName, appData.isEncryptFiles());

                    appData.LoadConfigFile(appConfigFilePath, appStream, mappingsStream,
                            getAppContext().isLoggedIn(), configFileFormat);

                } finally {
                    Utils.closeQuietly(mappingsStream);
                    Utils.closeQuietly(appStream);
                }

                appData.setObjectPrefix("gen");

                String connection = "sqlite:";
                // The connection string is "sqlite:" followed by the absolute database path, and
                // startup fails if the resolved file does not exist. Example: a resolved path
                // /data/x/db.sqlite gives sqlite:/data/x/db.sqlite.
                File databasePath = new File(appContext.resolveResourcePath(appData.getDataBasePath()));
                if (!databasePath.exists()) {
                    return false;
                }
                connection += databasePath.getAbsolutePath();
                appData.Initialize(connection);

                // Context-level initialization runs only after the database connection is in
                // place.
                appContext.initialize();
                appContext.setTransitionsEnabled(true);

                return true;

            } catch (Exception ex) {
                ex.printStackTrace();

                return false;
            } finally {
                Utils.closeQuietly(licenseStream);
            }
        } catch (Exception ex) {
            // Failures in the setup block before the inner try end here and fall through to return
            // false.
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Reads the last stored user for the current user agent from lastexecuted.ini. Returns null
     * when the file, key or value is missing or empty, or on any exception.
     */
    public final String getStoredUser() {

        try {
            IniFile appData = getLastExecutedIni();
            if (appData == null) {
                return null;
            }

            String companyName = getAppContext().getUserAgent();
            // Example: a user agent of "shop" gives the key "shop##user".
            String userSettingKey = companyName + "##user";
            if (appData.hasKey(userSettingKey) == false)
                return null;

            String storedUser = appData.getValue(userSettingKey);
            if (TextUtils.isEmpty(storedUser) == true)
                return null;

            return storedUser;
        }

        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the file is absent, so getStoredUser treats an app that never ran as
     * having no user.
     */
    public final IniFile getLastExecutedIni() {
        File file = new File(getAppContext().getFilesDir(), "lastexecuted.ini");
        if (file.exists() == false)
            return null;

        return new IniFile(file);
    }

    /**
     * Unchecked cast: a context that is not an AppContext throws ClassCastException here, and many
     * paths through this class call it.
     */
    public final AppContext getAppContext() {
        return (AppContext)context;
    }

    /**
     * Falls back to the empty string when Utils.getAppName throws a RuntimeException.
     * doPushServerNotification then skips the node.
     */
    public final String getDefaultAppName() {
        String appName = "";
        try {
            appName = Utils.getAppName(context);
        }
        catch (RuntimeException ignoreEx) {}

        return appName;
    }

    /**
     * Prefers the "message" extra and falls back to notification_message. Without a database_id,
     * or when no installed app uses that database, nothing is shown and the replicator is not
     * started.
     */
    public final void doReplicatorPush(Intent intent) {
        Bundle pushData = intent.getExtras();
        String notificationMessage = BundleUtils.getString(pushData, "message");
        if (TextUtils.isEmpty(notificationMessage)) {
            notificationMessage = BundleUtils.getString(pushData, "notification_message");
        }
        String databaseId = BundleUtils.getString(pushData, "database_id");
        if (TextUtils.isEmpty(databaseId)) {
            log("A new replicator push has been received, but no database id has been set. Cancelling.");
            return;
        }
        String appName = findAppTitleForDatabase(databaseId);
        if (appName == null) {
            log("Push received from replicator server (database id is " + databaseId + ") but application is not installed...");
            return;
        }
        // An empty title from findAppTitleForDatabase means notifications are turned off for that
        // app, so only the replicator starts.
        if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(notificationMessage)) {
            int notificationId = 888;
            showNotification(notificationId, appName, notificationMessage, null);
        }

        Utils.startReplicator(context, "Push", null, null);
    }

    /**
     * Looks for the installed app whose license uses the given database. Returns its title,
     * an empty string if it does not show notifications, or null if no such app is found.
     */
    public final String findAppTitleForDatabase(String databaseId) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        File[] directories = new File(applicationInfo.dataDir).listFiles();
        if (directories == null) {
            return null;
        }
        for (File directory : directories) {
            if (!directory.isDirectory() || !directory.getName().startsWith("app_")) {
                continue;
            }
            File appIniFile = new File(directory, "app.ini");
            File licenseIniFile = new File(directory, "license.ini");
            // Both app.ini and license.ini must exist as regular files; directories lacking either
            // one are skipped.
            if (!appIniFile.exists() || !appIniFile.isFile() || !licenseIniFile.exists() || !licenseIniFile.isFile()) {
                continue;
            }
            IniFile appIni = new IniFile();
            if (!appIni.load(appIniFile)) {
                continue;
            }
            IniFile licenseIni = new IniFile();
            // Matching is exact on the license's database value. The first matching directory
            // decides the result, even if later ones also match.
            if (!licenseIni.load(licenseIniFile) || !TextUtils.equals(databaseId, licenseIni.getValue("database"))) {
                continue;
            }
            // shownotify is parsed with true as the default. A false value ends the search with an
            // empty string.
            if (!StringUtils.parseBoolean(licenseIni.getValue("shownotify"), true)) {
                return "";
            }
            // Title fallback order: the app.ini title, then its caption, then the license name,
            // then a fixed literal.
            String title = appIni.getValue("title");
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
            String caption = appIni.getValue("caption");
            if (!TextUtils.isEmpty(caption)) {
                return caption;
            }
            String name = licenseIni.getValue("name");
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
            return "XOne";
        }
        return null;
    }

    /**
     * Handles a push-server message in up to four independent steps: an optional replicator start,
     * an optional live-app launch, an optional notification, and the onpushreceived node run in
     * the background.
     */
    public final void doPushServerNotification(Intent intent) {
        Bundle data = intent.getExtras();

        // If this bundle contains a "start_replica" key, then call the Replicator service.
        boolean startReplicator = BundleUtils.getBooleanValue(data, "start_replica", false);
        if (startReplicator) {
            Utils.startReplicator(context, "Push", null, null);
        }
        // Launch the "live" apps on this device.
        boolean startLive = BundleUtils.getBooleanValue(data, "start_live", false);
        if (startLive) {
            launchAllLiveApps();
        }

        String title = BundleUtils.getString(data, NOTIFICATION_TITLE_EXTRA);
        if (TextUtils.isEmpty(title)) {
            title = BundleUtils.getStringOrDefault(data, "title", "");
        }
        String message = BundleUtils.getString(data, NOTIFICATION_MESSAGE_EXTRA);
        if (TextUtils.isEmpty(message)) {
            message = BundleUtils.getStringOrDefault(data, "message", "");
        }
        int defaultNotificationId = 888;
        int id = BundleUtils.getInt(data,"notification_id", defaultNotificationId);
        // A notification appears only if the title or the message is non-empty. Its id comes from
        // notification_id with a default of 888, so a push with the same id replaces the earlier
        // notification and a different id adds a new one.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
            PendingIntent pendingIntent = buildPendingIntent(id, intent);
            showNotification(id, title, message, pendingIntent);
        }
        String appName = BundleUtils.getStringOrDefault(data, "app_name", null);
        if (TextUtils.isEmpty(appName)) {
            // An empty default name, such as after a failure in getDefaultAppName(), skips
            // the onpushreceived node.
            appName = getDefaultAppName();
        }
        if (TextUtils.isEmpty(appName)) {
            return;
        }

        String finalAppName = appName;
        // SERIAL_EXECUTOR runs queued tasks one at a time, so node runs for consecutive pushes
        // never overlap. The lambda needs the effectively final copy of appName.
        Runnable runnable = () -> handleOnPushReceived(finalAppName, data);
        AsyncTask.SERIAL_EXECUTOR.execute(runnable);
    }

    public final void handleOnPushReceived(String appName, Bundle bundle) {
        processPushReceived(appName, bundle);
    }

    /**
     * The file that cloud pushes carrying the delete flag remove.
     */
    public final File getSchemeIdFile() {
        return new File(context.getFilesDir(), "app_scheme_id.txt");
    }

    public final void doCloudPush(Intent intent) {

        if (intent == null) {
            log("doCloudPush(): Empty intent, ignoring push notification.");
            return;
        }
        Bundle intentBundle = intent.getExtras();
        if (intentBundle == null) {
            log("doCloudPush(): Empty extras bundle on intent, ignoring push notification.");
            return;
        }
        // ReportSettings reads the cloud request flags and the app name from the extras bundle.
        ReportSettings settings = new ReportSettings(intentBundle);
        // A request to delete the local scheme id file skips everything else.
        if (settings.getDeleteAppSchemeIdFile()) {
            File schemeIdFile = getSchemeIdFile();
            Utils.deleteFileQuietly(schemeIdFile);
            return;
        }
        // The request applies to every app found in the data directory.
        if (settings.getAppName().compareTo("##ALL_APPS##") == 0) {
            // The same settings object is reused with its app name overwritten for each app, so
            // after the loop it holds the last app's name.
            List<String> appNames = listAppNames();
            for (String appName : appNames) {
                settings.setAppName(appName);
                processCloudMessage(settings);
            }
        }
        else {
            processCloudMessage(settings);
        }
    }

    /**
     * Example: sendAllDebugInfo true with every other flag false sends the bug report and the
     * database replica. The replica-files sync still runs only when its own flag is set.
     */
    public final void processCloudMessage(ReportSettings settings) {
        String appName = settings.getAppName();
        boolean sendAllDebugInfo = settings.getSendAllDebugInfo();
        boolean sendLog = settings.getSendLog();
        boolean sendDatabase = settings.getSendDatabase();
        boolean sendReplicaFilesDatabase = settings.getSendReplicaFilesDatabase();

        // Send all debug info... if that's what is requested, then just make sure that
        // the log and database flags are true.
        if (sendAllDebugInfo) {
            sendLog = true;
            sendDatabase = true;
        }

        if (sendLog) {
            showCloudView();
        }

        // The database upload needs an app name and is skipped when the name is empty.
        if (sendDatabase && !TextUtils.isEmpty(appName)) {
            syncReplica(appName);
        }

        if (sendReplicaFilesDatabase) {
            startBackgroundSync();
        }
    }

    public final void syncReplica(String application) {
        AppContext appContext = getAppContext();

        ReplicaSyncTask task = new ReplicaSyncTask(appContext, application, false);
        task.start();
    }

    public final void startBackgroundSync() {
        AppContext appContext = getAppContext();

        CloudSyncTask task = new CloudSyncTask(appContext, false);
        task.start();
    }

    /**
     * Expects the activity from getFragmentManager to be a ScreenController or null. When it is
     * null, the report is sent without a root view.
     */
    public final void showCloudView() {
        View rootView = null;
        AppContext appContext = getAppContext();
        ScreenController controller = (ScreenController) appContext.getFragmentManager();
        if (controller != null) {
            rootView = ((Activity) controller).findViewById(android.R.id.content);
        }

        BugReporter bugReporter = new BugReporter(appContext, rootView, null, null, false);
        bugReporter.sendAsync();
    }

    /**
     * Ignored in non-debuggable builds. A start_hotswap_server flag starts the request queue and
     * ends handling. Otherwise a JSON command from command_json_string goes to the command
     * handler, and any callback it returns is registered on the request client.
     */
    public final void doCloudStudioPush(Intent intent) {

        if (!Utils.isAppDebuggable(context)) {
            log("doCloudStudioPush(): Push message received, but this is not a debuggable build. Ignoring push notification.");
            return;
        }

        AppContext appContext = getAppContext();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            log("doCloudStudioPush(): Empty extras bundle on intent, ignoring push notification.");
            return;
        }

        if (BundleUtils.getBooleanValue(extras, "start_hotswap_server", false)) {
            Utils.showToastOnUiThread(context, HotswapAction.START);
            appContext.getRequestQueue().start();
            return;
        }

        JSONObject jsonPostData = BundleUtils.getJsonObject(extras, "command_json_string");
        if (jsonPostData == null) {
            return;
        }
        NetworkHelper commandHandler = getCommandHandler();
        RequestClient requestClient = appContext.getRequestQueue();

        JsonCommand callback = commandHandler.fetchSettings(jsonPostData);
        if (callback != null) {
            requestClient.withErrorHandler(callback);
        }
    }

    /**
     * Prefers the network helper and falls back to the sync manager when the helper is null.
     */
    public final NetworkHelper getCommandHandler() {
        AppContext appContext = getAppContext();
        NetworkHelper commandHandler = appContext.getNetworkHelper();
        if (commandHandler != null) {
            return commandHandler;
        }
        return appContext.getSyncManager();
    }

    /**
     * Debug-only logging of the priority the sender asked for and the priority actually delivered.
     * Missing values are skipped, and errors are only printed.
     */
    public final void logPushPriorities(Bundle extras) {
        if (extras == null) {
            return;
        }
        if (!Utils.isAppDebuggable(context)) {
            return;
        }
        try {
            String originalPriority = BundleUtils.getStringOrDefault(extras, "google.original_priority", "");
            String deliveredPriority = BundleUtils.getStringOrDefault(extras, "google.delivered_priority", "");

            if (!TextUtils.isEmpty(originalPriority)) {
                log("Push notification original priority set by source: " + originalPriority);
            }
            if (!TextUtils.isEmpty(deliveredPriority)) {
                log("Push notification delivered priority by google: " + deliveredPriority);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Debug-only. A missing or non-positive sent-time extra is logged as absent. Otherwise the
     * sent time, read by Date as epoch milliseconds, is logged next to the device time to show the
     * delivery delay.
     */
    public final void logSentTime(Bundle extras) {
        if (extras == null) {
            return;
        }
        if (!Utils.isAppDebuggable(context)) {
            return;
        }
        try {
            long googleSentTime = BundleUtils.getLong(extras, "google.sent_time", -1L);
            if (googleSentTime <= 0) {
                log("Push notification does not contain the date when it was sent");
                return;
            }

            Date currentTime = new Date();
            Date googleDate = new Date(googleSentTime);

            log("Push notification date sent from google: " + googleDate + ". Current date: " + currentTime);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
