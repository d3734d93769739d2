/*
 * Starts a barcode scan for a screen, either by launching an external scanner app through an
 * Android intent or by handing the request to a runtime plugin. scan lowercases the command name
 * and sends it to one of the launchers. Each external launcher builds an intent, asks the package
 * manager for a matching installed activity, and starts it for a result with request code 515, so
 * results from every scanner app come back under the same code. When the wanted scanner is
 * missing, scanWithZxing and scanWithQuickmark show a dialog offering its Play Store page, while
 * scanWithQuickmark1D just returns. Each external launcher checks the thread's interrupt flag
 * right before starting the activity.
 */
package app.speech;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IRuntimeObject;

import dialogs.DialogFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import activitysupport.AppContext;
import activitysupport.ScreenController;
import broadcast.receivers.BarcodeScannerReceiver;
import exceptions.ScriptAbortException;

/**
 *
 * This class contains logic to start a barcode scanner intent.
 *
 * */
public abstract class BarcodeScanner
{
    /**
     * Package names that findZxingPackage accepts as a ZXing-compatible scanner. The collection is
     * read-only, so adding to it at run time throws UnsupportedOperationException.
     */
    public static final Collection<String> knownScannerPackages;

    static
    {
        final String BARCODE_SCANNER = "com.google.zxing.client.android",
                     BARCODE_SCANNER2 = "com.srowen.bs.android",
                     BARCODE_SCANNER3 = "com.srowen.bs.android.simple";

        final String [] values = new String []{BARCODE_SCANNER, BARCODE_SCANNER2, BARCODE_SCANNER3};
        knownScannerPackages =
            Collections.unmodifiableCollection (Arrays.asList (values));
    }

    /**
     * Needs the runtime object registered as CodeScanner; without it the script is aborted with a
     * localized error message. Otherwise it passes the screen, the screen's data object wrapped
     * for the runtime, and the raw command data to the plugin's InternalStartCamera.
     */
    public static void startPluginScan (ScreenController activity, JSONObject commandData)
        throws InterruptedException
    {
        // A null screen ends the call silently with no scan and no error.
        if (activity == null)
        {
            return;
        }

        // Requires the CodeScanner runtime plugin

        final AppContext xoneApplication = xoneApp.getInstance ();

        final IRuntimeObject oRTTI =
            xoneApplication.getRuntimeObject ("CodeScanner");
        if (oRTTI == null)
        {
            throw new ScriptAbortException (
                xoneApplication.getString (ResStrings.RESERROR_CODESCANNER));
        }

        // isInterrupted does not clear the flag, so code further up the stack still sees the
        // interrupt after catching this exception.
        if (Thread.currentThread ().isInterrupted ())
        {
            throw new InterruptedException ();
        }

        oRTTI.Invoke (
            "InternalStartCamera",
            0,
            new Object []
            {
                activity,
                XoneBaseActivity.wrapDataObject (activity.getDataObject ()),
                commandData
            });
    }

    /**
     * Uses a private SCAN action and accepts only a handler whose activity class name starts with
     * the quickmark1D prefix. If none is installed it returns without prompting, unlike the other
     * two launchers.
     */
    public static void scanWithQuickmark1D (ScreenController screenController)
    {
        // Every throwable, including the InterruptedException thrown below, is rethrown unchanged
        // through sneakyThrow, so callers can receive checked exceptions that this signature does
        // not declare.
        try
        {
            if (screenController == null)
            {
                return;
            }

            Intent intent = new Intent ("com.pelvera.android.quickmark1D.SCAN");
            intent.addCategory (Intent.CATEGORY_DEFAULT);

            final String BARCODE_SCANNER = "com.pelvera.android.quickmark1D";

            String packageName = findPackageByActivity (
                screenController, intent, BARCODE_SCANNER);
            if (packageName == null)
            {
                return;
            }

            // Pinning the package makes Android launch the found scanner directly instead of
            // choosing among every handler of the action.
            intent.setPackage (packageName);
            // CLEAR_TOP closes activities above an existing instance of the scanner in the task,
            // and CLEAR_WHEN_TASK_RESET clears the scanner from the task when the task is reset.
            intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            if (Thread.currentThread ().isInterrupted ())
            {
                throw new InterruptedException ();
            }

            // The scan result returns to the screen's activity-result handling under request code
            // 515, which all three intent launchers share.
            screenController.startActivityForResult (
                intent,
                515);
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow (throwable);
        }
    }

