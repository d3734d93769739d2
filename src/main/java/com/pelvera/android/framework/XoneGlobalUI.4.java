package com.pelvera.android.framework;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.annotation.Keep;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.mozilla.javascript.u0_2;

import activitysupport.DrawingScriptApi;
import activitysupport.AppContext;
import app.callbacks.ScriptCallTask;
import conversion.NumberUtils;
import conversion.StringUtils;
import dialogs.DialogFactory;
import exceptions.ActivityLaunchException;
import printservice.IRemotePrintService;
import broadcast.receivers.BarcodeScannerReceiver;
import app.script.ScriptObjectUtils;
import threading.UiThreadRunner;

@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject {
    private boolean bWasStartPrintInvoked;
    private PrinterServiceConnection connPrinter;
    IRemotePrintService remotePrintService;
    /**
     * Prompt answer written by the dialog buttons: typed text, "" for empty input, "##CANCELLED##"
     * on cancel, null before either button runs.
     */
    String sResultAux = null;

    private void isPrinterServerBinded() {
        // The two checks tell "StartPrint never called" apart from "StartPrint called but the
        // service did not bind".
        if (!bWasStartPrintInvoked)
            throw new IllegalStateException(
                "StartPrint no ha sido invocado en primer lugar");

        if (remotePrintService == null)
            throw new IllegalStateException("StartPrint falló!");
    }

    private static void isPrinterServerInstalled() {
        try {
            try {
                // Only the presence of the print server package is checked. Its absence becomes an
                // IOException with a localized message.
                getPackageManager().getPackageInfo("com.pelvera.print.server", 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IOException(xoneApp.getContext().getString(
                        AppStrings.printServerMissing));
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private static void _lambda$launchApp$9(Intent intent, int iDelay) {
        launchApp(intent, iDelay);
    }

    @ScriptAllowed
    public static boolean launchApp(Object... args) {
        try {
            Utils.checkArgsNotNull("LaunchApp", args);
            Utils.checkArgRange("LaunchApp", args, 1, 2);

            Utils.logDebug("XOneAndroidFramework", "Invoking XoneGlobalUI.launchApp()");

            Bundle bundle = null;
            String appPackageName;
            int iDelay = 0;
            if (args[0] instanceof u0_2) {
                u0_2 scriptArg = (u0_2) args[0];

                appPackageName = ScriptObjectUtils.getString(scriptArg, "packageName", "");

                u0_2 scriptExtras = ScriptObjectUtils.getObjectOrDefault(scriptArg, "extras", null);
                if(scriptExtras != null)
                    bundle = ScriptObjectUtils.toBundle(scriptExtras);

                iDelay = ScriptObjectUtils.getInt(scriptArg, "delay", 0);
            } else {
                appPackageName = StringUtils.safeToStringOrDefault(args[0], "");

                if (args.length >= 2) {
                    String sExtras = StringUtils.safeToString(args[1]);
                    // Extras use the form "name=value;name=value", so "a=1;b=2" gives string
                    // extras a="1" and b="2". An entry with no '=' or with more than one, such as
                    // "k=a=b", or an empty entry from ";;", throws.
                    String[] extras = sExtras.split(";");

                    // An empty extras string adds nothing and leaves the bundle null.
                    if (!TextUtils.isEmpty(sExtras)) {
                        for (String sNameValue : extras) {
                            String[] nameValue = sNameValue.split("=");

                            if (nameValue.length == 2) {
                                if (bundle == null)
                                    bundle = new Bundle();
                                bundle.putString(nameValue[0], nameValue[1]);
                            } else
                                throw new IllegalArgumentException("LaunchApp" + "(): Error parsing extra");
                        }
                    }
                }
            }

            // Both argument forms end here. A script object with no packageName defaults to "" and
            // is rejected.
            if (TextUtils.isEmpty(appPackageName))
                throw new IllegalArgumentException("LaunchApp" + "(): Empty package name argument");

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackageName);
            if (launchIntent == null)
                throw new PackageManager.NameNotFoundException("LaunchApp(): Application " + appPackageName + " is not installed");

            if (isAppInLockTaskMode()) {
                // While the app is in lock task mode, dropping FLAG_ACTIVITY_NEW_TASK keeps the
                // launched activity in the current task instead of opening a new one.
                int iFlags = launchIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK;
                launchIntent.setFlags(iFlags);
            }

            if (bundle != null) {
                // Every key is copied onto the launch intent through getString, so values go
                // across as strings.
                for (String sKey : bundle.keySet())
                    launchIntent.putExtra(sKey, bundle.getString(sKey));
            }

            // A positive delay hands the launch to a new thread, and this call returns true
            // without waiting for it.
            if (iDelay > 0) {
                int delay = iDelay;
                new Thread(() -> _lambda$launchApp$9(launchIntent, delay)).start();
            } else {
                xoneApp app = xoneApp.getInstance();
                Activity act = app.getLastEditView();
                // With no edit view the launch goes through the application context. Otherwise it
                // is started for a result from that activity.
                if (act == null) {
                    Utils.logDebug("XOneAndroidFramework", "XoneGlobalUI.launchApp(): Launching app from app context");
                    app.startActivity(launchIntent);
                } else {
                    Utils.logDebug("XOneAndroidFramework", "XoneGlobalUI.launchApp(): Launching app from activity context");
                    act.startActivityForResult(launchIntent, 516);
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    @ScriptAllowed
    public static boolean launchApplication(Object... args) {
        // Alias kept for scripts. It behaves exactly like launchApp.
        return launchApp(args);
    }

    private static void launchSceneViewerIntent(String modelUrl) {
        Context context = getApp().getActiveActivity();
        if (context == null)
            throw new NullPointerException("Cannot find activity");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(modelUrl));
        // Restricting the view intent to the ARCore package keeps the model URL from opening in
        // another app such as a browser.
        intent.setPackage("com.google.ar.core");

        context.startActivity(intent);
    }

    @ScriptAllowed
    public static boolean startReplica() {
        return Utils.startReplicator(getApp(), "FrameworkGlobalUI", null, null);
    }

    @ScriptAllowed
    public static boolean startLive(Object... args) {

        Utils.checkArgRange("StartLive", args, 0, 1);
        // An explicit package name launches just that app. Without one the app launches itself if
        // it is a live app, otherwise every live app found. It returns false only when none is
        // found.
        if (args != null && args.length >= 1) {
            String sPackageName = StringUtils.safeToStringOrDefault(args[0], null);
            if (TextUtils.isEmpty(sPackageName))
                throw new IllegalArgumentException("StartLive" + "(): Empty package name");


            doLaunchLiveInternal(sPackageName);
            return true;
        }

        if (xoneApp.getInstance().isLiveApp()) {
            doLaunchLiveInternal(xoneApp.getInstance().getPackageName());
            return true;
        }

        List<String> packageNames = findXOneLiveApps(getApp());
        if (packageNames.isEmpty()) {
            return false;
        }

        for (String packageName : packageNames) {
            doLaunchLiveInternal(packageName);
        }

        return true;
    }

    private void releaseService() {
        // Unbinding is only attempted when a connection object exists, since unbinding an unbound
        // connection throws.
        if (connPrinter != null) {
            Context context = xoneApp.getContext();
            context.unbindService(connPrinter);
            Utils.logDebug("XOneAndroidFramework", "releaseService()");
        } else
            Utils.logDebug("XOneAndroidFramework", "Cannot unbind - service not bound");
    }

    @ScriptAllowed
    public static boolean saveDrawing(Object... args) {
        Utils.checkArgsNotNull("SaveDrawing", args);
        if (args.length != 1 && args.length != 2)
            Utils.checkArgCount("SaveDrawing", args, 1);

        String sGestureProperty = StringUtils.safeToString(args[0]);

        String sFileName = null;
        if (args.length == 2) {
            sFileName = StringUtils.safeToString(args[1]);
            // When a file name argument is given it must not be empty. With one argument, null is
            // passed to saveDrawing.
            if (TextUtils.isEmpty(sFileName))
                throw new NullPointerException("SaveDrawing"
                        + "(): sFileName == null");
        }

        DrawingScriptApi oDrawing = getGestureProperty(sGestureProperty);
        // An unknown gesture property returns false instead of throwing.
        if (oDrawing == null)
            return false;

        return oDrawing.saveDrawing(sFileName);
    }

    @ScriptAllowed
    public static int sendMail(Object... args) {
        try {
            Utils.checkArgsNotNull("SendMail", args);
            Utils.checkArgRange("SendMail", args, 1, 5);

            String sTo, sCc, sSubject, sText, sFileName;
            if (args[0] instanceof u0_2) {
                u0_2 objParams = (u0_2) args[0];
                sTo = ScriptObjectUtils.getString(objParams, "to", "");
                sCc = ScriptObjectUtils.getString(objParams, "cc", "");
                sSubject = ScriptObjectUtils.getString(objParams, "subject", "");
                sText = ScriptObjectUtils.getString(objParams, "text", "");

                sFileName = ScriptObjectUtils.getString(objParams, "attachments", "");

            } else {
                sTo = StringUtils.safeToString(args[0]);
                sCc = StringUtils.safeToString(args[1]);
                sSubject = StringUtils.safeToString(args[2]);
                sText = StringUtils.safeToString(args[3]);
                sFileName = args.length == 5 ? StringUtils.safeToString(args[4]) : null;
            }

            // An empty "to" still yields a one-element array holding an empty string. An empty cc
            // adds no EXTRA_CC at all.
            String[] aTo = sTo.split(";");
            String[] aCc = TextUtils.isEmpty(sCc) ? new String[0] : sCc.split(";");

            Intent smtp = new Intent(Intent.ACTION_SEND);
            smtp.putExtra(Intent.EXTRA_EMAIL, aTo);

            if (aCc.length > 0) {
                smtp.putExtra(Intent.EXTRA_CC, aCc);
            }

            if (!TextUtils.isEmpty(sSubject))
                smtp.putExtra(Intent.EXTRA_SUBJECT, sSubject);

            smtp.putExtra(Intent.EXTRA_TEXT, sText);

            smtp.setType("message/rfc882");

            xoneApp oContext = xoneApp.getInstance();
            String sSdCardPath = oContext.getSdCardPath();
            String sExecutionID = oContext.getExecutionId();

            // One attachment goes as a single EXTRA_STREAM URI. Several, as in "a.pdf;b.pdf",
            // switch the action to ACTION_SEND_MULTIPLE with a URI list. Any missing file throws
            // before the chooser is shown.
            if (!TextUtils.isEmpty(sFileName)) {
                String[] attachments = sFileName.split(";");
                if (attachments.length == 1) {
                    File file = Utils.getFileFromExecutionPath(sSdCardPath, sExecutionID,
                            attachments[0], false);
                    if (!file.exists())
                        throw new FileNotFoundException("File " + attachments[0] + " doesn't exist");
                    Uri fileUri = Utils.getFileUri(oContext, file);
                    smtp.putExtra(Intent.EXTRA_STREAM, fileUri);
                } else if (attachments.length > 1) {
                    smtp.setAction(Intent.ACTION_SEND_MULTIPLE);
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (String s : attachments) {
                        File file = Utils.getFileFromExecutionPath(sSdCardPath,
                                sExecutionID, s, false);
                        if (!file.exists())
                            throw new FileNotFoundException("File " + s + " doesn't exist");
                        Uri fileUri = Utils.getFileUri(oContext, file);
                        uris.add(fileUri);
                    }
                    smtp.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
            }

            smtp.setType("message/rfc882");
            Intent sendIntent = Intent.createChooser(smtp,
                    oContext.getString(AppStrings.shareChooserTitle));

            // The chooser needs an activity context. With no active activity the call fails
            // instead of sending from the application context.
            Activity activity = oContext.getActiveActivity();
            if (activity == null)
                throw new NullPointerException("SendMail" + "(): Cannot find activity");

            activity.startActivity(sendIntent);
            return 0;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * @deprecated Use smsservice instead
     */
    @ScriptAllowed
    @Deprecated
    public static Object sendSMS(Object... args) {
        xoneApp app = getApp();

        return app.getRuntimeObject("smsservice").Invoke("send", 0, args);
    }

    /**
     * @deprecated Use smsservice instead
     */
    @ScriptAllowed
    @Deprecated
    public static Object sendSMSRetryIfNetworkIsDown(Object... args) {
        xoneApp app = getApp();

        return app.getRuntimeObject("smsservice").Invoke("sendRetry", 0, args);
    }

    @ScriptAllowed
    public static Object sendSms(Object... args) {
        xoneApp app = getApp();

        return app.getRuntimeObject("smsservice").Invoke("send", 0, args);
    }

    @ScriptAllowed
    public static Object sendSmsRetryIfNetworkIsDown(Object... args) {
        xoneApp app = getApp();

        return app.getRuntimeObject("smsservice").Invoke("sendRetry", 0, args);
    }

    private static void _lambda$showConfirmationOverlay$4(Activity activity, CharSequence message,
                                                          int durationMillis, String animation) {
        showConfirmationOverlayInternal(activity, message, durationMillis, animation);
    }

    private static void showConfirmationOverlay(final Activity activity,
                                                final CharSequence message,
                                                final int durationMillis,
                                                final String animation)
    {
        // Views may only be touched on the main thread, so calls from other threads are posted
        // there.
        if (Utils.isMainThread()) {
            showConfirmationOverlayInternal(activity, message, durationMillis, animation);
        } else {
            UiThreadRunner.post(() -> _lambda$showConfirmationOverlay$4(activity, message, durationMillis, animation));
        }
    }

    public static void showConfirmationOverlayInternal(final Activity activity,
                                                       final CharSequence message,
                                                       final int durationMillis,
                                                       final String animation) {

        w1.d_2 overlay = new w1.d_2();
        overlay.g(toConfirmationOverlayAnimation(animation));
        overlay.e(durationMillis);
        overlay.f(message);
        overlay.i(activity);
    }

    @ScriptAllowed
    public static boolean sleep(Object... args) {
        try {
            Utils.checkArgsNotNull("Sleep", args);
            Utils.checkArgCount("Sleep", args, 1);

            float fSecs = NumberUtils.toFloat(args[0]);
            // Seconds become milliseconds, so 1.5 sleeps 1500 ms and 0.0004 truncates to 0 ms but
            // still returns true. Zero, negative or NaN input returns false without sleeping. The
            // calling thread is blocked for the whole delay.
            if (fSecs > 0.0f) {
                long lDelay = (long) (fSecs * 1000.0f);
                TimeUnit.MILLISECONDS.sleep(lDelay);
                return true;
            }
            return false;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static void startPhotoIntent(XoneBaseActivity activity, boolean bUseCameraActivity, int nSelected, int nStart, int nFirstLine, int nPakageSize, Object cbOnCancel, Object cbOnError, IXoneObject oDataObject) {
        File tmpDir = Utils.getTempDir(activity);
        // A random UUID in the name gives each capture its own file, so a new photo never
        // overwrites an earlier one that is still pending.
        File photoToUse = new File(tmpDir,"ph_" + UUID.randomUUID().toString() + ".jpg");

        // The target file, callbacks, data object and list position are stored on the activity
        // before launch so the result handler can pick them up when the camera returns.
        activity.setFile(photoToUse);
        activity.setOnCancelCallback(cbOnCancel);
        activity.setOnErrorCallback(cbOnError);
        activity.setPendingDataObject(oDataObject);
        activity.setSelectedIndex(nSelected);
        activity.setPageSize(nStart);
        activity.setLastPosition(nFirstLine);
        activity.setLastRow(nPakageSize);

        Uri oUri = Utils.getFileUri(getApp(), photoToUse);

        Intent photo_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(bUseCameraActivity)
            photo_intent.setClass(getApp(), CameraActivity.class);


        photo_intent.putExtra(MediaStore.EXTRA_OUTPUT, oUri);
        photo_intent.addFlags(0x1000000);

        // On these API levels the output URI is also attached as ClipData with read and write
        // grants so the camera app may write to it.
        if (android.os.Build.VERSION.SDK_INT <= 21) {
            ClipData clip = ClipData.newRawUri("", oUri);
            photo_intent.setClipData(clip);
            photo_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            photo_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        try {
            activity.startActivityForResult(photo_intent, 508);
        } catch (ActivityNotFoundException e) {
            throw new ActivityLaunchException(AppStrings.cameraNotFound);
        }
    }

    @ScriptAllowed
    public static int startSignature(Object... args) {
        Utils.checkArgsNotNull("StartSignature", args);
        // Argument layout: field name, max width, max height, then optional background file,
        // screen orientation and stroke color.
        Utils.checkArgRange("StartSignature", args, 3, 6);

        xoneApp app = xoneApp.getInstance();

        XoneBaseActivity activity = (XoneBaseActivity) app.getLastEditView();
        if (activity == null)
            throw new IllegalStateException("StartSignature" + "(): Error, lastEditView == null");

        String sFieldName = StringUtils.safeToString(args[0]);

        int fileMaxWidth = NumberUtils.toInt(args[1]);
        int fileMaxHeight = NumberUtils.toInt(args[2]);
        File imageBk = null;
        if (args.length >= 4) {
            String sBackground = StringUtils.safeToString(args[3]);
            // An empty background name means no background image. A name that resolves to no path
            // throws.
            if (!TextUtils.isEmpty(sBackground)) {
                String sPath = Utils.getExecutionFilePath(app.getSdCardPath(), app.getExecutionId(), sBackground);
                if (sPath == null)
                    throw new IllegalArgumentException("StartSignature" + "(): Empty file path");
                imageBk = new File(sPath);
            }
        }
        String screenOrientation = args.length >= 5 ? StringUtils.safeToString(args[4]) : null;
        String strokeColor = args.length >= 6 ? StringUtils.safeToString(args[5]) : null;

        IXoneObject oDataObject = activity.getDataObject();
        if (oDataObject == null)
            throw new IllegalStateException("StartSignature" + "(): Error, dataObject == null");
        // The target property must exist on the edit view's data object before the signature
        // screen opens.
        if (!oDataObject.FieldExists(sFieldName))
            throw new IllegalArgumentException("StartSignature(): Error, property " + sFieldName + " does not exist");

        // The property name is kept on the activity so the signature result can be written back to
        // it.
        activity.setPendingPropertyName(sFieldName);

        startSignIntent(activity, 120000L, fileMaxWidth, fileMaxHeight, imageBk,
                screenOrientation, strokeColor);

        return 0;
    }

    private static void startSignIntent(Activity activity, long interval, int fileMaxWidth, int fileMaxHeight,
                                        File imgbkFile, String orientation, String strokColor) {

        Intent intent = new Intent(activity, XoneSignActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("screen-orientation", orientation);
        intent.putExtra("interval", interval);
        intent.putExtra("file-maxwidth", fileMaxWidth);
        intent.putExtra("file-maxheight", fileMaxHeight);
        // The background extra is only set when a file was given. Orientation and stroke color are
        // passed even when null.
        if (imgbkFile != null)
            intent.putExtra("imgbk", imgbkFile.toString());
        intent.putExtra("stroke-color", strokColor);
        activity.startActivityForResult(intent, 505);
    }

    @ScriptAllowed
    public static boolean startScanner(Object... args) {
        try {
            Utils.checkArgsNotNull("StartScanner", args);
            Utils.checkArgRange("StartScanner", args, 1, 3);

            if (args[0] instanceof u0_2) {
                u0_2 objParams = (u0_2) args[0];
                String sMode = ScriptObjectUtils.getString(objParams, "mode", "manual");
                String sType = ScriptObjectUtils.getString(objParams, "type", "");
                Object cbOnCodeScanned = objParams.get("onCodeScanned");

                // On this one device model scanning goes through the broadcast receiver, and type
                // and the extra options are ignored.
                if (Build.MANUFACTURER.equals("SNOPOW") && Build.MODEL.equals("M9_LTE")) {
                    BarcodeScannerReceiver.startScan(sMode, cbOnCodeScanned);
                    return true;
                }

                String sCodeType = ScriptObjectUtils.getString(objParams, "codeType", "");
                boolean bScanRectangle = ScriptObjectUtils.getBoolean(objParams, "scanRectangle", true);
                boolean bConfirmPicture = ScriptObjectUtils.getBoolean(objParams, "confirmPicture", true);

                // The object form defaults to scanRectangle true and confirmPicture true. The
                // string form below fixes confirmPicture to false.
                JSONObject oExtraParams = new JSONObject();
                oExtraParams.put("codeType", sCodeType);
                oExtraParams.put("scanRectangle", bScanRectangle);
                oExtraParams.put("confirmPicture", bConfirmPicture);

                return getApp().startScannerWithProperties(sType, cbOnCodeScanned, oExtraParams);

            } else {
                String sMode = StringUtils.safeToString(args[0]);
                String sCallback = null;

                // In the string form the callback name is read only from the third argument.
                if (args.length >= 3)
                    sCallback = StringUtils.safeToString(args[2]);

                JSONObject oExtraParams = new JSONObject();
                oExtraParams.put("codeType", "");
                oExtraParams.put("scanRectangle", true);
                oExtraParams.put("confirmPicture", false);


                return getApp().startScanner(sMode, sCallback, oExtraParams);
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private static void _lambda$doStartCameraPermissionCheck$10(boolean bPhoto, XoneBaseActivity activity, boolean bUseCameraActivity, int nSelected, int nStart, int nFirstLine, int nPakageSize, Object cbOnCancel, Object cbOnError, IXoneObject oDataObject, boolean bForceNoFlash, int nVideoIndex, Set grantedPermissions) {
        if (bPhoto) {
            startPhotoIntent(activity, bUseCameraActivity, nSelected, nStart, nFirstLine,
                    nPakageSize, cbOnCancel, cbOnError, oDataObject);
        } else if (bForceNoFlash) {
            startVideoIntent(activity, bUseCameraActivity, cbOnCancel, cbOnError,
                    oDataObject, nVideoIndex, nSelected);
        }
    }

    private void _lambda$prompt$1(EditText input, DialogInterface dialog, int which) {
        sResultAux = input.getText().toString();
        if (TextUtils.isEmpty(sResultAux))
            sResultAux = "";
        dialog.dismiss();
    }

    private void _lambda$prompt$2(DialogInterface dialog, int which) {
        // This marker lets the caller tell a cancelled prompt apart from an accepted empty answer,
        // which is stored as "".
        sResultAux = "##CANCELLED##";
        dialog.dismiss();
    }

    private void _lambda$prompt$3(Activity activity, Object[] args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        EditText input = new EditText(activity);
        builder.setTitle("");
        String sMessage = StringUtils.safeToString(args[0]);
        // The answer field is pre-filled only when exactly two arguments are given.
        if (args.length == 2)
            input.setText(StringUtils.safeToString(args[1]));
        builder.setMessage(sMessage);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setMaxLines(1);
        input.setOnKeyListener((view, keyCode, event) -> _lambda$prompt$0(view, keyCode, event));
        builder.setView(input);
        builder.setPositiveButton(AppStrings.ok, (dialog, which) -> _lambda$prompt$1(input, dialog, which));
        builder.setNegativeButton(AppStrings.cancel, (dialog, which) -> _lambda$prompt$2(dialog, which));
        // The dialog cannot be dismissed by back or outside touch, so it only closes through OK or
        // Cancel and one of them always sets sResultAux.
        builder.setCancelable(false);
        builder.create().show();
    }

    private static void _lambda$showDatePicker$5(XoneBaseActivity activity, Object callback, IXoneObject oTarget, String sDialogPropName, DatePicker _picker, int sel_year, int sel_month, int sel_day) {
        // The picker can report after the activity has begun finishing. In that case the result is
        // dropped so nothing is written to a dying screen.
        if (activity.isActivityFinishing())
            return;

        try {
            if (callback != null) {

                AppContext oContext = (AppContext) activity.getApplicationContext();
                // DatePicker months run from zero, so the script callback gets the month plus one
                // (picker month 0 arrives as 1), while the Calendar path below keeps the
                // zero-based value that Calendar.MONTH expects.
                final Object[] args = new Object[]{sel_year, sel_month + 1, sel_day};
                new ScriptCallTask(oContext, oTarget, false, callback,
                        args).runSeriallyAsyncTask();

            } else {
                IXoneObject oDataObject = activity.getDataObject();
                // With no data object and no callback the chosen date is silently dropped.
                if (oDataObject == null)
                    return;

                // Only year, month and day are overwritten, so the stored Date keeps the current
                // time of day from Calendar.getInstance().
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, sel_year);
                calendar.set(Calendar.MONTH, sel_month);
                calendar.set(Calendar.DAY_OF_MONTH, sel_day);

                oDataObject.put(sDialogPropName, calendar.getTime());

                activity.refresh(sDialogPropName);

            }
        } catch (Exception e) {
            activity.handleError(e);
        }
    }

    private static void _lambda$showDatePicker$6(XoneBaseActivity activity, String sDialogPropName, DatePickerDialog.OnDateSetListener listener, int year, int month, int day, String _sText) {
        if (activity.isActivityFinishing())
            return;

        try {
            int id = 0;
            // Without a property name the theme id stays 0, which leaves the dialog on the default
            // theme.
            if (!TextUtils.isEmpty(sDialogPropName))
                id = DialogFactory.getThemeId(sDialogPropName);


            DatePickerDialog dialog = new DatePickerDialog(activity, id, listener, year, month, day);

            dialog.setTitle(_sText);
            dialog.show();
        } catch (Exception e) {
            activity.handleError(e);
        }
    }

    private static void _lambda$showTimePicker$7(XoneBaseActivity activity, Object callback, IXoneObject oTarget, String sDialogPropName, TimePicker _picker, int hour, int minute) {

        if (activity.isActivityFinishing())
            return;

        try {
            if (callback != null) {
                AppContext oContext = (AppContext) activity
                        .getApplicationContext();
                // The script callback receives the raw 24-hour hour and minute as given by the
                // picker.
                final Object[] args = new Object[]{hour, minute};
                new ScriptCallTask(oContext, oTarget, false, callback,
                        args).runSeriallyAsyncTask();
            } else {
                IXoneObject oDataObject = activity.getDataObject();
                if (oDataObject == null)
                    return;

                // Hour and minute are each padded on the left to two characters and joined with a
                // colon before being stored as text.
                String sValue = Utils.padLeft(String.valueOf(hour), 2) + ":"
                        + Utils.padLeft(String.valueOf(minute), 2);

                oDataObject.put(sDialogPropName, sValue);
                activity.refresh(sDialogPropName);
            }

        } catch (Exception e) {
            activity.handleError(e);
        }
    }

    private static void _lambda$showTimePicker$8(XoneBaseActivity activity, String sDialogPropName, TimePickerDialog.OnTimeSetListener listener, int hour, int minute, boolean is24HourView, String _sText) {

        if (activity.isActivityFinishing())
            return;

        try {
            int id = 0;
            if (!TextUtils.isEmpty(sDialogPropName))
                id = DialogFactory.getThemeId(sDialogPropName);


            TimePickerDialog dialog = new TimePickerDialog(activity, id, listener, hour, minute, is24HourView);
            dialog.setTitle(_sText);
            dialog.show();
        } catch (Exception e) {
            activity.handleError(e);
        }
    }

    private void _lambda$startGps$11(Object[] args, Set permission) {
        doInternalStartGps(args);
    }
}
