package com.pelvera.android.framework;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import actions.AutoMode;
import activitysupport.AppContext;
import activitysupport.EntryProvider;
import activitysupport.ErrorReporter;
import activitysupport.NetworkHelper;
import activitysupport.RequestClient;
import activitysupport.ResourceLoader2;
import activitysupport.RuntimeObjectFactory;
import activitysupport.ScreenController;
import activitysupport.XmlNode;
import activitysupport.XoneActivityHost;
import app.model.CollectionAction;
import app.model.CollectionPanel;
import appconfig.GpsVersion;
import helpers.LiveUpdateChecker;

/**
 * The Application of the framework. It holds the loaded app data (an IXoneApp), the name and
 * folder of the running app (app_&lt;name&gt; beside the files folder), the settings read from
 * the app's &lt;app&gt; node, the activities that are open, the objects handed from one screen
 * to the next, and it starts and stops the GPS services.
 */
public class xoneApp extends Application implements AppContext, ResourceLoader2, RuntimeObjectFactory {

    private static final String TAG = "XOneAndroidFramework";

    /* The class of the app data, built by name so that this class does not wait on it to build. */

    private static final String GPS_SERVICE_V1 = "com.pelvera.maps.services.XoneGPSService";
    private static final String GPS_SERVICE_V2 = "com.pelvera.maps.services.XoneGPSServiceV2";
    private static final String LIVE_SERVICE = "com.pelvera.live.services.LiveUpdateService";

    public static final String ACTION_FINISH_ACTIVITIES = "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";

    private static xoneApp instance;

    private static volatile IXoneApp appData;

    /* Set by LoadAppActivity and mainEntry once a load has ended; the app's own closing is isClosing(). */
    public volatile boolean closing;
    public volatile boolean loginDone;
    private volatile boolean appClosing;

    private String appName;
    private String themeName = "";
    private boolean secureWindow;
    private boolean debugSocket = true;
    private String companyColor = "#FFB22C1B";
    private int foreColor = Color.BLACK;
    private String companyExtraColor = "";
    private boolean compatibilityMode;
    private boolean labelWidthCompatibilityMode;
    private boolean scaleFontSize;
    private float fontFactor = 7;
    private float textSize = 1.0f;
    private String entryPointMode = "edit";
    private boolean deleteCacheMediaOnExit;
    private boolean autoLogon;
    private String appVersion = "1.0";
    private String refreshMode = "manual";
    private String screenOrientation = "sensor";
    private int baseWidth = -1;
    private int baseHeight = -1;
    private String loadImageBackground;
    private boolean loadWait = true;
    private GpsVersion gpsServiceVersion = GpsVersion.VERSION_2;
    private boolean useHoneywellScanner;
    private boolean useTranslation = true;
    private boolean encryptApp;
    private AutoMode autoMode;

    private Handler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> mainEntryRef = new WeakReference<>(null);
    private WeakReference<FragmentActivity> currentActivityRef = new WeakReference<>(null);
    private WeakReference<FragmentActivity> lastEditViewRef = new WeakReference<>(null);
    private WeakReference<Activity> foregroundActivityRef = new WeakReference<>(null);
    private WeakReference<Activity> lastActivityRef = new WeakReference<>(null);
    private final List<ScreenController> openWindows = new CopyOnWriteArrayList<>();
    private int resumedActivities;
    private boolean mainEntryVisible;

    private volatile Future future;
    private volatile boolean initialized;
    private volatile boolean appLoaded;
    private volatile boolean started;
    private volatile boolean stopping;
    private volatile boolean exitRequested;
    private volatile Boolean logoutRequested = Boolean.FALSE;
    private volatile boolean skipUpdate;
    private volatile boolean fullscreen;
    private int memoryLevel;

    private boolean inactivityEnabled;
    private volatile boolean inactivityTimerActive;
    private int inactivityTime;
    private volatile Calendar lastInteraction = Calendar.getInstance();
    private Thread inactivityThread;

    private final Random random = new Random();
    private final Map<Integer, IXoneObject> registeredObjects = new ConcurrentHashMap<>();
    private final List<CollectionPanel> loginConfigs = new ArrayList<>();
    private final Set<AsyncTask<?, ?, ?>> runningThreads = Collections.synchronizedSet(new HashSet<>());
    private final List<String> objectQueue = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> pendingTasks = new CopyOnWriteArrayList<>();
    private EntryProvider settings;

    public xoneApp() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The replicator writes its log here, where the replica console reads it.
        com.pelvera.android.utils.Utils.setBaseDir(getFilesDir());
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    public static xoneApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static xoneApp getAppContext() {
        return instance;
    }

    public static IXoneApp getAppData() {
        return appData;
    }

    public static IXoneApp getCurrentApp() {
        return appData;
    }

    public IXoneApp getLoadedAppData() {
        return appData;
    }

    public IXoneApp getCurrentAppData() {
        return appData;
    }

    @Override
    public IXoneApp getXoneApp() {
        return appData;
    }

    /**
     * Makes a new, empty app data object for the running app, in the app's folder. The caller
     * loads its license, mappings and database.
     */
    public IXoneApp createAppData() {
        appData = new xone.runtime.core.XoneApplication(this, this, this);
        if (getAppPath() != null) {
            appData.setAppPath(getAppPath());
        }
        return appData;
    }

