package com.pelvera.android.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import androidx.annotation.Keep;
import activitysupport.ScreenController;
import activitysupport.XoneActivityHost;
import automation.AutoMode;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;
import counter.BrowserTabIntent;
import exceptions.XoneException;
import helpers.NumberUtils;
import helpers.StringUtils;
import lombok.SneakyThrows;
import printing.IRemotePrintService;
import app.script.ScriptObjectUtils;
import sound.SoundBuilder;
import app.speech.SpeechRecognizerManager;
import threading.UiThreadRunner;
import timers.InactivityTimerTask;
import app.voice.SpeechListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.mozilla.javascript.u0_2;

import xone.runtime.core.XoneDataObject;

@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject {
    /**
     * Hands the prompt answer from the UI thread to the script thread waiting in prompt(). Null
     * means no answer yet, so the dialog must store a non-null value, even when cancelled, or the
     * wait never ends.
     */
    String sResultAux = null;
    /**
     * Shared by every print and feed-mode method.
     */
    IRemotePrintService remotePrintService;

    @ScriptAllowed
    public boolean openReplicaConsole() {
        // Returns false without a main entry. The app name goes to the console as the "appname"
        // extra.
        xoneApp m_app = xoneApp.getInstance();
        XoneActivityHost activity =  m_app.getMainEntry();
        if (activity == null) {
            return false;
        }

        String app = m_app.getAppName();

        Intent intentReplicaConsole = new Intent((Context) activity, ReplicaConsoleActivity.class);

        intentReplicaConsole.setAction(Intent.ACTION_MAIN);
        intentReplicaConsole.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentReplicaConsole.putExtra("appname", app);
        activity.startActivity(intentReplicaConsole);

        return true;
    }

    @ScriptAllowed
    public int openUrl(Object... args){
        Utils.checkNotNullArguments("OpenUrl", args);
        Utils.checkArgumentsRange("OpenUrl", args, 1, 2);
        String sUrl = Utils.getStringArgument(args, 0, "");
        boolean bInternal = Utils.getBooleanArgument(args, 1, false);
        // An empty URL returns -1. A missing activity or unresolvable URL throws instead.
        if(TextUtils.isEmpty(sUrl))
            return -1;

        // Trimmed first so leading spaces cannot hide the scheme from the checks below.
        sUrl = sUrl.trim();
        // Normalize the case of the scheme
        if (StringUtils.startsWithIgnoreCase(sUrl, "https"))
            sUrl = StringUtils.replaceIgnoreCase(sUrl, "https", "https");
        else if (StringUtils.startsWithIgnoreCase(sUrl, "http"))
            sUrl = StringUtils.replaceIgnoreCase(sUrl, "http", "http");

        // Checked on a Locale.US lower-cased copy, so ".GLTF" matches too and the result does not
        // depend on the device locale. glTF URLs go to the scene viewer before the activity
        // lookup, so they do not need a main entry.
        if (sUrl.toLowerCase(Locale.US).endsWith(".gltf")) {
            launchSceneViewerIntent(sUrl);
            return 0;
        }

        Context activity = getApp().getMainEntry();
        if(activity == null)
            throw new NullPointerException("OpenUrl(): Cannot find activity");

        Uri webpage = Uri.parse(sUrl);

        // The in-app browser tab path skips the resolveActivity check used for external apps.
        if(bInternal){
            BrowserTabIntent.Builder intentBuilder = new BrowserTabIntent.Builder();
            intentBuilder.build().launchUrl(activity, webpage);

            return 0;
        }

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(webpage);
        // Checking for a handler first replaces the platform's ActivityNotFoundException with a
        // message naming the URL.
        if (intent.resolveActivity(getPackageManager()) == null) {
            throw new IllegalArgumentException("OpenUrl(): No application or component found to handle url " + sUrl + "\nVerify that a compatible app is installed on this device.");
        }

        activity.startActivity(intent);
        return 0;
    }

    @ScriptAllowed
    public int pickFile(Object... args) {
        // Throws XoneException -92119 when no activity is current.
        ScreenController activity = (ScreenController) xoneApp.getInstance().getCurrentActivity();
        if (activity == null)
            throw new XoneException(-92119, "Activity not found.");

        return activity.pickFile(args);
    }

    @ScriptAllowed
    public boolean playSound(Object... args){
        Utils.checkNotNullArguments("PlaySound", args);
        Utils.checkArgumentsRange("PlaySound", args, 1, 3);

        SoundBuilder soundBuilder = new SoundBuilder();

        // A script object carries every option by name. Otherwise args are a file path, an
        // optional repeat count and an optional continue-playing flag.
        if(args[0] instanceof u0_2){
            u0_2 jsSoundParams = (u0_2) args[0];

            soundBuilder.setSound(ScriptObjectUtils.getString(jsSoundParams, "sound", ""));
            soundBuilder.setVibrate(ScriptObjectUtils.getString(jsSoundParams, "vibrate", ""));
            soundBuilder.setRepeatCount(ScriptObjectUtils.getInt(jsSoundParams, "repeatCount", 0));
            soundBuilder.setContinuePlaying(ScriptObjectUtils.getBoolean(jsSoundParams, "continuePlaying", false));
            soundBuilder.setSoundType(ScriptObjectUtils.getString(jsSoundParams, "soundType", "undefined"));
            soundBuilder.setOutput(ScriptObjectUtils.getString(jsSoundParams, "output", "undefined"));
        }
        else {
            String fileToPlay = StringUtils.safeToString(args[0]);
            if (TextUtils.isEmpty(fileToPlay))
                throw new IllegalArgumentException("PlaySound(): Empty file parameter");

            // The path is resolved against the app name and execution path. It must exist and be a
            // regular file, not a directory.
            File fFileToPlay = Utils.resolveFile(getApp().getAppName(), getApp().getExecutionPath(), fileToPlay);
            if (!fFileToPlay.exists())
                throw new IllegalArgumentException("PlaySound(): File " + fFileToPlay.getAbsolutePath() + " does not exist");
            if (!fFileToPlay.isFile())
                throw new IllegalArgumentException("PlaySound(): Path " + fFileToPlay.getAbsolutePath() + " is not a file");

            soundBuilder.setFile(fFileToPlay);

            if (args.length > 1)
                soundBuilder.setRepeatCount(NumberUtils.toInt(args[1]));

            if (args.length > 2) {
                String playAsync = StringUtils.safeToString(args[2]);
                // An unparseable flag falls back to false.
                soundBuilder.setContinuePlaying(StringUtils.parseBoolean(playAsync, false));
            }
        }
        return doInternalPlaySoundAndVibrate(soundBuilder);
    }

    @ScriptAllowed
    public boolean playSoundAndVibrate(Object... args) {
        Utils.debugLog("XOneAndroidFramework", "Invoking XoneGlobalUI.playSoundAndVibrate()");

        Utils.checkNotNullArguments("PlaySoundAndVibrate", args);
        Utils.checkArgumentsRange("PlaySoundAndVibrate", args, 1, 4);

        SoundBuilder soundBuilder = new SoundBuilder();

        // A single argument is cast to a script object. Otherwise the order is sound, vibrate,
        // loop count and an optional continue-playing flag.
        if(args.length == 1){
            u0_2 jsSoundParams = (u0_2) args[0];

            soundBuilder.setSound(ScriptObjectUtils.getString(jsSoundParams, "sound", ""));
            soundBuilder.setVibrate(ScriptObjectUtils.getString(jsSoundParams, "vibrate", ""));
            soundBuilder.setRepeatCount(ScriptObjectUtils.getInt(jsSoundParams, "repeatCount", 0));
            soundBuilder.setContinuePlaying(ScriptObjectUtils.getBoolean(jsSoundParams, "continuePlaying", false));
            soundBuilder.setSoundType(ScriptObjectUtils.getString(jsSoundParams, "soundType", "undefined"));
            soundBuilder.setOutput(ScriptObjectUtils.getString(jsSoundParams, "output", "undefined"));
        }
        else{
            String sSound = StringUtils.toStringOrDefault(args[0], "");
            String sVibrate = StringUtils.toStringOrDefault(args[1], "");
            int nLoopCount = NumberUtils.toIntOrDefault(args[2], 0);
            soundBuilder.setSound(sSound);
            soundBuilder.setVibrate(sVibrate);
            soundBuilder.setRepeatCount(nLoopCount);

            if (args.length > 3)
                soundBuilder.setContinuePlaying(StringUtils.parseBoolean(StringUtils.safeToString(args[3]), false));
        }

        boolean bRet = doInternalPlaySoundAndVibrate(soundBuilder);

        Utils.debugLog("XOneAndroidFramework", "Finished invoking XoneGlobalUI.playSoundAndVibrate()");

        return bRet;
    }

    /**
     * Kept only as an alias; it forwards unchanged to setPlaySoundVolume.
     */
    @Deprecated
    @ScriptAllowed
    public boolean playSoundVolumen(Object... args) {
        return setPlaySoundVolume(args);
    }


    @ScriptAllowed
    public int print(Object... args){
        Utils.checkNotNullArguments("Print", args);
        Utils.checkArgumentsCount("Print", args, 1);

        // Every print entry point runs these two calls before touching remotePrintService; keep
        // that order in new print methods.
        isPrinterServerInstalled();
        isPrinterServerBinded();

        String sPrint = StringUtils.safeToString(args[0]);
        // Any failure from the print service is logged and reported as -1, and success as 0, so
        // scripts never see the exception.
        try {
            remotePrintService.print(sPrint);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @ScriptAllowed
    public int printBIDI(Object... args) {
        Utils.checkNotNullArguments("PrintBIDI", args);
        Utils.checkArgumentsCount("PrintBIDI", args, 3);

        isPrinterServerInstalled();
        isPrinterServerBinded();

        int nTypeOfLanguageToPrint = NumberUtils.toInt(args[0]);
        String sPrint = StringUtils.safeToString(args[1]);
        String sControlCode = StringUtils.safeToString(args[2]);
        try {
            remotePrintService.printBIDI(nTypeOfLanguageToPrint, sPrint, sControlCode);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @ScriptAllowed
    public int printBarcode(Object... args){
        Utils.checkNotNullArguments("PrintBarcode", args);
        Utils.checkArgumentsCount("PrintBarcode", args, 4);
        isPrinterServerInstalled();
        isPrinterServerBinded();

        String sPrint = StringUtils.safeToString(args[0]);
        String sEncoding = StringUtils.safeToString(args[1]);
        // A non-numeric width or height becomes -1.
        int sWidth = NumberUtils.toIntOrDefault(args[2], -1);
        int sHeight = NumberUtils.toIntOrDefault(args[3], -1);
        try {
            remotePrintService.printBarcode(sPrint, sEncoding, sWidth, sHeight);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @ScriptAllowed
    public int printCommand(Object... args){
        Utils.checkNotNullArguments("PrintCommand", args);
        Utils.checkArgumentsCount("PrintCommand", args, 1);
        isPrinterServerInstalled();
        isPrinterServerBinded();

        String sCommand = StringUtils.safeToString(args[0]);
        try {
            remotePrintService.printCommand(sCommand);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @ScriptAllowed
    @SneakyThrows
    public int printImage(Object... args) {
        Utils.checkNotNullArguments("PrintImage", args);
        Utils.checkArgumentsCount("PrintImage", args, 5);
        isPrinterServerInstalled();
        isPrinterServerBinded();

        xoneApp m_app = xoneApp.getInstance();

        String sImage = StringUtils.safeToString(args[0]);
        sImage = Utils.resolveFilePath(m_app, m_app.getAppName(), m_app.getExecutionPath(), sImage, false, 1);

        // With @SneakyThrows this checked exception reaches the script without being declared.
        if (TextUtils.isEmpty(sImage))
            throw new FileNotFoundException("PrintImage(): File not found.");

        // Remote images are downloaded to a temporary local file first
        if (sImage.startsWith("http://")) {
            File file = Utils.resolveNewFile(m_app.getAppName(), m_app.getExecutionPath(), (new Random().nextInt()) + "_TEMP", false);
            Utils.downloadFile(sImage, file.getAbsolutePath());
            if (file.exists())
                sImage = file.getAbsolutePath();
        }
        int sWidth;
        int sHeight;
        String sAlign;
        int sQuality = 0;
        // If any value fails to parse, width and height become 300 and align "center". Quality is
        // parsed last, so it stays 0 on any failure.
        try {
            sWidth = NumberUtils.toInt(args[1]);
            sHeight = NumberUtils.toInt(args[2]);
            sAlign = StringUtils.safeToString(args[3]);
            sQuality = NumberUtils.toInt(args[4]);
        } catch (Exception e) {
            sWidth = 300;
            sHeight = 300;
            sAlign = "center";
        }
        try {
            remotePrintService.printImage(sImage, sWidth, sHeight, sAlign, sQuality);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @ScriptAllowed
    public int printLine(Object... args) {
        Utils.checkNotNullArguments("PrintLine", args);
        Utils.checkArgumentsCount("PrintLine", args, 1);
        isPrinterServerInstalled();
        isPrinterServerBinded();

        String sPrint = StringUtils.safeToString(args[0]);
        try {
            remotePrintService.printLine(sPrint);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @ScriptAllowed
    public int printPDF(Object... args) {
        Utils.checkNotNullArguments("PrintPDF", args);
        Utils.checkArgumentsCount("PrintPDF", args, 1);
        isPrinterServerInstalled();
        isPrinterServerBinded();

        xoneApp m_app = xoneApp.getInstance();
        try {
            String sPDF = StringUtils.safeToString(args[0]);
            String file = Utils.resolveFilePath(m_app, m_app.getAppName(), m_app.getExecutionPath(), sPDF, false, 1);
            remotePrintService.printPDF(file);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @ScriptAllowed
    @SneakyThrows
    public String prompt(Object... args){
        Utils.checkNotNullArguments("prompt", args);
        Utils.checkArgumentsRange("prompt", args, 1, 2);
        Activity activity = getApp().getCurrentActivity();
        if(activity == null)
            return null;

        // Cleared before the dialog is posted so that the wait below ends only on this call's
        // answer, not on a value left from an earlier prompt.
        sResultAux = null;
        activity.runOnUiThread(() -> showPromptDialog(activity, args));

        // Wait until the dialog stores its result
        while (sResultAux == null) {
            Thread.sleep(100);
        }
        // The "##CANCELLED##" marker from the dialog is returned as null, the same as when there
        // is no activity. An empty string is returned as is. The field is reset on both paths so
        // the next prompt starts from null.
        if (!TextUtils.isEmpty(sResultAux) && sResultAux.compareTo("##CANCELLED##") == 0) {
            sResultAux = null;
            return null;
        } else {
            String sTemp = sResultAux;
            sResultAux = null;
            return sTemp;
        }
    }

    @ScriptAllowed
    public int quitApp(){
        // Uses the foreground activity, not the current one, and returns -1 when none is shown.
        Activity activity = getApp().getForegroundActivity();

        if (activity == null) {
            return -1;
        }

        // Sends the whole task to the background without finishing any activity.
        activity.moveTaskToBack(true);

        return 0;
    }

    @ScriptAllowed
    public int recognizeSpeech(Object... args) {
        Utils.checkNotNullArguments("RecognizeSpeech", args);
        Utils.checkArgumentsRange("RecognizeSpeech", args, 1, 2);
        if(args[0] == null)
            throw new IllegalArgumentException("RecognizeSpeech(): Empty first parameter");

        // A data object binds the recognised text to the named property with no silence timeout. A
        // script object supplies callbacks instead. Any other type throws.
        if(args[0] instanceof IXoneObject) {
            XoneDataObject xdo = (XoneDataObject) args[0];
            String sTargetProperty = StringUtils.toStringOrDefault(args[1], null);
            if(TextUtils.isEmpty(sTargetProperty))
                throw new IllegalArgumentException("RecognizeSpeech(): Empty target property parameter");

            ScreenController activity = (ScreenController) getApp().getCurrentActivity();
            if(activity == null)
                throw new NullPointerException("RecognizeSpeech(): No edit view is visible");

            SpeechListener speechListener = new SpeechListener(activity, xdo, sTargetProperty, 0L);

            SpeechRecognizerManager recognizerManager = SpeechRecognizerManager.getInstance();
            recognizerManager.setListener(speechListener);

            return 0;
        }
        if (args[0] instanceof u0_2) {
            u0_2 param = (u0_2) args[0];
            String language = ScriptObjectUtils.getString(param, "language", "");
            long timeoutAfterSilence = ScriptObjectUtils.getLong(param, "timeoutAfterSilence", 0);

            // RecognitionListener callbacks
            Object onRecognize = ScriptObjectUtils.getObject(param, "onRecognize", null);
            Object onError = ScriptObjectUtils.getObject(param, "onError", null);
            Object onReadyForSpeech = ScriptObjectUtils.getObject(param, "onReadyForSpeech",null);
            Object onBeginningOfSpeech = ScriptObjectUtils.getObject(param, "onBeginningOfSpeech", null);
            Object onRmsChanged = ScriptObjectUtils.getObject(param, "onRmsChanged", null);
            Object onBufferReceived = ScriptObjectUtils.getObject(param, "onBufferReceived", null);
            Object onEndOfSpeech = ScriptObjectUtils.getObject(param, "onEndOfSpeech", null);
            Object onPartialResults = ScriptObjectUtils.getObject(param, "onPartialResults", null);
            Object onEvent = ScriptObjectUtils.getObject(param, "onEvent", null);
            
            // Only onRecognize and onError are required; the other callbacks may be left out.
            if (null == onRecognize) {
                throw new NullPointerException("RecognizeSpeech(): Empty onRecognize callback");
            }
            
            if (null == onError) {
                throw new NullPointerException("RecognizeSpeech(): Empty onError callback");
            }

            ScreenController activity = (ScreenController) getApp().getCurrentActivity();
            
            if (null == activity) {
                throw new NullPointerException("RecognizeSpeech(): No edit view is visible");
            }
            
            SpeechListener speechListener = new SpeechListener(activity, 
                                                              this.getSelfObject(), language, timeoutAfterSilence, 
                                                              onRecognize, onError, 
                                                              onReadyForSpeech, onBeginningOfSpeech, 
                                                              onRmsChanged, onBufferReceived, 
                                                              onEndOfSpeech, onPartialResults, 
                                                              onEvent);
            SpeechRecognizerManager recognizerManager = SpeechRecognizerManager.getInstance();
            recognizerManager.setListener(speechListener);           

            return 0;
        } else {
            throw new IllegalArgumentException(("RecognizeSpeech(): Unknown parameter of type " + args[0].getClass().getSimpleName()));
        }
    }

    @ScriptAllowed
    public boolean refresh(Object... args){
        xoneApp app = xoneApp.getInstance();
        // In full automatic mode there is no screen to refresh, so this succeeds at once.
        if(app.getAutoMode() == AutoMode.FullAuto)
            return true;

        ScreenController activity = (ScreenController)app.getCurrentActivity();
        if(activity == null){
            Utils.debugLog("XOneAndroidFramework", "XoneGlobalUI refresh(): Cannot refresh properties, no activity was found");
            return false;
        }
        // LinkedHashSet keeps the given order and drops repeated names.
        Set<String> hsSelectedPermissions = new LinkedHashSet();

        if(args != null && args.length > 0) {
            // A single argument holds a comma separated list
            if(args.length == 1){
                // For example "a,b" yields two names, each passed through cleanScriptStringValue.
                String[] permissions = StringUtils.safeToString(args[0]).split(",");
                for(String permission: permissions){
                    permission = cleanScriptStringValue(permission);
                    hsSelectedPermissions.add(permission);
                }
            }
            else
                for(Object arg: args){
                    String permission = StringUtils.safeToString(arg);
                    permission = cleanScriptStringValue(permission);
                    hsSelectedPermissions.add(permission);
                }

        }
        // With no arguments an empty set is passed; refreshAll passes null in that case.
        activity.setInteractive(true);
        activity.setPermissions(hsSelectedPermissions);
        return true;
    }

    @ScriptAllowed
    public boolean refreshAll(Object... args){
        ScreenController activity = (ScreenController)xoneApp.getInstance().getCurrentActivity();
        if(activity == null){
            Utils.debugLog("XOneAndroidFramework", "XoneGlobalUI refreshAll(): Cannot refresh properties, no activity was found");
            return false;
        }
        // With no arguments the permission set is cleared to null and false is returned.
        if(args == null || args.length == 0) {
            activity.setPermissions(null);
            return false;
        }

        Set<String> hsSelectedPermissions = new LinkedHashSet();
        if(args.length == 1) {
            String[] permissions = StringUtils.safeToString(args[0]).split(",");
            for(String permission: permissions){
                permission = cleanScriptStringValue(permission);
                hsSelectedPermissions.add(permission);
            }
        }
        else
            for(Object permission: args) {
                permission = cleanScriptStringValue(StringUtils.safeToString(permission) );
                hsSelectedPermissions.add((String) permission);
            }

        activity.setInteractive(true);
        activity.setPermissions(hsSelectedPermissions);
        return true;
    }

    @ScriptAllowed
    public int refreshContentRow(Object... args){
        XoneBaseActivity activity = (XoneBaseActivity)xoneApp.getInstance().getCurrentActivity();
        if(activity == null)
            throw new NullPointerException("RefreshContentRow(): Cannot find activity");

        return activity.refreshContentRow(args);
    }

    @ScriptAllowed
    public int refreshContentSelectedRow(Object... args){
        XoneBaseActivity activity = (XoneBaseActivity)xoneApp.getInstance().getCurrentActivity();
        if(activity == null)
            throw new NullPointerException("RefreshContentSelectedRow(): Cannot find activity");

        return activity.refreshContentSelectedRow(args);
    }

    @ScriptAllowed
    public int refreshValue(Object... args) {
        XoneBaseActivity activity = (XoneBaseActivity)xoneApp.getInstance().getCurrentActivity();
        if(activity == null)
            return -1;

        return activity.refreshValue(args);
    }

    @ScriptAllowed
    public int relayout(){
        ScreenController activity = (XoneBaseActivity)xoneApp.getInstance().getCurrentActivity();
        if(activity == null)
            return -1;

        activity.relayout();
        return 0;
    }

    @ScriptAllowed
    public Object removeInactivityTimer(){
        // Always returns null.
        UiThreadRunner.cancelInactivityTimer();
        return null;
    }

    @ScriptAllowed
    public boolean requestAppReview(Object... args) {
        Activity activity = getApp().getCurrentActivity();
        // Returns true even when the current activity cannot request a review.
        if (activity instanceof XoneBaseActivity)
            ((XoneBaseActivity) activity).requestAppReview(args);

        return true;
    }

    @ScriptAllowed
    public boolean restartApp(){
        xoneApp app = getApp();
        mainEntry activity = app.getMainEntry();
        if (activity == null) {
            return false;
        }

        // The main entry is marked as loading before the relaunch is scheduled.
        activity.setLoading(true);

        Intent intent = new Intent(app, mainEntry.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code with FLAG_CANCEL_CURRENT makes each call replace the previous
        // pending relaunch instead of adding a second one.
        int iPendingId = 450224;
        PendingIntent pendingIntent = PendingIntent.getActivity(app, iPendingId, intent, Utils.getPendingIntentFlags(true, PendingIntent.FLAG_CANCEL_CURRENT));

        // Relaunch the app three seconds from now
        getAlarmManager().set(AlarmManager.RTC, System.currentTimeMillis() + (3 * 1000), pendingIntent);

        return true;
    }

    @ScriptAllowed
    @SuppressLint("MissingPermission")
    public boolean returnToForeground() {
        ActivityManager am = getActivityManager();
        Activity activity = getApp().getMainEntry();
        if (activity == null)
            return false;

        am.moveTaskToFront(activity.getTaskId(), 0);

        return true;
    }

    @ScriptAllowed
    public int returnToMainMenu(){
        // Always returns 0.
        xoneApp.broadcastFinishActivities(true, true);
        return 0;
    }

    @ScriptAllowed
    public int setFeedMode(Object... args){
        Utils.checkNotNullArguments("SetFeedMode", args);
        Utils.checkArgumentsCount("SetFeedMode", args, 1);
        isPrinterServerInstalled();
        isPrinterServerBinded();

        String mode = StringUtils.safeToString(args[0]);
        try {
            remotePrintService.setFeedMode(mode);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @ScriptAllowed
    public void setFontFactor(Object... args){
        Utils.checkArgumentsCount("SetFontFactor", args, 1);
        Float factor = NumberUtils.toFloatOrDefault(args[0], null);
        // A value that does not parse as a number becomes null and is rejected.
        if(factor == null)
            throw new IllegalArgumentException("SetFontFactor(): Empty font factor argument");

        xoneApp.getInstance().setTextSize(factor);
    }

    @ScriptAllowed
    public Object setInactivityTimer(Object... args){
        Utils.checkNotNullArguments("SetInactivityTimer", args);
        Utils.checkArgumentsCount("SetInactivityTimer", args, 1);
        u0_2 settings = (u0_2) args[0];
        long timeout = ScriptObjectUtils.getLong(settings, "timeout", 0);
        Object callback = ScriptObjectUtils.getObject(settings, "callback", null);

        // The timeout is in milliseconds and must be greater than zero; zero is rejected too.
        if(timeout <= 0)
            throw new IllegalArgumentException("SetInactivityTimer(): Timeout argument cannot be lower than zero");

        if(callback == null)
            throw new IllegalArgumentException("SetInactivityTimer(): Callback argument cannot be empty");

        // Any running inactivity timer is cancelled first, so at most one is scheduled from here.
        UiThreadRunner.cancelInactivityTimer();
        ScheduledExecutorService scheduledExecutorService = UiThreadRunner.getScheduledExecutor();
        xoneApp app = xoneApp.getInstance();
        app.setStopping(true);
        // Records the current time alongside the new timer.
        app.setCalendar(Calendar.getInstance());
        scheduledExecutorService.schedule(new InactivityTimerTask(scheduledExecutorService, callback, timeout), timeout, TimeUnit.MILLISECONDS);
        return null;
    }

}