    /**
     * Sends the standard ZXing SCAN action in product mode, but only checks that an activity whose
     * class name starts with tw.com.quickmark handles it.
     */
    public static void scanWithQuickmark (ScreenController screenController)
    {
        try
        {
            if (screenController == null)
            {
                return;
            }

            Intent intent = new Intent ("com.google.zxing.client.android.SCAN");
            intent.putExtra ("SCAN_MODE", "PRODUCT_MODE");

            // Offer to install the scanner if it can't be found
            String BARCODE_SCANNER = "tw.com.quickmark";
            // No package is set on this intent, so once a QuickMark activity is found Android
            // resolves the action among every installed handler.
            boolean BARCODE_SCANNER_INSTALLED = findPackageByActivity (
                screenController, intent, BARCODE_SCANNER) != null;
            if (!BARCODE_SCANNER_INSTALLED)
            {
                // Offers the Play Store page for the QuickMark package and ends the call; the user
                // has to start the scan again after installing.
                promptInstall (screenController, BARCODE_SCANNER);
                return;
            }

            if (Thread.currentThread ().isInterrupted ())
            {
                throw new InterruptedException ();
            }
            screenController.startActivityForResult (
                intent, 515);
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow (throwable);
        }
    }

    /**
     * cmd must not be null because it is lowercased first. Matching ignores case, so "ZXing" and
     * "zxing" both reach scanWithZxing; unknown names, the empty string included, fall to the
     * default branch.
     */
    public static void scan (ScreenController screenController, String cmd, JSONObject commandData)
        throws InterruptedException
    {
        if (screenController == null)
        {
            return;
        }

        String command = cmd.toLowerCase ();

        switch (command) {
            case "quickmark":
                scanWithQuickmark(screenController);
                break;
            case "quickmark1d":
                scanWithQuickmark1D(screenController);
                break;
            case "zxing":
                scanWithZxing(screenController);
                break;
            case "plugin":
                // The plugin branch is the only one that uses commandData.
                startPluginScan(screenController, commandData);
                break;
            default:
                // On this device model no activity is started and scanning goes through
                // BarcodeScannerReceiver; every other device falls back to ZXing.
                if (Build.MANUFACTURER.equals("SNOPOW") && Build.MODEL.equals("M9_LTE")) {
                    // Manual scan mode on the SNOPOW M9_LTE device
                    BarcodeScannerReceiver.setScanMode("manual", null);
                } else {
                    scanWithZxing(screenController);
                }

                break;
        }
    }

    /**
     * Accepts only handlers from knownScannerPackages, so another app answering the same SCAN
     * action is ignored. If none is found, the user is offered the ZXing package.
     */
    public static void scanWithZxing (ScreenController screenController)
    {
        try
        {
            if (screenController == null)
            {
                return;
            }
            Intent intent = new Intent ("com.google.zxing.client.android.SCAN");
            intent.addCategory (Intent.CATEGORY_DEFAULT);

            String packageName = findZxingPackage (screenController, intent);
            if (packageName == null)
            {
                promptInstall (screenController, "com.google.zxing.client.android");
                return;
            }

            intent.setPackage (packageName);
            intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            if (Thread.currentThread ().isInterrupted ())
            {
                throw new InterruptedException ();
            }

            screenController.startActivityForResult (
                intent,
                515);
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow (throwable);
        }
    }