    /**
     * Drops the app data after terminating it. The app name stays, so it can be loaded again.
     */
    public synchronized void releaseAppData(String reason, boolean keepRunningThreads) {
        logDebug("releaseAppData(): " + reason);
        final IXoneApp data = appData;
        appData = null;
        initialized = false;
        appLoaded = false;
        registeredObjects.clear();
        if (!keepRunningThreads) {
            cancelRunningThreads();
        }
        if (data != null) {
            try {
                data.TerminateApp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void closeApp(String reason, boolean keepRunningThreads) {
        closing = true;
        appClosing = true;
        try {
            releaseAppData(reason, keepRunningThreads);
        } finally {
            appClosing = false;
        }
    }

    public IXoneApp getApp() {
        return appData;
    }

    /** The loaded app data, which also tells the mappings version it was read with. */
    public IXoneApp getFileParser() {
        return appData;
    }

    /** Errors of tasks without a screen go to the screen in front, else to the launcher. */
    public ErrorReporter getErrorReporter() {
        final Activity activity = getActivity();
        if (activity instanceof ErrorReporter) {
            return (ErrorReporter) activity;
        }
        return getActivityHost();
    }

    public static IXoneObject getCurrentCompany() {
        final IXoneApp data = appData;
        return data == null ? null : data.getCurrentCompany();
    }

    public static String getApplicationName() {
        return instance == null ? null : instance.appName;
    }

    /* ---- The running app and its folder ---- */

    public String getAppName() {
        return appName;
    }

    /** Names the running app; app data made before its name was known takes the app's folder now. */
    public void setAppName(String appName) {
        this.appName = appName;
        if (appData != null && getAppPath() != null) {
            appData.setAppPath(getAppPath());
        }
    }

    public void setCurrentApp(String appName) {
        setAppName(appName);
    }

    /** The name of the running app, as the file helpers take it. */
    @Override
    public String getUserAgent() {
        return appName;
    }

    /**
     * The folder of the running app: app_&lt;name&gt; beside the files folder.
     */
    public static String getAppPath() {
        final xoneApp app = instance;
        if (app == null || app.appName == null) {
            return null;
        }
        return new File(app.getFilesDir().getParent(), "app_" + app.appName).getAbsolutePath();
    }

    public String getBasePath() {
        return getAppPath();
    }

    /** A path under the app folder, for files that the app keeps for itself (cache/...). */
    public String resolveInternalPath(String relativePath) {
        return getFullPath(relativePath);
    }

    public String getAppBasePath() {
        return getAppPath();
    }

    /** The folder of the running app, as the file helpers take it. */
    @Override
    public String getAppFilesPath() {
        return getAppPath();
    }

    public String getExecutionPath() {
        return getAppPath();
    }

    public String getWorkPath() {
        return getAppPath();
    }

    public String getWorkDir() {
        return new File(getAppPath()).getName();
    }

    /** The folder where the app keeps its media cache and the files that it shares. */
    public String getStoragePath() {
        final File dir = getExternalFilesDir(null);
        return (dir != null ? dir : getFilesDir()).getAbsolutePath();
    }

    public String getSdCardPath() {
        return getStoragePath();
    }

    @Override
    public String getFilesPath() {
        return getFilesDir().getAbsolutePath();
    }

    public String getExecutionId() {
        return appName;
    }

    public String getFullPath(String fileName) {
        if (fileName == null) {
            return getAppPath();
        }
        if (new File(fileName).isAbsolute()) {
            return fileName;
        }
        return new File(getAppPath(), fileName).getAbsolutePath();
    }

    @Override
    public String resolveResourcePath(String fileName) {
        return getFullPath(fileName);
    }

    public String resolveFilePath(String fileName) {
        return getFullPath(fileName);
    }

    public File getFileInAppDir(String fileName) {
        return new File(getAppPath(), fileName);
    }

    public boolean fileExists(String fileName, boolean encrypted) {
        return new File(getFullPath(encrypted ? fileName + ".sec" : fileName)).exists();
    }

    /**
     * Opens a file of the app folder. Encrypted app files need the app's key, which this build
     * does not hold, so they are refused.
     */
    public InputStream openAppFile(String fileName, boolean encrypted) throws IOException {
        if (encrypted) {
            throw new IOException("Cannot open encrypted app file " + fileName);
        }
        final File file = new File(getFullPath(fileName));
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        return new FileInputStream(file);
    }

    public InputStream openConfigFile(String fileName, boolean encrypted) throws IOException {
        return openAppFile(fileName, encrypted);
    }

    /** Opens a plain file of the app folder, or gives null when there is none. */
    public InputStream openAppFile(Context context, String fileName) {
        return openFileStream(context, fileName);
    }

    public InputStream openFileStream(Context context, String fileName) {
        final File file = new File(getFullPath(fileName));
        if (!file.exists()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public InputStream openAsset(String fileName, boolean isXoneFsFile) {
        return openFileStream(this, fileName);
    }

    public InputStream openStream(String fileName, boolean isXoneFsFile) {
        return openAsset(fileName, isXoneFsFile);
    }

    /** The full path of the app's file, or null when there is none (includeJavascript, cacheCssFile open it by that path). */
    @Override
    public String loadText(String fileName, boolean isXoneFsFile) {
        final File file = new File(getFullPath(fileName));
        return file.exists() ? file.getAbsolutePath() : null;
    }

    @Override
    public InputStream readResource(Context context, String filename) {
        return openFileStream(context, filename);
    }

    /** The app that the next app data is made for (as setAppName). */
    @Override
    public void installFile(String appName) throws IOException {
        setAppName(appName);
    }

    public boolean isUseFileExtension() {
        return false;
    }

    public boolean getStorageMode() {
        return isUseFileExtension();
    }

    public boolean hasAsset(String fileName, boolean encrypted) {
        return fileExists(fileName, encrypted);
    }

    public boolean isPathModeEnabled() {
        return false;
    }

    public boolean isShareCacheFiles() {
        return false;
    }

    public boolean shouldClearMediaCache() {
        return deleteCacheMediaOnExit;
    }

    public void setDeleteCacheMediaOnExit(boolean value) {
        deleteCacheMediaOnExit = value;
    }

    public void setUseTranslation(boolean value) {
        useTranslation = value;
    }

    public void setEncryptApp(boolean value) {
        encryptApp = value;
    }

    public boolean isEncryptApp() {
        return encryptApp;
    }

    public boolean isAppEncrypted() {
        return encryptApp;
    }

    /** The name that the app is known by, under which its SMS rules are kept. */
    public String getDatabaseKey() {
        return appName;
    }

    /**
     * The key that the app's imported files are encrypted with: made at random the first time
     * and kept in the app's preferences, so that the files can be read again later.
     */
    public synchronized String getRandomKey() {
        final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_keys", MODE_PRIVATE);
        String key = prefs.getString("files_key", null);
        if (key == null) {
            final byte[] bytes = new byte[16];
            new java.security.SecureRandom().nextBytes(bytes);
            final StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            key = sb.toString();
            prefs.edit().putString("files_key", key).apply();
        }
        return key;
    }

    /* ---- Settings of the <app> node ---- */

    public void setThemeName(String themeName) {
        this.themeName = themeName == null ? "" : themeName;
    }

    public String getThemeName() {
        return themeName;
    }

    public String getAppTheme() {
        return themeName;
    }

    public String getDialogTheme() {
        return themeName;
    }

    /** The theme that dialogs are built with. */
    @Override
    public String getSessionId() {
        return themeName;
    }

    public void setSecureWindow(boolean value) {
        secureWindow = value;
    }

    public boolean getSecureWindowDefault() {
        return secureWindow;
    }

    public void setDebugSocket(boolean value) {
        debugSocket = value;
    }

    public void setCompanyColor(String color) {
        companyColor = color;
    }

    /** The company colors (comma separated), which toolbars are painted with. */
    @Override
    public String getAppTag() {
        return companyColor;
    }

    public void setCompanyExtraColor(String color) {
        companyExtraColor = color;
    }

    /** The second company color, closing the toolbar gradient; empty when not set. */
    @Override
    public String getAppVersion() {
        return companyExtraColor;
    }

    public void setForeColor(int color) {
        foreColor = color;
    }

    /** The fore color of the app. */
    @Override
    public int getBuildNumber() {
        return foreColor;
    }

    /** The colour of the list screens' headers: the company color. */
    public String getAppStyle() {
        return getToolbarGradient();
    }

    /** True while either GPS service of the app is running. */
    public boolean isGpsRunning() {
        return com.pelvera.android.utils.Utils.isServiceRunningByName(this, GPS_SERVICE_V1)
                || com.pelvera.android.utils.Utils.isServiceRunningByName(this, GPS_SERVICE_V2);
    }

    public String getDefaultForeColor() {
        return String.format("#%08X", foreColor);
    }

    public void setCompatibilityMode(boolean value) {
        compatibilityMode = value;
    }

    /** In compatibility mode toolbars keep the plain white look of older apps. */
    public boolean usePlainToolbar() {
        return compatibilityMode;
    }

    /** The toolbar colors (comma separated): the company color. */
    public String getToolbarGradient() {
        return companyColor;
    }

    /** The last toolbar color: the second company color, empty when not set. */
    public String getToolbarGradientEnd() {
        return companyExtraColor;
    }

    public int getToolbarBorderColor() {
        return foreColor;
    }

    public void setLabelWidthCompatibilityMode(boolean value) {
        labelWidthCompatibilityMode = value;
    }

    public void setScaleFontSize(boolean value) {
        scaleFontSize = value;
    }

    public void setFontFactor(float value) {
        fontFactor = value;
    }

    public boolean isScaleFontSize() {
        return scaleFontSize;
    }

    public boolean isFontScaleEnabled() {
        return scaleFontSize;
    }

    public boolean isFontScalingEnabled() {
        return scaleFontSize;
    }

    public boolean isStyleRebuildEnabled() {
        return isCssReloadRequired();
    }

    /** The font factor of the app (android-font-factor, 7 by default). */
    public float getFontSize() {
        return fontFactor;
    }

    /** The folder of the app, that text styles load their fonts from. */
    public String getBaseFontSize() {
        return getAppPath();
    }

    public float getFontScale() {
        return textSize;
    }

    public void setTextSize(Float factor) {
        textSize = factor == null ? 1.0f : factor;
    }

    public void setEntryPointMode(String mode) {
        entryPointMode = mode;
    }

    /** How the entry point opens: edit (default), grid or calendar. */
    public String getCallbackNodeName() {
        return entryPointMode;
    }

    public void setAutoLogon(boolean value) {
        autoLogon = value;
    }

    /** True when the app logs on by itself, with no login form. */
    public boolean isAutoLogon() {
        return autoLogon;
    }

    public void setAppVersion(String version) {
        appVersion = version;
    }

    public String getVersionName() {
        return appVersion;
    }

    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (" + appVersion + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return appVersion;
        }
    }

    public void setRefreshMode(String mode) {
        refreshMode = mode;
    }

    public void setScreenOrientation(String orientation) {
        screenOrientation = orientation;
    }

    public void setResolution(int width, int height) {
        baseWidth = width;
        baseHeight = height;
    }

    /** The width that the app's sizes are written for (resolution-width), -1 when not set. */
    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    /** Same as getBaseWidth(): the width that dimensions are scaled from. */
    @Override
    public int getThemeId() {
        return baseWidth;
    }

    /** Same as getBaseHeight(): the height that dimensions are scaled from. */
    @Override
    public int getVersionCode() {
        return baseHeight;
    }

    public void setLoadImageBackground(String path) {
        loadImageBackground = path;
    }

    public void setLoadWait(boolean value) {
        loadWait = value;
    }

    public void setUseHoneywellScanner(boolean value) {
        useHoneywellScanner = value;
    }

    /** The screen orientation of the app (screen-orientation: sensor, portrait, landscape). */
    public String getStartupUrl() {
        return screenOrientation;
    }

    public AutoMode getAutoMode() {
        return autoMode;
    }

    @Override
    public AutoMode getStorage() {
        return autoMode;
    }

    public String getDownloadFileURL() {
        final IXoneApp data = appData;
        return data == null ? null : data.getDownloadFileURL();
    }

    /** True while a script of the app data runs. */
    public boolean IsScriptExecute() {
        final IXoneApp data = appData;
        return data != null && data.IsScriptExecute();
    }

    /** Styles are read again on each refresh while the app runs in debug mode. */
    public boolean isCssReloadRequired() {
        final IXoneApp data = appData;
        return data != null && data.isDebugMode();
    }

    /** Media errors are not shown while the app exits. */
    public boolean isSilentMode() {
        return isExiting();
    }

    public boolean isLiveApp() {
        return LiveUpdateChecker.isIntegrated();
    }

    /* ---- Login menus ---- */

    public void addLoginConfig(CollectionPanel menu) {
        loginConfigs.add(menu);
    }

    /**
     * The login menu to show for the user: the first one built from appwizard.xml, or null when
     * the app has none.
     */
    public CollectionPanel selectLoginConfig(IXoneObject user) {
        return loginConfigs.isEmpty() ? null : loginConfigs.get(0);
    }

    public CollectionAction createCollectionAction(XmlNode actionNode, IXoneCollection collection) {
        if (actionNode == null || collection == null) {
            return null;
        }
        return new CollectionAction(actionNode, collection);
    }

    /**
     * Logs on with the user and password that a custom login screen gave back. The launcher's
     * handler then opens the app (message 4), asks for the login again (2016) when the
     * credentials fail, or shows the error (700).
     */
    public void customLogin(String userName, String password, int objectIndex) {
        final IXoneApp data = appData;
        final Handler target = handler;
        if (data == null || target == null) {
            return;
        }
        try {
            if (data.LogonUser(userName, password, null) == null) {
                target.sendEmptyMessage(2016);
                return;
            }
            loginDone = true;
            target.sendEmptyMessage(4);
        } catch (Exception e) {
            final Message msg = target.obtainMessage(700);
            final Bundle bundle = new Bundle();
            bundle.putInt("code", 1);
            bundle.putString("message", TextUtils.isEmpty(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage());
            msg.setData(bundle);
            target.sendMessage(msg);
        }
    }

    /** The file-extension mode that paths of the app folder are resolved with. */
    @Override
    public boolean isLoggedIn() {
        return isUseFileExtension();
    }

    /* ---- State of the app ---- */

    public Future getFuture() {
        return future;
    }

    public void setFuture(Future future) {
        this.future = future;
    }

    /**
     * Marks the app started and makes its app data when there is none yet (the launcher then
     * loads an app into it). App data that is there already (a load that ran without a screen)
     * counts as loaded.
     */
    @Override
    public void initialize() {
        started = true;
        stopping = false;
        exitRequested = false;
        if (appData == null) {
            createAppData();
        } else {
            finishInitialization();
        }
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    public boolean isInitiated() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void finishInitialization() {
        appLoaded = true;
    }

    public void afterInitialize() {
        finishInitialization();
    }

    public void setAppLoaded(boolean loaded) {
        setInitialized(loaded);
    }

    /** True while no app data is loaded and initialized. */
    public boolean isAppNotReady() {
        return appData == null || !initialized;
    }

    /** Names the app whose data a caller without a screen (a provider) loads. */
    public void loadApplication(String name) {
        setAppName(name);
    }

    /** Makes new app data for a caller without a screen (as createAppData). */
    public void prepareApp() {
        closing = false;
        createAppData();
    }

    /** True while closeApp shuts the app down. */
    public boolean isClosing() {
        return appClosing;
    }

    /** True while a script's inactivity timer runs; interactions then renew the last interaction time. */
    public boolean isStopping() {
        return inactivityTimerActive;
    }

    public void setStopping(boolean active) {
        inactivityTimerActive = active;
    }

    public boolean isExiting() {
        return exitRequested || stopping;
    }

    public void setExitRequested(boolean value) {
        exitRequested = value;
    }

    public void setLogoutRequested(Boolean value) {
        logoutRequested = value;
    }

    public void setSkipUpdate(boolean value) {
        skipUpdate = value;
    }

    public boolean isNotSkipUpdate() {
        return !skipUpdate;
    }

    @Override
    public void setFullscreen(boolean value) {
        fullscreen = value;
    }

    /** Whether screens keep the plain look (compatibility mode): white bars, no extra styling. */
    @Override
    public boolean isPaused() {
        return usePlainToolbar();
    }

    /** Gives the new app data its script "ui" object. */
    @Override
    public void pause() {
        final IXoneApp data = appData;
        if (data == null) {
            return;
        }
        data.setUserInterface(new XoneGlobalUI());
    }

    /** A script logged the user on. */
    @Override
    public void resume() {
        loginDone = true;
    }

    /** Styles are built anew on each refresh (see isCssReloadRequired). */
    @Override
    public boolean isActive() {
        return isCssReloadRequired();
    }

    @Override
    public void reload() {
        final Activity activity = getActivity();
        if (activity instanceof ScreenController) {
            ((ScreenController) activity).refresh();
        }
    }

    public Random getRandom() {
        return random;
    }

    public Calendar getCalendar() {
        return lastInteraction;
    }

    public void setCalendar(Calendar calendar) {
        lastInteraction = calendar;
    }

    public void setLastInteraction(Calendar calendar) {
        lastInteraction = calendar;
    }

    public boolean isInactivityEnabled() {
        return inactivityEnabled;
    }

    public void setInactivityEnabled(boolean value) {
        inactivityEnabled = value;
    }

    /** Seconds without interaction after which the app is closed. */
    public void setInactivityTime(int seconds) {
        inactivityTime = seconds;
    }

    /**
     * Watches the time of the last interaction. Once it is older than the inactivity time, exit
     * is requested and every activity is asked to finish.
     */
    public synchronized void startInactivityTimer() {
        if (inactivityThread != null && inactivityThread.isAlive()) {
            return;
        }
        inactivityThread = new Thread(() -> {
            try {
                while (inactivityEnabled && inactivityTime > 0 && !stopping) {
                    Thread.sleep(1000L);
                    final long idle = System.currentTimeMillis() - lastInteraction.getTimeInMillis();
                    if (inactivityEnabled && idle >= inactivityTime * 1000L) {
                        setExitRequested(true);
                        broadcastFinishActivities(true, false);
                        return;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "InactivityTimer");
        inactivityThread.setDaemon(true);
        inactivityThread.start();
    }

    /* ---- Activities ---- */

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public Handler getMainHandler() {
        return handler != null ? handler : mainHandler;
    }

    public void setMainEntry(Activity mainEntry) {
        mainEntryRef = new WeakReference<>(mainEntry);
    }

    /** The launcher activity (mainEntry) while it lives. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T getMainEntry() {
        return (T) mainEntryRef.get();
    }

    public Activity getMainActivity() {
        return mainEntryRef.get();
    }

    public ActivityGroup getMainActivityGroup() {
        final Activity main = mainEntryRef.get();
        return main instanceof ActivityGroup ? (ActivityGroup) main : null;
    }

    public void setMainEntryVisible(boolean visible) {
        mainEntryVisible = visible;
    }

    /** The launcher, which opens screens and reports errors for tasks that have no screen. */
    public XoneActivityHost getActivityHost() {
        final Activity main = mainEntryRef.get();
        return main instanceof XoneActivityHost ? (XoneActivityHost) main : null;
    }

    @Override
    public XoneActivityHost getRequestManager() {
        return getActivityHost();
    }

    public void setCurrentActivity(FragmentActivity activity) {
        currentActivityRef = new WeakReference<>(activity);
    }

    public void setCurrentActivity(Activity activity) {
        currentActivityRef = new WeakReference<>(activity instanceof FragmentActivity ? (FragmentActivity) activity : null);
    }

    public FragmentActivity getCurrentActivity() {
        return currentActivityRef.get();
    }

    /** The screen in front, which error dialogs and script calls go to. */
    @Override
    public FragmentActivity getFragmentManager() {
        return currentActivityRef.get();
    }

    @Override
    public Activity getActivity() {
        final Activity foreground = foregroundActivityRef.get();
        return foreground != null ? foreground : currentActivityRef.get();
    }

    public FragmentActivity getForegroundActivity() {
        final Activity foreground = foregroundActivityRef.get();
        return foreground instanceof FragmentActivity ? (FragmentActivity) foreground : getCurrentActivity();
    }

    public Activity getActiveActivity() {
        return getActivity();
    }

    public Activity getLastActivity() {
        return lastActivityRef.get();
    }

    public void setEditView(FragmentActivity editView) {
        lastEditViewRef = new WeakReference<>(editView);
    }

    public FragmentActivity getLastEditView() {
        return lastEditViewRef.get();
    }

    /** The screen whose scripts run now: the last edit view, else the current activity. */
    public ScreenController getActivePage() {
        final Object page = lastEditViewRef.get() != null ? lastEditViewRef.get() : currentActivityRef.get();
        return page instanceof ScreenController ? (ScreenController) page : null;
    }

    public void addOpenWindow(ScreenController window) {
        if (!openWindows.contains(window)) {
            openWindows.add(window);
        }
    }

    public void removeOpenWindow(ScreenController window) {
        openWindows.remove(window);
    }

    public List<ScreenController> getOpenWindows() {
        return new ArrayList<>(openWindows);
    }

    /** The open window that edits the object, or null. */
    public ScreenController getEditView(IXoneObject dataObject) {
        for (ScreenController window : openWindows) {
            if (window.getDataObject() == dataObject) {
                return window;
            }
        }
        return null;
    }

    /** The open window that shows the object, directly or as its owner. */
    public Object findView(IXoneObject dataObject) {
        if (dataObject == null) {
            return null;
        }
        final ScreenController window = getEditView(dataObject);
        if (window != null) {
            return window;
        }
        final IXoneObject owner = dataObject.getOwnerCollection() == null ? null : dataObject.getOwnerCollection().getOwnerObject();
        return owner == null ? null : getEditView(owner);
    }

    @Override
    public ScreenController getScreen(IXoneObject dataObject) {
        return getEditView(dataObject);
    }

    public ScreenController getScreenForObject(IXoneObject dataObject) {
        return getEditView(dataObject);
    }

    public Object getViewForObject(IXoneObject dataObject) {
        return findView(dataObject);
    }

    public boolean isAppInForeground() {
        return resumedActivities > 0;
    }

    /** Whether fonts follow the system scale when a collection does not say (scale-fontsize). */
    @Override
    public boolean isInForeground() {
        return scaleFontSize;
    }

    public boolean isInBackground() {
        return resumedActivities <= 0;
    }

    /**
     * Asks every activity of the app to finish, through the local broadcast that the screens
     * listen to; finishMain also closes the launcher.
     */
    public static void broadcastFinishActivities(boolean finishMain, boolean exit) {
        final xoneApp app = instance;
        if (app == null) {
            return;
        }
        final Intent intent = new Intent(ACTION_FINISH_ACTIVITIES);
        intent.putExtra("finishMain", finishMain);
        intent.putExtra("exit", exit);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        if (finishMain) {
            final Activity main = app.mainEntryRef.get();
            if (main != null) {
                main.runOnUiThread(main::finish);
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.startActivity(intent);
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        super.startActivity(intent);
    }

    /* ---- Objects handed from one screen to the next ---- */

    /** Opens an object that a script (a push, a replica) gave back. */
    @Override
    public void registerObject(IXoneObject object) {
        handleScriptResult(object);
    }

    public void registerObject(IXoneObject object, Integer id) {
        if (object != null && id != null) {
            registeredObjects.put(id, object);
        }
    }

    public void registerCompanyObject(IXoneObject object, Integer id) {
        registerObject(object, id);
    }

    public IXoneObject removeOrphanObject(int id) {
        return registeredObjects.remove(id);
    }

    /**
     * Opens the edit view of an object that a script gave back, as the launcher opens an object.
     */
    public void handleDataObject(IXoneObject dataObject) {
        if (dataObject == null) {
            return;
        }
        final IXoneCollection collection = dataObject.getOwnerCollection();
        if (collection == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setClassName(this, "com.pelvera.android.framework.activities.EditViewHyper");
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("collname", collection.getName());
        intent.putExtra("saveandquit", true);
        intent.putExtra("index", Integer.valueOf(collection.ObjectIndex(dataObject)));
        if (collection.getOwnerObject() != null) {
            final Integer id = random.nextInt();
            intent.putExtra("pushobject", true);
            intent.putExtra("parentID", id);
            registerCompanyObject(dataObject, id);
        }
        startActivity(intent);
    }

    public void handleScriptResult(IXoneObject dataObject) {
        handleDataObject(dataObject);
    }

    /* ---- Threads ---- */

    public static void addToRunningThreads(AsyncTask<?, ?, ?> task) {
        if (instance != null) {
            instance.runningThreads.add(task);
        }
        final IXoneApp data = appData;
        if (data != null) {
            data.addToRunningThreads(task);
        }
    }

    public static void removeFromRunningThreads(AsyncTask<?, ?, ?> task) {
        if (instance != null) {
            instance.runningThreads.remove(task);
        }
        final IXoneApp data = appData;
        if (data != null) {
            data.removeFromRunningThreads(task);
        }
    }

    private void cancelRunningThreads() {
        synchronized (runningThreads) {
            for (AsyncTask<?, ?, ?> task : runningThreads) {
                task.cancel(true);
            }
            runningThreads.clear();
        }
    }

    public static void setisbusy(boolean busy) {
        final IXoneApp data = appData;
        if (data != null) {
            data.setisbusy(busy);
        }
    }

    public List<String> getObjectQueue() {
        return objectQueue;
    }

    @Override
    public List getPendingTasks() {
        return pendingTasks;
    }

    /**
     * Stops the GPS services and the threads that run for the app.
     */
    public void stopServices(String reason, boolean keepAppData) {
        logDebug("stopServices(): " + reason);
        stopping = true;
        stopGpsService();
        cancelRunningThreads();
        if (!keepAppData) {
            releaseAppData(reason, false);
        }
    }

    public static void releaseResources() {
        final xoneApp app = instance;
        if (app == null) {
            return;
        }
        app.registeredObjects.clear();
        app.openWindows.clear();
    }

    public void onDeviceBootCompleted() {
        logDebug("Device boot completed");
    }

    /* ---- Messages shown by the launcher ---- */

    /**
     * Shows a message box on the launcher (message 2004 of its handler): buttons are 0 OK, 1 OK
     * and Cancel, 3 Yes, No and Cancel, 4 Yes and No, 5 Cancel.
     */
    public void showNotification(int buttons, String title, String message, String viewName, String method, int timeout) {
        final Handler target = handler;
        if (target == null) {
            return;
        }
        final Message msg = target.obtainMessage(2004);
        final Bundle data = new Bundle();
        data.putInt("code", buttons);
        data.putString("title", title);
        data.putString("message", message);
        data.putString("view", viewName);
        data.putString("method", method);
        data.putInt("timeout", timeout);
        msg.setData(data);
        target.sendMessage(msg);
    }

    /**
     * Shows the object's template message box (MessageBoxFragment, tagged "fragment_custom_dialog")
     * on the screen in front; without an object, a new object of the collection named by view.
     */
    public void showTemplateMessage(final IXoneObject dataObject, final String view, String text, String method) {
        final FragmentActivity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            final Handler uiHandler = activity instanceof ScreenController ? ((ScreenController) activity).getHandler() : handler;
            try {
                final IXoneObject object = dataObject != null ? dataObject : getAppData().GetCollection(view).CreateObject();
                new app.messagebox.MessageBoxFragment(uiHandler, object).show(activity.getSupportFragmentManager(), "fragment_custom_dialog");
            } catch (Exception e) {
                ErrorReporter.handleError(uiHandler, "", e, getAppData());
            }
        });
    }

    public static NotificationManager getNotificationManager() {
        return instance == null ? null : (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManager getSystemNotificationManager() {
        return getNotificationManager();
    }

    public static InputMethodManager getInputMethodManager() {
        return instance == null ? null : (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static Resources getAppResources() {
        return instance == null ? null : instance.getResources();
    }

    /** Notes in the log the number that a script called. */
    public static void registerPhoneCall(String number) {
        if (!TextUtils.isEmpty(number)) {
            logDebug("Phone call to " + number);
        }
    }

    /* ---- Screen ---- */

    public int getScreenWidth() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    @Override
    public float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @Override
    public int getId() {
        return android.view.View.generateViewId();
    }

    /* ---- Images ---- */

    /**
     * Loads an image file of the app, scaled down to fit width x height (0 for no bound). When the
     * file cannot be read, the placeholder resource is given, or null.
     */
    public Drawable getImageDrawable(Context context, String path, int placeholder, int width, int height) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while ((width > 0 && options.outWidth / (sample * 2) >= width)
                || (height > 0 && options.outHeight / (sample * 2) >= height)) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        return placeholder != 0 ? context.getResources().getDrawable(placeholder, context.getTheme()) : null;
    }

    /** An icon of the app folder, at the given size, or the placeholder. */
    public Drawable loadIcon(Context context, String path, int placeholder, int width, int height) {
        return getImageDrawable(context, getFullPath(path), placeholder, width, height);
    }

    @Override
    public Drawable loadDrawable(String resourceName, int size) {
        return getImageDrawable(this, getFullPath(resourceName), 0, size, size);
    }

    @Override
    public Drawable loadScaledDrawable(String path, int placeholder, int width, int height, boolean keepAspect) {
        return getImageDrawable(this, getFullPath(path), placeholder, width, height);
    }

    /** An icon from an image file, at the given size, or the placeholder. */
    @Override
    public Drawable createIcon(Context context, String path, int placeholder, int width, int height) {
        return getImageDrawable(context, path, placeholder, width, height);
    }

    /* ---- Texts and settings ---- */

    /** A string resource of the framework by its name, or the key itself when there is none. */
    @Override
    public String getLocalizedText(String key) {
        if (TextUtils.isEmpty(key)) {
            return key;
        }
        final int id = getResources().getIdentifier(key, "string", getPackageName());
        return id != 0 ? getString(id) : key;
    }

    /** Whether the app folder holds the file (encrypted or not). */
    @Override
    public boolean getBooleanSetting(String fileName, boolean encrypted) {
        return fileExists(fileName, encrypted);
    }

    /** Drops the app data that a task without a screen loaded (as releaseAppData). */
    @Override
    public void setPreference(String reason, boolean keepRunningThreads) {
        releaseAppData(reason, keepRunningThreads);
    }

    @Override
    public void applySettings(EntryProvider settings) {
        this.settings = settings;
    }

    @Override
    public EntryProvider getSettings() {
        return settings;
    }

    /** Stops the GPS services (scripts' stopGps). */
    @Override
    public boolean isDebuggable() {
        return stopGpsService();
    }

    /** EncryptApp of app.ini. */
    @Override
    public void setLoggingEnabled(boolean enabled) {
        setEncryptApp(enabled);
    }

    /** UseTranslation of app.ini. */
    @Override
    public void setDebugOverlay(boolean enabled) {
        setUseTranslation(enabled);
    }

    /** Marks the app data initialized (as setInitialized). */
    @Override
    public void setTransitionsEnabled(boolean initialized) {
        setInitialized(initialized);
    }

    /** Starts the GPS (scripts' startGps): provider, timeout and minimum distance. */
    @Override
    public void recordMetric(String provider, long timeout, int minDistance) {
        startGps(provider, timeout, minDistance);
    }

    /** The user logged off. */
    @Override
    public void flushLogs() {
        loginDone = false;
    }

    /** The last memory trim level that the system reported (0 when none). */
    @Override
    public int getRetryCount() {
        return memoryLevel;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        memoryLevel = level;
    }

    /** Makes new app data (as createAppData). */
    @Override
    public void clearCache() {
        createAppData();
    }


    /* ---- Network ---- */

    @Override
    public boolean isConnected() {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public boolean isOffline() {
        return !isConnected();
    }

    /** The hotswap server, made on first use. */
    private RequestClient requestQueue;

    @Override
    public synchronized RequestClient getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new app.callback.HotswapServer(this);
        }
        return requestQueue;
    }

    public RequestClient getServer() {
        return getRequestQueue();
    }

    @Override
    public NetworkHelper getSyncManager() {
        return null;
    }

    @Override
    public NetworkHelper getNetworkHelper() {
        return getRequestQueue().getImplementation();
    }

    /* ---- Runtime objects of scripts ---- */

    @Override
    public IRuntimeObject createRuntimeObject(Object[] params) {
        return com.pelvera.android.script.runtimeobjects.ScriptObjectFactory.create(this, params == null || params.length == 0 ? null : String.valueOf(params[0]));
    }

    /**
     * A runtime object that scripts reach by name (e.g. "smsservice"): the loaded app's reserved
     * object of that name, or null.
     */
    @Override
    public IRuntimeObject getRuntimeObject(String name) {
        return com.pelvera.android.script.runtimeobjects.ScriptObjectFactory.getReserved(this, name);
    }

    /** The reserved object of that name, else a new object of that type (null when neither exists). */
    @Override
    public IRuntimeObject lookupRuntimeObject(String name) {
        final IRuntimeObject reserved = getRuntimeObject(name);
        return reserved != null ? reserved : createRuntimeObject(new Object[]{name});
    }

    /* ---- GPS services ---- */

    public void setGpsServiceVersion(String version) {
        gpsServiceVersion = "v1".equalsIgnoreCase(version) ? GpsVersion.VERSION_1 : GpsVersion.VERSION_2;
    }

    public GpsVersion getGpsServiceVersion() {
        return gpsServiceVersion;
    }

    /** Starts the GPS service of the version that the app asks for. */
    public void startGps(String provider, long minTime, int minDistance) {
        if (gpsServiceVersion == GpsVersion.VERSION_1) {
            startGpsServiceV1(minTime, minDistance);
        } else {
            startGpsServiceV2(provider, minTime, minDistance);
        }
    }

    public void startGpsService() {
        startGpsServiceV1(0, 3);
    }

    private void startGpsServiceV1(long minTime, int minDistance) {
        final Intent intent = new Intent().setClassName(this, GPS_SERVICE_V1);
        intent.putExtra("meters_distance_range", minDistance);
        intent.putExtra("time_between_updates", (int) minTime);
        startService(intent);
    }

    public void startGpsServiceV2(String provider, long minTime, int minDistance) {
        final Intent intent = new Intent().setClassName(this, GPS_SERVICE_V2);
        intent.putExtra("gps_interval", minTime);
        intent.putExtra("gps_flag", providerFlag(provider));
        startService(intent);
    }

    /**
     * Starts the version 2 service from a script object: provider, interval (ms) and
     * callback (the node called with each location).
     */
    public void startGpsV2FromConfig(NativeObject config) {
        final Intent intent = new Intent().setClassName(this, GPS_SERVICE_V2);
        final Object provider = config.get("provider", config);
        final Object interval = config.get("interval", config);
        final Object callback = config.get("callback", config);
        intent.putExtra("gps_interval", interval instanceof Number ? ((Number) interval).longValue() : 30000L);
        intent.putExtra("gps_flag", providerFlag(provider instanceof CharSequence ? provider.toString() : ""));
        if (callback instanceof CharSequence) {
            intent.putExtra("callback_nodename", callback.toString());
        }
        startService(intent);
    }

    public void applyGpsConfig(NativeObject config) {
        startGpsV2FromConfig(config);
    }

    /* 0 asks for high accuracy (gps, or no provider), 1 for the network provider, 2 for passive. */
    private static int providerFlag(String provider) {
        if ("network".equalsIgnoreCase(provider)) {
            return 1;
        }
        if ("passive".equalsIgnoreCase(provider)) {
            return 2;
        }
        return 0;
    }

    public boolean stopGpsV1() {
        return stopService(new Intent().setClassName(this, GPS_SERVICE_V1));
    }

    public boolean stopGpsV2() {
        return stopService(new Intent().setClassName(this, GPS_SERVICE_V2));
    }

    public boolean stopGpsService() {
        final boolean v1 = stopGpsV1();
        final boolean v2 = stopGpsV2();
        return v1 || v2;
    }

    /* ---- Scanner ---- */

    /**
     * Asks the current screen to scan a code. The result is handed to the callback by the screen.
     */
    public boolean startScanner(String mode, Object callback, JSONObject extraParams) {
        final Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", mode);
        if (extraParams != null) {
            intent.putExtra("extra", extraParams.toString());
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        try {
            activity.startActivityForResult(intent, 1500);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean startScannerWithProperties(String type, Object callback, JSONObject extraParams) {
        return startScanner(type, callback, extraParams);
    }

    /* ---- The live services ---- */

    public boolean hasCheckService() {
        return LiveUpdateChecker.isIntegrated();
    }

    /** Starts the embedded live services, when this build holds them. */
    public boolean launchLiveServices(int mode) {
        if (!LiveUpdateChecker.isIntegrated()) {
            return false;
        }
        final Intent intent = new Intent().setClassName(this, LIVE_SERVICE);
        intent.putExtra("mode", mode);
        return startService(intent) != null;
    }

    /** The live services apps installed on the device. */
    public static List<ApplicationInfo> getXOneLiveApps() {
        final List<ApplicationInfo> result = new ArrayList<>();
        final xoneApp app = instance;
        if (app == null) {
            return result;
        }
        try {
            result.add(app.getPackageManager().getApplicationInfo(LiveUpdateChecker.AGENT_PACKAGE, 0));
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed
        }
        return result;
    }

    private static void logDebug(String message) {
        android.util.Log.d(TAG, message);
    }

    /* Keeps track of the activity in front. */
    private final class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivities++;
            foregroundActivityRef = new WeakReference<>(activity);
            lastActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumedActivities = Math.max(0, resumedActivities - 1);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (foregroundActivityRef.get() == activity) {
                foregroundActivityRef = new WeakReference<>(null);
            }
            if (currentActivityRef.get() == activity) {
                currentActivityRef = new WeakReference<>(null);
            }
            if (lastEditViewRef.get() == activity) {
                lastEditViewRef = new WeakReference<>(null);
            }
        }
    }
}
