/*
 * Launcher activity that picks the bundled or installed app, drives its loading and login, and
 * opens the entry-point screen or a local menu. onCreate restores a saved app name or reads the
 * launch intent, and sendLoadAppMessage posts load requests to MainEntryHandler. openScreen takes
 * the same six values and starts LoadAppActivity (request 500) or a LoadAppTask. A successful load
 * leads to doLoginProcess, the login collection (request 502) and prepareSession, which chooses
 * the entry-point collection (request 511) or showMainPanel. Full exits go through finishWithExit;
 * the xoneApp singleton holds the loading future and the closing and loginDone flags that these
 * steps read and reset.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.framework.activities.EditViewHyperLandscape;
import com.pelvera.android.framework.activities.EditViewHyperPortrait;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.activities.MainCalendarViewActivity;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.framework.services.WatchDogService;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import actions.CollectionActionRunner;
import activitysupport.ErrorInfo;
import activitysupport.SqlErrorInfo;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import activitysupport.XoneActivityHost;
import broadcast.receivers.BarcodeScannerReceiver;
import app.bugreport.DialogButtonListener;
import app.bugreport.ResourceIds;
import notifications.CacheRegistry;
import common.CameraPermissionException;
import common.FontResources;
import helpers.LiveUpdateChecker;
import helpers.LoginHelper;
import helpers.ReflectionUtils;
import resources.StringResources;
import device.DeviceException;
import dialogs.DialogFactory;
import activitysupport.ErrorReporter;
import androidx.core.content.res.ResourcesCompat;
import futures.CompletedFuture;
import app.ui.handlers.MainEntryHandler;
import app.voice.PanelItemClickListener;
import lombok.SneakyThrows;
import dialogs.MessageBoxDialog;
import app.model.CollectionAction;
import app.model.CollectionPanel;
import app.model.CollectionProperties;
import app.permissions.DeniedPermission;
import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;
import threading.UiThreadRunner;
import sound.SoundBuilder;
import app.speech.RecorderManager;
import app.speech.TtsManager;
import app.task.CreateAppFromAssetsTask;
import app.task.LoadAppTask;
import app.tracking.LocationTrackingManager;
import util.BundleUtils;
import common.FilePaths;
import utils.IniFile;
import intents.IntentExtras;
import utils.StringUtils;
import view.ListItemView;
import views.PanelItemView;
import app.xml.NodeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

import org.mozilla.javascript.JavaScriptException;

public final class mainEntry extends ActivityGroup implements XoneActivityHost
{
    /**
     * Dialog id of the login dialog built in onCreateDialog. onLoginSubmit removes the dialog
     * under this id and openScreen dismisses it.
     */
    private static final int LOGIN_DIALOG_ID = 2;
    /**
     * Request code shared by the entry-point and login permission requests; the storage request
     * uses 7001. onRequestPermissionsResult finds the pending request by this code.
     */
    private static final int REQUEST_CODE_CHECK_APP_PERMISSIONS = 7000;

    /**
     * Set when handleShortcutBug finishes this duplicate instance. onDestroy then returns early,
     * so the running instance's handler, main entry and services registered with xoneApp are left
     * as they were.
     */
    public boolean shortcutBugWorkaround;
    /**
     * LoadAppActivity launch intent that openScreen defers while the app is in the background.
     * onResume starts it with request 500 and clears it.
     */
    public Intent pendingLoadIntent;
    /**
     * Configuration copy used by onConfigurationChanged to ask DialogFactory whether a change
     * matters. onCreate seeds it and updateLastConfiguration refreshes it after every change.
     */
    public Configuration lastConfiguration;
    /**
     * Name of the loaded app. It names the per-app preferences file that holds the menu mode, and
     * with ##user appended it is the key of the saved user name.
     */
    public String appName;
    /**
     * While false, isLoginRequired is true and the info dialog's OK finishes the activity; while
     * true, that OK starts the login process. onInfoDialogOk resets it to false.
     */
    public boolean infoRequested;
    public TabHost tabHost;
    /**
     * Main menu layout mode, 1 or 2. readMenuMode reads it per app with a default of 1, and the
     * view-mode menu item flips it.
     */
    public int menuMode;
    public ProgressDialog progressDialog;
    public AlertDialog noAppDialog;
    public AlertDialog errorDialog;
    public AlertDialog lockedDialog;
    public AlertDialog exceptionDialog;
    public AlertDialog loginDialog;
    public AlertDialog autoLogonFailDialog;
    public MessageBoxDialog customDialog;
    /**
     * Destroyed flag for devices below API 17, where isRunning cannot call isDestroyed. onCreate
     * clears it and onDestroy's finally block sets it.
     */
    public boolean destroyed;
    /**
     * Receives the load, login, status and error messages this class posts. onDestroy clears its
     * queue and then nulls it, so nothing may be posted after destruction.
     */
    public MainEntryHandler handler = new MainEntryHandler(this);
    /**
     * Permission requests waiting for onRequestPermissionsResult. onPermissionsResult adds each
     * request only once, and the result handler removes it by request code.
     */
    public final List pendingPermissionRequests = new ArrayList();
    /**
     * Maintenance actions that loadMaintenanceActions rebuilds and runCollectionActions runs, in
     * the order their nodes appear.
     */
    public final List collectionActions = new ArrayList();

    /**
     * Asks for external storage read and write with request code 7001. The callback given to
     * setDeniedCallback starts the asset loading task through onStoragePermissionsGranted.
     * initializeFromIntent calls this only when no app name is known and embedded app files exist.
     */
    private void requestNeededPermissions()
    {
        new PermissionRequest.Builder().setRetryable(true).setRequestCode(7001).setRationaleMessage(
                getString(StringResources.permissions_rationale)).setDeniedCallback(grantedPermissions -> onStoragePermissionsGranted(grantedPermissions))
                .setPermissionNames("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE").build().execute(this);
    }

    /**
     * Runs each collected maintenance action in list order. loadMaintenanceActions must run first,
     * or the list from an earlier load is replayed.
     */
    private void runCollectionActions()
    {
        for (final CollectionAction collAction : (List<CollectionAction>) collectionActions)
        {
            CollectionActionRunner.run(collAction);
        }
    }

    /**
     * Returns true as soon as one name resolves to a regular file in dir. A directory with a
     * matching name does not count, and an empty list gives false.
     */
    public static boolean hasAnyFileIn(final File dir, final List fileNames)
    {
        for (final String fileName : (List<String>) fileNames)
        {
            if (new File(dir, fileName).isFile())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the dialog for handleError. Type 0 gets the info icon and any other code the alert
     * icon; an empty title or message is left out. OK goes to onInfoDialogOk, which finishes or
     * starts login depending on infoRequested.
     */
    private AlertDialog createMessageDialog(final int type, final CharSequence title, final CharSequence tMessage)
    {
        final xoneApp currentApp = xoneApp.getInstance();
        final AlertDialog.Builder builder = DialogFactory.createThemedBuilder(this, currentApp.getAppTheme());
        if (type == 0)
        {
            builder.setIcon(android.R.drawable.ic_dialog_info);
        }
        else
        {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        if (!TextUtils.isEmpty(title))
        {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(tMessage))
        {
            builder.setMessage(tMessage);
        }
        builder.setPositiveButton(ResStrings.ok, new android.content.DialogInterface.OnClickListener()
        {

            public void onClick(final DialogInterface dialog, final int id)
            {
                onInfoDialogOk(dialog, id);
            }
        });
        final AlertDialog tmpDialog = builder.create();
        tmpDialog.setOwnerActivity(this);
        return tmpDialog;
    }

    private void showMessageDialog(final int type, final CharSequence title, final CharSequence message)
    {
        // The message typeface can only be set after show(), because the dialog's message view
        // does not exist until the dialog is created.
        final Dialog tmpDialog = createMessageDialog(type, title, message);
        tmpDialog.show();
        final TextView tView = (TextView) tmpDialog.findViewById(android.R.id.message);
        if (tView != null)
        {
            tView.setTypeface(getMessageTypeface());
        }
    }

    /**
     * Returns the text after the first comma; handleCustomLogin uses it to strip the prefix from
     * the login extras. For example "3,alice" gives "alice" and "a,b,c" gives "b,c". Text without
     * a comma gives an empty string, and null stays null.
     */
    public static String afterFirstComma(final String input)
    {
        if (input == null)
        {
            return null;
        }
        else
        {
            // 44 is the character code of ','.
            final int i = input.indexOf(44);
            if (i == -1)
            {
                return "";
            }
            else
            {
                return input.substring(i + 1);
            }
        }
    }

    /**
     * An installed app directory counts as having mappings if a plain or .sec variant of
     * mappings.xml or mappings.xne exists as a file. hasInstalledApp relies on this check.
     */
    public static boolean hasMappingsFile(final File appTempDir)
    {
        return hasAnyFileIn(appTempDir, Arrays.asList(new String[]{"mappings.xml", "mappings.xml.sec", "mappings.xne", "mappings.xne.sec"}));
    }

    /**
     * Rebuilds collectionActions from the maintenance node of the current company's collection, or
     * of the Empresas collection when no company is selected. Only child nodes named action are
     * taken, and an action whose name attribute is replica is skipped. Nodes for which
     * createCollectionAction returns null are dropped.
     */
    private void loadMaintenanceActions()
    {
        // The list is cleared first, so a missing app, node or action list leaves it empty and
        // runCollectionActions does nothing.
        collectionActions.clear();
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            return;
        }
        IXoneCollection collection = null;
        final IXoneObject company = appData.getCurrentCompany();
        if (company != null)
        {
            collection = company.getOwnerCollection();
        }
        else
        {
            collection = appData.GetCollection("Empresas");
        }
        final XmlNode collNode = collection.getProperties();
        if (collNode == null)
        {
            return;
        }
        final XmlNode actionsNode = collNode.createTextNode("maintenance");
        if (actionsNode == null)
        {
            return;
        }
        final XmlNodeList actions = actionsNode.getChildNodes();
        for (int i = 0; i < actions.count(); ++i)
        {
            final XmlNode actionNode = actions.get(i);
            if (!TextUtils.equals("action", actionNode.getName()) || TextUtils.equals("replica", NodeUtils.getAttribute(actionNode, "name")))
            {
                continue;
            }
            final CollectionAction action = xoneApp.getInstance().createCollectionAction(actionNode, collection);
            if (action == null)
            {
                continue;
            }
            collectionActions.add(action);
        }
    }

    /**
     * Tells whether an asset folder directly holds the marker file named by the app_marker_file
     * string. A folder that lists as null, or that has no such entry, gives false.
     * hasEmbeddedAppFiles calls this for every root asset entry.
     */
    public static boolean assetDirContainsMarker(final String dir) throws IOException
    {
        final String[] folderEntries = xoneApp.getContext().getAssets().list(dir);
        if (folderEntries != null)
        {
            final CharSequence fileName = xoneApp.getContext().getText(ResStrings.app_marker_file);
            for (final String entry : folderEntries)
            {
                if (TextUtils.equals(entry, fileName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides how a fresh launch loads its app. The app name comes from the intent, then from the
     * saved appname preference, then from the first app directory found on disk. That app's saved
     * language is applied before the xoneApp singleton is initialised. The rest chooses between
     * copying embedded assets (startLoadingTask), installing through the live services, and
     * loading the installed app through sendLoadAppMessage.
     */
    private void initializeFromIntent()
    {
        // A locked framework shows only the locked dialog: nothing is initialised and no app is
        // loaded.
        if (isFrameworkLocked())
        {
            showFrameworkLockedBySecureProvisioning();
            return;
        }
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        final ComponentName cn = intent.getComponent();
        // Launches through the message alias component become message launches: executeOnMessage
        // is forced on and executeOnRecovery off before the flags are read below.
        if (cn != null && cn.getClassName().compareTo("com.pelvera.android.framework.MainEntryMessageAlias") == 0)
        {
            BundleUtils.putBoolean(extras, "executeOnRecovery", false);
            BundleUtils.putBoolean(extras, "executeOnMessage", true);
        }
        String appName = BundleUtils.getString(extras, "appname");
        if (TextUtils.isEmpty(appName))
        {
            appName = Utils.getPreference(getApplicationContext(), "appname", null);
        }
        if (TextUtils.isEmpty(appName))
        {
            appName = findAppNameFromDirs();
        }
        if (!TextUtils.isEmpty(appName))
        {
            // The language is stored in a preferences file named after the app. A stored value
            // such as "es" becomes the default locale and the application configuration's locale,
            // so later getString calls use it.
            final SharedPreferences sPref = getApplicationContext().getSharedPreferences(appName, Context.MODE_PRIVATE);
            final String lang = sPref.getString("XOneAppLanguage", "");
            if (!TextUtils.isEmpty(lang))
            {
                final Locale locale = new Locale(lang);
                Locale.setDefault(locale);
                final Configuration loConfig = getApplicationContext().getResources().getConfiguration();
                loConfig.locale = locale;
                getApplicationContext().getResources().updateConfiguration(loConfig, null);
            }
        }
        progressDialog = null;
        // The handler and this activity are registered with xoneApp before initialize, so anything
        // it starts can already reach them.
        xoneApp.getInstance().setHandler(handler);
        xoneApp.getInstance().setMainEntry(this);
        xoneApp.getInstance().initialize();
        // Sets macros only when app data already exists; setGlobalDeviceMacros returns at once
        // otherwise.
        setGlobalDeviceMacros();
        setInfoRequested(false);
        // Location tracking starts on every launch that is not locked, whether or not an app is
        // found.
        LocationTrackingManager.getInstance(xoneApp.getContext()).startTracking();
        // This scanner model has its scanner powered on here. onDestroy powers it off again under
        // the same model check.
        if (Build.MANUFACTURER.equals("SNOPOW") && Build.MODEL.equals("M9_LTE"))
        {
            BarcodeScannerReceiver.powerOnSnopow();
        }
        // Extras missing from the intent default to false or null, which openScreen reads as a
        // plain launch.
        final boolean executeOnRecovery = BundleUtils.getBoolean(extras, "executeOnRecovery", false);
        final boolean executeOnMessage = BundleUtils.getBoolean(extras, "executeOnMessage", false);
        final Intent shareIntent = BundleUtils.getIntent(extras, "shareIntent", null);
        final Parcelable nfcTag = BundleUtils.getParcelable(extras, "nfcTag", null);
        final Bundle intentInfo = BundleUtils.getBundle(extras, "intentBundle", null);
        // With no app name in a release framework, the APK is the only source. If no embedded app
        // with a files folder exists, the copying task runs at once. Otherwise storage permissions
        // are requested first, and their callback starts the same task.
        if (TextUtils.isEmpty(appName) && !Utils.isDeveloperFramework())
        {
            if (!hasEmbeddedAppFiles())
            {
                startLoadingTask();
            } else
            {
                requestNeededPermissions();
            }
        } else
        {
            // If an embedded mappings asset opens, the app is bundled in the APK. Its content
            // stamp is compared below with the installed copy's.
            final InputStream tempStream = openAppStream(appName);
            // No embedded copy. An incomplete install goes to the live services when
            // launchLiveServices(0) returns true, and this activity then finishes through
            // showToast. Otherwise the load message is sent anyway.
            if (tempStream == null)
            {
                if (!hasInstalledApp(appName))
                {
                    final xoneApp currentApp = xoneApp.getInstance();
                    if (currentApp.launchLiveServices(0))
                    {
                        showToast("mainEntry.doOnCreate(): App not fully installed, starting XOneLive");
                    } else
                    {
                        sendLoadAppMessage(appName, executeOnRecovery, executeOnMessage, nfcTag, intentInfo, shareIntent);
                    }
                } else
                {
                    sendLoadAppMessage(appName, executeOnRecovery, executeOnMessage, nfcTag, intentInfo, shareIntent);
                }
            } else if (!Utils.isDeveloperFramework())
            {
                try
                {
                    final File mappingsFile = getMappingsFile(appName);
                    // Utils.readStream and readFile give each file's content stamp (its CRC-32) as a
                    // number.
                    final long bundledTimestamp = Long.parseLong(Utils.readStream(tempStream));
                    long timestamp = 0L;
                    if (mappingsFile != null && mappingsFile.exists())
                    {
                        // No installed mappings file leaves the timestamp at 0, which forces a
                        // reinstall. Differing stamps also reinstall, and equal ones load the
                        // installed copy.
                        timestamp = Long.parseLong(Utils.readFile(mappingsFile));
                    }
                    // Embedded app differs from the installed one, reinstall it
                    if (bundledTimestamp != timestamp)
                    {
                        startLoadingTask();
                        return;
                    }

                    // Equal stamps mean the installed copy is current, so it loads as it is.
                    sendLoadAppMessage(appName, executeOnRecovery, executeOnMessage, nfcTag, intentInfo, shareIntent);
                }
                finally
                {
                    // The asset stream is closed on every path. That includes the early return and
                    // a NumberFormatException from a non-numeric stamp, which reaches onCreate's
                    // catch and its error dialog.
                    Utils.closeSafely(tempStream);
                }
            } else
            {
                // Developer frameworks never compare stamps; they close the stream and load the
                // installed app.
                Utils.closeSafely(tempStream);
                sendLoadAppMessage(appName, executeOnRecovery, executeOnMessage, nfcTag, intentInfo, shareIntent);
            }
        }
    }

    /**
     * Finishes the loading activity unless it is already finishing. finishWithExit posts this to
     * the UI thread after cancelling the load.
     */
    public static void finishLoadActivity(final LoadAppActivity loadActivity)
    {
        if (loadActivity.isFinishing())
        {
            return;
        }
        loadActivity.finish();
    }

    public static void dismissDialogClick(final DialogInterface dialog, final int whichButton)
    {
        dialog.dismiss();
    }

    /**
     * Runs 500 ms after the entry-point activity returns. isRunning is true once this activity is
     * destroyed, so only a live activity posts status message 704 with arg2 0; a destroyed one
     * only logs a warning.
     */
    private void finishIfNotDestroyed()
    {
        if (isRunning())
        {
            Utils.logWarning("XOneAndroidFramework", "MainEntry is already destroyed");
        } else
        {
            sendStatusMessage(false);
        }
    }

    private static xoneApp getXoneApp()
    {
        return xoneApp.getInstance();
    }

    @Override
    public ProgressDialog getProgressDialog()
    {
        return progressDialog;
    }

    /**
     * OK of the login failure dialogs; it posts message 2016, the same message the other retry and
     * restart buttons send.
     */
    public final void onRetryClicked(final DialogInterface dialog, final int which)
    {
        sendLoginMessage();
    }

    /**
     * Reports that no app could be loaded. A developer framework opens the hotswap setup activity
     * and finishes this one. Otherwise the message names the requested app, or says no app is
     * installed, and adds the device id where it may be read. openScreen and restoreSavedApp call
     * this when the app directory is missing.
     */
    @Override
    public void dismissProgress()
    {
        if (Utils.isDeveloperFramework())
        {
            launchSetupActivity();
            showToast("mainEntry.showNoAppInstalled(): Developer framework, launching hotswap activity");
        } else
        {
            final StringBuilder sb = new StringBuilder();
            final Intent intent = getIntent();
            String intentAppName = null;
            if (intent != null)
            {
                intentAppName = intent.getStringExtra("appname");
            }
            if (TextUtils.isEmpty(intentAppName))
            {
                sb.append(getString(ResStrings.no_app_installed));
            } else
            {
                sb.append(String.format(getString(ResStrings.app_not_installed_format), new Object[] {
                    intentAppName
                }));
            }
            final Context context = getApplicationContext();
            // The device id is added when runtime permissions do not apply, when phone state
            // access is granted, or on Android 10 or later with a target of 10 or later. In every
            // other case the message has no id.
            if (!PermissionsManager.needsRuntimePermissions(context))
            {
                appendDeviceInfo(sb);
            } else
            if (PermissionsManager.isPermissionGranted(context, "android.permission.READ_PHONE_STATE") ||
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && Utils.getTargetSdkVersion(this) >= android.os.Build.VERSION_CODES.Q)
            {
                appendDeviceInfo(sb);
            }
            final String appTheme = xoneApp.getInstance().getAppTheme();
            // Dialogs must be built on the UI thread. From another thread, showNoAppDialog builds
            // the same dialog, and its OK also finishes.
            if (Utils.isUiThread())
            {
                final AlertDialog.Builder builder = DialogFactory.createThemedBuilder(this, appTheme);
                builder.setMessage(sb);
                builder.setCancelable(false);
                builder.setPositiveButton(ResStrings.ok, new android.content.DialogInterface.OnClickListener()
                {

                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        onNoAppOk(dialog, which);
                    }
                });
                // The earlier no-app dialog is closed before the field is replaced, so only one is
                // shown through it.
                Utils.closeDialog(noAppDialog);
                noAppDialog = builder.create();
                noAppDialog.show();
                final TextView tView = (TextView) noAppDialog.findViewById(android.R.id.message);
                if (tView != null)
                {
                    tView.setTypeface(getMessageTypeface());
                }
            } else
            {
                runOnUiThread(new Runnable()
                {

                    public void run()
                    {
                        showNoAppDialog(appTheme, sb);
                    }
                });
            }
        }
    }

    public final void onRestartClicked(final DialogInterface dialog, final int which)
    {
        sendLoginMessage();
    }

    /**
     * Starts the live update service only when LiveUpdateChecker reports it integrated and its
     * class can be loaded by name. If either check fails, nothing happens.
     */
    public final void startLiveUpdateService()
    {
        if (!LiveUpdateChecker.isIntegrated())
        {
            return;
        }
        final Class serviceClass = ReflectionUtils.findClass("com.pelvera.live.services.LiveUpdateService");
        if (serviceClass == null)
        {
            return;
        }
        Utils.startService(getApplicationContext(), serviceClass, false, "FrameworkLockedByProvisioning");
    }

    /**
     * Shows no toast: it logs a debug finish event with msg as the reason and finishes the
     * activity. Most exit, cancel and error buttons of this class end here.
     */
    @Override
    public void showToast(final String msg)
    {
        logEvent("finish", msg);
        finish();
    }

    /**
     * Opens the hotswap setup activity in a new task when its class can be found; without it
     * nothing is launched.
     */
    public final void launchSetupActivity()
    {
        final Class setupActivity = ReflectionUtils.findClass("com.pelvera.android.hotswap.activities.SetupActivity");
        if (setupActivity == null)
        {
            return;
        }
        final Intent i = new Intent(getApplicationContext(), setupActivity);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Packs the six load values into message 2025 under the same keys initializeFromIntent reads
     * from the launch extras, so the handler receives them as one Bundle.
     */
    public final void sendLoadAppMessage(final String appName, final boolean executeOnRecovery, final boolean executeOnMessage, final Parcelable tag, final Bundle intentInfo, final Intent shareIntent)
    {
        final Message msg = handler.obtainMessage();
        msg.what = 2025;
        final Bundle data = new Bundle();
        data.putString("appname", appName);
        data.putBoolean("executeOnRecovery", executeOnRecovery);
        data.putBoolean("executeOnMessage", executeOnMessage);
        data.putParcelable("nfcTag", tag);
        data.putBundle("intentBundle", intentInfo);
        data.putParcelable("shareIntent", shareIntent);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Ends the activity with the given result. Because loading is passed as false, a configured
     * logoff collection or logoff script may run first.
     */
    @Override
    public void handleActivityResult(final int resultCode, final Intent shareIntent)
    {
        finishActivityWithResult(false, resultCode, shareIntent);
    }

    /**
     * Restores the app named in the saved state after a process restart. It checks the app's
     * directory, saves the name as the appname preference, and reads the menu mode and app.ini
     * flags as openScreen does, but it starts no load. A missing directory shows the no-app dialog
     * instead.
     */
    public final void restoreSavedApp(final Bundle savedInstanceState)
    {
        final String crossName = savedInstanceState.getString("appname");
        // The path is the app data directory (the parent of files) plus app_ and the name, for
        // example app_demo for demo.
        final File p = new File((new StringBuilder()).append(getApplicationContext().getFilesDir().getParent()).append("/app_").append(crossName).append("/").toString());
        if (!p.exists() || !p.isDirectory())
        {
            dismissProgress();
            return;
        }
        final String prefAppName = Utils.getPreference(getApplicationContext(), "appname", null);
        // The preference is written only when the stored name differs.
        if (!StringUtils.equals(crossName, prefAppName))
        {
            Utils.savePreference(getApplicationContext(), crossName, "appname");
        }
        appName = crossName;
        menuMode = readMenuMode(crossName);
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            return;
        }
        if (TextUtils.isEmpty(crossName))
        {
            return;
        }
        appData.setUserInterface(new XoneGlobalUI());
        try
        {
            final xoneApp currentApp = xoneApp.getInstance();
            currentApp.setCurrentApp(crossName);
            final File iniFile = new File(currentApp.getAppPath(), "app.ini");
            final IniFile ini = new IniFile(iniFile);
            // UseTranslation defaults to true and EncryptApp to false when app.ini lacks them. A
            // read failure is shown as an exception dialog and the method ends.
            currentApp.setUseTranslation(ini.getBoolean("UseTranslation", true));
            currentApp.setEncryptApp(ini.getBoolean("EncryptApp", false));
        }
        catch (Exception e)
        {
            showException(e);
        }
    }

    /**
     * Writes a debug line only when debugging is enabled for the app. For example, event finish
     * with reason x gives "mainEntry finish event fired. Reason: x". An empty event or reason
     * gives the unknown or no-reason wording.
     */
    public final void logEvent(final String event, final String reason)
    {
        if (!Utils.isDebugEnabled(getXoneApp()))
        {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("mainEntry");
        if (TextUtils.isEmpty(event))
        {
            sb.append(" unknown event fired.");
        } else
        {
            sb.append(' ');
            sb.append(event);
            sb.append(" event fired.");
        }
        if (TextUtils.isEmpty(reason))
        {
            sb.append(" No reason specified.");
        } else
        {
            sb.append(" Reason: ");
            sb.append(reason);
        }
        Utils.logDebug("XOneAndroidFramework", sb);
    }

    /**
     * Ends the activity. True skips the logoff collection and logoff script, and false runs them
     * first. LogoffCancelListener, openCollection without app data and a refused custom login pass
     * true.
     */
    @Override
    public void setLoading(final boolean loading)
    {
        finishActivityWithResult(loading, -1, null);
    }

    /**
     * Returns true only if some root asset folder holds the app marker file and also an entry
     * named files, compared ignoring case. An IOException from the asset listing is rethrown
     * unchecked by SneakyThrows.
     */
    @SneakyThrows
    public final boolean hasEmbeddedAppFiles()
    {
        final String[] appsArray = xoneApp.getContext().getAssets().list("");
        if (appsArray != null && appsArray.length != 0)
        {
            final List folders = new ArrayList();
            for (final String assetName : appsArray)
            {
                if (assetDirContainsMarker(assetName))
                {
                    folders.add(assetName);
                }
            }
            if (folders.isEmpty())
            {
                return false;
            }
            for (final String sourcePath : (List<String>) folders)
            {
                if (sourcePath == null)
                {
                    continue;
                }
                final String[] sourceEntries = xoneApp.getContext().getAssets().list(sourcePath);
                if (sourceEntries != null)
                {
                    for (final String listElement : sourceEntries)
                    {
                        if (listElement.equalsIgnoreCase("files"))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Routes an error report to a dialog or to finishing. For codes that ErrorReporter counts as
     * errors, -666 is always ignored and -8100 is ignored when it has no message. The ##EXIT## and
     * ##EXITAPP## messages finish the activity, and an empty message shows NO DESCRIPTION. Other
     * codes show their message as it is.
     */
    public void handleError(final int code, final String title, final String tMessage)
    {
        if (ErrorReporter.isError(code))
        {
            // && binds tighter than ||, so the empty-message test applies only to -8100.
            if (code == -666 || code == -8100 && TextUtils.isEmpty(tMessage))
            {
                return;
            }
            if (StringUtils.isEmpty(tMessage))
            {
                showMessageDialog(code, title, "NO DESCRIPTION");
            }
            else if ("##EXIT##".equals(tMessage))
            {
                showToast("mainEntry.HandleErrors(): ##EXIT## macro");
            }
            else if ("##EXITAPP##".equals(tMessage))
            {
                showToast("mainEntry.HandleErrors(): ##EXITAPP## macro");
            }
            else
            {
                showMessageDialog(code, title, tMessage);
            }
        }
        else
        {
            showMessageDialog(code, title, tMessage);
        }
    }

    /**
     * Horizontal bar dialog with five steps that cannot be cancelled. It is kept in progressDialog
     * so the loading code can reach it through getProgressDialog, and onCreateDialog returns it
     * for id 2024.
     */
    public final ProgressDialog createLoadingProgressDialog()
    {
        progressDialog = DialogFactory.createProgressDialog(this);
        progressDialog.setProgressStyle(1);
        progressDialog.setCancelable(false);
        progressDialog.setMax(5);
        progressDialog.setMessage(getString(ResStrings.loading_app));
        return progressDialog;
    }

    /**
     * Returns null instead of throwing when the asset does not exist. openMappingsAsset relies on
     * this to fall back from the .sec file to the plain one.
     */
    public InputStream openAsset(final String filename)
    {
        final AssetManager aMgr = getAssets();
        try
        {
            return aMgr.open(filename);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * With loading false, a logoff collection or the logoff thread is tried first; if either takes
     * over, this returns and the exit happens later. Otherwise the exit runs at once through
     * finishWithExit. A failing logoff lookup shows an error dialog and then exits as well.
     */
    public void finishActivityWithResult(final boolean loading, final int resultCode, final Intent shareIntent)
    {
        if (!loading)
        {
            try
            {
                if (logoffCollectionIfConfigured())
                {
                    return;
                }
            }
            catch (Exception e)
            {
                showError(e);
            }
        }
        finishWithExit(resultCode, shareIntent);
    }

    /**
     * Every dialog in this class that has a message view gets this font after show().
     */
    public Typeface getMessageTypeface()
    {
        return ResourcesCompat.getFont(getApplicationContext(), FontResources.message_font);
    }

    /**
     * Shows the error dialog on the UI thread, or posts an ErrorDisplayTask from any other thread.
     * Failures while building or showing the dialog are only printed, so reporting an error never
     * throws.
     */
    @Override
    public void showErrorDialog(final Throwable error, final android.content.DialogInterface.OnClickListener listener)
    {
        error.printStackTrace();
        if (Utils.isUiThread())
        {
            try
            {
                final Dialog dialog = createErrorDialog(error, listener);
                dialog.show();
                final TextView tView = (TextView) dialog.findViewById(android.R.id.message);
                if (tView != null)
                {
                    tView.setTypeface(getMessageTypeface());
                }
            }
            catch (Exception er)
            {
                er.printStackTrace();
            }
        } else
        {
            runOnUiThread(new ErrorDisplayTask(this, error, listener));
        }
    }

    /**
     * Picks the dialog text by error type. Camera-permission, JavaScript and device errors show
     * their own message. An ErrorInfo uses the formatted exception message only when it is
     * retryable, and counts as unknown when it is fatal. Any other error uses the formatted
     * message and the stack trace. Unknown errors also get a report button that carries the
     * message and trace. With no listener, OK only dismisses. The new dialog replaces
     * exceptionDialog after the previous one is closed.
     */
    public final AlertDialog buildErrorDialog(final Activity activity, final Throwable error, final CharSequence message, final android.content.DialogInterface.OnClickListener listener)
    {
        final AlertDialog.Builder builder = DialogFactory.createBuilder(activity);
        CharSequence msg = message;
        String descrip = "";
        boolean isUnknownException = false;
        if (error instanceof CameraPermissionException)
        {
            msg = error.getMessage();
            // A permission error cannot be dismissed with back; the user must press the button,
            // whose listener may open settings or retry.
            builder.setCancelable(false);
        }
        else if (error instanceof JavaScriptException)
        {
            msg = error.getMessage();
        }
        else if (error instanceof ErrorInfo)
        {
            ErrorInfo ei = (ErrorInfo) error;
            if (ei.isRetryable())
            {
                msg = Utils.getExceptionMessage(error);
            }
            isUnknownException = ei.isFatal();
        }
        else if (error instanceof DeviceException)
        {
            msg = error.getMessage();
        }
        else
        {
            isUnknownException = true;
            if (error != null)
            {
                msg = Utils.getExceptionMessage(error);
                descrip = Utils.getExceptionStackTrace(error);
            }
        }
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(ResStrings.error_title);
        builder.setMessage(msg);
        android.content.DialogInterface.OnClickListener conditionalListener = listener;
        if (listener == null)
            conditionalListener = new android.content.DialogInterface.OnClickListener()
            {

                public void onClick(final DialogInterface dialog, final int whichButton)
                {
                    dismissDialogClick(dialog, whichButton);
                }
            };
        builder.setPositiveButton(ResStrings.ok, conditionalListener);
        if (isUnknownException)
            builder.setNeutralButton(ResourceIds.report_error, new DialogButtonListener(activity, msg, descrip));

        Utils.closeDialog(exceptionDialog);
        exceptionDialog = builder.create();
        exceptionDialog.setOwnerActivity(activity);
        return exceptionDialog;
    }

    /**
     * Registers a request so onRequestPermissionsResult can find it by request code. The same
     * request object is never added twice.
     */
    @Override
    public void onPermissionsResult(final PermissionRequest request)
    {
        if (pendingPermissionRequests.contains(request))
        {
            return;
        }
        pendingPermissionRequests.add(request);
    }

    /**
     * Stores the menu mode in the preferences file named after the app, the same file readMenuMode
     * reads. apply writes it in the background.
     */
    public final void saveMenuMode(final String packageName, final int desiredMode)
    {
        final SharedPreferences preferences = getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE);
        final android.content.SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("menu_mode", desiredMode);
        editor.apply();
    }

    public PackageInfo getPackageInfoOrNull(final String packageName)
    {
        final PackageManager pManager = getPackageManager();
        try
        {
            return pManager.getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Used by showErrorDialog. Passing no message lets buildErrorDialog pick the text from the
     * error.
     */
    public AlertDialog createErrorDialog(final Throwable error, final android.content.DialogInterface.OnClickListener listener)
    {
        return buildErrorDialog(this, error, null, listener);
    }

    /**
     * Posts message 704 with arg2 set to 1 for an error status and 0 otherwise.
     */
    public void sendStatusMessage(final boolean isError)
    {
        final Message msg = handler.obtainMessage(704);
        msg.what = 704;
        msg.arg2 = isError ? 1 : 0;
        handler.sendMessage(msg);
    }

    /**
     * Scans the app data directory (the parent of files) for the first directory that holds the
     * marker file, and returns its name without the app_ prefix; app_demo gives demo.
     * File.listFiles guarantees no order, so when several apps are installed the choice is not
     * fixed.
     */
    public final String findAppNameFromDirs()
    {
        final File filesDir = getApplicationContext().getFilesDir();
        final File parentDir = filesDir.getParentFile();
        if (parentDir == null || !parentDir.exists())
        {
            return null;
        }
        final File appsDirs[] = parentDir.listFiles();
        if (appsDirs == null)
        {
            return null;
        }
        for (final File appDir : appsDirs)
        {
            if (isValidAppDir(appDir))
            {
                return stripAppPrefix(appDir.getName());
            }
        }
        return null;
    }

    /**
     * Publishes screen, locale, density, OS, device and version details as global macros and
     * visual conditions for the loaded app. Nothing is set while app data is not loaded.
     */
    public final void setGlobalDeviceMacros()
    {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            return;
        }
        final Resources resources = getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int displayWidth;
        int displayHeight;

        // From API 17, the real metrics give the full display size including system bars. Older
        // versions report only the area available to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            final DisplayMetrics display = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(display);
            displayWidth = display.widthPixels;
            displayHeight = display.heightPixels;
            appData.setGlobalMacro("##SCREEN_RESOLUTION_WIDTH##", String.valueOf(displayWidth));
            appData.setGlobalMacro("##SCREEN_RESOLUTION_HEIGHT##", String.valueOf(displayHeight));
        } else
        {
            displayWidth = displayMetrics.widthPixels;
            displayHeight = displayMetrics.heightPixels;
            appData.setGlobalMacro("##SCREEN_RESOLUTION_WIDTH##", String.valueOf(displayWidth));
            appData.setGlobalMacro("##SCREEN_RESOLUTION_HEIGHT##", String.valueOf(displayHeight));
        }
        appData.setGlobalMacro("##CURRENT_LANGUAGE##", FilePaths.getCurrentLanguage(this));
        final Locale defaultLocale = Locale.getDefault();
        appData.setGlobalMacro("##CURRENT_COUNTRY_CODE##", defaultLocale.getCountry());
        final int densityDpi = displayMetrics.densityDpi;
        // Densities with no case below, such as 213 or 560, keep the mdpi label. 320, 480 and 640
        // are the platform's xhdpi, xxhdpi and xxxhdpi values.
        String displayDensity = "mdpi";
        switch (densityDpi)
        {
        case DisplayMetrics.DENSITY_LOW:
            displayDensity = "ldpi";
            break;
        case DisplayMetrics.DENSITY_HIGH:
            displayDensity = "hdpi";
            break;
        case 320:
            displayDensity = "xhdpi";
            break;
        case 480:
            displayDensity = "xxhdpi";
            break;
        case 640:
            displayDensity = "xxxhdpi";
            break;
        }
        appData.setGlobalMacro("##CURRENT_DENSITY##", displayDensity);
        // The value is the dpi as a float string; density 2.0 gives "320.0".
        appData.setGlobalMacro("##CURRENT_DENSITY_VALUE##", String.valueOf(displayMetrics.density * 160F));
        appData.setGlobalMacro("##DEVICE_OS##", "android");
        appData.setGlobalMacro("##DEVICE_OSVERSION##", Build.VERSION.RELEASE);
        appData.setGlobalMacro("##DEVICE_OSSDKCODE##", Integer.toString(Build.VERSION.SDK_INT));
        appData.setGlobalMacro("##DEVICE_OSSDK##", Build.VERSION.SDK);
        appData.setGlobalMacro("##DEVICE_MODEL##", Build.MODEL);
        appData.setGlobalMacro("##DEVICE_MANUFACTURER##", Build.MANUFACTURER);
        // Only the first matching class is set, in this order: watch, tablet, mini,
        // high-resolution phone, phone.
        if (Utils.isWatch(this))
        {
            if (Utils.isRoundWatch(this))
            {
                appData.SetVisualConditions("android:watchround", true);
                appData.setGlobalMacro("##DEVICE_TYPE##", "watchround");
            } else
            {
                appData.SetVisualConditions("android:watchsquare", true);
                appData.setGlobalMacro("##DEVICE_TYPE##", "watchsquare");
            }
        } else
        if (Utils.isTablet(this))
        {
            appData.SetVisualConditions("android:tablet", true);
            appData.setGlobalMacro("##DEVICE_TYPE##", "tablet");
        } else
        if (Utils.isMiniDevice(this))
        {
            appData.SetVisualConditions("android:mini", true);
            appData.setGlobalMacro("##DEVICE_TYPE##", "mini");
        } else
        if (Utils.isHighResolutionPhone(this))
        {
            appData.SetVisualConditions("android:hiphone", true);
            appData.setGlobalMacro("##DEVICE_TYPE##", "hiphone");
        } else
        {
            appData.SetVisualConditions("android:phone", true);
            appData.setGlobalMacro("##DEVICE_TYPE##", "phone");
        }
        String orientation = "horizontal";
        // 1 is Configuration.ORIENTATION_PORTRAIT. Any other value, including undefined, counts as
        // horizontal.
        if (resources.getConfiguration().orientation == 1)
        {
            orientation = "vertical";
        }
        appData.SetVisualConditions(orientation, false);
        appData.setGlobalMacro("##CURRENT_ORIENTATION##", orientation);
        // Missing package info leaves the frame version macros unset.
        PackageInfo packageInfo = getPackageInfoOrNull(getPackageName());
        if (packageInfo != null) {
            appData.setGlobalMacro("##FRAME_VERSION##", packageInfo.versionName);
            appData.setGlobalMacro("##FRAME_VERSION_CODE##", String.valueOf(packageInfo.versionCode));
        }
        if (!LiveUpdateChecker.isIntegrated()) {
            packageInfo = getPackageInfoOrNull("com.pelvera.live.services");
        }
        if (packageInfo != null) {
            appData.setGlobalMacro("##LIVEUPDATE_VERSION##", packageInfo.versionName);
            appData.setGlobalMacro("##LIVEUPDATE_VERSION_CODE##", String.valueOf(packageInfo.versionCode));
        }
    }

    public MainEntryHandler getHandler()
    {
        return handler;
    }

    public void setInfoRequested(final boolean infoRequested)
    {
        this.infoRequested = infoRequested;
    }

    /**
     * Checks which requested permissions are still denied. If any is denied permanently, an error
     * dialog whose button opens the app settings is shown, and the rationale is given for those
     * permissions. Otherwise the request is registered and the system prompt starts. When nothing
     * is denied, notifyDenied is called with the request's full permission set and no prompt is
     * shown.
     */
    @Override
    public void performRequest(final PermissionRequest request)
    {
        final List deniedPermissions = PermissionsManager.findDeniedPermissions(this, request);
        if (!deniedPermissions.isEmpty())
        {
            final Set deniedForever = new HashSet();
            for (final DeniedPermission permission : (List<DeniedPermission>) deniedPermissions)
            {
                String permissionName = permission.getName();
                // An empty name is logged as an empty string.
                if (TextUtils.isEmpty(permissionName))
                {
                    permissionName = "";
                }
                Utils.logWarning("XOneAndroidFramework", (new StringBuilder()).append("Permission denied: ").append(permissionName).toString());
                if (permission.isDeniedPermanently())
                {
                    deniedForever.add(permission.getName());
                }
            }

            if (!deniedForever.isEmpty())
            {
                showErrorDialog(new CameraPermissionException(request.getRationaleMessage()), new PermissionSettingsListener(this));
                request.showRationale(deniedForever);
                return;
            }
            // The request is registered before the prompt starts, because
            // onRequestPermissionsResult only handles requests found in the pending list.
            onPermissionsResult(request);
            PermissionsManager.requestPermissions(this, request);
        } else
        {
            request.notifyDenied(request.getPermissions());
        }
    }

    public void setNoAppDialog(final AlertDialog noAppDialog)
    {
        this.noAppDialog = noAppDialog;
    }

    /**
     * Finds the installed mappings.xml under app_<name> in the app data directory, trying
     * FilePaths.resolve with true and then with false. Returns null when the name is empty or
     * neither result is a regular file. initializeFromIntent reads the installed stamp from this
     * file.
     */
    public final File getMappingsFile(final String pAppName)
    {
        if (TextUtils.isEmpty(pAppName))
        {
            return null;
        }
        final String existingFilename = (new StringBuilder()).append(getFilesDir().getParent()).append("/app_").append(pAppName).append("/mappings.xml").toString();
        File f = new File(FilePaths.resolve(existingFilename, true));
        if (!f.exists() || !f.isFile())
        {
            f = new File(FilePaths.resolve(existingFilename, false));
        }
        if (!f.exists() || !f.isFile())
        {
            return null;
        } else
        {
            return f;
        }
    }

    /**
     * Shows the exception's class and message in the dialog built by showMessage, for example "A
     * IOException has ocurred" with the message on a new line. That dialog's OK restarts the login
     * process.
     */
    public void showException(final Exception exception)
    {
        exception.printStackTrace();
        final StringBuffer publicMessage = new StringBuffer();
        publicMessage.append("A ").append(exception.getClass().getSimpleName()).append(" has ocurred");
        if (!TextUtils.isEmpty(exception.getMessage()))
        {
            publicMessage.append("\n").append(exception.getMessage());
        }
        showMessage(publicMessage.toString());
    }

    /**
     * Appends a blank line, then the device id with its label, to the no-app message.
     */
    public final void appendDeviceInfo(final StringBuilder message)
    {
        final Context applicationContext = getApplicationContext();
        message.append("\n\n").append(getString(ResStrings.device_id_label)).append(" ").append(Utils.getDeviceId(applicationContext));
    }

    /**
     * Closes the current custom dialog and returns a new one, so showDialogOnUi never stacks
     * message boxes.
     */
    public MessageBoxDialog getOrCreateMessageDialog()
    {
        Utils.closeDialog(customDialog);
        customDialog = new MessageBoxDialog(this);
        return customDialog;
    }

    /**
     * Error dialog whose OK runs doLoginProcess again through onLoginErrorOk. It is kept in
     * errorDialog so onDestroy can close it.
     */
    public void showMessage(final CharSequence message)
    {
        final xoneApp currentApp = xoneApp.getInstance();
        final AlertDialog.Builder builder = DialogFactory.createThemedBuilder(this, currentApp.getAppTheme());
        builder.setTitle(ResStrings.error_title);
        builder.setMessage(message);
        builder.setPositiveButton(ResStrings.ok, new android.content.DialogInterface.OnClickListener()
        {

            public void onClick(final DialogInterface dialog, final int which)
            {
                onLoginErrorOk(dialog, which);
            }

        });
        errorDialog = builder.create();
        errorDialog.show();
        final TextView tView = (TextView) errorDialog.findViewById(android.R.id.message);
        if (tView != null)
        {
            tView.setTypeface(getMessageTypeface());
        }
    }

    /**
     * Handles the built-in login dialog. It reads the user and password and tries LogonUser; a
     * null result shows the retry dialog and dismisses the login. On success the user name is
     * saved for the next prefill, loginDone is set and the dialog removed, and prepareSession
     * picks the entry-point message or the local menu. Any exception shows a login error dialog
     * with the exception's message or, if it has none, its class name.
     */
    public void onLoginSubmit(final AlertDialog dialog)
    {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            return;
        }
        try
        {
            final EditText tUser = (EditText) dialog.findViewById(ResIds.login_user);
            final EditText tPass = (EditText) dialog.findViewById(ResIds.login_password);
            final Editable userText = tUser.getText();
            final String userName;
            // A null Editable gives a null user name, which is passed to LogonUser as it is.
            if (userText == null)
            {
                userName = null;
            } else
            {
                userName = tUser.getText().toString();
            }
            final String userPass = tPass.getText() != null ? tPass.getText().toString() : null;
            if (appData.LogonUser(userName, userPass, getString(ResStrings.login_failed)) == null)
            {
                showLoginFailure();
                dialog.dismiss();
                return;
            }
            // The key is the app name plus ##user, for example demo##user. doLogin and the login
            // dialog read the same key.
            Utils.savePreference(getApplicationContext(), userName, (new StringBuilder()).append(appName).append("##user").toString());
            xoneApp.getInstance().loginDone = true;
            // removeDialog drops the managed dialog, so onCreateDialog builds a fresh one, with an
            // empty password, the next time it is shown.
            removeDialog(LOGIN_DIALOG_ID);
            if (prepareSession())
            {
                sendLoginSuccessMessage();
            } else
            {
                finishLoginSetup();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            final String message = e.getMessage();
            showLoginError(TextUtils.isEmpty(message) ? e.getClass().getSimpleName() : message);
        }
    }

    public AlertDialog getNoAppDialog()
    {
        return noAppDialog;
    }

    /**
     * Starts the live update service, then shows a locked dialog whose OK finishes the activity.
     * The previous locked dialog is closed first.
     */
    public final void showFrameworkLockedBySecureProvisioning()
    {
        startLiveUpdateService();
        final AlertDialog.Builder builder = DialogFactory.createBuilder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(ResStrings.framework_locked_title);
        builder.setMessage(ResStrings.framework_locked_message);
        builder.setPositiveButton(ResStrings.ok, new android.content.DialogInterface.OnClickListener()
        {

            public void onClick(final DialogInterface dialog, final int which)
            {
                onLockedDialogOk(dialog, which);
            }
        });
        Utils.closeDialog(lockedDialog);
        lockedDialog = builder.create();
        lockedDialog.setOwnerActivity(this);
        lockedDialog.show();
        final TextView tView = (TextView) lockedDialog.findViewById(android.R.id.message);
        if (tView != null)
        {
            tView.setTypeface(getMessageTypeface());
        }
    }

    @Override
    public void refresh()
    {
        finishActivityWithResult(false, -1, null);
    }

    /**
     * Editor intent for a new object of the collection, marked as a panel; addTabPanel hosts it as
     * its only tab.
     */
    public final Intent createCollectionIntent(final IXoneCollection collection)
    {
        final Intent intent = XoneBaseActivity.createEditIntent(collection);
        intent.setAction("android.intent.action.MAIN");
        intent.putExtra("collname", collection.getName());
        intent.putExtra("newobject", true);
        intent.putExtra("ispanel", true);
        return intent;
    }

    /**
     * Posts message 2016. The retry and restart buttons of the login dialogs all use it.
     */
    public void sendLoginMessage()
    {
        final Message msg = handler.obtainMessage();
        msg.what = 2016;
        handler.sendMessage(msg);
    }

    /**
     * Deletes the cache/media folder under the app path in storage, when the combined path is not
     * empty and the folder exists. The leading slash is trimmed before combining, so the folder is
     * passed as cache/media.
     */
    public final void clearMediaCache()
    {
        final StringBuilder tmpTempMediaPath = new StringBuilder();
        if (!TextUtils.isEmpty("cache/media"))
        {
            tmpTempMediaPath.append("/").append("cache/media");
        }
        String tempMediaPath = Utils.combinePath(xoneApp.getInstance().getStoragePath(), xoneApp.getInstance().getAppPath(),
                StringUtils.trimStart(tmpTempMediaPath.toString(), "/"), false);

        if (TextUtils.isEmpty(tempMediaPath))
        {
            return;
        }

        File dirPath = new File(tempMediaPath);
        if (dirPath.exists())
        {
            Utils.deleteDirectory(dirPath);
        }
    }

    /**
     * Shows a message box with an optional sound. From a worker thread it calls itself again on
     * the UI thread through showDialogRunnable.
     */
    public void showDialogOnUi(final int type, final String title, final String message, final SoundBuilder sound)
    {
        if (Utils.isUiThread())
        {
            final MessageBoxDialog dialog = getOrCreateMessageDialog();
            dialog.showMessage(type, sound, title, message);
            dialog.show();
        } else
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    showDialogRunnable(type, title, message, sound);
                }
            });
        }
    }

    /**
     * Prepares the login collection's variables and opens it as a new-object editor with request
     * 502. The last user comes from the appName##user preference, the password is cleared and the
     * failure text is preset. Device id and Android id are set only where phone state may be read.
     * onActivityResult passes the result to handleCustomLogin.
     */
    public void doLogin(final IXoneCollection loginCollection)
    {
        final xoneApp currentApp = xoneApp.getInstance();
        final IXoneApp appData = xoneApp.getAppData();
        loginCollection.setVariables("##LOGIN_LASTUSER##", Utils.getPreference(currentApp, (new StringBuilder()).append(appName).append("##user").toString(), ""));
        loginCollection.setVariables("##LOGIN_LASTPASS##", null);
        loginCollection.setVariables("##LOGIN_LASTNOUSERIN##", "0");
        loginCollection.setVariables("##LOGIN_ERRORDESCRIPTION##", getString(ResStrings.login_failed));
        if (PermissionsManager.isGrantedIfNeeded(currentApp, "android.permission.READ_PHONE_STATE"))
        {
            final String deviceId = Utils.getDeviceId(currentApp);
            loginCollection.setVariables("DEVICEID", deviceId);
            if (appData != null)
            {
                appData.setGlobalMacro("##DEVICEID##", deviceId);
                appData.setGlobalMacro("##ANDROIDID##", Utils.getAndroidId(currentApp));
            }
        }
        final Intent intent = XoneBaseActivity.createEditIntent(loginCollection);
        intent.setAction("android.intent.action.MAIN");
        intent.putExtra("collname", loginCollection.getName());
        intent.putExtra("mask", 0);
        intent.putExtra("newobject", true);
        startActivityForResult(intent, 502);
    }

    /**
     * Opens a collection. Mode 0 opens its list, or the calendar view when viewmode is calendar,
     * with request 510. Any other mode opens a new-object editor with request 503. Returns false
     * when the collection is unknown; missing app data also ends the activity through
     * setLoading(true).
     */
    public boolean openCollection(final String collectionName, final int mode, final int mask)
    {
        final IXoneApp appData = xoneApp.getAppData();
        Intent intent;
        if (appData == null)
        {
            setLoading(true);
            return false;
        }
        final IXoneCollection collection = appData.GetCollection(collectionName);
        if (collection == null)
        {
            return false;
        }
        String viewmode;
        if (mode == 0)
        {
            viewmode = collection.CollPropertyValue("viewmode");
            if (TextUtils.equals(viewmode, "calendar"))
            {
                intent = new Intent(this, MainCalendarViewActivity.class);
            } else
            {
                intent = XoneBaseActivity.createListIntent(collection);
            }
            intent.setAction("android.intent.action.MAIN");
            intent.putExtra("collname", collectionName);
            intent.putExtra("mode", mode);
            intent.putExtra("mask", mask);
            startActivityForResult(intent, 510);
        } else
        {
            intent = XoneBaseActivity.createEditIntent(collection);
            intent.setAction("android.intent.action.MAIN");
            intent.putExtra("collname", collectionName);
            intent.putExtra("newobject", true);
            intent.putExtra("mode", mode);
            intent.putExtra("mask", mask);
            startActivityForResult(intent, 503);
        }
        return true;
    }

    /**
     * Starts the replica console for the current app in a new task; no result comes back.
     */
    public void openReplicaConsole()
    {
        final Intent intent = new Intent(this, ReplicaConsoleActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appname", appName);
        startActivity(intent);
    }

    /**
     * Logs on with the app node's autologon-username and autologon-password attributes, defaulting
     * to admin and an empty password. A failed logon shows a dialog whose OK posts the login
     * message. A successful one follows the same steps as onLoginSubmit.
     */
    public final void autoLogon() throws Exception
    {
        final IXoneApp currentAppData = xoneApp.getAppData();
        if (currentAppData == null)
        {
            return;
        }
        final XmlNode appXmlDef = currentAppData.getAppNode();
        final String user = appXmlDef.getAttribute("autologon-username");
        final String userPass = appXmlDef.getAttribute("autologon-password");
        final String tUserName = TextUtils.isEmpty(user) ? "admin" : user;
        final String tUserPass = TextUtils.isEmpty(userPass) ? "" : userPass;
        if (currentAppData.LogonUser(tUserName, tUserPass, getString(ResStrings.login_failed)) == null)
        {
            final AlertDialog.Builder builder = DialogFactory.createThemedBuilder(this, xoneApp.getInstance().getAppTheme());
            builder.setTitle(ResStrings.login_failed_title);
            builder.setMessage(ResStrings.login_failed);
            builder.setCancelable(false);
            builder.setPositiveButton(ResStrings.ok, new android.content.DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int id)
                {
                    onLoginFailRetry(dialog, id);
                }
            });
            Utils.closeDialog(autoLogonFailDialog);
            autoLogonFailDialog = builder.create();
            autoLogonFailDialog.show();
        } else
        {
            Utils.savePreference(getApplicationContext(), tUserName, (new StringBuilder()).append(appName).append("##user").toString());
            xoneApp.getInstance().loginDone = true;
            if (prepareSession())
            {
                sendLoginSuccessMessage();
            } else
            {
                finishLoginSetup();
            }
        }
    }

    public final void onLoginFailRetry(final DialogInterface dialog, final int which)
    {
        sendLoginMessage();
    }

    /**
     * Returns true and finishes this instance when a main activity is already registered and the
     * intent has the brought-to-front flag. onCreate then stops, and onDestroy skips its teardown
     * through shortcutBugWorkaround.
     */
    public final boolean handleShortcutBug()
    {
        if (xoneApp.getInstance().getMainActivity() == null)
        {
            return false;
        }
        final Intent intent = getIntent();
        if (intent == null)
        {
            return false;
        }
        // Activity brought to front from a launcher shortcut while the app is already running
        if (!IntentExtras.hasFlag(intent, 0x400000))
        {
            return false;
        }
        shortcutBugWorkaround = true;
        Utils.logWarning("XOneAndroidFramework", "Applying shortcut bug workaround to main entry activity");
        showToast("mainEntry.hasShortcutBug(): Finishing activity");
        return true;
    }

    /**
     * Like showLoginFailure, with the message that the login-fail node left; an empty one gives
     * the standard text. OK tries the login again.
     */
    public final void showLoginFailMessage(final String message)
    {
        final AlertDialog.Builder builder = DialogFactory.createThemedBuilder(this, xoneApp.getInstance().getAppTheme());
        builder.setTitle(ResStrings.login_failed_title);
        if (TextUtils.isEmpty(message))
        {
            builder.setMessage(ResStrings.login_failed);
        } else
        {
            builder.setMessage(message);
        }
        builder.setCancelable(false);
        builder.setPositiveButton(ResStrings.ok, new android.content.DialogInterface.OnClickListener()
        {

            public void onClick(final DialogInterface dialog, final int which)
            {
                onRetryClicked(dialog, which);
            }

        });
        builder.create().show();
    }

    /**
     * A login task's script failed and its error dialog was closed: the session cannot go on, so
     * the entry finishes, as LoadAppActivity does after its error dialog.
     */
    public void onErrorDialogDismissed(final String taskName)
    {
        Utils.logWarning("XOneAndroidFramework", taskName + ": error dialog dismissed, finishing");
        finish();
    }

    /**
     * Standard login failure dialog that cannot be cancelled; OK posts the login message again.
     */
    public final void showLoginFailure()
    {
        final xoneApp currentApp = xoneApp.getInstance();
        final AlertDialog.Builder builder = DialogFactory.createThemedBuilder(this, currentApp.getAppTheme());
        builder.setTitle(ResStrings.login_failed_title);
        builder.setMessage(ResStrings.login_failed);
        builder.setCancelable(false);
        builder.setPositiveButton(ResStrings.ok, new android.content.DialogInterface.OnClickListener()
        {

            public void onClick(final DialogInterface dialog, final int which)
            {
                onRetryClicked(dialog, which);
            }

        });
        builder.create().show();
    }

    /**
     * Handles the login collection's result. Any result other than RESULT_LOGIN ends the activity
     * without logoff. The new user and password extras lose everything up to their first comma, so
     * "1,alice" gives alice. The object index defaults to -1 when it is missing.
     */
    public final void handleCustomLogin(final int resultCode, final Intent data)
    {
        if (resultCode != LoginHelper.RESULT_LOGIN)
        {
            setLoading(true);
            return;
        }
        if (data == null)
        {
            return;
        }
        final Bundle extras = data.getExtras();
        if (extras == null)
        {
            Utils.logWarning("XOneAndroidFramework", "doCustomLogin(): Cannot retrieve intent extras from activity result!");
            return;
        }
        final String newUser = BundleUtils.getString(extras, "##LOGIN_NEWUSER##", null);
        final String newPass = BundleUtils.getString(extras, "##LOGIN_NEWPASS##", null);
        final int objectIndex = BundleUtils.getInt(extras, "##LOGIN_COLL_OBJECT_INDEX##", -1);
        final String userName = afterFirstComma(newUser);
        final String userPass = afterFirstComma(newPass);
        xoneApp.getInstance().customLogin(userName, userPass, objectIndex);
    }

    /**
     * Error dialog for exceptions during login; OK posts the login message through
     * onRestartClicked.
     */
    public final void showLoginError(final CharSequence message)
    {
        final xoneApp currentApp = xoneApp.getInstance();
        final AlertDialog.Builder builder = DialogFactory.createThemedBuilder(this, currentApp.getAppTheme());
        builder.setTitle(ResStrings.login_failed_title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(ResStrings.ok, new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
                onRestartClicked(dialog, which);
            }

        });
        builder.create().show();
    }

    /**
     * Opens the entry-point collection for the current visual conditions, first requesting any
     * runtime permissions its permissions node lists. It opens the collection at once when runtime
     * permissions do not apply, or when there is no permissions node or the node has no children.
     * Each child's name attribute names a permission group. The groups' permissions are merged in
     * first-seen order without duplicates, and the callback opens the collection through
     * onPermissionsGrantedEntry.
     */
    public void startEntryPoint()
    {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            return;
        }
        final String entryPointName = appData.getEntryPointCollection(appData.GetCurrentVisualConditions());
        if (TextUtils.isEmpty(entryPointName))
        {
            return;
        }
        final IXoneCollection loginCollection = appData.GetCollection(entryPointName);
        if (!PermissionsManager.needsRuntimePermissions(getApplicationContext()))
        {
            startCollection(loginCollection);
            return;
        }
        final XmlNode collNode = loginCollection.GetNode("permissions");
        if (collNode == null)
        {
            startCollection(loginCollection);
            return;
        }
        final XmlNodeList pList = collNode.getChildNodes();
        if (pList == null || pList.count() <= 0)
        {
            startCollection(loginCollection);
            return;
        }
        final Set permissions = new LinkedHashSet();
        for (final XmlNode node : (Iterable<XmlNode>) pList)
        {
            if (node == null)
            {
                // A null node stops the whole request with an exception, so no partial request is
                // sent.
                throw new IllegalArgumentException("Null permission node");
            }
            final String groupName = node.getAttribute("name");
            final List groupPermissions = PermissionsManager.getGroupPermissions(this, groupName);
            permissions.addAll(groupPermissions);
        }

        new PermissionRequest.Builder().setRetryable(true).setRequestCode(REQUEST_CODE_CHECK_APP_PERMISSIONS).setRationaleMessage(
                getString(StringResources.permissions_rationale)).setDeniedCallback(grantedPermissions -> onPermissionsGrantedEntry(loginCollection, grantedPermissions))
                .setPermissions(permissions).build().execute(this);
    }

    /**
     * The first call keeps the given object itself, and later calls copy into it. onCreate seeds a
     * fresh copy, so the copy path is the one normally taken.
     */
    public final void updateLastConfiguration(final Configuration config)
    {
        if (lastConfiguration == null)
        {
            lastConfiguration = config;
        } else
        {
            lastConfiguration.updateFrom(config);
        }
    }

    /**
     * Error dialog whose OK dismisses it and finishes the activity.
     */
    @Override
    public void showError(final Throwable error)
    {
        showErrorDialog(error, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
                onHandleErrorClick(dialog, which);
            }
        });
    }

    /**
     * Sets up the inactivity timer and tells whether an entry-point collection exists. With a
     * company, the ##INACTIVITY_TIME## variable decides: empty disables the timer, a value such as
     * "300" sets it to 300 and enables it, and non-numeric text throws NumberFormatException.
     * Callers send the login success message on true and build the local menu on false.
     */
    public boolean prepareSession()
    {
        final xoneApp currentApp = xoneApp.getInstance();
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            throw new NullPointerException("appData is not loaded yet");
        }
        if (appData.getCurrentCompany() != null)
        {
            currentApp.setInactivityEnabled(false);
            final String sInactivity = StringUtils.asString(appData.getCurrentCompany().getVariables("##INACTIVITY_TIME##"));
            if (!TextUtils.isEmpty(sInactivity))
            {
                currentApp.setInactivityTime(Integer.parseInt(sInactivity));
                currentApp.setInactivityEnabled(true);
            }
        }
        // Without a current company, the previous enabled state is kept and the timer starts if it
        // was on.
        if (currentApp.isInactivityEnabled())
        {
            currentApp.startInactivityTimer();
        }
        final String entryPointName = appData.getEntryPointCollection(appData.GetCurrentVisualConditions());
        return !TextUtils.isEmpty(entryPointName);
    }

    /**
     * Copies the embedded app from the assets on a serial background executor; the task receives
     * this activity.
     */
    public void startLoadingTask()
    {
        new CreateAppFromAssetsTask(this).runSeriallyAsyncTask();
    }

    /**
     * Returns true once the activity is destroyed, using isDestroyed on API 17 and later and the
     * destroyed field before that. ErrorDisplayTask, showNoAppDialog and finishIfNotDestroyed skip
     * their work when it is true.
     */
    @Override
    public boolean isRunning()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return isDestroyed();
        } else
        {
            return destroyed;
        }
    }

    /**
     * An app counts as installed when app_<name> under the app data directory has a mappings file,
     * license.ini and bd/gestion.db. An empty name never counts as installed.
     */
    public boolean hasInstalledApp(final String appName)
    {
        if (TextUtils.isEmpty(appName))
            return false;
        final ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
        final File newAppDir = new File(applicationInfo.dataDir, (new StringBuilder()).append("app_").append(appName).toString());
        if (!newAppDir.exists())
            return false;
        if (!mainEntry.hasMappingsFile(newAppDir))
            return false;
        final File newAppLic = new File(newAppDir, "license.ini");
        final File newAppDdb = new File(newAppDir, "bd/gestion.db");
        return newAppLic.exists() && newAppDdb.exists();
    }

    /**
     * Loads or resumes the named app. It first does the same directory, preference and app.ini
     * steps as restoreSavedApp. It then starts a load when none is running or the configuration is
     * missing: a plain launch opens LoadAppActivity with request 500, while recovery, message or
     * NFC launches run a LoadAppTask. When a load has already happened and the app is closing, it
     * either redoes login or goes straight to the session.
     */
    @Override
    public void openScreen(final String appName, final boolean executeOnRecovery, final boolean executeOnMessage, final Parcelable tag, final Bundle intentInfo, final Intent shareIntent)
    {
        final File p = new File(getApplicationContext().getFilesDir().getParent(), (new StringBuilder()).append("app_").append(appName).toString());
        if (!p.exists() || !p.isDirectory())
        {
            dismissProgress();
            return;
        }
        final String crossName = Utils.getPreference(getApplicationContext(), "appname", null);
        if (!StringUtils.equals(appName, crossName))
        {
            Utils.savePreference(getApplicationContext(), appName, "appname");
        }
        this.appName = appName;
        final xoneApp currentApp = xoneApp.getInstance();
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            throw new NullPointerException("AppData is not loaded yet");
        }
        menuMode = readMenuMode(this.appName);
        appData.setUserInterface(new XoneGlobalUI());
        try
        {
            currentApp.setCurrentApp(appName);
            final File iniFile = new File(currentApp.getAppPath(), "app.ini");
            final IniFile ini = new IniFile(iniFile);
            currentApp.setUseTranslation(ini.getBoolean("UseTranslation", true));
            currentApp.setEncryptApp(ini.getBoolean("EncryptApp", false));
        }
        catch (Exception e)
        {
            showException(e);
        }
        // Reads as (no loading future and not closing) or no configuration file, so a missing
        // configuration always reloads.
        if (currentApp.getFuture() == null && !currentApp.closing || appData.getConfigFile() == null)
        {
            if (!executeOnRecovery && !executeOnMessage && tag == null)
            {
                currentApp.loginDone = false;
                currentApp.closing = false;
                final Context context = getApplicationContext();
                final Intent startIntent = LoadAppActivity.createLaunchIntent();
                // Started later from onResume()
                if (LiveUpdateChecker.isInstalled(context) && Utils.isInBackground(context))
                {
                    pendingLoadIntent = startIntent;
                } else
                {
                    // The request 500 result comes back to onActivityResult, which starts login on
                    // success.
                    startActivityForResult(startIntent, 500);
                }
            } else
            {
                // LoadAppTask runs on its serial executor without showing LoadAppActivity.
                currentApp.loginDone = false;
                currentApp.closing = false;
                (new LoadAppTask(executeOnRecovery, executeOnMessage, tag, intentInfo, shareIntent)).runSeriallyAsyncTask();
            }
        } else
        {
            final boolean closing = currentApp.closing;
            // Closing without a finished login: the open login dialog is dismissed and login
            // starts again.
            if (closing && !currentApp.loginDone)
            {
                if (loginDialog != null)
                {
                    try
                    {
                        // dismissDialog throws when the dialog was never shown through showDialog;
                        // the exception is only printed.
                        dismissDialog(LOGIN_DIALOG_ID);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                doLoginProcess();
            } else
            if (closing)
            {
                // Closing with login done skips login and goes straight to the session setup.
                if (prepareSession())
                {
                    sendLoginSuccessMessage();
                } else
                {
                    // CreateAppFromAssetsTask calls this from its serial executor, e.g. on the reload after a language change.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            finishLoginSetup();
                        }
                    });
                }
            }
        }
        // The handler is registered again last, after any load task has started.
        currentApp.setHandler(handler);
    }

    /**
     * A valid app directory is a directory that holds the marker file as a regular file.
     */
    public final boolean isValidAppDir(final File appDir)
    {
        if (!appDir.isDirectory())
            return false;
        final File secondaryAppFile = new File(appDir, getString(ResStrings.app_marker_file));
        if (!secondaryAppFile.exists())
            return false;
        return secondaryAppFile.isFile();
    }

    /**
     * Runs the maintenance actions, then opens the entry-point collection with request 511. The
     * callback node name picks the screen, compared ignoring case: empty or edit opens the editor,
     * calendar the calendar view and grid the list activity. Any other value is logged and falls
     * back to the editor.
     */
    public void startCollection(final IXoneCollection entryPointCollection)
    {
        loadMaintenanceActions();
        runCollectionActions();
        final xoneApp currentApp = xoneApp.getInstance();
        final String startMode = currentApp.getCallbackNodeName();
        Intent entryPointIntent;
        if (TextUtils.isEmpty(startMode))
        {
            entryPointIntent = XoneBaseActivity.createEditIntent(entryPointCollection);
        } else
        if (startMode.compareToIgnoreCase("calendar") == 0)
        {
            entryPointIntent = new Intent(this, MainCalendarViewActivity.class);
        } else
        if (startMode.compareToIgnoreCase("grid") == 0)
        {
            entryPointIntent = new Intent(this, MainListCollectionActivity.class);
        } else
        if (startMode.compareToIgnoreCase("edit") == 0)
        {
            entryPointIntent = XoneBaseActivity.createEditIntent(entryPointCollection);
        } else
        {
            Utils.logWarning("XOneAndroidFramework", (new StringBuilder()).append("Loading entry point error, unknown collection mode ").append(startMode).toString());
            entryPointIntent = XoneBaseActivity.createEditIntent(entryPointCollection);
        }
        entryPointIntent.putExtra("collname", entryPointCollection.getName());
        entryPointIntent.putExtra("mask", 0);
        entryPointIntent.putExtra("newobject", true);
        startActivityForResult(entryPointIntent, 511);
    }

    /**
     * Reads the locked flag from the provisioning preferences file; it is false when the file or
     * key does not exist.
     */
    public final boolean isFrameworkLocked()
    {
        return getApplicationContext()
                .getSharedPreferences("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING", 0)
                .getBoolean("locked", false);
    }

    /**
     * Starts login for the loaded app. Auto-logon apps log on directly. Apps with no login
     * collection name, or no properties for it, post the login message. Otherwise the runtime
     * permissions listed in the collection's permissions node are requested first, and doLogin
     * opens the collection. Any exception shows an error dialog whose OK finishes the activity.
     */
    public void doLoginProcess()
    {
        IXoneCollection loginCollection = null;
        try
        {
            final xoneApp currentApp = xoneApp.getInstance();
            final IXoneApp appData = currentApp.getLoadedAppData();
            if (appData == null)
            {
                return;
            }
            // Auto-logon apps skip the login collection and log on with the autologon attributes.
            if (currentApp.isAutoLogon())
            {
                autoLogon();
                return;
            }
            final String loginCollectionName = appData.getLoginCollectionName(appData.GetCurrentVisualConditions());
            XmlNode collNode = null;
            if (!TextUtils.isEmpty(loginCollectionName))
            {
                loginCollection = appData.GetCollection(loginCollectionName);
                collNode = loginCollection.getProperties();
            }
            if (collNode == null)
            {
                sendLoginMessage();
                return;
            }
            if (!PermissionsManager.needsRuntimePermissions(getApplicationContext()))
            {
                doLogin(loginCollection);
                return;
            }
            final XmlNode collPermNode = loginCollection.GetNode("permissions");
            if (collPermNode == null)
            {
                doLogin(loginCollection);
                return;
            }
            final XmlNodeList accPermList = collPermNode.getChildNodes();
            if (accPermList == null || accPermList.count() <= 0)
            {
                doLogin(loginCollection);
                return;
            }
            final Set permissions = new LinkedHashSet();
            for (final XmlNode node : (Iterable<XmlNode>) accPermList)
            {
                if (node == null)
                {
                    throw new IllegalArgumentException("Null permission node");
                }
                final String groupName = node.getAttribute("name");
                final List groupPermissions = PermissionsManager.getGroupPermissions(this, groupName);
                permissions.addAll(groupPermissions);
            }

            // The lambda needs an effectively final copy because loginCollection is reassigned
            // above.
            final IXoneCollection tmpLoginCollection = loginCollection;
            new PermissionRequest.Builder().setRetryable(true).setRequestCode(REQUEST_CODE_CHECK_APP_PERMISSIONS).setRationaleMessage(
                    getString(StringResources.permissions_rationale)).setDeniedCallback(grantedPermissions -> onPermissionsGrantedLogin(tmpLoginCollection, grantedPermissions))
                    .setPermissions(permissions).build().execute(this);
        }
        catch (Exception e)
        {
            showErrorDialog(e, new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int whichButton)
                {
                    onLoginCatch(dialog, whichButton);
                }
            });
        }
    }

    /**
     * Login is required exactly when no info dialog was requested.
     */
    public boolean isLoginRequired()
    {
        return !infoRequested;
    }

    /**
     * Looks in the configuration's collprops node for a coll element with logoff-coll set to true.
     * If found, it opens that collection as a new-object editor with request 509 and returns true.
     * Without such an element it tries the onlogoff thread instead; an unknown collection name
     * returns false, so the caller exits directly.
     */
    public final boolean logoffCollectionIfConfigured()
    {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            return false;
        }
        final XmlNode configurationNode = appData.getConfigFile();
        if (configurationNode == null)
        {
            return false;
        }
        final XmlNode collPropsNode = configurationNode.createTextNode("collprops");
        final XmlNode target = collPropsNode.createChildElement("coll", "logoff-coll", "true");
        if (target == null)
        {
            return runLogoffThread();
        }
        final Intent intent;
        final String entryPointName = target.getAttribute("name");
        final IXoneCollection entryPointCollection = appData.GetCollection(entryPointName);
        if (entryPointCollection == null)
        {
            return false;
        } else
        {
            intent = XoneBaseActivity.createEditIntent(entryPointCollection);
            intent.setAction("android.intent.action.MAIN");
            intent.putExtra("collname", entryPointName);
            intent.putExtra("mask", 0);
            intent.putExtra("newobject", true);
            startActivityForResult(intent, 509);
            return true;
        }
    }

    public final void onLoginFailedRetry(final DialogInterface dialog, final int which)
    {
        sendLoginMessage();
    }

    /**
     * Body of the logoff thread. It waits for any running script, polling every 50 ms with no time
     * limit, runs the companies collection's onlogoff action and exits. An interruption returns
     * silently. Other errors use the app's SQL error: -8100 without a description is ignored, and
     * any other posts message 701 with the code, a title and the description.
     */
    public final void runLogoff()
    {
        final IXoneApp appData = xoneApp.getAppData();
        try
        {
            if (appData == null)
            {
                finishWithExit(-1, null);
                return;
            }

            while (appData.IsScriptExecute())
            {
                Thread.sleep(50);
            }
            final IXoneObject company = appData.getCompany();
            final IXoneCollection companiesCollection = company.getOwnerCollection();
            companiesCollection.ExecuteCollAction("onlogoff");
            finishWithExit(-1, null);
        }
        catch (InterruptedException ie)
        {
            // An interruption leads to no exit; the activity stays open.
            return;
        }
        catch (Exception ex)
        {
            if (appData == null)
            {
                ex.printStackTrace();
                return;
            }
            final SqlErrorInfo error = appData.getError();
            if (error == null)
            {
                showError(ex);
                return;
            }

            final int errorNumber = error.getNumber();
            if (errorNumber == -8100 && TextUtils.isEmpty(error.getDescription()))
            {
                return;
            }

            final Message msg = handler.obtainMessage();
            msg.what = 701;
            final Bundle data = new Bundle();
            data.putInt("code", errorNumber);
            data.putString("title", "Logoff error");
            data.putString("message", error.getDescription());
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    public final void onPermissionDenied(final DialogInterface dialog, final int which)
    {
        showToast("mainEntry.doLoginProcess() onPermissionsGranted catch handler");
    }

    /**
     * Permission callback of doLoginProcess. It opens the login collection, and on error shows a
     * dialog whose OK finishes the activity.
     */
    public final void onPermissionsGrantedLogin(final IXoneCollection loginCollection, final Set permissions)
    {
        try
        {
            doLogin(loginCollection);
        }
        catch (Exception e)
        {
            showErrorDialog(e, new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int which)
                {
                    onPermissionDenied(dialog, which);
                }
            });
        }
    }

    /**
     * Adds the panel's first collection as an embedded tab over the menu. The size comes from the
     * collection's width and height properties, limited by the parent's current size. The tab host
     * is set up with this group's local activity manager, which a tab needs to host an intent as
     * its content. Nothing is added when the panel, app data, collection name or collection is
     * missing.
     */
    public final void addTabPanel(final CollectionPanel panel, final RelativeLayout parent)
    {
        if (panel == null)
        {
            return;
        }
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            return;
        }
        final String collName = findFirstCollectionName(panel);
        if (TextUtils.isEmpty(collName))
        {
            return;
        }
        final IXoneCollection collection = appData.GetCollection(collName);
        if (collection == null)
        {
            return;
        }
        final Resources res = getResources();
        final String sWidth = collection.CollPropertyValue("width");
        final String sHeight = collection.CollPropertyValue("height");
        final xoneApp currentApp = mainEntry.getXoneApp();
        final int baseWidth = currentApp.getThemeId();
        final int baseHeight = currentApp.getVersionCode();
        // The parent's size is read now, so a layout that has not been measured yet gives limits
        // of 0.
        final int maxWidth = parent.getWidth();
        final int maxHeight = parent.getHeight();
        int width = Utils.parseDimension(res, sWidth, baseWidth, maxWidth, maxWidth, -1);
        int height = Utils.parseDimension(res, sHeight, baseHeight, maxHeight, maxHeight, -1);
        // A new tab host is inflated on every call; showMainPanel tears down the old one first.
        tabHost = (TabHost) View.inflate(this, ResLayouts.panel_tabhost, null);
        tabHost.setup(getLocalActivityManager());
        tabHost.setClickable(true);
        tabHost.clearAllTabs();
        final View tabContent = tabHost.findViewById(android.R.id.tabcontent);
        if (tabContent != null)
        {
            FrameLayout.LayoutParams frameLParams = new FrameLayout.LayoutParams(width, height);
            tabContent.setLayoutParams(frameLParams);
        }
        TabHost.TabSpec panelTabSpec = tabHost.newTabSpec("panel");
        panelTabSpec.setIndicator("panel");
        panelTabSpec.setContent(createCollectionIntent(collection));
        tabHost.addTab(panelTabSpec);
        RelativeLayout.LayoutParams rLParams = new RelativeLayout.LayoutParams(width, height);
        // The tab sits in the parent's bottom-left corner, over the menu view added before it.
        rLParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(tabHost, rLParams);
    }

    public final void onLoginCatch(final DialogInterface dialog, final int which)
    {
        showToast("mainEntry.doLoginProcess() catch handler");
    }

    /**
     * Used when no entry point exists. It builds the local menu panel with the first item selected
     * and runs the maintenance actions.
     */
    public void finishLoginSetup()
    {
        final xoneApp currentApp = xoneApp.getInstance();
        currentApp.setEditView(null);
        showMainPanel(0);
        loadMaintenanceActions();
        runCollectionActions();
    }

    /**
     * Posts message 4 only when an entry point is configured; otherwise nothing is sent. Missing
     * app data throws.
     */
    public void sendLoginSuccessMessage()
    {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            throw new NullPointerException("appData is not loaded yet");
        }
        final String startCollName = appData.getEntryPointCollection(appData.GetCurrentVisualConditions());
        if (!TextUtils.isEmpty(startCollName))
        {
            final Message msg = getHandler().obtainMessage();
            msg.what = 4;
            getHandler().sendMessage(msg);
        }
    }

    /**
     * Finishes through showToast unless the activity is already finishing, so repeated exits
     * finish only once.
     */
    public final void finishApp()
    {
        if (!isFinishing())
        {
            showToast("MainEntry.finishApp()");
        }
    }

    /**
     * Rebuilds the main layout. An existing tab host is reset and dropped and all children are
     * removed. A ListItemView for the user's login panel then fills the layout, and the panel's
     * collection tab is added on top.
     */
    public final void showMainPanel(final int selectedItem)
    {
        final RelativeLayout mainLayout = (RelativeLayout) findViewById(ResIds.main_layout);
        if (mainLayout.getChildCount() > 0)
        {
            if (tabHost != null)
            {
                tabHost.setup();
                tabHost.clearAllTabs();
                tabHost.removeAllViews();
                tabHost = null;
            }
            mainLayout.removeAllViews();
        }
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            return;
        }
        final CollectionPanel loginPanel = xoneApp.getInstance().selectLoginConfig(appData.getUser());
        ListItemView lView = new ListItemView(this);
        lView.setup(loginPanel, menuMode, selectedItem, mainLayout.getMeasuredWidth());
        // -1 is MATCH_PARENT, so the menu view fills the layout in both directions.
        mainLayout.addView(lView, -1, -1);
        addTabPanel(loginPanel, mainLayout);
    }

    /**
     * Depth-first search: the panel's own collection name wins, then each child in order together
     * with its subtree. Returns null when none has a name.
     */
    public final String findFirstCollectionName(final CollectionPanel panel)
    {
        if (panel == null)
        {
            return null;
        }
        final CollectionProperties properties = panel.getProperties();
        if (properties == null)
        {
            return null;
        }
        final String tCollName = properties.getCollectionName();
        if (!TextUtils.isEmpty(tCollName))
        {
            return tCollName;
        }
        final List children = panel.getChildren();
        if (children == null || children.isEmpty())
        {
            return null;
        }
        for (int i = 0; i < children.size(); i++)
        {
            final CollectionPanel childPanel = (CollectionPanel) children.get(i);
            final String collName = findFirstCollectionName(childPanel);
            if (!TextUtils.isEmpty(collName))
            {
                return collName;
            }
        }
        return null;
    }

    /**
     * Opens the object's editor in a new task and returns a future that is already complete with
     * the object, without waiting for the editor. Objects of collections that have an owner object
     * are registered under a random parent id, which the parentID extra carries. A null object
     * gives an empty completed future.
     */
    public Future openObjectEditor(final IXoneObject object)
    {
        if (object == null)
        {
            return new CompletedFuture();
        }
        final IXoneCollection collection = object.getOwnerCollection();
        final Intent intent = XoneBaseActivity.createEditIntent(collection);
        intent.setAction("android.intent.action.MAIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("collname", collection.getName());
        intent.putExtra("saveandquit", true);
        intent.putExtra("index", Integer.valueOf(collection.ObjectIndex(object)));
        if (collection.getOwnerObject() != null)
        {
            intent.putExtra("pushobject", true);

            final Integer parentId = Integer.valueOf(xoneApp.getInstance().getRandom().nextInt());
            intent.putExtra("parentID", parentId);
            xoneApp.getInstance().registerCompanyObject(object, parentId);
        }
        XoneBaseActivity.addCollectionExtras(intent, collection);
        startActivity(intent);
        return new CompletedFuture(object);
    }

    /**
     * Starts the logoff thread when a company exists and its collection has an onlogoff node, and
     * returns true so the caller leaves the exit to that thread. Returns false otherwise.
     */
    public final boolean runLogoffThread()
    {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            return false;
        }
        final IXoneObject company = appData.getCompany();
        if (company == null)
        {
            return false;
        }
        final IXoneCollection companiesCollection = company.getOwnerCollection();
        final XmlNode configNode = companiesCollection.getProperties();
        XmlNode targetNode = configNode.createTextNode("onlogoff");
        if (targetNode == null)
        {
            return false;
        }
        (new Thread(new Runnable() {
            public void run()
            {
                runLogoff();
            }
        }, "LogoffNodeThread")).start();
        return true;
    }

    /**
     * OK of the info and error message dialogs. With no info requested it finishes the activity;
     * otherwise login starts. The flag is reset in both cases.
     */
    public final void onInfoDialogOk(final DialogInterface dialog, final int id)
    {
        dialog.dismiss();
        if (isLoginRequired())
        {
            showToast("MainEntry_GetInfoMessageDialog");
        } else
        {
            doLoginProcess();
        }
        setInfoRequested(false);
    }

    /**
     * Routes results by request code: 500 from LoadAppActivity, 511 from the entry point, 501, 502
     * from the login collection, and 503 from the editor. Result code 14 for any other request
     * posts an error status.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent shareIntent)
    {
        super.onActivityResult(requestCode, resultCode, shareIntent);
        logEvent("onActivityResult", null);
        if (requestCode == 500 && resultCode == RESULT_OK)
        {
            // setFlags with a value of 0 clears the blur-behind flag selected by the mask.
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 0);
            // Login is posted to the handler instead of running inside the result callback.
            handler.post(new Runnable()
            {

                public void run()
                {
                    doLoginProcess();
                }

            });
            return;
        }
        if (requestCode == 500)
        {
            // The load was cancelled or failed. The running load is cancelled and the flags are
            // reset so a later launch loads from scratch, then the activity finishes.
            final xoneApp currentApp = xoneApp.getInstance();
            final Future loadThread = currentApp.getFuture();
            if (loadThread != null && !loadThread.isDone())
            {
                loadThread.cancel(true);
            }
            currentApp.closing = false;
            currentApp.loginDone = false;
            showToast("mainEntry.onActivityResult(): Request code: ACTIVITY_LOADAPP");
            return;
        }
        if (requestCode == 511)
        {
            // The returning activity can set bExcludeMainEntry to stop this activity from sending
            // the status message.
            if (!IntentExtras.getBooleanExtra(shareIntent, "bExcludeMainEntry", false))
            {
                handler.postDelayed(new Runnable()
                {

                    public void run()
                    {
                        finishIfNotDestroyed();
                    }

                }, 500L);
            }
            return;
        }
        if (requestCode == 501)
        {
            showToast("mainEntry.onActivityResult(): Request code: ACTIVITY_UPDATE");
            return;
        }
        if (requestCode == 502)
        {
            // Result 12 from the login collection finishes this activity.
            if (resultCode == 12)
            {
                showToast("mainEntry.onActivityResult(): Result code: ACTIVITY_RESULT_CODE_ERROR");
            } else
            {
                handleCustomLogin(resultCode, shareIntent);
            }
            return;
        }
        // Checked only after the specific request codes, so result 14 from requests 500 to 502 and
        // 511 never gets here.
        if (resultCode == 14)
        {
            sendStatusMessage(true);
            return;
        }
        // Result 10 from an opened editor refreshes the main entry activity.
        if (requestCode == 503 && resultCode == 10)
        {
            Utils.refreshActivity(getXoneApp(), "MainEntryActivity", null, null);
        }
    }

    /**
     * With an app UI set up, back opens the options menu instead of leaving. Without app data or a
     * UI it behaves normally.
     */
    @Override
    public void onBackPressed()
    {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
        {
            super.onBackPressed();
            return;
        }
        if (appData.getUserInterface() == null)
        {
            super.onBackPressed();
            return;
        }
        openOptionsMenu();
    }

    /**
     * Updates the orientation macro and visual condition after a configuration change. While a
     * hyper edit view is in front, changes that DialogFactory does not count as relevant are
     * skipped. The stored configuration is updated in every case.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        try
        {
            final xoneApp currentApp = xoneApp.getInstance();
            final IXoneApp appData = xoneApp.getAppData();
            if (appData == null)
            {
                return;
            }
            final FragmentActivity f = currentApp.getForegroundActivity();
            if (f instanceof EditViewHyperPortrait || f instanceof EditViewHyperLandscape)
            {
                if (!DialogFactory.hasRelevantChange(lastConfiguration, newConfig))
                {
                    return;
                }
            }
            String orientation = "horizontal";
            if (getResources().getConfiguration().orientation == 1)
            {
                orientation = "vertical";
            }
            appData.SetVisualConditions(orientation, false);
            appData.setGlobalMacro("##CURRENT_ORIENTATION##", orientation);
        }
        catch (Exception e)
        {
            showError(e);
        }
        finally
        {
            updateLastConfiguration(newConfig);
        }
    }

    /**
     * Start of every launch. The no-title window feature must be requested before content is set.
     * The configuration copy is taken first because onConfigurationChanged compares against it. A
     * duplicate shortcut launch stops there, a saved state restores the app, and otherwise the
     * intent drives loading. Exceptions show the error dialog, whose OK finishes.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        logEvent("onCreate", null);
        destroyed = false;
        requestWindowFeature(1);
        setContentView(ResLayouts.main_entry);
        super.onCreate(savedInstanceState);
        try
        {
            lastConfiguration = new Configuration();
            lastConfiguration.updateFrom(getResources().getConfiguration());
            if (handleShortcutBug())
            {
                return;
            }
            if (savedInstanceState != null)
            {
                restoreSavedApp(savedInstanceState);
            } else
            {
                initializeFromIntent();
            }
        }
        catch (Exception e)
        {
            showError(e);
        }
    }

    /**
     * Managed dialogs: 1 is a plain progress dialog, LOGIN_DIALOG_ID the login dialog and 2024 the
     * loading bar; other ids give null. A failure while building shows the error dialog and
     * returns null.
     */
    @Override
    public Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case 1:
                try
                {
                    return new ProgressDialog(this);
                }
                catch (Exception e)
                {
                    showError(e);
                    return null;
                }
            case LOGIN_DIALOG_ID:
                try
                {
                    final xoneApp currentApp = xoneApp.getInstance();
                    // The user field is prefilled from the appName##user preference; the password
                    // field stays empty.
                    final String user = Utils.getPreference(getApplicationContext(), (new StringBuilder()).append(appName).append("##user").toString(), "");
                    final View loginView = LayoutInflater.from(this).inflate(ResLayouts.login_dialog, null);
                    final EditText tUser = (EditText) loginView.findViewById(ResIds.login_user);
                    final EditText tPass = (EditText) loginView.findViewById(ResIds.login_password);
                    final TextView userLabel = (TextView) loginView.findViewById(ResIds.login_user_label);
                    final TextView passwordLabel = (TextView) loginView.findViewById(ResIds.login_password_label);
                    DialogFactory.styleLabels(userLabel.getContext().getTheme(), userLabel, passwordLabel);
                    tUser.setText(user);
                    final AlertDialog.Builder builder = DialogFactory.createThemedBuilder(this, currentApp.getAppTheme());
                    builder.setIcon(ResDrawables.login_icon);
                    builder.setTitle(ResStrings.login_title);
                    builder.setView(loginView);
                    builder.setCancelable(false);
                    // OK submits through onLoginSubmit. Cancel ends the activity through
                    // setLoading(true), skipping logoff.
                    builder.setPositiveButton(ResStrings.ok, new LoginSubmitListener(this));
                    builder.setNegativeButton(ResStrings.cancel, new LogoffCancelListener(this));
                    loginDialog = builder.create();
                    // Pressing Enter on the password field submits, the same as OK.
                    tPass.setOnKeyListener(new EnterKeyListener(this, loginDialog));

                    Window loginWindow = loginDialog.getWindow();
                    if (loginWindow != null)
                    {
                        loginWindow.getAttributes().windowAnimations = ResStyles.dialog_animation;
                    }
                    return loginDialog;
                }
                catch (Exception e)
                {
                    showError(e);
                    return null;
                }
            case 2024:
                try
                {
                    return createLoadingProgressDialog();
                }
                catch (Exception e)
                {
                    showError(e);
                    return null;
                }
            default:
                return null;
        }
    }

    /**
     * Inflates the main menu and sets platform icons. The view-mode item shows the slideshow title
     * for mode 1 and the agenda title for any other mode.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(ResMenus.main_menu, menu);
        final MenuItem backgroundItem = menu.findItem(ResIds.menu_background);
        if (backgroundItem != null)
        {
            backgroundItem.setIcon(android.R.drawable.ic_menu_directions);
        }
        final MenuItem exitItem = menu.findItem(ResIds.menu_exit);
        if (exitItem != null)
        {
            exitItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }
        final MenuItem infoItem = menu.findItem(ResIds.menu_replica);
        if (infoItem != null)
        {
            infoItem.setIcon(android.R.drawable.ic_menu_info_details);
        }
        MenuItem visualizationItem = menu.findItem(ResIds.menu_view_mode);
        if (visualizationItem != null)
        {
            if (menuMode == 1)
            {
                visualizationItem.setTitle(ResStrings.menu_mode_slideshow);
                visualizationItem.setIcon(android.R.drawable.ic_menu_slideshow);
            } else
            {
                visualizationItem.setTitle(ResStrings.menu_mode_agenda);
                visualizationItem.setIcon(android.R.drawable.ic_menu_agenda);
            }
        }
        return true;
    }

    /**
     * Tears down all state this activity registered with xoneApp, closes its dialogs, stops
     * recording, speech and services, and cancels any load. The teardown is skipped for a shortcut
     * duplicate. Errors are only printed, and the destroyed flag is set in every case.
     */
    @Override
    public void onDestroy()
    {
        logEvent("onDestroy", null);
        super.onDestroy();
        if (shortcutBugWorkaround)
            return;
        try
        {
            final xoneApp currentApp = xoneApp.getInstance();
            final IXoneApp appData = xoneApp.getAppData();
            currentApp.setMainEntryVisible(false);
            Utils.closeDialog(noAppDialog);
            Utils.closeDialog(errorDialog);
            Utils.closeDialog(lockedDialog);
            Utils.closeDialog(exceptionDialog);
            Utils.closeDialog(autoLogonFailDialog);
            Utils.closeDialog(customDialog);
            if (CacheRegistry.hasInstance())
            {
                CacheRegistry.getInstance().getEntries().clear();
            }
            // Queued messages are removed before the handler is dropped, so none runs against a
            // destroyed activity.
            handler.removeCallbacksAndMessages(null);
            handler = null;

            if (currentApp.shouldClearMediaCache())
                clearMediaCache();

            currentApp.setCurrentActivity(null);
            currentApp.setEditView(null);
            currentApp.setHandler(null);
            currentApp.setMainEntry(null);
            currentApp.setStarted(false);
            if (appData != null && appData.getUserInterface() instanceof XoneGlobalUI)
            {
                ((XoneGlobalUI) appData.getUserInterface()).stopPlaySoundAndVibrate();
            }

            if (RecorderManager.hasInstance())
            {
                final RecorderManager recorder = RecorderManager.getInstance();
                if (recorder.isRecording())
                    recorder.finishRecording();
            }
            TtsManager.shutdownAll();
            if (currentApp.shouldClearMediaCache())
                clearMediaCache();

            currentApp.stopServices("mainEntry.onDestroy()", false);
            // A running load is cancelled and the flags reset, so the next launch starts clean.
            final Future loadThread = currentApp.getFuture();
            if (loadThread != null && !loadThread.isDone())
                loadThread.cancel(true);

            currentApp.closing = false;
            currentApp.loginDone = false;
            currentApp.setFuture(null);
            AppForegroundService.stop(currentApp);
            if (Build.MANUFACTURER.equals("SNOPOW") && Build.MODEL.equals("M9_LTE"))
            {
                BarcodeScannerReceiver.powerOffSnopow();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            destroyed = true;
        }
    }

    /**
     * Menu actions: replica opens the console, exit ends the app through refresh (with logoff),
     * background moves the task back, and view mode switches between modes 1 and 2. Exceptions
     * show the error dialog and return false.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        logEvent("onOptionsItemSelected", null);
        try
        {
            final int itemId = menuItem.getItemId();
            if (itemId == ResIds.menu_replica)
            {
                openReplicaConsole();
                return true;
            }
            if (itemId == ResIds.menu_exit)
            {
                refresh();
                return true;
            }
            if (itemId == ResIds.menu_background)
            {
                moveTaskToBack(false);
                return true;
            }
            if (itemId == ResIds.menu_view_mode)
            {
                // 1 becomes 2, and 2 or any other value becomes 1.
                menuMode = menuMode == 1 ? 2 : 1;
                if (menuMode == 1)
                {
                    menuItem.setTitle(ResStrings.menu_mode_slideshow);
                    menuItem.setIcon(android.R.drawable.ic_menu_slideshow);
                    menuMode = 1;
                } else
                {
                    menuItem.setTitle(ResStrings.menu_mode_agenda);
                    menuItem.setIcon(android.R.drawable.ic_menu_agenda);
                    menuMode = 2;
                }
                // The new mode is saved per app, and the panel is rebuilt keeping the current
                // selection; message 5 carries that selection in arg2.
                saveMenuMode(appName, menuMode);
                RelativeLayout mainLayout = (RelativeLayout) findViewById(ResIds.main_layout);
                if (mainLayout.getChildCount() > 0 && mainLayout.getChildAt(0) instanceof ListItemView)
                {
                    int tSelected = ((ListItemView) mainLayout.getChildAt(0)).getCurrentSelect();
                    showMainPanel(tSelected);
                    Message msg = handler.obtainMessage();
                    msg.what = 5;
                    msg.arg2 = tSelected;
                    handler.sendMessage(msg);
                } else
                {
                    showMainPanel(0);
                }
                return true;
            }
            return super.onOptionsItemSelected(menuItem);
        }
        catch (Exception e)
        {
            showError(e);
            return false;
        }
    }

    /**
     * Matches the system result to the pending request by code and splits permissions into granted
     * and denied, where 0 is PERMISSION_GRANTED. Background location that is already granted
     * counts as granted even when reported otherwise. On denials, background location alone is
     * asked for again, or retryable requests get a retry dialog, and the rationale is shown. With
     * all granted, a request marked to skip the rationale is sent again with background location
     * added; otherwise notifyDenied gets the granted set.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int results[])
    {
        logEvent("onRequestPermissionsResult", null);
        super.onRequestPermissionsResult(requestCode, permissions, results);
        PermissionsManager.markAsRequested(this, permissions);
        // A result with no matching pending request is ignored.
        final PermissionRequest pRequest = PermissionsManager.removeRequestByCode(requestCode, pendingPermissionRequests);
        if (pRequest == null)
        {
            return;
        }
        final Set grantedPermissions = new HashSet();
        final Set deniedPermissions = new HashSet();
        if (results != null)
            for (int index = 0; index < results.length; index++)
            {
                final String permission = permissions[index];
                if (TextUtils.equals("android.permission.ACCESS_BACKGROUND_LOCATION", permission)
                        && PermissionsManager.isPermissionGranted(this, "android.permission.ACCESS_BACKGROUND_LOCATION"))
                {
                    results[index] = 0;
                }
                if (results[index] == 0)
                {
                    grantedPermissions.add(permission);
                    continue;
                }
                deniedPermissions.add(permission);
            }

        try
        {
            if (!deniedPermissions.isEmpty())
            {
                // Background location is asked for on its own after the foreground one
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && deniedPermissions.size() == 1 &&
                    deniedPermissions.contains("android.permission.ACCESS_BACKGROUND_LOCATION"))
                {
                    final Set locationPermission = pRequest.getPermissions();
                    // The request's own permission set is changed, so the repeated request asks
                    // only for background location.
                    locationPermission.clear();
                    locationPermission.add("android.permission.ACCESS_BACKGROUND_LOCATION");
                    pRequest.execute(this);
                    return;
                }
                if (pRequest.isRetryable())
                {
                    final CameraPermissionException cameraException = new CameraPermissionException(pRequest.getRationaleMessage());
                    showErrorDialog(cameraException, new android.content.DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int whichButton)
                        {
                            onPermissionRequestError(pRequest, dialog, whichButton);
                        }
                    });
                }
                // The rationale is shown for the denied permissions whether or not the retry
                // dialog appeared.
                pRequest.showRationale(deniedPermissions);
                return;
            }
            if (pRequest.isSkipRationale())
            {
                // The flag is cleared first, so when the second round arrives here it reaches
                // notifyDenied.
                pRequest.setSkipRationale(false);
                pRequest.addPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
                pRequest.execute(this);
                return;
            }
            pRequest.notifyDenied(grantedPermissions);
        }
        catch (Exception e)
        {
            showError(e);
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        logEvent("onRestoreInstanceState", null);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers this as the current activity and starts any load that openScreen deferred while
     * the app was in the background.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        xoneApp.getInstance().setCurrentActivity(this);
        if (pendingLoadIntent != null)
        {
            Utils.logWarning("XOneAndroidFramework", "Launching saved LoadAppActivity intent");
            startActivityForResult(pendingLoadIntent, 500);
            pendingLoadIntent = null;
        }
    }

    /**
     * Only a non-empty app name is saved; restoreSavedApp reads it back from appname.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        logEvent("onSaveInstanceState", null);
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(appName))
            outState.putString("appname", appName);
    }

    /**
     * Each interaction resets the inactivity clock, but only while the timer is enabled.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        if (xoneApp.getInstance().isInactivityEnabled())
            xoneApp.getInstance().setLastInteraction(Calendar.getInstance());
    }

    /**
     * Collects PanelItemView descendants depth-first in child order; a panel's own children are
     * not searched. A null parent gives an empty list.
     */
    public final List findPanels(final ViewGroup parent)
    {
        final List panelList = new ArrayList();
        if (parent == null)
            return panelList;
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            final View child = parent.getChildAt(i);
            if (child instanceof PanelItemView)
                panelList.add((PanelItemView) child);
            else
            if (child instanceof ViewGroup)
                panelList.addAll(findPanels((ViewGroup) child));
        }

        return panelList;
    }

    /**
     * OK of showError's dialog: dismisses it and finishes the activity.
     */
    public final void onHandleErrorClick(final DialogInterface dialog, final int id)
    {
        dialog.dismiss();
        showToast("MainEntryHandleError_OnClick");
    }

    /**
     * Prefers <path>/mappings.xml.sec and falls back to <path>/mappings.xml. Returns null when
     * neither asset exists.
     */
    public final InputStream openMappingsAsset(final String path)
    {
        final InputStream stream = openAsset(getSecureMappingsPath(path));
        if (stream != null)
        {
            return stream;
        }
        return openAsset(getMappingsPath(path));
    }

    public final void onPermissionsGrantedEntry(final IXoneCollection entryPointCollection, final Set permissions)
    {
        try
        {
            startCollection(entryPointCollection);
        }
        catch (Exception e)
        {
            showError(e);
        }
    }

    /**
     * Exit path. It hides the keyboard, waits for scripts, stops the UI runners, resources and
     * services, and cancels a load, finishing a visible LoadAppActivity on the UI thread. In
     * finally, the result is set only when an intent is given, and finishApp is posted to the UI
     * thread, so the activity finishes even after an error. It may run on the logoff thread.
     */
    public void finishWithExit(final int resultCode, final Intent shareIntent)
    {
        final xoneApp currentApp = xoneApp.getInstance();
        final IXoneApp appData = xoneApp.getAppData();
        try
        {
            Utils.hideSoftKeyboard(this);
            if (appData != null)
            {
                // Wait up to a minute for running scripts
                final int maxTries = 600;
                int i = 0;
                // 600 tries of 100 ms is at most 60 seconds; after that the exit goes on with
                // scripts still running.
                while (i < maxTries && appData.IsScriptExecute())
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception ie)
                    {
                        ie.printStackTrace();
                    }
                    ++i;
                }
            }
            UiThreadRunner.stopAll();
            xoneApp.releaseResources();
            AppForegroundService.stop(currentApp);
            WatchDogService.stop();
            final Future loadThread = currentApp.getFuture();
            if (loadThread != null)
            {
                loadThread.cancel(true);
                final LoadAppActivity loadActivity = LoadAppActivity.getInstance();
                if (loadActivity != null)
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            finishLoadActivity(loadActivity);
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (shareIntent != null)
            {
                setResult(resultCode, shareIntent);
            }
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    finishApp();
                }
            });
        }
    }

    /**
     * Retry button of the permission error dialog: sends the same request again.
     */
    public final void onPermissionRequestError(final PermissionRequest request, final DialogInterface dialog, final int which)
    {
        try
        {
            request.execute(this);
        }
        catch (Exception e)
        {
            showError(e);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // The started activity can read its own request code
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Callback of the storage permission request; it runs the asset loading task.
     */
    public final void onStoragePermissionsGranted(final Set permissions)
    {
        startLoadingTask();
    }

    /**
     * Removes the app_ prefix from an app directory name, so app_demo gives demo. Other names are
     * returned unchanged.
     */
    public final String stripAppPrefix(final String dirName)
    {
        return dirName.startsWith("app_") ? dirName.substring(4) : dirName;
    }

    /**
     * OK of showMessage's dialog restarts the login process.
     */
    public final void onLoginErrorOk(final DialogInterface dialog, final int which)
    {
        doLoginProcess();
    }

    /**
     * Menu mode stored for the app; 1 when the name is empty or nothing was saved.
     */
    public final int readMenuMode(final String name)
    {
        if (TextUtils.isEmpty(name))
        {
            return 1;
        }
        return getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE).getInt("menu_mode", 1);
    }

    public final void onLockedDialogOk(final DialogInterface dialog, final int which)
    {
        dialog.dismiss();
        showToast("mainEntry.showFrameworkLockedBySecureProvisioning(): Button onClick()");
    }

    public final String getSecureMappingsPath(final String dir)
    {
        return dir + "/mappings.xml.sec";
    }

    public final void showDialogRunnable(final int type, final String title, final String message, final SoundBuilder sound)
    {
        showDialogOnUi(type, title, message, sound);
    }

    /**
     * Opens an app's embedded mappings. It first tries the name as an asset folder. It then takes
     * the first root asset whose name ends with the app name, ignoring case, and opens that
     * folder's mappings; name demo matches folder Demo or mydemo. Null means there is no embedded
     * copy. An IOException from the listing is rethrown unchecked.
     */
    @SneakyThrows
    public final InputStream openAppStream(final String name)
    {
        if (TextUtils.isEmpty(name))
        {
            return null;
        }
        final InputStream stream = openMappingsAsset(name);
        if (stream != null)
        {
            return stream;
        }
        final String[] assetNames = getAssets().list("");
        if (assetNames == null)
        {
            return null;
        }
        for (final String assetName : assetNames)
        {
            if (!TextUtils.isEmpty(assetName))
            {
                final Locale locale = Locale.US;
                if (assetName.toLowerCase(locale).endsWith(name.toLowerCase(locale)))
                {
                    Utils.logWarning("XOneAndroidFramework",
                            "Embedded app name directory differs from the installed app name directory. Always use lowercase paths while embedding an app.");
                    // getName keeps the last segment of the asset name, which for a root entry is
                    // the whole name.
                    return openMappingsAsset(new File(assetName).getName());
                }
            }
        }
        return null;
    }

    public final void onNoAppOk(final DialogInterface dialog, final int which)
    {
        showToast("mainEntry.showNoAppInstalled(): Button onClick()");
    }

    /**
     * Resets the click listener of every panel found in the main menu view. Nothing happens when
     * the menu view is absent.
     */
    @Override
    public void saveState()
    {
        final ListItemView menuView = (ListItemView) findViewById(ResIds.main_menu_view);
        if (menuView == null)
        {
            return;
        }
        for (final PanelItemView panel : (List<PanelItemView>) findPanels(menuView))
        {
            final AdapterView.OnItemClickListener clickListener = panel.getOnItemClickListener();
            if (clickListener instanceof PanelItemClickListener)
            {
                ((PanelItemClickListener) clickListener).reset();
            }
        }
    }

    public final void onNoAppRunnableOk(final DialogInterface dialog, final int which)
    {
        showToast("mainEntry.ShowNoAppInstalledRunnable(): Button onClick()");
    }

    public final String getMappingsPath(final String dir)
    {
        return dir + "/mappings.xml";
    }

    /**
     * UI-thread form of the no-app dialog, used from other threads. It does nothing once the
     * activity is destroyed. The previous dialog is closed, and the new one is stored through the
     * setter.
     */
    public final void showNoAppDialog(final String appTheme, final StringBuilder message)
    {
        if (isRunning())
        {
            return;
        }
        final AlertDialog.Builder builder = DialogFactory.createThemedBuilder(this, appTheme);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(ResStrings.ok, new android.content.DialogInterface.OnClickListener()
        {

            public void onClick(final DialogInterface dialog, final int which)
            {
                onNoAppRunnableOk(dialog, which);
            }
        });
        Utils.closeDialog(getNoAppDialog());
        final AlertDialog dialog = builder.create();
        setNoAppDialog(dialog);
        dialog.show();
        final TextView tView = (TextView) dialog.findViewById(android.R.id.message);
        if (tView != null)
        {
            tView.setTypeface(getMessageTypeface());
        }
    }

    /**
     * OK of the login dialog. It hands the dialog to onLoginSubmit so the fields are read from
     * that dialog.
     */
    public static class LoginSubmitListener implements android.content.DialogInterface.OnClickListener
    {
        public final mainEntry activity;

        public LoginSubmitListener(final mainEntry activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
            activity.onLoginSubmit((AlertDialog) dialog);
        }
    }

    /**
     * Cancel of the login dialog; ends the app without running a logoff collection.
     */
    public static class LogoffCancelListener implements android.content.DialogInterface.OnClickListener
    {
        public final mainEntry activity;

        public LogoffCancelListener(final mainEntry activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
            activity.setLoading(true);
        }
    }

    /**
     * Submits the login only on the key-down of Enter, so one press submits once. Returning true
     * consumes the key, so the field gets no newline.
     */
    public static class EnterKeyListener implements View.OnKeyListener
    {
        public final mainEntry activity;
        public final AlertDialog dialog;

        public EnterKeyListener(final mainEntry activity, final AlertDialog dialog)
        {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent event)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
            {
                activity.onLoginSubmit(dialog);
                return true;
            }
            return false;
        }
    }

    /**
     * Shows an error dialog later on the UI thread. The host is held weakly, so a pending task
     * does not keep a finished activity alive. The task does nothing when the host is gone or
     * already destroyed.
     */
    public static class ErrorDisplayTask implements Runnable
    {
        public final WeakReference activityRef;
        public final Throwable error;
        public final android.content.DialogInterface.OnClickListener listener;

        public ErrorDisplayTask(final XoneActivityHost host, final Throwable error, final android.content.DialogInterface.OnClickListener listener)
        {
            activityRef = new WeakReference(host);
            this.error = error;
            this.listener = listener;
        }

        @Override
        public void run()
        {
            try
            {
                XoneActivityHost xah = (XoneActivityHost) activityRef.get();
                if (xah == null || xah.isRunning())
                {
                    return;
                }
                xah.showErrorDialog(error, listener);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Button of the permanent-denial dialog. It opens this app's system settings page and finishes
     * the entry activity; errors show the error dialog.
     */
    public static class PermissionSettingsListener implements android.content.DialogInterface.OnClickListener
    {
        public final mainEntry activity;

        public PermissionSettingsListener(final mainEntry activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(final DialogInterface tDialog, final int whichButton)
        {
            try
            {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
                activity.showToast("mainEntry.requestNeededPermissions(): Permissions denied permanently");
            }
            catch (Exception e)
            {
                activity.showError(e);
            }
        }
    }
}
