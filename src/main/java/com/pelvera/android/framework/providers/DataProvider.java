/*
 * Content provider whose only working operation is query. A query is answered by running the
 * current company's "ondataquery" node and turning the DataProviderResult that the node fills into
 * a MatrixCursor. The five-argument query records the calling package on the incoming call's
 * thread, submits the work to UiThreadRunner's executor and blocks on the Future. runQuery cleans
 * the projection into a script array, and run branches on the app state. When the app is not
 * running, run loads it via loadApp2, logs on the last user, queries and closes it again; when no
 * one is logged in, it logs on first; when the app is running, it queries directly. Failures come
 * back as null or an empty cursor instead of exceptions, and insert, update, delete and getType do
 * nothing.
 */
package com.pelvera.android.framework.providers;

import appstate.AppState;

import app.script.ScriptConverters;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.runtimeobjects.DataProviderResult;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import threading.UiThreadRunner;

import common.FilePaths;
import utils.IniFile;

import errors.ExceptionWrapper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.mozilla.javascript.NativeArray;

import activitysupport.ScreenController;
import activitysupport.SqlErrorInfo;

import xone.runtime.core.XoneDataObject;

public final class DataProvider extends ContentProvider {
    /**
     * Every query is executed through this executor, and the caller waits on the returned Future.
     */
    public static Future submitTask(final Callable task) {
        return UiThreadRunner.getExecutor().submit(task);
    }

    public static xoneApp getAppInstance() {
        return xoneApp.getInstance();
    }

    public static IXoneApp getRunningApp() {
        return xoneApp.getAppData();
    }

    /**
     * A cursor with zero columns and zero rows, returned for invalid requests and for failures
     * caught in query.
     */
    public static MatrixCursor emptyCursor() {
        return new MatrixCursor(new String[0], 0);
    }

    /**
     * Drops null and empty entries, so {"a", "", null, "b"} becomes {"a", "b"}; null or empty
     * input gives an empty array.
     */
    public static String[] removeEmptyStrings(final String[] source) {
        if (source == null || source.length == 0) {
            return new String[0];
        }

        final List list = new ArrayList<>();

        for (final String string : source) {
            if (TextUtils.isEmpty(string)) {
                continue;
            }

            list.add(string);
        }

        return (String[]) list.toArray(new String[0]);
    }

    @Override
    public boolean onCreate() {
        // Nothing is loaded at creation; the app is brought up lazily, per query, inside run.
        return true;
    }