    /**
     * Returns the package of the first resolved activity, in the order the package manager lists
     * them, that is in knownScannerPackages. It returns null for a null screen, a null list or no
     * match. MATCH_DEFAULT_ONLY keeps only activities in CATEGORY_DEFAULT, which implicit
     * startActivity calls require.
     */
    public static String findZxingPackage (ScreenController activity, Intent scanIntent)
    {
        final PackageManager pm = packageManagerOf (activity);
        if (pm == null)
        {
            return null;
        }

        final List<ResolveInfo> list = pm.queryIntentActivities (scanIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list == null)
        {
            return null;
        }

        for (ResolveInfo resolveInfo: list)
        {
            final String packageName = resolveInfo.activityInfo.packageName;
            if (knownScannerPackages.contains (packageName))
            {
                return packageName;
            }
        }

        return null;
    }

    /**
     * Unlike findZxingPackage, this tests the prefix against the activity's fully qualified class
     * name, not its package, and then returns that activity's package. An activity whose name
     * starts with the prefix therefore matches even when its package name differs.
     */
    public static String findPackageByActivity (
        ScreenController activity, Intent scanIntent, String activityStartsWith)
    {
        final PackageManager pm = packageManagerOf (activity);
        if (pm == null)
        {
            return null;
        }

        List<ResolveInfo> list = pm.queryIntentActivities (scanIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list == null)
        {
            return null;
        }

        for (ResolveInfo resolveInfo: list)
        {
            final ActivityInfo activityInfo = resolveInfo.activityInfo;
            final String packageName = activityInfo.packageName;
            if (activityInfo.name.startsWith (activityStartsWith))
            {
                return packageName;
            }
        }

        return null;
    }

    /**
     * A null screen yields a null package manager, which makes both lookups return null as if no
     * scanner were installed.
     */
    public static PackageManager packageManagerOf (ScreenController screenController)
    {
        return screenController == null ?
            null :
            screenController.getPackageManager ();
    }

    /**
     * Negative-button handler. AlertDialog buttons dismiss the dialog themselves, so nothing more
     * is needed.
     */
    public static void ignoreDialog (DialogInterface di, int which)
    {
        // Just ignore
    }

    public static void openPlayStore (String customPackageName, ScreenController screenController, DialogInterface di, int which)
    {
        Uri uriMarketScanner = Uri.parse ("market://details?id=" + customPackageName);
        Intent updateScanner = new Intent (Intent.ACTION_VIEW, uriMarketScanner);

        try
        {
            screenController.startActivity (updateScanner);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace ();

            Utils.logMessage (
                        "XOneAndroidFramework",
                        "Play Store is not installed; cannot install Barcode Scanner");
        }
    }

    /**
     * Runnable target that shows an already prepared builder once it runs on the UI thread.
     */
    public static void showDialog (AlertDialog.Builder builder)
    {
        builder.create ().show ();
    }

    /**
     * Builds the dialog on the calling thread but shows it only on the UI thread, posting through
     * runOnUiThread when called from elsewhere, because windows can only be shown from the main
     * thread.
     */
    public static void promptInstall (ScreenController screenController, String barcodeScanner)
    {
        if (screenController == null)
        {
            return;
        }

        final String sessionId =
            xoneApp.getInstance ().getSessionId ();
        // The screen is cast to Context, so any ScreenController passed here must also be a
        // Context or the cast throws ClassCastException.
        final AlertDialog.Builder builder =
            DialogFactory.createBuilder ((Context) screenController, sessionId);

        builder.setTitle (ResStrings.BARCODE_SCANNER);
        builder.setMessage (ResStrings.PROMPT_INSTALL_BARCODE_SCANNER);
        // The lambda captures the package name, so the same dialog serves both ZXing and
        // QuickMark.
        builder.setPositiveButton (
            ResStrings.PROMPT_POSITIVE_BUTTON,
            (di, which) -> openPlayStore (barcodeScanner, screenController, di, which));
        builder.setNegativeButton (
            ResStrings.PROMPT_NEGATIVE_BUTTON, BarcodeScanner::ignoreDialog);

        if (Utils.isMainThread ())
        {
            builder.create ().show ();
        }
        else
        {
            screenController.runOnUiThread (() -> showDialog (builder));
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings ("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call site, so the compiler asks for no throws
        // clause while the original checked throwable is thrown as it is. The method never
        // returns; callers write throw before it only so that the compiler treats the path as
        // ended.
        throw (T) thrown;
    }
}
