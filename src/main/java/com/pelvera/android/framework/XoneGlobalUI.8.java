package com.pelvera.android.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;
import app.messagebox.MessageBoxFragment;
import app.script.ScriptObjectUtils;
import activitysupport.ScreenController;
import notifications.CacheRegistry;
import notifications.NotificationButton;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import conversion.NumberUtils;
import conversion.StringUtils;
import helpers.ExceptionWrapper;
import helpers.FileUtils;
import helpers.ReflectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.mozilla.javascript.a0_2;
import org.mozilla.javascript.u0_2;

import xone.runtime.core.XoneDataObject;

/**
 * Script-facing UI calls. Most validate their argument count, return 0 on success, and return -1
 * when there is no current activity to act on.
 */
@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject {
    /**
     * Holds the last message-box answer; -1 means no answer yet. signDataObject polls it from
     * another call, and only the value 1 counts as a confirmation there.
     */
    private int nResponseButton;
    private CharSequence sResponseText;
    /**
     * Keeps the signing wait loop running; clearing it ends the wait even when no button has been
     * stored.
     */
    private boolean bIsExecuting;

    @ScriptAllowed
    @SuppressLint("ApplySharedPref")
    public int setLanguage(final Object... value) {
        Utils.checkNotNull("SetLanguage", value);
        Utils.checkParamsCount("SetLanguage", value, 1);

        // Lower-cased with Locale.US so the result does not depend on the current default locale,
        // which is about to change.
        final String language = StringUtils.asString(value[0]).toLowerCase(Locale.US);
        if (language.compareTo("") != 0) {
            final Locale locale = new Locale(language);
            Locale.setDefault(locale);

            final Configuration configSO =
                    xoneApp.getInstance().getResources().getConfiguration();
            // Changing the default locale alone does not reload resources. The resource
            // configuration has to be updated as well.
            configSO.locale = locale;
            xoneApp.getInstance().getResources().updateConfiguration(configSO, null);
        }

        final SharedPreferences prefs =
                xoneApp
                        .getInstance()
                        .getSharedPreferences(xoneApp.getInstance().getAppName(),
                                Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefair = prefs.edit();
        prefair.putString("XOneAppLanguage", language);
        // commit() writes synchronously, so the language is on disk before the restart below
        // begins; apply() could still be pending.
        prefair.commit();

        final String packageName = xoneApp.getInstance().getPackageName();
        final PackageManager portalFinder = getPackageManager();
        final Intent restartIntent =
                portalFinder.getLaunchIntentForPackage(packageName);
        // When this throws, the preference is already saved and the default locale already
        // changed; only the restart is skipped.
        if (restartIntent == null)
            throw new NullPointerException("SetLanguage" +
                    "(): Cannot find launch intent");

        // The launch intent is redirected to mainEntry, and FLAG_ACTIVITY_CLEAR_TOP finishes any
        // activities above it if it is already in the task.
        restartIntent.setClass(xoneApp.getInstance(), mainEntry.class);
        restartIntent
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        xoneApp.getInstance().startActivity(restartIntent);

        return 0;
    }

    @ScriptAllowed
    public int setMaxWaitDialog(final Object... value) {
        Utils.checkNotNull("SetMaxWaitDialog", value);
        Utils.checkParamsCount("SetMaxWaitDialog", value, 1);

        final int nMaxValue = NumberUtils.asInt(value[0]);
        final xoneApp activity =
                xoneApp.getInstance();
        final ScreenController frame =
                (ScreenController) activity.getCurrentActivity();
        if (null == frame)
            return -1;

        // The message is queued on the screen's handler, so this returns before the wait dialog's
        // maximum changes. The cast above throws ClassCastException if the current activity is not
        // a ScreenController.
        final Message msg = frame.getHandler().obtainMessage();
        msg.what = 1015;
        final Bundle odata = new Bundle();
        odata.putInt("max", nMaxValue);
        msg.setData(odata);
        frame.getHandler().sendMessage(msg);

        return 0;
    }

    public void setMessageBoxButtonClick(final int nButton) {
        this.nResponseButton = nButton;
    }

    public void setMessageBoxResponseButton(final int value) {
        this.nResponseButton = value;
    }

    @ScriptAllowed
    public int setMessageBoxResult(final Object... value) {
        Utils.checkNotNull("SetMessageBoxResult", value);
        Utils.checkParamsCount("SetMessageBoxResult", value, 1);

        // A value that is not a number counts as button 0.
        final int nResult = NumberUtils.asIntOrDefault(value[0], 0);
        FragmentActivity activity =
                xoneApp.getInstance().getCurrentActivity();
        if (null == activity)
            return -1;

        // The dialog is looked up by the tag "fragment_custom_dialog"; -1 is returned when no
        // activity or no such dialog exists.
        final androidx.fragment.app.d_2 f = (MessageBoxFragment) activity
                .getSupportFragmentManager().findFragmentByTag("fragment_custom_dialog");
        if (null == f)
            return -1;

        f.M1();
        setMessageBoxButtonClick(nResult);
        return 0;
    }

    public void setMessageBoxText(final CharSequence value) {
        this.sResponseText = value;
    }

    @ScriptAllowed
    public int setNotificationLed(final Object... value) {
        Utils.checkNotNull("SetNotificationLed", value);
        Utils.checkParamsCount("SetNotificationLed", value, 3);

        String sColor = StringUtils.asString(value[0]);
        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a color name and throws
        // IllegalArgumentException otherwise. Nothing is stored unless the color and both
        // durations are valid.
        final int nColor = Color.parseColor(sColor);

        final int nLedOnMilliseconds = NumberUtils.asInt(value[1]);
        final int nLedOffMilliseconds = NumberUtils.asInt(value[2]);

        // Both LED times must be positive milliseconds.
        if (nLedOnMilliseconds <= 0)
            throw new IllegalArgumentException("SetNotificationLed" +
                    "(): nLedOnMilliseconds <= 0");

        if (nLedOffMilliseconds <= 0)
            throw new IllegalArgumentException("SetNotificationLed" +
                    "(): nLedOffMilliseconds <= 0");

        final CacheRegistry cr = CacheRegistry.getInstance();
        cr.setLedColor(nColor);
        cr.setLedOnMilliseconds(nLedOnMilliseconds);
        cr.setLedOffMilliseconds(nLedOffMilliseconds);

        return 0;
    }

    @ScriptAllowed
    public boolean setPlaySoundVolume(final Object... value) {
        Utils.checkNotNull("SetPlaySoundVolume", value);
        Utils.checkParamsCount("SetPlaySoundVolume", value, 1);

        final int nLevel = NumberUtils.asInt(value[0]);

        final AudioManager audioManager = getAudioManager();
        // The level is capped at the stream maximum; for example, 20 with a maximum of 15 sets 15.
        // FLAG_SHOW_UI shows the system volume slider.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                Math.min(nLevel,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                AudioManager.FLAG_SHOW_UI);

        return true;
    }

    @ScriptAllowed
    public void setScaleFontSize(final Object... value) {
        Utils.checkParamsCount("SetScaleFontSize", value, 1);

        final Boolean bValue =
                StringUtils.parseBoolean(StringUtils
                        .asStringOrDefault(value[0], null), null);

        // Input that is missing or not a boolean parses to null and is rejected rather than
        // treated as false.
        if (null == bValue) {
            throw new IllegalArgumentException("SetScaleFontSize" +
                    "(): Empty scale fontsize argument");
        }

        xoneApp.getInstance().setLogoutRequested(bValue);
    }

    @ScriptAllowed
    public int setSelection(final Object... value) {
        final XoneBaseActivity activity =
                (XoneBaseActivity) xoneApp
                        .getInstance().getCurrentActivity();
        if (null == activity)
            return -1;
        return (activity.setSelection(value));
    }

    @ScriptAllowed
    public int setWaitDialogText(final Object... value) {
        final XoneBaseActivity activity =
                (XoneBaseActivity) xoneApp
                        .getInstance().getCurrentActivity();
        if (null == activity)
            return -1;
        activity.setWaitDialogText(value);
        return 0;
    }

    @ScriptAllowed
    public int shareData(final Object... value) {
        Utils.checkNotNull("ShareData", value);
        Utils.checkParamsCount("ShareData", value, 3);

        final String sValue = StringUtils.asString(value[0]);
        final String sData = StringUtils.asString(value[1]);
        final String sImageOperation = StringUtils.asString(value[2]);

        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, sValue);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sData);

        final xoneApp app = getApp();
        // isEmpty covers null and "", and trim covers whitespace-only input; all three send plain
        // text.
        if (TextUtils.isEmpty(sImageOperation) ||
                sImageOperation.trim().isEmpty())
            sendIntent.setType("text/plain");
        else {
            sendIntent.setType("image/*");
            final File fImageFile =
                    Utils.getFile(app.getAppName(), app.getAppPath(), sImageOperation, false);
            if (fImageFile.exists()) {
                final Uri res = Utils.getUriForFile(app, fImageFile);
                sendIntent.putExtra(Intent.EXTRA_STREAM, res);
            }
        }

        final String appName =
                getApp().getString(ResStrings.shareTitle);
        // Falls back from the foreground activity to the current one and then to the main entry.
        // Starting from an Activity means no FLAG_ACTIVITY_NEW_TASK is needed.
        Activity activity = app.getForegroundActivity();
        if (null == activity)
            activity = app.getCurrentActivity();
        if (null == activity)
            activity = app.getMainEntry();
        if (null == activity)
            throw new NullPointerException("ShareData" +
                    "(): Cannot find activity");

        // createChooser shows the picker every time, even when the user has set a default share
        // target.
        activity.startActivity(Intent.createChooser(sendIntent, appName));
        return 0;
    }

    @Deprecated
    @ScriptAllowed
    public int sharedData(final Object... value) {
        return shareData(value);
    }

    @ScriptAllowed
    public int showConsoleReplica() {
        mainEntry activity = xoneApp.getInstance().getMainEntry();
        if (null == activity)
            return -1;
        activity.openReplicaConsole();
        return 0;
    }

    @ScriptAllowed
    public void showDatePicker(Object... value) {
        Utils.checkNotNull("ShowDatePicker", value);
        Utils.checkParamsCount("ShowDatePicker", value, 1);

        u0_2 eventData = (u0_2) value[0];
        String strTargetProperty =
                ScriptObjectUtils.getString(eventData, "targetProperty");
        Object onDateSet = ScriptObjectUtils.getValue(eventData, "onDateSet");

        if (TextUtils.isEmpty(strTargetProperty) && (onDateSet == null))
            throw new IllegalArgumentException("ShowDatePicker" +
                    "(): A target property or a callback function must be set");

        String strTitle = ScriptObjectUtils.getStringOrDefault(eventData, "title", "");
        final XoneBaseActivity activity =
                (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (null == activity)
            throw new NullPointerException("ShowDatePicker" + "(): Cannot find activity");

        // The self object is read now, so the callback writes to the object that was current when
        // the picker was requested, not when a date is chosen.
        final IXoneObject object = getSelfObject();

        DatePickerDialog.OnDateSetListener mDateSetListener =
                (view, year, monthOfYear, dayOfMonth) -> onDatePickerDateSet(activity, onDateSet, object, strTargetProperty, view, year, monthOfYear, dayOfMonth);

        final Calendar c = Calendar.getInstance();

        int initialYear = ScriptObjectUtils.getInt(eventData,
                "initialYear", c.get(Calendar.YEAR));

        // Scripts give months as 1 to 12 while Calendar uses 0 to 11, so 1 is subtracted. For
        // example, initialMonth 3 becomes 2, which is March. The default adds 1 to the current
        // month first, so it cancels out.
        int initialMonth = ScriptObjectUtils.getInt(eventData,
                "initialMonth", c.get(Calendar.MONTH) + 1) - 1;

        int initialDay = ScriptObjectUtils.getInt(eventData,
                "initialDay", c.get(Calendar.DAY_OF_MONTH));

        String theme = ScriptObjectUtils.getStringOrDefault(eventData, "theme", "");

        // Dialogs must be created on the UI thread, and script calls may arrive on another one.
        // All values are read before posting, so the posted block only uses captured finals.
        activity.runOnUiThread(
                () -> {
                    showDatePickerDialog(activity, theme, mDateSetListener, initialYear, initialMonth, initialDay, strTitle);
                }
        );
    }

    @ScriptAllowed
    public int showGroup(final Object... value) {
        final XoneBaseActivity activity =
                (XoneBaseActivity) getApp().getCurrentActivity();
        if (null == activity)
            return -1;
        return activity.showGroup(value);
    }

    @ScriptAllowed
    public boolean showKeyboardOptions(final Object... value) {
        final InputMethodManager imm = xoneApp.getInputMethodManager();
        imm.showInputMethodPicker();
        return true;
    }

    @SuppressWarnings("SameParameterValue")
    @ScriptAllowed
    public int showNotification(final Object... value) {
        Utils.checkNotNull("ShowNotification", value);
        Utils.checkParamsCountRange("ShowNotification", value, 1, 6);

        final CacheRegistry cr = CacheRegistry.getInstance();

        if (value.length == 1) {
            final u0_2 eventData = (u0_2) value[0];

            String strIcon = ScriptObjectUtils.getStringOrDefault(eventData, "icon", "");
            String strLargeIcon = ScriptObjectUtils.getStringOrDefault(eventData, "largeIcon", "");
            int nNotificationId = ScriptObjectUtils.getInt(eventData, "id", 0);
            String strTitle = ScriptObjectUtils.getStringOrDefault(eventData, "title", "");
            String strText = ScriptObjectUtils.getStringOrDefault(eventData, "textHtml", "");
            CharSequence sText;
            // textHtml takes precedence over text when both are set; the same applies to
            // tickerTextHtml over tickerText.
            if (!TextUtils.isEmpty(strText)) {
                sText = Html.fromHtml(strText.toString());
            } else {
                sText = ScriptObjectUtils.getStringOrDefault(eventData, "text", "");
            }

            String strTickerText = ScriptObjectUtils.getStringOrDefault(eventData, "tickerTextHtml", "");
            CharSequence sTickerText;
            if (!TextUtils.isEmpty(strTickerText)) {
                sTickerText = Html.fromHtml(strTickerText.toString());
            } else {
                sTickerText = ScriptObjectUtils.getStringOrDefault(eventData, "tickerText", "");
            }

            String strBackgroundColor = ScriptObjectUtils.getStringOrDefault(eventData, "backgroundColor", null);
            boolean bCancelable = ScriptObjectUtils.getBoolean(eventData, "cancelable", true);
            var dataObject = ScriptObjectUtils.getDataObject(eventData, "dataObject");
            String strNodeName = ScriptObjectUtils.getStringOrDefault(eventData, "nodeName", "");
            String strSound = ScriptObjectUtils.getStringOrDefault(eventData, "sound", "");
            String strLedColor = ScriptObjectUtils.getStringOrDefault(eventData, "vibratePattern", "");
            String strParameters = ScriptObjectUtils.getString(eventData, "parameters");

            // Event data buttons
            final a0_2 arrayButtons = ScriptObjectUtils.getArray(eventData, "buttons", null);
            List<NotificationButton> xoneButtons = new ArrayList<>();
            if (arrayButtons != null) {
                int nButtonLength = arrayButtons.size();
                for (int i = 0; i < nButtonLength; i++) {
                    var currentButton = (u0_2) arrayButtons.get(i);
                    int nButtonId = ScriptObjectUtils.getInt(currentButton, "id", -1);
                    if (nButtonId == -1) {
                        throw new IllegalArgumentException("ShowNotification" +
                                "(): Empty button id");
                    }
                    String strButtonTitle = ScriptObjectUtils.getString(currentButton, "title");
                    boolean bDirectReply = ScriptObjectUtils.getBoolean(currentButton, "directReply", false);
                    String strDirectReplyLabel = ScriptObjectUtils.getStringOrDefault(currentButton, "directReplyLabel", null);

                    IXoneObject currentButtonDataObject = ScriptObjectUtils.getDataObject(currentButton, "dataObject");
                    String strButtonNodeName = ScriptObjectUtils.getStringOrDefault(currentButton, "nodeName", "");
                    String strButtonParameters = ScriptObjectUtils.getString(currentButton, "parameters");

                    xoneButtons.add(
                            new NotificationButton
                                    .Builder()
                                    .setId(Integer.valueOf(nButtonId))
                                    .setTitle(strButtonTitle)
                                    .setDataObject(currentButtonDataObject)
                                    .setNodeName(strButtonNodeName)
                                    .setDirectReply(bDirectReply)
                                    .setDirectReplyLabel(strDirectReplyLabel)
                                    .setParameters(strButtonParameters)
                                    .build()
                    );
                }
            }

            final xoneApp app = getApp();
            File fSound = null;
            // A sound that is not an existing regular file throws before anything is shown, so no
            // notification appears without its sound.
            if (!TextUtils.isEmpty(strSound)) {
                fSound = Utils.getFile(app.getAppName(), app.getAppPath(), strSound, false);
                if ((!fSound.exists()) || (!fSound.isFile()))
                    throw ExceptionWrapper
                            .create("ShowNotification" +
                                    "(): File " +
                                    fSound.getAbsolutePath() +
                                    " does not exist");
            }

            cr.showNotification(
                    app,
                    strIcon,
                    strLargeIcon,
                    strTitle,
                    sText,
                    sTickerText,
                    bCancelable,
                    dataObject,
                    strNodeName,
                    nNotificationId,
                    fSound,
                    strLedColor,
                    strBackgroundColor,
                    strParameters,
                    xoneButtons
            );
        } else {
            int nNotificationId = NumberUtils.asInt(value[0]);
            String sTitle = StringUtils.asString(value[1]);
            String sText = StringUtils.asString(value[2]);

            if (value.length == 3 || value.length == 4) {
                String sTickerText = value.length == 4 ? StringUtils.asString(value[3]) : null;
                cr.showNotification(
                        xoneApp.getContext(),
                        "",
                        "",
                        sTitle,
                        sText,
                        sTickerText,
                        true,
                        null,
                        null,
                        nNotificationId,
                        null,
                        null,
                        null,
                        null,
                        null
                );
                return 0;
            }

            if (value.length == 5 || value.length == 6) {
                String sSound;
                String sNodeName;
                XoneDataObject xdo;

                // With 6 arguments the sound is inserted at index 3 and shifts the data object and
                // node name by one. The cast throws ClassCastException for anything that is not an
                // XoneDataObject.
                if (value.length == 5) {
                    sSound = null;
                    xdo = (XoneDataObject) value[3];
                    sNodeName = StringUtils.asString(value[4]);
                } else {
                    sSound = StringUtils.asString(value[3]);
                    xdo = (XoneDataObject) value[4];
                    sNodeName = StringUtils.asString(value[5]);
                }

                cr.showNotification(
                        xoneApp.getContext(),
                        "",
                        "",
                        sTitle,
                        sText,
                        sSound,
                        true,
                        xdo,
                        sNodeName,
                        nNotificationId,
                        null,
                        null,
                        null,
                        null,
                        null
                );
            }
        }

        return 0;
    }

    @ScriptAllowed
    public boolean showNotificationChannelSettings(Object... value) {
        Utils.checkNotNull("ShowNotificationChannelSettings", value);
        Utils.checkParamsCount("ShowNotificationChannelSettings", value, 1);

        String strNotificationChannelId =
                StringUtils.asStringOrDefault(value[0], "");
        // Notification channels exist only from Android O. The argument is still checked first, so
        // a bad argument count throws on every version.
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.O)
            return false;

        NotificationChannel notificationChannel =
                xoneApp.getNotificationManager().getNotificationChannel(strNotificationChannelId);

        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, notificationChannel.getId());
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getApp().getPackageName());
        getApp().startActivity(intent);
        return true;
    }

    @SuppressWarnings({"deprecation", "RedundantExplicitVariableType"})
    @SuppressLint({"ObsoleteSdkInt", "InlinedApi"})
    @ScriptAllowed
    public boolean showNotificationSettings() {
        final xoneApp app = getApp();

        final String pkg = app.getPackageName();
        final ApplicationInfo appInfo = app.getApplicationInfo();

        Intent in = new Intent();

        in.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From Oreo the package goes in Settings.EXTRA_APP_PACKAGE; earlier versions receive the
        // package and uid under plain extra names.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            in.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
        } else { // Android < Oreo
            in.putExtra("app_package", pkg);
            in.putExtra("app_uid", appInfo.uid);
        }

        app.startActivity(in);

        return true;
    }

    @ScriptAllowed
    public boolean showSnackbar(final Object... value) {
        final EditViewHyper activity =
                (EditViewHyper) getApp().getCurrentActivity();
        if (null == activity) {
            Utils.debugLog("XOneAndroidFramework",
                    "ShowSnackbar" +
                            "(): No valid activity instance found, cancelling snackbar");
            return false;
        }

        return activity.showSnackbar(value);
    }

    @ScriptAllowed
    public int showSoftwareKeyboard(final Object... value) {
        final ScreenController frame =
                (ScreenController) xoneApp.getInstance().getCurrentActivity();
        if (null == frame)
            return -1;

        return frame.showSoftwareKeyboard(value);
    }

    @ScriptAllowed
    public void showTimePicker(Object... value) {
        Utils.checkNotNull("ShowTimePicker", value);
        Utils.checkParamsCount("ShowTimePicker", value, 1);

        final u0_2 eventData = (u0_2) value[0];
        final String strTargetProperty =
                ScriptObjectUtils.getString(eventData, "targetProperty");
        final Object onTimeSet =
                ScriptObjectUtils.getValue(eventData, "onTimeSet");

        if (TextUtils.isEmpty(strTargetProperty) && (onTimeSet == null))
            throw new IllegalArgumentException("ShowTimePicker" +
                    "(): A target property or a callback function must be set");

        String strTitle = ScriptObjectUtils.getStringOrDefault(eventData, "title", "");

        final XoneBaseActivity activity =
                (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (null == activity)
            throw new NullPointerException("ShowTimePicker" +
                    "(): Cannot find activity");

        final IXoneObject object = getSelfObject();

        TimePickerDialog.OnTimeSetListener mTimeSetListener =
                (view, hourOfDay, minute) -> onTimePickerTimeSet(activity, onTimeSet, object, strTargetProperty, view, hourOfDay, minute);

        // Default values: Current time
        final Calendar c = Calendar.getInstance();

        final int initialHour = ScriptObjectUtils.getInt(eventData,
                "initialHour", c.get(Calendar.HOUR_OF_DAY));

        final int initialMinute = ScriptObjectUtils.getInt(eventData,
                "initialMinute", c.get(Calendar.MINUTE));

        final boolean is24HoursMode = ScriptObjectUtils.getBoolean(eventData,
                "is24HoursMode", true);

        final String theme = ScriptObjectUtils.getStringOrDefault(eventData, "theme", "");

        activity.runOnUiThread(
                () -> {
                    showTimePickerDialog(activity, theme, mTimeSetListener, initialHour, initialMinute, is24HoursMode, strTitle);
                }
        );
    }

    @ScriptAllowed
    public Object showToast(Object... value) {
        Utils.checkNotNull("ShowToast", value);
        Utils.checkParamsCount("ShowToast", value, 1);

        // Without a current activity the application context is used, which never passes the
        // Activity check below, so the plain toast path is taken.
        ContextWrapper activity = getApp().getCurrentActivity();
        if (null == activity)
            activity = getApp();

        final Object obj = value[0];
        if (obj instanceof IXoneObject) {
            Utils.showCustomToast(activity,
                    getNewEditFramePage((IXoneObject) obj));
            return null;
        }

        if (obj instanceof IXoneCollection) {
            final IXoneCollection xc = (IXoneCollection) obj;
            // CreateObject makes a new object on every call; it is only displayed here.
            final IXoneObject xo = xc.CreateObject();
            Utils.showCustomToast(activity, getNewEditFramePage(xo));
            return null;
        }

        if (obj instanceof u0_2) {
            final u0_2 eventData = (u0_2) obj;

            String strColor = ScriptObjectUtils.getStringOrDefault(eventData, "color", "");
            String strDuration = ScriptObjectUtils.getStringOrDefault(eventData, "duration", "long");
            String strText = ScriptObjectUtils.getStringOrDefault(eventData, "text", "");
            String strTextColor = ScriptObjectUtils.getStringOrDefault(eventData, "textColor", "");
            String strTextFont = ScriptObjectUtils.getStringOrDefault(eventData, "textFont", "");
            int nTextSize = ScriptObjectUtils.getInt(eventData, "textSize", 0);
            boolean bRounded = ScriptObjectUtils.getBoolean(eventData, "rounded", false);
            String strWearAnimation = ScriptObjectUtils.getStringOrDefault(eventData, "wearAnimation", null);

            // A color string that cannot be parsed becomes 0.
            int nColorValue = StringUtils.parseColor(strColor, 0);
            int nTextColorValue = StringUtils.parseColor(strTextColor, 0);

            int nDuration;
            // Only "long" and "short" are accepted, matched case-sensitively. Any other value
            // throws, and nothing is shown.
            switch (strDuration) {
                case "long":
                    nDuration = Toast.LENGTH_LONG;
                    // Confirmation overlays take the duration in milliseconds
                    if (!TextUtils.isEmpty(strWearAnimation))
                        nDuration = 2000;
                    break;

                case "short":
                    nDuration = Toast.LENGTH_SHORT;
                    if (!TextUtils.isEmpty(strWearAnimation))
                        nDuration = 1000;
                    break;

                default:
                    throw new IllegalArgumentException("ShowToast" +
                            "(): Unknown duration argument: " + strDuration);
            }

            File fFont = null;
            if (!TextUtils.isEmpty(strTextFont)) {
                // Fonts resolve under "fonts/" in the app path. A missing font passes no font file
                // instead of failing.
                fFont = new File(getApp().getAppPath(), "fonts/" + strTextFont);
                if (!fFont.exists() || !fFont.isFile())
                    fFont = null;
            }

            if (!TextUtils.isEmpty(strWearAnimation) &&
                    activity instanceof Activity) {
                showConfirmationOverlay(
                        (Activity) activity,
                        strText,
                        nDuration,
                        strWearAnimation
                );
            } else {
                Utils.showStyledToast(
                        activity,
                        nColorValue,
                        strText,
                        nTextColorValue,
                        fFont,
                        nTextSize,
                        nDuration,
                        bRounded
                );
            }

            return null;
        }


        Utils.showToast(activity,
                StringUtils.asString(obj),
                Toast.LENGTH_LONG);
        return null;
    }

    @ScriptAllowed
    public int showWaitDialog(final Object... value) {
        final XoneBaseActivity activity =
                (XoneBaseActivity) xoneApp
                        .getInstance().getCurrentActivity();
        if (null == activity)
            return -1;
        activity.showWaitDialog(value);
        return 0;
    }

    @ScriptAllowed
    public Object signDataObject(final Object... value) {
        Utils.checkNotNull("SignDataObject", value);
        Utils.checkParamsCount("SignDataObject", value, 2);

        final String sNodeName = StringUtils.asString(value[0]);
        final int nSignIndex = NumberUtils.asInt(value[1]);

        final Object type =
                ReflectionUtils.findClass("com.pelvera.sign.signer");
        if (null == type) {
            return -1;
        }

        try {
            bIsExecuting = true;
            // Reset to -1 before the prompt so that an answer left over from an earlier dialog is
            // not taken as the answer to this one.
            this.nResponseButton = -1;
            xoneApp app = getApp();

            final int nRequest = 10;
            final String sAndroidSettings = "PIN";
            final String sAndroidMessage = "Escriba el PIN";
            final String sAndroidCaption = "##DEFAULT##";

            app.showNotification(
                    nRequest,
                    sAndroidSettings,
                    sAndroidMessage,
                    sAndroidCaption,
                    null,
                    1
            );

            // Wait until the PIN dialog is answered or cancelled
            while (nResponseButton < 0 && bIsExecuting) {
                Thread.sleep(100);
            }
            bIsExecuting = false;

            if (nResponseButton != 1) {
                return -1;
            }

        } catch (Exception e) {
            bIsExecuting = false;
            return -1;
        }

        // The entered text from setMessageBoxText is passed as the PIN, along with the main entry
        // and the path of template.xml under the app data path.
        return ReflectionUtils.invokeMethod(
                type,
                "SignDataObject",
                new Object[]{getApp().getMainEntry(),
                        null,
                        sResponseText.toString(),
                        FileUtils.combinePath(getAppData().getAppPath(), "template.xml"),
                        sNodeName,
                        nSignIndex}
        );
    }
}
