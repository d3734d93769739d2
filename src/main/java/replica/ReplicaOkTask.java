/*
 * Runs a background "replica-ok" pass, then raises a notification when watched collections hold
 * items that have not been queued before. call() reads the app state from the shared xoneApp
 * singleton. If no app data exists, it builds the app data from license, config and database files
 * and logs in the last saved user. If app data exists but no user is logged in, it logs in that
 * user. It then calls runReplicaOk, which runs the company's replica-ok script nodes through
 * executeNode. Next it has markNewItems add unseen object keys to the app's shared object queue,
 * and showNotification reports the collections that gained items. The backgroundLogon flag, set
 * during a background logon, stops executeNode from posting refresh messages to the main handler.
 */
package replica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import appstate.AppState;

import com.pelvera.android.framework.DrawableIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.notify.XoneNotifyActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import activitysupport.ScreenController;
import activitysupport.SqlErrorInfo;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import data.ObjectKeys;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import tasks.ITask;
import tasks.TaskDefaults;

import androidx.core.app.NotificationManagerCompat;

import common.FilePaths;
import utils.IniFile;
import utils.StringUtils;

import xone.runtime.core.XoneDataObject;

/**
 * An ITask whose lifecycle hooks and scheduling methods all delegate to TaskDefaults, so the
 * task's own work is in call() and the methods it reaches.
 */
public final class ReplicaOkTask implements ITask {

    /**
     * Name given to newly created app data in initializeApp; it is used only when no app data
     * exists yet.
     */
    public final String appName;
    /**
     * Raw list whose entries are cast to String. Each non-empty entry adds a node named
     * "replica-ok-" plus the entry. A null list runs only the base node.
     */
    public final List nodeSuffixes;
    /**
     * Set to true only by logonWithLastUser and never cleared afterwards; while true, postRefresh
     * sends nothing.
     */
    public boolean backgroundLogon;

    public ReplicaOkTask(
            final String appName,
            final List nodeSuffixes
    ) {
        this.appName = appName;
        this.nodeSuffixes = nodeSuffixes;
        this.backgroundLogon = false;
    }

    /**
     * Ensures that the notification channel is created.
     * This method must be called before any notification is sent.
     */
    public static void ensureNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final NotificationManager objNotificationManager = xoneApp.getSystemNotificationManager();

