/*
 * Declares the application-wide services that screens and helpers reach through one object:
 * localized text, assets and drawables, settings, the request and network clients, lookup of the
 * screen for a data object, and lifecycle, display and logging switches. A block of its methods
 * copies the names and signatures of android.content.Context accessors, so an implementation can
 * forward them to a real Context. Several accessor pairs share a return type, so the signatures
 * alone do not say whether both give the same object.
 */
package activitysupport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import actions.AutoMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface AppContext {


    /**
     * Returns display text for a key; what an unknown key yields is left to the implementation.
     */
    String getLocalizedText(String key);


    /**
     * getRequestQueue and getServer both return a RequestClient.
     */
    RequestClient getRequestQueue();

    boolean isActive();

    boolean isConnected();

    void setLoggingEnabled(boolean enabled);

    void setDebugOverlay(boolean enabled);

    void recordMetric(String provider, long timeout, int minDistance);

    boolean isOffline();

    void resume();

    void pause();


    boolean isPaused();

    void setPreference(String reason, boolean keepRunningThreads);

    String resolveResourcePath(String assetPath);

    void setTransitionsEnabled(boolean transitions);

    InputStream openAsset(String name, boolean cached);

    Drawable loadDrawable(String resourceName, int size);

    String getAppVersion();

    int getRetryCount();


    /**
     * getSyncManager and getNetworkHelper both return a NetworkHelper, the interface for JSON
     * merging and command sending.
     */
    NetworkHelper getSyncManager();


    /**
     * Declares IOException, so every caller must handle a failed install.
     */
    void installFile(String appName) throws IOException;

    boolean isInForeground();

    IRuntimeObject getRuntimeObject(String name);

    List getPendingTasks();

    boolean isDebuggable();

    boolean getBooleanSetting(String fileName, boolean encrypted);

    void applySettings(EntryProvider settings);

    EntryProvider getSettings();

    IXoneApp getXoneApp();

    int getBuildNumber();

    void flushLogs();

    float getDensity();

    boolean isTablet();

    boolean isLoggedIn();

    void reload();

    int getThemeId();

    void setFullscreen(boolean fullscreen);

    /**
     * Unlike openAsset, takes the Context to read with as an argument instead of using this one.
     */
    InputStream readResource(Context context, String filename);

    Drawable loadScaledDrawable(String path, int placeholder, int width, int height, boolean keepAspect);

    /**
     * Takes a Context and a placeholder id like readResource and loadScaledDrawable, but has no
     * keepAspect flag.
     */
    Drawable createIcon(Context context, String path, int placeholder, int width, int height);

    String getUserAgent();

    /**
     * getRequestManager and getActivityHost both return an XoneActivityHost.
     */
    XoneActivityHost getRequestManager();

    /**
     * getStorage and getAutoMode both return an AutoMode.
     */
    AutoMode getStorage();

    void initialize();

    boolean isInitialized();

    NetworkHelper getNetworkHelper();

    /**
     * Finds the ScreenController for a data object; ScreenController in turn exposes its object
     * through getDataObject.
     */
    ScreenController getScreen(IXoneObject dataObject);

    void registerObject(IXoneObject instance);

    int getVersionCode();

    void startActivity(Intent intent);

    Activity getActivity();

    /**
     * getFragmentManager and getCurrentActivity both return a FragmentActivity.
     */
    FragmentActivity getFragmentManager();

    Handler getMainHandler();

    String getSessionId();

    /** The folder of the running app (Context has its own int getDeviceId()). */
    String getAppFilesPath();

    String getAppTag();

    void clearCache();

    /**
     * From here to getSystemService the methods match android.content.Context accessors in name
     * and signature.
     */
    Context getApplicationContext();

    ApplicationInfo getApplicationInfo();

    File getCacheDir();

    File getCodeCacheDir();

    File getDatabasePath(String name);

    File getFilesDir();

    String getFilesPath();

    int getId();

    PackageManager getPackageManager();

    String getPackageName();

    Resources getResources();

    SharedPreferences getSharedPreferences(String name, int mode);

    String getString(int resId);

    String getString(int resId, Object... formatArgs);

    Object getSystemService(String name);


    XoneActivityHost getActivityHost();

    /**
     * getApp, getXoneApp and getFileParser all return an IXoneApp.
     */
    IXoneApp getApp();

    String getAppName();

    AutoMode getAutoMode();

    int getBaseHeight();

    int getBaseWidth();

    String getBasePath();

    FragmentActivity getCurrentActivity();

    ErrorReporter getErrorReporter();

    IXoneApp getFileParser();

    float getFontSize();

    int getScreenHeight();

    int getScreenWidth();

    RequestClient getServer();

    boolean getStorageMode();

    int getToolbarBorderColor();

    String getToolbarGradient();

    String getToolbarGradientEnd();

    boolean hasAsset(String fileName, boolean encrypted);

    boolean isFontScaleEnabled();

    boolean isFontScalingEnabled();

    boolean isScaleFontSize();

    boolean isStyleRebuildEnabled();

    String resolveInternalPath(String relativePath);

    boolean usePlainToolbar();
}
