/*
 * Loads a plugin class and prepares a constructor for making its instances, first from an
 * installed APK whose package name is the module name and otherwise from the app's own classes.
 * The constructor runs initialize. If the app's manifest maps the module to a dynamic feature,
 * that feature is installed through the split install API, which blocks and polls until the
 * install ends. The external APK's signing certificates are then checked against a trusted set
 * before its class is loaded through a PathClassLoader. checkForUpdate clears the state and runs
 * initialize again when the package changes. Static helpers list plugins declared in the manifest
 * meta-data of installed apps.
 */
package app.dynamicmodule;

import app.http.PluginInfo;

import xone.exceptions.PluginException;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.script.plugins.RuntimeObjectWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneView;

import dalvik.system.PathClassLoader;

import util.BundleUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;
import helpers.ReflectionUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import activitysupport.Holder;
import activitysupport.Tagged;

/**
 * A plugin can be one of the following types:
 * - Dynamic module
 * - External APK
 * - Packaged with application (app module)
 *
 * This class is responsible for loading a plugin, depending on its package.
 *
 */
public final class DynamicModuleLoader
        implements SplitInstallStateUpdatedListener
{
    private static final String LOG_TAG = "XOneAndroidFramework";

    // Name of the module handle that was specified when creating the DynamicModuleLoader object
    public final String moduleName;
    // Name of the plugin class declared on the module
    public final String className;
    public final Context context;
    public SplitInstallManager installManager;
    /**
     * Holds the session id that the install task returns, not a status code; handleSessionState
     * uses it to filter updates. It is volatile because it is shared with the listener callback's
     * thread.
     */
    public volatile int installStatus;
    /**
     * Latest status code of that session. It is written by handleSessionState, possibly from the
     * listener thread, and read by the polling loop in installModule; volatile makes those writes
     * visible to the loop.
     */
    public volatile int sessionStatus;
    /**
     * Set true before the external package lookup and reset to false only when the class comes
     * from the app's own classes. After a load from an external APK it stays true, and so does
     * every failing path, so checkForUpdate acts only in those cases.
     */
    public boolean loading;
    // Detected APK info for the plugin
    public PackageInfo packageInfo;
    /**
     * Size in bytes of the plugin APK when it was loaded, or 0 when it is unknown; isNewerVersion
     * compares it with the current file size.
     */
    public long apkSize;
    // Constructor for creating plugin objects
    public Constructor pluginConstructor;
    // Plugin class
    public Class pluginClass;
    /**
     * Result of the latest initialize call; false means neither the external package nor the app's
     * own classes gave a usable class and constructor.
     */
    public boolean ready;

    /*
     * Tries to load the plugin
     *
     */
    public DynamicModuleLoader(@NonNull Context context, String moduleName, @NonNull String className)
    {
        // The application context is stored, so the loader never keeps a shorter-lived context
        // alive.
        this.context = context.getApplicationContext();
        this.moduleName = moduleName;
        this.className = className;
        // Exceptions that initialize does not catch propagate out of the constructor. These
        // include the IllegalArgumentException guard and whatever verifySignatures or
        // installModule throw.
        this.ready = initialize();
    } // DynamicModuleLoader_DynamicModuleLoader()

    /**
     * Returns true once pluginClass and pluginConstructor are set. Callers that run it again must
     * clear pluginConstructor first, as checkForUpdate does, or the guard below throws.
     */
    public boolean initialize()
    {
        // Looks up the app's own meta-data key "dynamicFeatureName_" plus moduleName. An empty
        // result means the module is not delivered as a dynamic feature, so no install is
        // attempted.
        String featureName = resolveFeatureName(moduleName);

        if (!TextUtils.isEmpty(featureName))
        {
            // May block the calling thread until the split install session ends; on the UI thread
            // the install is only started.
            ensureInstalled(featureName);
        }
        else
        {
            Utils.logMessage(LOG_TAG,
                    "Module " + moduleName + " is not present as a dynamic feature module");
        }

        // Cannot reload already initialized object...
        if (pluginConstructor != null)
        {
            throw new IllegalArgumentException("pluginConstructor != null");
        }

        try
        {
            loading = true;

            // Signatures are requested because verifySignatures needs them. A
            // NameNotFoundException here means no package with this name is installed, which sends
            // control to the fallback below.
            packageInfo = getPackageInfo(moduleName, true);
            updateApkSize();

            // Runs before the class loader is created, so code from the APK is loaded only after
            // every one of its certificates matched the trusted set.
            verifySignatures();

            ClassLoader cl = createClassLoader();
            pluginClass = cl.loadClass(className);

            try
            {
                // The constructor picked here decides which factory fits later. IXoneView classes
                // take (Context) through createView. Tagged and Holder classes take no arguments
                // through newPluginInstance, createLegacyPlugin or createDefaultPlugin. All other
                // classes take (Context, IXoneApp) through newRuntimeObject.
                if (IXoneView.class.isAssignableFrom(pluginClass))
                {
                    pluginConstructor = pluginClass.getConstructor(Context.class);
                }
                else
                {
                    // Tagged and Holder plugins are created without arguments,
                    // the rest get the context and the app
                    if (Tagged.class.isAssignableFrom(pluginClass) || Holder.class.isAssignableFrom(pluginClass))
                    {
                        pluginConstructor = pluginClass.getConstructor();
                    }
                    else
                    {
                        pluginConstructor = pluginClass.getConstructor(Context.class, IXoneApp.class);
                    }
                }
            }
            catch (NoSuchMethodException ex)
            {
                // Falls back to whatever constructor ReflectionUtils chooses; only when it finds
                // none is the original NoSuchMethodException rethrown, and the outer catch turns
                // that into false.
                pluginConstructor = ReflectionUtils.findConstructor(pluginClass);
                if (pluginConstructor == null) throw ex;
            }
            return true;
        }
        catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
            return false;
        }
        catch (NoSuchMethodException ex)
        {
            ex.printStackTrace();
            return false;
        }
        catch (IllegalAccessException ex)
        {
            ex.printStackTrace();
            return false;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            Utils.logMessage(LOG_TAG,
                    "Module " + moduleName + " is not installed as an external package. Searching on main framework package");

            // Missing external package: the class is searched for among the app's own classes, and
            // loading is cleared so checkForUpdate will not try to reload it.
            if (findPluginClass())
            {
                loading = false;
                return true;
            }
            return false;
        }
    } // DynamicModuleLoader::initialize()

    /**
     * Resolves className through ReflectionUtils instead of an APK class loader and only tries the
     * (Context, IXoneApp) constructor before the generic fallback. Any exception is printed and
     * yields false.
     */
    public boolean findPluginClass()
    {
        try
        {
            pluginClass = ReflectionUtils.findClass(className);
            if (pluginClass != null)
            {
                try
                {
                    pluginConstructor = pluginClass.getConstructor(Context.class, IXoneApp.class);
                }
                catch (NoSuchMethodException ex)
                {
                    pluginConstructor = ReflectionUtils.findConstructor(pluginClass);
                    if (pluginConstructor == null) throw ex;
                }
                return true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    } // DynamicModuleLoader::findPluginClass()

    /**
     * Callback class: invoked when the status of the dynamic module change
     *
     */
    @Override
    public void onStateUpdate(SplitInstallSessionState state)
    {
        handleSessionState(state);
    } // DynamicModuleLoader::onStateUpdate()

    public void handleSessionState(SplitInstallSessionState state)
    {
        // States whose sessionId() differs from installStatus are ignored, so only the session numbered by
        // this loader's own install task moves the loop.
        if (state.sessionId() != installStatus)
        {
            return;
        }
        // The stored code is what the polling loop in installModule checks on its next pass.
        sessionStatus = state.status();
    } // DynamicModuleLoader::handleSessionState()

    /**
     * Reloads the plugin when its installed package has changed
     *
     */
    public void checkForUpdate()
            throws PackageManager.NameNotFoundException
    {
        // Cannot reload something that has not been loaded...
        if (!isLoading())
        {
            return;
        }

        if (packageInfo == null)
        {
            return;
        }
        // Flags are 0 because only versionName and applicationInfo.sourceDir of the new info are
        // read.
        PackageInfo newPackageInfo = getPackageInfo(moduleName, false);
        if (TextUtils.isEmpty(newPackageInfo.versionName))
        {
            Utils.logMessage(LOG_TAG, "update(): newPackageInfo.versionName == null");
            return;
        }
        if (TextUtils.isEmpty(packageInfo.versionName))
        {
            Utils.logMessage(LOG_TAG, "update(): packageInfo.versionName == null");
            return;
        }

        // For example, same versionName, apkSize 1000 and a file now 1040 bytes long:
        // isNewerVersion returns true and the plugin is reloaded.
        if (isNewerVersion(newPackageInfo, packageInfo))
        {
            // Do a stupid pseudo "reset" of the object
            pluginClass = null;
            pluginConstructor = null;
            packageInfo = null;
            apkSize = 0;
            System.gc();

            // initialize runs the whole sequence again, including the feature install check and
            // the signature check on the new package.
            this.ready = initialize();
        }
    } // DynamicModuleLoader::checkForUpdate()

    /**
     * Every signature of the plugin APK must be in the trusted set; a single one that is missing
     * rejects the plugin. Problems surface as PluginException rather than a false result.
     */
    public void verifySignatures()
    {
        try
        {
            PackageInfo pi = this.packageInfo;
            if (pi == null)
            {
                throw new PluginException("Error, security exception raised when loading plugin. Package info is null, cannot check APK signatures");
            }

            Signature[] signatures = pi.signatures;
            if ((signatures == null) || (signatures.length == 0))
            {
                throw new PluginException("Error, no signatures found on plugin APK");
            }

            // A loaded plugin could have more than 1 signature
            Set trustedSignatures = getTrustedSignatures();
            for (Signature signature: signatures)
            {
                byte[] signatureBytes = signature.toByteArray();

                // Each Signature holds an encoded certificate, which is parsed and then
                // fingerprinted with SHA-1 over its encoded form.
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
                ByteArrayInputStream bis = new ByteArrayInputStream(signatureBytes);
                X509Certificate cert;
                String hash;
                try
                {
                    cert = (X509Certificate) certificateFactory.generateCertificate(bis);
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    byte [] digest = md.digest(cert.getEncoded());
                    // The fingerprint has the colon-separated uppercase form that the entries of
                    // getTrustedSignatures use.
                    hash = bytesToColonHex(digest);
                }
                finally
                {
                    Utils.closeQuietly(bis);
                }

                // StringUtils.contains does the lookup against the set; the false argument is
                // passed as it stands.
                if (!StringUtils.contains(hash, trustedSignatures, false))
                {
                    throw new PluginException("Error, security exception raised when loading plugin. Installed plugin signatures does not match " +
                            "with the one specified by the app. Has the APK been tampered?");
                }
            }
        }
        catch (NoSuchAlgorithmException | CertificateException ex)
        {
            throw new PluginException("Error, security exception raised when loading plugin. Cannot check APK signatures", ex);
        }
    } // DynamicModuleLoader::verifySignatures()

    public Set getTrustedSignatures()
    {
        // The trusted set is the app's own signing fingerprints plus the fixed plugin keys below,
        // so plugins signed with the app's key are accepted too.
        Set result = getFrameworkSignatures();

        // Plugins signature keys (SHA-1 fingerprints)
        result.add("60:98:35:E9:80:AB:E2:99:E8:10:25:B7:03:1C:00:32:24:26:2F:8B");
        result.add("90:EB:E1:56:D4:93:49:B4:90:B3:1D:3C:21:36:6D:3F:07:85:6A:8A");
        result.add("26:2A:E8:AA:52:11:8E:F9:D5:41:E8:BB:C5:FF:19:35:F6:E2:05:B8");
        result.add("A4:FE:AA:71:21:ED:72:19:D2:9D:08:57:B2:25:AA:26:96:DC:05:AB");
        return result;
    } // DynamicModuleLoader:getTrustedSignatures()

    /**
     * Computes the SHA-1 fingerprints of this app's own signing certificates in the same way
     * verifySignatures does. An app without signatures, or any lookup or parsing error, raises
     * PluginException.
     */
    public Set getFrameworkSignatures()
    {
        try
        {
            PackageManager pm = getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);  // GET_SIGNATURES = Get also signatures

            Signature[] signatures = pi.signatures;
            if ((signatures == null) || (signatures.length == 0))
            {
                throw new PluginException("Error, no signatures found on framework APK");
            }

            // The set is mutable because getTrustedSignatures adds the fixed plugin keys to it.
            Set result = new HashSet(signatures.length);
            for (Signature signature: signatures)
            {
                byte[] signatureBytes = signature.toByteArray();

                CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
                ByteArrayInputStream bis = new ByteArrayInputStream(signatureBytes);
                X509Certificate cert;
                try
                {
                    cert = (X509Certificate) certificateFactory.generateCertificate(bis);
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    byte[] digest = md.digest(cert.getEncoded());
                    result.add(bytesToColonHex(digest));
                }
                finally
                {
                    Utils.closeQuietly(bis);
                }
            }
            return result;
        }
        catch (PackageManager.NameNotFoundException | CertificateException | NoSuchAlgorithmException ex)
        {
            throw new PluginException("Error, cannot get framework APK signatures", ex);
        }
    } // DynamicModuleLoader::getFrameworkSignatures()

    /**
     * Formats bytes as uppercase two-digit hex pairs joined by colons. For example, {0x0A, -1}
     * gives "0A:FF", and a 20-byte SHA-1 digest gives 59 characters. An empty array gives an empty
     * string.
     */
    public static String bytesToColonHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i) {
            int currentByte = bytes[i];
            // The byte is sign-extended to an int, so -1 becomes "ffffffff", and 10 becomes "a".
            String hexString = Integer.toHexString(currentByte);
            int hexLength = hexString.length();
            // Single digits get a leading zero ("a" becomes "0a"). Negative bytes keep only their
            // last two digits ("ffffffff" becomes "ff"). hexLength still holds the length before
            // padding, so the two checks never both apply.
            if (hexLength == 1)
            {
                hexString = '0' + hexString;
            }
            if (hexLength > 2) {
                hexString = hexString.substring(hexLength-2, hexLength);
            }

            sb.append(hexString.toUpperCase());
            // No colon is added after the last pair.
            if (i != (bytes.length - 1))
            {
                sb.append(':');
            }
        }
        return sb.toString();
    } // DynamicModuleLoader::bytesToColonHex()

    public ClassLoader createClassLoader()
    {
        ClassLoader parentClassLoader = getContext().getClassLoader();
        // The app's class loader is the parent, and parents are asked first. The plugin therefore
        // sees the framework's own interface classes, and the isAssignableFrom checks in
        // initialize compare against the same types.
        return new PathClassLoader(getApkPath(), parentClassLoader);
    } // DynamicModuleLoader::createClassLoader()

    /**
     * Every missing piece (package info, application info, source path, file, or a path that is
     * not a regular file) leaves apkSize at 0.
     */
    public void updateApkSize()
    {
        PackageInfo info = this.packageInfo;
        if (info == null)
        {
            apkSize = 0;
            return;
        }

        ApplicationInfo appInfo = info.applicationInfo;
        if (appInfo == null)
        {
            apkSize = 0;
            return;
        }

        String sourceDir = appInfo.sourceDir;
        if (TextUtils.isEmpty(sourceDir))
        {
            apkSize = 0;
            return;
        }

        File file = new File(sourceDir);
        if (!file.exists())
        {
            apkSize = 0;
            return;
        }

        if (!file.isFile())
        {
            apkSize = 0;
            return;
        }

        apkSize = file.length();
    } // DynamicModuleLoader::updateApkSize()

    public PackageInfo getPackageInfo(String packageNameAlias, boolean installedAsAPackage)
            throws PackageManager.NameNotFoundException
    {
        // 64 -> PackageInfo.GET_SIGNATURES;   // Get also signatures
        int op = installedAsAPackage ? PackageManager.GET_SIGNATURES : 0;
        PackageManager pm = getPackageManager();
        return pm.getPackageInfo(packageNameAlias, op);
    } // DynamicModuleLoader::getPackageInfo()

    public PackageManager getPackageManager()
    {
        return getContext().getPackageManager();
    } // DynamicModuleLoader::getPackageManager()

    public String getApkPath()
    {
        // Assumes packageInfo and its applicationInfo are set. It is only reached after
        // getPackageInfo has succeeded.
        return packageInfo.applicationInfo.sourceDir;
    } // DynamicModuleLoader::getApkPath()

    public boolean isReady()
    {
        return this.ready;
    } // DynamicModuleLoader::isReady()

    /**
     * @return Plugin class
     */
    public Class getPluginClass()
    {
        return pluginClass;
    } // DynamicModuleLoader::getPluginClass()

    public Context getContext()
    {
        return context;
    }

    public @Nullable String resolveFeatureName(String packageNameAlias)
    {
        return getDynamicFeatureName(getContext(), packageNameAlias);
    } // DynamicModuleLoader::resolveFeatureName()

    /**
     * Works only when pluginConstructor takes (Context, IXoneApp). Instances that are not
     * IRuntimeObject are wrapped in RuntimeObjectWrapper, so the caller always gets an
     * IRuntimeObject. Exceptions are rethrown unchanged.
     */
    public @NonNull IRuntimeObject newRuntimeObject(Context context, IXoneApp xoneApp)
            throws Throwable
    {
        try {
            Object instance = pluginConstructor.newInstance(context, xoneApp);
            if (instance instanceof IRuntimeObject) {
                return (IRuntimeObject) instance;
            } else {
                return new RuntimeObjectWrapper(context, xoneApp, instance);
            }
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * Calls the no-argument constructor, which initialize chooses for Tagged and Holder classes.
     */
    public Object newPluginInstance()
            throws IllegalAccessException, InstantiationException, InvocationTargetException
    {
        return pluginConstructor.newInstance();
    } // DynamicModuleLoader::newPluginInstance()

    /**
     * Any Exception from construction becomes null.
     */
    public Object tryNewInstance()
    {
        try {
            return newPluginInstance();
        } catch (Exception ignore) {}
        return null;
    } // DynamicModuleLoader::tryNewInstance()

    public @NonNull Tagged createLegacyPlugin(Context context)
            throws Throwable
    {
        return (Tagged) pluginConstructor.newInstance();
    } // DynamicModuleLoader::createLegacyPlugin()

    public @NonNull Holder createDefaultPlugin()
            throws Throwable
    {
        return (Holder) pluginConstructor.newInstance();
    } // DynamicModuleLoader.createDefaultPlugin()

    /**
     * Passes the context only for IXoneView classes, matching the (Context) constructor that
     * initialize picked for them. The instance is cast to View, so the plugin class must extend
     * View.
     */
    public View createView(Context context)
            throws Throwable
    {
        try {
            if (IXoneView.class.isAssignableFrom(pluginClass)) {
                return (View) pluginConstructor.newInstance(context);
            } else {
                return (View) pluginConstructor.newInstance();
            }
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * Created on first use and then cached; installModule reads the field directly, so it relies
     * on ensureInstalled having called this first.
     */
    public SplitInstallManager getSplitInstallManager()
    {
        if (installManager == null)
        {
            installManager = SplitInstallManagerFactory.create(getContext());
        }
        return installManager;
    } // DynamicModuleLoader::getSplitInstallManager()

    public boolean isLoading()
    {
        return this.loading;
    } // DynamicModuleLoader::isLoading()

    /**
     * Any difference in versionName, in either direction, counts as newer. With equal names, a
     * change in APK file length from the recorded apkSize counts as well.
     */
    public boolean isNewerVersion(PackageInfo newInfo, PackageInfo currentInfo)
    {
        int versionCompare = newInfo.versionName.compareTo(currentInfo.versionName);
        if (versionCompare != 0)
        {
            return true;
        }
        String newSourceDir = newInfo.applicationInfo.sourceDir;
        File apkFile = new File(newSourceDir);
        return (apkFile.length() != apkSize);
    } // DynamicModuleLoader::isNewerVersion()

    /**
     * Starts an install only when the module is missing from the manager's installed modules; an
     * empty name does nothing.
     */
    public void ensureInstalled(String modulename)
    {
        if (TextUtils.isEmpty(modulename))
        {
            return;
        }

        SplitInstallManager installManager = getSplitInstallManager();
        // Check whether the module is already present
        if (!installManager.getInstalledModules().contains(modulename))
        {
            installModule(modulename);
        }
    } // DynamicModuleLoader::ensureInstalled()

    public void installModule(String modulename)
    {
        if (TextUtils.isEmpty(modulename))
        {
            return;
        }

        // The request covers exactly one module.
        SplitInstallRequest.Builder builder = SplitInstallRequest.newBuilder();
        builder.addModule(modulename);
        SplitInstallRequest request = builder.build();

        SplitInstallManager sim = this.installManager;
        // The listener is registered before the install starts, so no state update is missed, and
        // it is removed in the finally block on every exit path.
        sim.registerListener(this);
        try {
            Utils.logMessage(LOG_TAG, "Now installing dynamic feature module: " + modulename);

            Task task = sim.startInstall(request);

            // Tasks.await must not run on the main thread. There the install is started but not
            // awaited, and the method returns without a final status.
            if (Utils.isMainThread())
            {
                Utils.logMessage(LOG_TAG, "Dynamic feature module installation cannot be done on the UI thread");
                return;
            }

            // The task's result is the session id, which is stored so that handleSessionState and
            // getSessionState refer to this session.
            Integer result = (Integer) Tasks.await(task);
            if (result == null)
            {
                throw new IllegalStateException("Cannot get dynamic feature install status");
            }
            installStatus = result.intValue();

            boolean bResult = false;
            boolean exit = false;
            // Polls sessionStatus, which handleSessionState writes from the listener callback and
            // from the session state queried on each pass. Codes 0 to 4 keep the loop waiting.
            // Only 5 ends it as success, and 6 to 9 end it as failure.
            while (!exit)
            {
                // Querying the state on each pass keeps the loop moving even when no listener
                // callback arrives.
                SplitInstallSessionState current = Tasks.await(sim.getSessionState(installStatus));
                if (current != null)
                {
                    handleSessionState(current);
                }
                switch (sessionStatus)
                {
                    case 5: // SplitInstallSessionStatus.INSTALLED
                        exit = true;
                        bResult = true;
                        break;

                    case 6: // SplitInstallSessionStatus.FAILED
                    case 7: // SplitInstallSessionStatus.CANCELED
                    case 8: // SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION
                    case 9: // SplitInstallSessionStatus.CANCELING
                        exit = true;
                        bResult = false;
                        break;
                }
                // The sleep also runs on the pass that ends the loop, so each pass takes at least
                // 500 ms.
                Thread.sleep(500);
            }

            String sLog = statusName(sessionStatus);
            StringBuilder sb = new StringBuilder();
            if (bResult)
            {
                sb.append("Dynamic feature modules installed OK!");
            }
            else
            {
                sb.append("Failure installing dynamic feature modules (").append(sLog).append(")");
            }

            Utils.logInfo(LOG_TAG, sb);
        } catch (Exception ex) {
            // Any failure, including a thread interruption during the sleep, is rethrown through
            // ExceptionWrapper.wrap and ends initialize.
            throw ExceptionWrapper.wrap(ex);
        } finally {
            this.installManager.unregisterListener(this);
        }
    } // DynamicModuleLoader::installModule()

    /**
     * Maps status codes 0 to 9 to their constant names for log messages; any other code, such as
     * 12, gives "unknown error code: 12".
     */
    public static String statusName(int code)
    {
        switch (code)
        {
            case 0 : return "SplitInstallSessionStatus.UNKNOWN";
                    // The split install session is unknown.
            case 1 : return "SplitInstallSessionStatus.PENDING";
                    // SplitInstallSessionStatus.PENDING 	The install request is pending and will be processed when the app is in the foreground if necessary, or as soon as possible.
            case 2 : return "SplitInstallSessionStatus.DOWNLOADING";
                    // The split install is being downloaded.
            case 3 : return "SplitInstallSessionStatus.DOWNLOADED";
                    // The split install has been downloaded, but not yet installed.
            case 4 : return "SplitInstallSessionStatus.INSTALLING";
                    // The split install is being installed.
            case 5 : return "SplitInstallSessionStatus.INSTALLED";
                    // The split install is complete. Once a session state is in this state, any request to start a new install session for that module succeeds without triggering any module download or installation.
            case 6 : return "SplitInstallSessionStatus.FAILED";
                    // The split install failed.
            case 7 : return "SplitInstallSessionStatus.CANCELED";
                    // The split install was canceled
            case 8 : return "SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION";
                    // SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION 	The install request is in the terminal state SplitInstallSessionStatus.FAILED and requiring user confirmation for completion when startConfirmationDialogForResult(SplitInstallSessionState, Activity, int) is invoked. A subsequent request to install the same module or language will trigger the SplitInstallException indicating user intervention is required when calling startInstall(SplitInstallRequest)
            case 9 : return "SplitInstallSessionStatus.CANCELING";
                    // The split install is being canceled.
        }
        return ("unknown error code: " + code);
    } // DynamicModuleLoader::statusName()

    // region Static methods

    /**
     * Obtains the list of xone plugins declared on the manifest metadata
     * of the installed applications
     *
     */
    public static @NonNull ArrayList<PluginInfo> listPlugins(@NonNull Context context)
    {
        // Each installed application is scanned, and its "xone_plugins" meta-data string is parsed
        // into PluginInfo entries tagged with that application's package name.
        context = context.getApplicationContext();

        ArrayList<PluginInfo> result = new ArrayList<>();
        PackageManager pm = context.getPackageManager();

        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo: packages)
        {
            if (packageInfo == null)
            {
                continue;
            }

            Bundle metaData = packageInfo.metaData;
            if (metaData == null)
            {
                continue;
            }

            String pluginsInfo = BundleUtils.getString(metaData, "xone_plugins", "");
            if (TextUtils.isEmpty(pluginsInfo))
            {
                continue;
            }

            // Entries are comma-separated "alias:className" pairs. For example, "a:p.A,b:p.B"
            // gives two plugins. The parts are not trimmed, so " b:p.B" yields the alias " b".
            for (String pluginItem: pluginsInfo.split(","))
            {
                String[] item = pluginItem.split(":");
                if (item.length != 2)
                {
                    // An entry without exactly one colon, such as "a" or "a:b:c", is skipped
                    // silently.
                    continue;
                }

                String alias = item[0];
                String className = item[1];
                // An alias already declared by any earlier entry, from this or another package,
                // aborts the whole listing with a SecurityException.
                for (PluginInfo item2: result)
                {
                    if (item2.getAlias().compareTo(alias) == 0)
                    {
                        throw new SecurityException("Error, multiple plugins define the same alias " + alias);
                    }
                }

                PluginInfo pluginInfo = new PluginInfo(packageInfo.packageName, alias, className);
                result.add(pluginInfo);
            }
        }
        return result;
    } // DynamicModuleLoader_listPlugins()

    public static @Nullable PluginInfo findPluginByAlias(@NonNull Context context, String sAlias)
    {
        context = context.getApplicationContext();

        // Both null and empty aliases are rejected here with a NullPointerException.
        if (TextUtils.isEmpty(sAlias))
        {
            throw new NullPointerException("findPluginByAlias(): sAlias == null");
        }

        // The full plugin list is rebuilt on every call, so a duplicate alias anywhere raises
        // SecurityException even if the alias searched for is unique. The first exact match is
        // returned, or null if none matches.
        for (PluginInfo item: listPlugins(context))
        {
            if (item.getAlias().compareTo(sAlias) == 0)
            {
                return item;
            }
        }
        return null;
    } // DynamicModuleLoader_findPluginByAlias()

    /**
     * Reads the app's own manifest meta-data under "dynamicFeatureName_" plus the given name; for
     * "x" the key is "dynamicFeatureName_x". An empty name, no meta-data, no entry, or a failed
     * lookup all return "", never null.
     */
    public static @NonNull String getDynamicFeatureName(Context context, String className)
    {
        if (TextUtils.isEmpty(className))
        {
            return "";
        }

        try
        {
            PackageManager pm = context.getPackageManager();

            String packageName = context.getPackageName();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData == null)
            {
                return "";
            }

            String dynFeatureName = BundleUtils.getString(metaData, "dynamicFeatureName_" + className, "");
            if (TextUtils.isEmpty(dynFeatureName))
            {
                return "";
            }
            String sFeatureName = dynFeatureName;

            return sFeatureName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return "";
        }
    } // DynamicModuleLoader.getDynamicFeatureName()

    // endregion Static methods
}