        // The same string is both the channel id and its visible name; showNotification must build
        // with this exact id, and the null check creates the channel only once.
        if (objNotificationManager.getNotificationChannel("Replica Notification Channel") == null) {
            objNotificationManager.createNotificationChannel(
                    new NotificationChannel(
                            "Replica Notification Channel",
                            "Replica Notification Channel",
                            NotificationManager.IMPORTANCE_HIGH)
            );
        }
    }

    private static xoneApp getXoneApp() {
        return xoneApp.getInstance();
    }

    public static IXoneApp getApp() {
        return xoneApp.getAppData();
    }

    /**
     * Raises a NullPointerException with a message instead of returning null, so callers can chain
     * notify() directly.
     */
    public static NotificationManagerCompat getNotificationManager() {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.
                from(getXoneApp());

        if (notificationManager == null) {
            throw new NullPointerException("Cannot obtain NotificationManager service");
        }

        return notificationManager;
    }

    /**
     * Adds the keys of the collection's items that are not
     * queued yet to the app's object queue.
     *
     * @param nodeCollProps the <coll> node in xml config file
     * @return true if at least one object was added to the queue;
     * otherwise false.
     */
    public static boolean markNewItems(final XmlNode nodeCollProps) {
        final String collectionName;
        final IXoneCollection coll_dst;

        // A null node, or a node whose name attribute is empty, queues nothing and reports false.
        if (nodeCollProps == null) {
            return false;
        }

        collectionName = nodeCollProps.getAttribute("name");
        if (TextUtils.isEmpty(collectionName)) {
            return false;
        }

        final IXoneApp app = getApp();
        if (app == null) {
            return false;
        }

        try {

            // Browses a clone of the named collection, so the filter set below is applied to the
            // clone rather than to the object GetCollection returned.
            coll_dst = app.GetCollection(collectionName).CreateClone();

            if (coll_dst == null) {
                return false;
            }

            // The optional notify-filter property narrows which items are scanned; when it is
            // empty, every item of the collection is visited.
            String filter = coll_dst.getProperties().getAttribute("notify-filter");

            if (!TextUtils.isEmpty(filter)) {
                coll_dst.setFilter(filter);
            }

            boolean objectsAdded = false;

            // The browse loop runs from StartBrowse, advances with MoveNext and stops when
            // getCurrentItem returns null; EndBrowse and Clear then close the clone.
            coll_dst.StartBrowse();

            while (coll_dst.getCurrentItem() != null) {

                final String objectId = coll_dst.
                        getCurrentItem().
                        GetObjectIdString();

                if (!TextUtils.isEmpty(objectId)) {
                    // For collection "Orders" and object id "42" the key is
                    // ObjectKeys.makeKey("Orders", "ID", "42"). Because of the contains check, a
                    // second run over unchanged data adds nothing and returns false.
                    final String key = ObjectKeys.
                            makeKey(collectionName, "ID", objectId);

                    if (!getXoneApp().getObjectQueue().contains(key)) {
                        getXoneApp().getObjectQueue().add(key);
                        objectsAdded = true;
                    }
                }

                coll_dst.MoveNext();
            }
            coll_dst.EndBrowse();
            coll_dst.Clear();

            return objectsAdded;
        } catch (Exception ex) {
            // Any exception prints its stack trace and yields false, even if some keys were
            // already added to the queue in this pass.
            ex.printStackTrace();
            return false;
        }
    }

    private static String getResString(final int resId) {
        return xoneApp.getInstance().
                getResources().
                getString(resId);
    }

    public final void log(final String message) {
        Utils.logMessage("ReplicaOkTask", message);
    }

    @Override
    public Exception call() {
        try {
            // Renames the worker thread so its log lines and stack traces can be told apart.
            Thread.currentThread().setName(
                    "ReplicaOkTask"
            );

            // getAppState picks one of three paths: create a whole app scope, log in only, or run
            // directly.
            switch (getAppState()) {
                case NotRunning: {
                    log("App is not running, creating new application scope for replica-ok node execution");
                    try {
                        // Looper.prepare throws on a thread that already has a Looper; ignoring
                        // that lets a reused thread go on.
                        Looper.prepare();
                    } catch (Exception ignore) {

                    }

                    // logonWithLastUser may create app data through initializeApp. On failure that
                    // partial scope is released, so no half-built app data is left behind.
                    if (logonWithLastUser() == null) {
                        log("Cannot create application scope, skipping replica-ok node execution");
                        getXoneApp().releaseAppData("ReplicaOkTask.call()", false);
                        return null;
                    }

                    // The scope was created by this task, so it is released again once the nodes
                    // have run.
                    runReplicaOk();
                    getXoneApp().releaseAppData("ReplicaOkTask.call()", false);
                    return null;
                }

                case NotLoggedInYet: {
                    log("App is running, not logged in yet. Attempting to logon with last saved username");
                    // App data may have been released since getAppState checked it; break leads to
                    // the final return null.
                    final IXoneApp appData = getApp();
                    if (appData == null) {
                        log("Inconsistent state, appData is null. Skipping replica-ok node execution");
                        break;
                    }

                    final String username = getLastUser();
                    if (username == null) {
                        log("User has never loggued in the app before, skipping replica-ok node execution");
                        return null;
                    }

                    // Logs in with empty second and third arguments and true as the last one.
                    // backgroundLogon stays false on this path, so postRefresh still posts to the
                    // main handler.
                    if (appData.LogonUser(username, "", "", true) == null) {
                        log("Cannot logon user, skipping replica-ok node execution");
                        return null;
                    }

                    runReplicaOk();
                    return null;
                }

                case Running: {
                    log("App is running and logged in");

                    runReplicaOk();
                    return null;
                }
            }

            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex;
        }
    }

    public final IXoneObject logonWithLastUser() {

        // The flag is set before any work, so refreshes stay suppressed even if the logon below
        // fails.
        backgroundLogon = true;

        // initializeApp runs only when no app data exists, because it is the step that creates it.
        if (getApp() == null) {
            if (!initializeApp()) {
                return null;
            }
        }

        final IXoneApp app = getApp();
        if (app == null) {
            return null;
        }

        try {
            final String username = getLastUser();
            if (username == null) {
                log("User has never loggued in the app before");
                return null;
            }

            // A null result means the logon failed, and call() checks for exactly that.
            return app.LogonUser(username, "", "", backgroundLogon);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the key app name + "##user"; for app name "sales" the key is "sales##user". A missing
     * file, a missing key, an empty value or an exception all give null.
     */
    public final String getLastUser() {
        try {
            final IniFile lastExeInfoFile = getLastExecutedIni();
            if (lastExeInfoFile == null) {
                return null;
            }

            final String userKey = getXoneApp().getAppName() + "##user";
            if (!lastExeInfoFile.containsKey(userKey)) {
                return null;
            }

            final String username = lastExeInfoFile.getString(userKey);
            if (TextUtils.isEmpty(username)) {
                return null;
            }

            return username;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Checks app data before the user, so a missing app always reports NotRunning, whatever the
     * user state.
     */
    public final AppState getAppState() {
        final IXoneApp app = getApp();
        if (app == null) {
            return AppState.NotRunning;
        }

        if (app.getUser() == null) {
            return AppState.NotLoggedInYet;
        }

        return AppState.Running;
    }

    /**
     * Returns the lastexecuted.ini file of the application.
     *
     * @return the file, or null if it does not exist.
     */
    public final IniFile getLastExecutedIni() {
        // lastexecuted.ini is looked up in the application's internal files directory, not under
        // the app path used by initializeApp.
        final File lastExeInfoFile = new File(
                getXoneApp().getFilesDir(),
                "lastexecuted.ini");

        if (!lastExeInfoFile.exists()) {
            return null;
        }

        return new IniFile(lastExeInfoFile);
    }

    /**
     * Loads the license, the configuration files and the database
     * of the application.
     *
     * @return false if the application cannot be initialized.
     */
    public final boolean initializeApp() {
        final xoneApp objXoneApp = getXoneApp();
        IXoneApp objXoneApplication = getApp();
        InputStream objStreamMappings = null;
        InputStream obj = null;
        int iInitMasterData = -1;
        String strMappingsName;
        String strMappingsFilename;
        String strAppXML;
        InputStream pathApp;
        int iConfigFormat;
        String strAppPath;

        try {
            // When app data already exists, this creation block is skipped, but the license,
            // config and database steps below still run on the existing app data.
            if (objXoneApplication == null) {
                objXoneApp.createAppData();
                objXoneApp.setAppName(appName);
                objXoneApplication = getApp();

                objXoneApplication.setUserInterface(new XoneGlobalUI());

                // app.ini lives under the app path; if its keys are missing, translation defaults
                // to on and app encryption to off.
                final File file = new File(objXoneApp.getAppPath(), "app.ini");
                final IniFile objIniProperties = new IniFile(file);

                objXoneApp.setUseTranslation(
                        objIniProperties.
                                getBoolean("UseTranslation", true)
                );

                objXoneApp.setEncryptApp(
                        objIniProperties.
                                getBoolean("EncryptApp", false));
            }

            try {
                objXoneApplication.setDatemask("ymd");
                obj = objXoneApp.openFileStream(objXoneApp, "license.ini");

                if (obj == null) {
                    return false;
                }

                try {
                    // The license stream is closed in the finally block whether InitMasterData
                    // returns or throws; a result of -1 or -2 aborts initialization.
                    iInitMasterData = objXoneApplication.InitMasterData(obj);
                } finally {
                    Utils.closeQuietly(obj);
                }
                if (iInitMasterData == -1 || iInitMasterData == -2) {
                    return false;
                }

                strMappingsName = "mappings.xml";
                strMappingsFilename = objXoneApp.getFullPath(strMappingsName);
                strAppPath = objXoneApp.getAppPath();
                iConfigFormat = 1;
                boolean blnUseFileExtension = objXoneApp.isUseFileExtension();
                // The mappings path goes through FilePaths.resolvePath with the same
                // file-extension flag that is later passed to LoadConfigFile.
                strMappingsFilename = FilePaths.resolvePath(objXoneApp, strMappingsFilename, blnUseFileExtension);
                File fileMappings = new File(strMappingsFilename);
                // Either mappings.xml or mappings.xne, which is loaded instead below, must exist.
                if (!fileMappings.exists() && !objXoneApp.fileExists("mappings.xne",
                        objXoneApplication.isEncryptFiles())) {
                    return false;
                }

                // pathApp stays null when the app.xml file is absent, and LoadConfigFile then
                // receives null. The existence check uses "app.xml.sec" when files are encrypted,
                // but openAppFile is given "app.xml" plus the encryption flag.
                pathApp = null;
                final boolean blnEncryptFiles = objXoneApplication.isEncryptFiles();
                strAppXML = blnEncryptFiles ? "app.xml.sec" : "app.xml";
                strAppXML = objXoneApp.getFullPath(strAppXML);
                strAppXML = FilePaths.resolvePath(objXoneApp, strAppXML, blnUseFileExtension);
                final File fileAppXml = new File(strAppXML);
                if (fileAppXml.exists()) {
                    pathApp = objXoneApp.openAppFile(
                            "app.xml", blnEncryptFiles);
                }

                try {
                    // If mappings.xne exists it replaces mappings.xml, and the config format
                    // passed to LoadConfigFile changes from 1 to 2.
                    if (objXoneApp.fileExists("mappings.xne",
                            objXoneApplication.isEncryptFiles())) {
                        strMappingsName = "mappings.xne";
                        iConfigFormat = 2;
                    }

                    objStreamMappings = objXoneApp.openAppFile(strMappingsName, objXoneApplication.isEncryptFiles());
                    objXoneApplication.LoadConfigFile(strAppPath,
                            pathApp,
                            objStreamMappings,
                            objXoneApp.isUseFileExtension(),
                            iConfigFormat);

                } finally {
                    // Both config streams are closed even when LoadConfigFile throws; the inner
                    // catch then returns false.
                    Utils.closeQuietly(objStreamMappings);
                    Utils.closeQuietly(pathApp);
                }
                objXoneApplication.setObjectPrefix("gen");

                // Builds the connection string from the database file path.
                File dbFile = new File(objXoneApp.getFullPath(objXoneApplication.getDataBasePath()));

                // A missing database file fails initialization after the config is already loaded;
                // the created app data is not released here, and call() releases it.
                if (!dbFile.exists()) {
                    return false;
                }

                // A database at x/app.db gives the connection string "sqlite:x/app.db".
                final String strConnectionString = "sqlite:" + dbFile.getAbsolutePath();
                objXoneApplication.Initialize(strConnectionString);
                objXoneApp.finishInitialization();
                // The initialized flag is set only after Initialize and finishInitialization both
                // complete without throwing.
                objXoneApp.setInitialized(true);
            } catch (Exception ex) {
                // The inner catch covers license, config and database loading; the outer one
                // covers creating the app data and reading app.ini. Both print the trace and
                // report false.
                ex.printStackTrace();
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    public final void postRefresh() {
        final Handler mainAppActHandler =
                getXoneApp().getMainHandler();

        // Posts message code 2012 to the main handler, only when this task did not log in in the
        // background and a handler exists.
        if (!backgroundLogon && (mainAppActHandler != null)) {
            mainAppActHandler
                    .obtainMessage(2012)
                    .sendToTarget();
        }
    }

    public final void runReplicaOk() {
        try {
            final xoneApp appContext = getXoneApp();
            final IXoneApp appData = getApp();

            // Stops if the application is closing, has no app data or has no config file; the
            // collection scan below needs the config file as well.
            if (appContext.isClosing()) {
                return;
            }
            if (appData == null) {
                return;
            }
            if (appData.getConfigFile() == null) {
                return;
            }

            // Script nodes run only when there is a current company; the collection notification
            // scan runs either way.
            final IXoneObject objCompany = appData.getCurrentCompany();
            if (objCompany != null) {
                final XmlNode replicaOkNode = objCompany.GetNode("replica-ok");
                if (replicaOkNode != null) {
                    log(" +++ REPLICA-OK Start Executed"); //$NON-NLS-1$

                    boolean blnPanelRefresh = true;
                    try {
                        // toBoolean is given true as the fallback, and if it throws, panel refresh
                        // stays enabled.
                        blnPanelRefresh = StringUtils.toBoolean(replicaOkNode.getAttribute("panel-refresh"), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    executeNode("replica-ok", blnPanelRefresh);
                }

                if (nodeSuffixes != null) {
                    // The base node runs first, then suffix nodes in list order. Suffixes ["a",
                    // "", "b"] run replica-ok-a and then replica-ok-b, and the empty entry is
                    // skipped.
                    for (int i = 0; i < nodeSuffixes.size(); i++) {
                        String nodeSuffix = (String) nodeSuffixes.get(i);
                        if (TextUtils.isEmpty(nodeSuffix)) {
                            continue;
                        }

                        String nodeName = "replica-ok-" + nodeSuffix;

                        // The current company is fetched again for each suffix instead of reusing
                        // objCompany.
                        final XmlNode objNodeReplicaOk =
                                appData.getCurrentCompany().
                                        GetNode(nodeName);

                        if (objNodeReplicaOk != null) {
                            log("doReplicaOk(): executing <" + nodeName + ">.");

                            boolean blnPanelRefresh = true;

                            try {
                                blnPanelRefresh = StringUtils.toBoolean(objNodeReplicaOk.getAttribute("panel-refresh"), true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            executeNode(nodeName, blnPanelRefresh);
                        }
                    }
                }
            }

            final XmlNode nodeCollprops =
                    appData.getConfigFile().
                            selectSingleNode("collprops");

            if (nodeCollprops == null) {
                return;
            }

            // Asks the collprops node for its coll children filtered by the arguments notify and
            // true; an empty result ends the run without a notification.
            final XmlNodeList nlCollprops =
                    nodeCollprops
                            .selectNodesNs("coll", "notify", "true");

            if (nlCollprops.count() == 0) {
                return;
            }

            final ArrayList<String> notifyCollections = new ArrayList();
            final StringBuilder objNotificationMsg = new StringBuilder();

            for (int inc = 0, len = nlCollprops.count();
                 inc < len; inc++) {

                final XmlNode indexedNode = nlCollprops.get(inc);

                // markNewItems runs for every listed collection, so each one's new keys are queued
                // even after an earlier collection has already matched.
                if (markNewItems(indexedNode)) {
                    final String strCollection = indexedNode.
                            getAttribute("name");

                    String strMessage = indexedNode.
                            getAttribute("notify_title");

                    // The message falls back from notify_title to title, then to a fixed text.
                    // Collections titled "Orders" and "Visits" that both gained items give
                    // "Orders\nVisits\n", and their names go into the list.
                    if (TextUtils.isEmpty(strMessage)) {
                        strMessage = indexedNode.
                                getAttribute("title");
                    }

                    if (TextUtils.isEmpty(strMessage)) {
                        strMessage = "Tiene nuevos elementos.";
                    }

                    objNotificationMsg.append(strMessage).
                            append("\n");

                    notifyCollections.add(strCollection);
                }
            }

            // Muestra las notificaciones
            if (!notifyCollections.isEmpty()) {
                // One notification covers every collection that gained items in this pass.
                showNotification(objNotificationMsg.toString(),
                        notifyCollections);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPostExecute(Object o) {
        // Lifecycle callbacks carry no task-specific logic; TaskDefaults supplies the behaviour.
        TaskDefaults.onPostExecute(this, o);
    }

    @Override
    public void onPreExecute() {
        TaskDefaults.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object... objects) {
        TaskDefaults.onProgressUpdate(this, objects);
    }

    public final void executeNode(
            final String strNodeName,
            final boolean blnPanelRefresh
    ) {
        // Captures the singleton and its current app data once; later checks call getApp() again
        // because the app data may be released while this method waits.
        final xoneApp appContext = getXoneApp();
        final IXoneApp appData = getApp();

        if (appData == null) {
            return;
        }

        try {
            final IXoneObject objCompany = appData.getCurrentCompany();

            if (objCompany == null) {
                return;
            }

            // Polls every 100 ms while another script runs, and gives up if the app data is
            // released meanwhile. Exceptions from the sleep are printed, and the loop keeps
            // polling.
            while (appData.IsScriptExecute()) {
                try {
                    Thread.sleep(100);

                    // When IXoneApp is released, stop waiting
                    // until the current script is executed.
                    if (!(getApp() != null)) {
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (!(getApp() != null)) {
                return;
            }

            // The busy flag is set only here. The finally block clears it on every exit while app
            // data exists, including the early returns taken before it was set.
            appData.setisbusy(true);
            objCompany.ExecuteNode(strNodeName);
            // The value left by the executed node is popped and cast to XoneDataObject; only a
            // non-null result goes to handleScriptResult.
            final XoneDataObject xoneResult = (XoneDataObject) appData.PopValue();
            if (xoneResult != null) {
                appContext.handleScriptResult(xoneResult);
            }

            if (blnPanelRefresh) {
                postRefresh();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            String msg = ex.getMessage();
            if (TextUtils.isEmpty(msg)) {
                msg = "";
            }

            final IXoneApp currentApp = getApp();
            if (currentApp == null) {
                return;
            }

            // Refresh runs on failure too, so a partly applied node still updates the panel unless
            // panel-refresh was disabled.
            if (blnPanelRefresh) {
                postRefresh();
            }

            // A recorded SQL error description overrides the exception message. With message "x"
            // and no SQL error, showMessage("x") is called. With both empty, showError gets the
            // exception.
            final SqlErrorInfo objLastError = currentApp.getError();
            if (objLastError != null) {
                msg = objLastError.getDescription();
            }

            final FragmentActivity currentActivity = appContext.getCurrentActivity();
            // The error is shown only when the current activity is a ScreenController; otherwise
            // only the stack trace records it.
            if (currentActivity instanceof ScreenController) {
                final ScreenController screenController = (ScreenController) currentActivity;

                if (!TextUtils.isEmpty(msg)) {
                    screenController.showMessage(msg);
                } else {
                    screenController.showError(ex);
                }
            }
        } finally {
            final IXoneApp currentApp = getApp();
            if (currentApp != null) {
                currentApp.setisbusy(false);
            }
        }
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskDefaults.postToUiThread(this, runnable);
    }

    public final void showNotification(
            final CharSequence strText,
            final ArrayList notifyCollections
    ) {
        // Creates the intent to be attached to the notification
        // so it can be executed later
        final Intent intent = new Intent();
        // XoneNotifyActivity receives the names of the collections that gained items under the
        // extra "notifycollections".
        intent.setClass(getXoneApp(), XoneNotifyActivity.class);
        intent.putStringArrayListExtra("notifycollections", notifyCollections);

        // Request code 0 with the same target class is used on every call. The flags come from
        // Utils.getNotificationFlags(true, 0).
        final PendingIntent contentIntent = PendingIntent.
                getActivity(getXoneApp(), 0, intent,
                        Utils.getNotificationFlags(
                                true, 0));

        // The expanded message text
        CharSequence contentText = strText;

        // This ensure that notification channel is created
        ReplicaOkTask.ensureNotificationChannel();

        // Set the info for the views that show in the notification panel.
        final Notification notification =
                new androidx.core.app.NotificationCompat.Builder(getXoneApp(),
                        "Replica Notification Channel")
                        .setContentIntent(contentIntent)
                        .setSmallIcon(DrawableIds.notifyIcon)
                        .setTicker(getResString(StringIds.notifyTicker))
                        .setAutoCancel(true)
                        .setContentTitle(getResString(StringIds.notifyTitle))
                        .setContentText(contentText)
                        .build();

        // Activate display of notification defaults
        notification.defaults |= (Notification.DEFAULT_VIBRATE |
                Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);

        // Send the notification.
        getNotificationManager().
                notify(155555, notification);

        // The notification uses a fixed id, so a later call replaces it rather than adding
        // another. The notify activity is also started at once with the same list, and
        // FLAG_ACTIVITY_NEW_TASK is required because it starts from the application context, not
        // from an activity.
        final Intent i = new Intent();
        i.setClass(getXoneApp(), XoneNotifyActivity.class);
        i.putStringArrayListExtra("notifycollections", notifyCollections);
        i.setAction(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getXoneApp().startActivity(i);
    }

    @Override
    public Future runExecutor(ExecutorService executor) {
        return TaskDefaults.runExecutor(this, executor);
    }

    @Override
    public Future runSerially() {
        return TaskDefaults.runSerially(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskDefaults.runSeriallyAsyncTask(this);
    }
}