    /**
     * Loads the app through loadApp2 if none is running, then logs on the last saved user name.
     * Null means either loading failed or the logon threw, and the exception is only printed.
     */
    public final IXoneObject logonDefaultUser() {
        IXoneApp appData = getRunningApp();

        if (appData == null) {
            appData = loadApp2();
        }

        if (appData == null) {
            return null;
        }

        IXoneObject user = null;

        try {
            user = appData.LogonUser(getLastUserName(), "", "", true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return user;
    }

    /**
     * Returns null unless the app is ready, has app data, a config file and a current company, and
     * that company defines an "ondataquery" node. A null result is passed back to the content
     * resolver as a null cursor.
     */
    public final Cursor queryIfConfigured(final NativeArray selectedColumns, final String callerPackage) {
        final xoneApp application = getAppInstance();
        final IXoneApp appData = getRunningApp();

        if (application.isAppNotReady()) {
            return null;
        }

        if (appData == null) {
            return null;
        }

        if (appData.getConfigFile() == null) {
            return null;
        }

        final IXoneObject rootCompany = appData.getCurrentCompany();

        if (rootCompany == null) {
            return null;
        }

        if (rootCompany.GetNode("ondataquery") == null) {
            return null;
        }

        Utils.logMessage("AppFramework", "Invoking <ondataquery> node");

        return executeDataQuery(selectedColumns, callerPackage);
    }

    public final Cursor executeDataQuery(final NativeArray selectedColumns, final String callerPackage) {
        xoneApp application = getAppInstance();
        IXoneApp appData = getRunningApp();

        if (appData == null) {
            return null;
        }

        boolean busySet = false;

        try {
            IXoneObject rootCompany = appData.getCurrentCompany();

            if (rootCompany == null) {
                return null;
            }

            // Second read of the running app just before marking it busy; null if it is no longer
            // set.
            if (getRunningApp() == null) {
                return null;
            }

            // The busy flag stays set for the whole node execution and is cleared in finally.
            appData.setisbusy(true);
            busySet = true;

            DataProviderResult dataProviderResult = new DataProviderResult(callerPackage);
            // The node receives the requested columns and the result object, and it fills in the
            // rows.
            rootCompany.ExecuteNode("ondataquery", new Object[]{selectedColumns, dataProviderResult});

            // A value left on the app's value stack is taken off and, when present, handed to the
            // application.
            final XoneDataObject dataObject = (XoneDataObject) appData.PopValue();

            if (dataObject != null) {
                application.handleDataObject(dataObject);
            }

            return dataProviderResult.toMatrixCursor();
        } catch (Exception ex) {
            ex.printStackTrace();

            // The app's SQL error description, when present, replaces the exception message. The
            // message is shown on the current screen only if that screen is a ScreenController,
            // and the raw exception is shown when the message is empty. The method then returns
            // null.
            String errorMessage = ex.getMessage();

            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "";
            }

            IXoneApp errorData = getRunningApp();

            if (errorData == null) {
                return null;
            }

            SqlErrorInfo errorInfo = errorData.getError();

            if (errorInfo != null) {
                errorMessage = errorInfo.getDescription();
            }

            FragmentActivity currentActivity = application.getCurrentActivity();

            if (currentActivity instanceof ScreenController) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    ((ScreenController) currentActivity).showErrorMessage(errorMessage);
                } else {
                    ((ScreenController) currentActivity).showException(ex);
                }
            }
        } finally {
            // busySet keeps early returns before the flag was set from clearing a flag this call
            // never set.
            if (busySet) {
                appData.setisbusy(false);
            }
        }

        return null;
    }

    public final Cursor runQuery(Uri uri, String[] projection, String callerPackage) throws Exception {
        // A missing URI or projection yields an empty cursor without touching the app.
        if (uri == null || projection == null || projection.length == 0)
            return emptyCursor();

        return run(ScriptConverters.stringsToScriptArray(removeEmptyStrings(projection)), callerPackage);
    }

    /**
     * Uses getCallingPackage on KitKat and later; otherwise, or when that is empty, it uses the
     * packages of the calling UID. Returns "" when neither gives a name or when a lookup throws.
     */
    public final String getCallerPackage() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String callingPackage = getCallingPackage();
                if (!TextUtils.isEmpty(callingPackage)) {
                    return callingPackage;
                }
            }

            int callingUid = Binder.getCallingUid();
            // A UID shared by several packages yields several names, and only the first is used.
            String[] callingPackages = getAppInstance().getPackageManager().getPackagesForUid(callingUid);
            if (callingPackages != null && callingPackages.length != 0) {
                String callingPackage = callingPackages[0];
                if (!TextUtils.isEmpty(callingPackage)) {
                    return callingPackage;
                }
            }
        } catch (final Exception exception) {
            exception.printStackTrace();
        }

        return "";
    }

    /**
     * No app data maps to NotRunning; app data without a user maps to NotLoggedInYet; otherwise
     * the state is Running.
     */
    public final AppState getAppState() {
        final IXoneApp appData = getRunningApp();

        if (appData == null) {
            return AppState.NotRunning;
        }

        if (appData.getUser() == null) {
            return AppState.NotLoggedInYet;
        }

        return AppState.Running;
    }

    public final IniFile getLastExecutedIni() {
        // The file is read from the application's private files directory; null means the app has
        // never recorded a last run.
        final File lastExecutedIniFile = new File(getAppInstance().getFilesDir(), "lastexecuted.ini");

        if (!lastExecutedIniFile.exists()) {
            return null;
        }

        return new IniFile(lastExecutedIniFile);
    }

    /**
     * Returns the last executed application name stored in lastexecuted.ini
     *
     * @return last executed application name, or null if not available
     */
    public final String getLastAppName() {
        try {
            final IniFile iniFile = getLastExecutedIni();

            if (iniFile == null) {
                return null;
            }

            if (!iniFile.hasKey("appname")) {
                return null;
            }

            final String appName = iniFile.getString("appname");

            if (TextUtils.isEmpty(appName)) {
                return null;
            }

            return appName;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Returns name of last logged in user or default "admin"
     */
    public final String getLastUserName() {
        try {
            final IniFile iniFile = getLastExecutedIni();

            if (iniFile == null) {
                return "admin";
            }

            // The key combines the current app name with "##user", so an app named "sales" is
            // looked up under "sales##user".
            final String lastExecutedUser = getAppInstance().getAppName() + "##user";

            if (!iniFile.hasKey(lastExecutedUser)) {
                return "admin";
            }

            final String userName = iniFile.getString(lastExecutedUser);

            if (TextUtils.isEmpty(userName)) {
                return "admin";
            }

            return userName;
        } catch (Exception exception) {
            exception.printStackTrace();
            return "admin";
        }
    }

    /**
     * Overload called from the submitted task with the caller package captured beforehand.
     */
    public final Cursor query(final Uri uri, final String[] projection, final String caller) throws Exception {
        return runQuery(uri, projection, caller);
    }

    @Override
    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        try {
            final String caller = getCallerPackage();
            return (Cursor) submitTask(() -> DataProvider.this.query(uri, projection, caller)).get();
        } catch (Exception e) {
            Throwable cause = e instanceof ExecutionException ? ExceptionWrapper.unwrap((ExecutionException) e) : e;

            cause.printStackTrace();

            return emptyCursor();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public Cursor run(NativeArray projection, String callerPackage) throws Exception {
        // Renames the executor thread that runs this query.
        Thread.currentThread().setName(DataProvider.class.getSimpleName());

        switch (getAppState()) {
            case NotRunning:
                Utils.logMessage("DataProvider", "run(): App is not running, creating new application scope for ondataquery node execution");

                // The looper may already be prepared on this thread
                try {
                    Looper.prepare();
                } catch (Exception trap) {
                }

                // In this state no app data exists, so the logon also loads the whole app through
                // loadApp2.
                IXoneObject user = logonDefaultUser();

                if (user == null) {
                    Utils.logMessage("DataProvider", "run(): Cannot create application scope, skipping ondataquery node execution");
                    // The app loaded for this query is closed on the failure path here and in
                    // finally below, so it never stays open after the call.
                    getAppInstance().closeApp("DataProvider.launch()", false);
                    return null;
                }

                try {
                    return queryIfConfigured(projection, callerPackage);
                } finally {
                    getAppInstance().closeApp("DataProvider.launch()", false);
                }

            case NotLoggedInYet:
                Utils.logMessage("DataProvider", "run(): App is running, not logged in yet. Attempting to logon with last saved username");

                IXoneApp appData = getRunningApp();

                if (appData == null) {
                    Utils.logMessage("DataProvider", "run(): Inconsistent state, appData is null. Skipping ondataquery node execution");
                    return null;
                }

                // An exception thrown by the logon propagates out of run and becomes an empty
                // cursor in query.
                user = appData.LogonUser(getLastUserName(), "", "", true);

                if (user == null) {
                    Utils.logMessage("DataProvider", "run(): Cannot logon user, skipping ondataquery node execution");

                    return null;
                }

                return queryIfConfigured(projection, callerPackage);

            case Running:
                Utils.logMessage("DataProvider", "run(): App is running and logged in");
                return queryIfConfigured(projection, callerPackage);
        }

        // Reached only for an app state other than the three handled cases.
        return null;
    }

    /**
     * Loads the last executed app from scratch. The steps run in this order: load the app and its
     * app.ini flags, read the license master data, load app.xml and the mappings, then initialize
     * the SQLite database. Any missing file, rejected license result or exception returns null;
     * the app-loaded flag is set only when all steps succeed.
     */
    public final IXoneApp loadApp2() {
        xoneApp application = getAppInstance();
        IXoneApp appData = getRunningApp();

        try {
            String cfgFileName = "mappings.xne";

            if (appData == null) {
                application.prepareApp();

                String appName = getLastAppName();

                if (TextUtils.isEmpty(appName)) {
                    Utils.logMessage("DataProvider", "loadApp(): App is not running, cannot obtain last app name");

                    return null;
                }

                application.loadApplication(appName);
                appData = getRunningApp();
                appData.setUserInterface(new XoneGlobalUI());

                File appIniFile = new File(application.getAppPath(), "app.ini");
                IniFile appIni = new IniFile(appIniFile);
                // When the keys are absent, translation defaults to on and app encryption to off.
                application.setUseTranslation(appIni.getBoolean("UseTranslation", true));
                application.setEncryptApp(appIni.getBoolean("EncryptApp", false));
            }

            appData.setDatemask("ymd");

            InputStream licenseStream = null;

            try {
                licenseStream = application.openAppFile(application, "license.ini");

                if (licenseStream == null) {
                    return null;
                }

                // Both -1 and -2 abort the load; any other value continues.
                int loadResult = appData.InitMasterData(licenseStream);

                if (loadResult == -1) {
                    return null;
                }

                if (loadResult == -2) {
                    return null;
                }
            } finally {
                Utils.closeQuietly(licenseStream);
            }

            String mappingsPath = application.resolveResourcePath("mappings.xml");
            boolean encryptApp = application.isEncryptApp();
            File mappingsFile = new File(FilePaths.getFilePath(application, mappingsPath, encryptApp));

            // mappings.xml must exist at its resolved path even when the .xne mappings are what
            // gets loaded below.
            if (!mappingsFile.exists()) {
                return null;
            }

            String sExtendedMaskBase = application.getAppPath();
            boolean encrypted = appData.isEncryptFiles();
            // With encrypted files the app file name gains a ".sec" suffix, e.g. "app.xml.sec".
            String appFileName = encrypted ? "app.xml" + ".sec" : "app.xml";
            String appFilePath = FilePaths.getFilePath(application, application.resolveResourcePath(appFileName), encryptApp);
            File appFile = new File(appFilePath);
            InputStream appStream = null;

            // Becomes 2 when mappings.xne is loaded, and stays 1 when mappings.xml is loaded.
            int nType = 1;
            InputStream mappings = null;

            // When the app file is missing, appStream stays null and is passed to LoadConfigFile
            // as null.
            if (appFile.exists()) {
                appStream = application.openConfigFile("app.xml", encrypted);
            }

            try {
                // Prefer the .xne mappings file, fall back to mappings.xml
                if (xoneApp.getInstance().fileExists(cfgFileName, appData.isEncryptFiles())) {
                    nType = 2;
                } else {
                    cfgFileName = "mappings.xml";
                }

                mappings = application.openConfigFile(cfgFileName, appData.isEncryptFiles());
                appData.LoadConfigFile(sExtendedMaskBase, appStream, mappings, encryptApp, nType);
            } finally {
                Utils.closeQuietly(mappings);
                Utils.closeQuietly(appStream);
            }

            appData.setObjectPrefix("gen");

            StringBuilder uri = new StringBuilder();
            File dbFile = new File(application.resolveResourcePath(appData.getDataBasePath()));

            // The database file must already exist. The connection string is "sqlite:" followed by
            // its absolute path.
            if (!dbFile.exists()) {
                return null;
            }

            uri.append("sqlite:").append(dbFile.getAbsolutePath());

            appData.Initialize(uri.toString());
            application.afterInitialize();
            // Marked as loaded only after both initialization calls have returned.
            application.setAppLoaded(true);
        } catch (Exception ex) {
            // Any exception makes the load return null, so logonDefaultUser returns null and run
            // closes the app.
            ex.printStackTrace();
            return null;
        }

        return appData;
    }
}
