package com.pelvera.android.framework;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import activitysupport.NamedNode;
import activitysupport.SourceLocatedException;
import activitysupport.StyleSheetHolder;
import androidx.annotation.Keep;
import calendar.CalendarUtils;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;
import exceptions.ActivityLaunchException;
import helpers.DateUtils;
import helpers.IntentUtils;
import helpers.NumberUtils;
import helpers.StringUtils;
import notifications.CacheRegistry;
import app.voice.ServiceStateListener;
import vbs.runtime.PropertyRuntimeObject;
import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;
import app.speech.SpeechRecognizerManager;

import java.io.File;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.mozilla.javascript.h0_2;
import org.mozilla.javascript.u0_2;

@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject {
	/**
	 * Built once in the static block and only read afterwards; lookups use lower-cased names.
	 */
	private static final Map<String, NamedNode> mapTypeInfo;
	/**
	 * Static, so cached property managers are shared by every instance of this class. Hashtable
	 * rejects null keys and values.
	 */
	private static final Map<String, StyleSheetHolder> mapPropManagers;

	static {
		mapTypeInfo = createTypeInfoData();
		mapPropManagers = new Hashtable<String, StyleSheetHolder>();
	}

	public static void startVideoIntent(XoneBaseActivity activity, boolean useSeparateActivity,
			Object onCancel, Object onError, IXoneObject metadata, int durationLimitSeconds, int sizeLimitBytes) {
		// A random UUID in the name keeps each recording from overwriting an earlier one in the
		// temp folder.
		File destination = new File(Utils.getTempFolder(activity), "vd_" + UUID.randomUUID().toString() + ".3gp");
		// The file and callbacks are stored on the activity before launch, because the result
		// comes back to that activity and needs them.
		activity.setFile(destination);
		activity.setOnCancelCallback(onCancel);
		activity.setOnErrorCallback(onError);
		activity.setPendingDataObject(metadata);

		Uri videoUri = Utils.getUriForFile(getApp(), destination);
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (useSeparateActivity) {
			intent.setClass(getApp(), CameraActivity.class);
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		// On these versions the capture intent carries the output URI grant explicitly in
		// ClipData, with read and write flags, so the camera app can write the file.
		if (Build.VERSION.SDK_INT <= 21) {
			intent.setClipData(ClipData.newRawUri("", videoUri));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}

		// Zero or negative means no limit, and the extra is left out.
		if (durationLimitSeconds > 0) {
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimitSeconds);
		}
		if (sizeLimitBytes > 0) {
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimitBytes);
		}

		try {
			// The result must be handled under the same request code, 504.
			activity.startActivityForResult(intent, 504);
		} catch (ActivityNotFoundException noCamera) {
			// A missing capture app is reported as an ActivityLaunchException, not the platform
			// exception.
			throw new ActivityLaunchException(AppStrings.activityNotFound);
		}
	}
	@ScriptAllowed
	public static boolean startWhatsAppVideoCall(Object... args) {
		String functionName = "StartWhatsAppVideoCall";
		Utils.checkMaxParameters(functionName, args, 1);

		String phoneNumber = StringUtils.safeToString(args[0]);
		// An empty or null number is rejected before any lookup.
		if (TextUtils.isEmpty(phoneNumber)) {
			throw new IllegalArgumentException(functionName + "(): Empty phone number");
		}

		xoneApp context = xoneApp.getInstance();
		XoneBaseActivity activity = (XoneBaseActivity)context.getCurrentActivity();
		if (activity == null) {
			return false;
		}

		Long whatsappContactId = getWhatsAppContactIdUsingNumber(context, phoneNumber);
		// With no matching contact data row, nothing is launched and the call returns false.
		if (whatsappContactId == null) {
			return false;
		}

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_VIEW);
		// The data row id and this MIME type pick the video-call action on that row. setPackage
		// limits handling to that one app.
		Uri uri = Uri.parse("content://com.android.contacts/data/" + whatsappContactId);
		sendIntent.setDataAndType(uri, "vnd.android.cursor.item/vnd.com.whatsapp.video.call");
		sendIntent.setPackage("com.whatsapp");
		activity.startActivity(sendIntent);
		return true;
	}
	@ScriptAllowed
	public static boolean stopReplica() {
		String functionName = "FrameworkGlobalUI";
		return Utils.sendAction(getApp(), functionName,
			"com.pelvera.android.framework.replica.stop", null);
	}
	// Maps an animation name to its numeric animation type
	private static int toConfirmationOverlayAnimation(String name) {
		// Empty and unknown names both fall back to 0, the same value as "success".
		if (TextUtils.isEmpty(name)) {
			return 0;
		}

		switch (name) {
			case "failure":
				return 1;

			case "open_on_phone":
				return 2;

			case "success":
				return 0;

			default:
				return 0;
		}
	}

	private static Calendar toDate(Object date) {
		// Script date objects need their own converter. Any other value goes through DateUtils.
		if (date instanceof h0_2) {
			return ScriptConverters.toCalendar((h0_2)date);
		}

		return DateUtils.toCalendar(date);
	}
	@ScriptAllowed
	public static int uninstallApp(Object... args) {
		String functionName = "UninstallApp";
		// Null arguments are rejected before the count check. At most one package name is
		// accepted.
		Utils.checkNullParameters(functionName, args);

		int defaultResult = 0;
		Utils.checkMaxParameters(functionName, args, 1);

		String packageName = StringUtils.safeToString(args[0]);
		Uri packageUri = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
		// NEW_TASK is needed because the activity is started from the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		xoneApp.getContext().startActivity(intent);
		// Always returns 0. The outcome of the uninstall is not reported back.
		return defaultResult;
	}
	@ScriptAllowed
	@Deprecated
	public static int uninstallApplication(Object... args) {
		return uninstallApp(args);
	}

	@Override
	public Object GetPropertyManager(String strPropName, Object[] args) {
		// Names are cached in lower case, so "Foo" and "foo" share one manager. A cached manager
		// keeps the args it was created with; args passed on later calls for the same name are not
		// applied.
		if (mapPropManagers.containsKey(strPropName.toLowerCase(Locale.US))) {
			return mapPropManagers.get(strPropName.toLowerCase(Locale.US));
		}
		PropertyRuntimeObject prm = null;
		prm = new PropertyRuntimeObject(strPropName, this, getScriptRuntime(), GetTypeInfo(strPropName));
		prm.setArgs(args);
		mapPropManagers.put(strPropName.toLowerCase(Locale.US), prm);
		return prm;
	}

	@Override
	public NamedNode GetTypeInfo(String strPropName) {
		String lowerPropName = strPropName.toLowerCase(Locale.US);
		// Unknown names return null and are not cached.
		if (mapTypeInfo.containsKey(lowerPropName)) {
			return mapTypeInfo.get(lowerPropName);
		}
		return null;
	}

	@Override
	public Object Invoke(String strPropName, int paramCount, Object[] args) {
		// Dispatch is case-insensitive. Locale.US keeps lower-casing stable under locales with
		// special casing rules, such as Turkish dotted and dotless i.
		switch (strPropName.toLowerCase(Locale.US)) {
			case "startdrag":
				return startDrag(args);

			case "startlive":
				return startLive(args);

			case "startwifi":
				return startWifi();

			case "recognizespeech":
				return recognizeSpeech(args);

			case "showgroup":
				return showGroup(args);

			case "stopgps":
				return stopGps();

			case "showtoast":
				return showToast(args);

			case "playsound":
				return playSound(args);

			case "printbarcode":
				return printBarcode(args);

			case "stopreplica":
				return stopReplica();

			case "getlastknownlocationlatitude":
				return getLastKnownLocationLatitude();

			case "printbidi":
				return printBIDI(args);

			case "printline":
				return printLine(args);

			// Several script names map to one method. Removing a case breaks scripts that use that
			// spelling.
			case "shareddata":
			case "sharedata":
				return shareData(args);

			case "restartapp":
				return restartApp();

			case "isinbackground":
				return isInBackground();

			case "setwaitdialogtext":
				return setWaitDialogText(args);

			case "checkgpsstatus":
				return checkGpsStatus();

			case "getlastknownlocationbearing":
				return getLastKnownLocationBearing();

			case "setplaysoundvolume":
			case "playsoundvolumen":
				return setPlaySoundVolume(args);

			case "stopplaysound":
				return stopPlaySound();

			case "startaudiorecord":
				return startAudioRecord(args);

			case "startgpsv1":
				return startGpsV1(args);

			case "startgpsv2":
				return startGpsV2(args);

			case "returntomainmenu":
				return returnToMainMenu();

			case "startprint":
				return startPrint(args);

			case "removeinactivitytimer":
				return removeInactivityTimer();

			case "sendsmsretryifnetworkisdown":
				return sendSmsRetryIfNetworkIsDown(args);

			case "startcamera":
				return startCamera(args);

			case "getinactivitytime":
				return getInactivityTime();

			case "getlastknownlocationprovider":
				return getLastKnownLocationProvider();

			case "startsignature":
				return startSignature(args);

			case "msgboxex":
			case "msgbox":
				return msgBox(args);

			case "uninstallapp":
			case "uninstallapplication":
				return uninstallApp(args);

			case "openurl":
				return openUrl(args);

			case "isappinstalled":
			case "isapplicationinstalled":
				return isAppInstalled(args);

			case "printpdf":
				return printPDF(args);

			case "iswificonnected":
				return isWifiConnected();

			case "shownotificationchannelsettings":
				return showNotificationChannelSettings(args);

			case "isdevicelocked":
				return isDeviceLocked(args);

			case "startkioskmode":
				return startKioskMode();

			case "prompt":
				return prompt(args);

			case "requestappreview":
				return requestAppReview(args);

			case "shownotification":
				return showNotification(args);

			case "lockgroup":
				return lockGroup(args);

			case "stopaudiorecord":
				return stopAudioRecord();

			case "unlockgroup":
				return unlockGroup(args);

			case "playsoundandvibrate":
				return playSoundAndVibrate(args);

			case "hidesoftwarekeyboard":
				return hideSoftwareKeyboard();

			case "pickfile":
				return pickFile(args);

			case "executeactionafterdelay":
				return executeActionAfterDelay(args);

			case "startreplica":
				return startReplica();

			case "drawmaproute":
				return drawMapRoute(args);

			case "makephonecall":
				return makePhoneCall(args);

			case "launchapp":
			case "launchapplication":
				return launchApp(args);

			case "dismissnotification":
				return dismissNotification(args);

			case "signdataobject":
				return signDataObject(args);

			case "showsnackbar":
				return showSnackbar(args);

			case "togglegroup":
				return toggleGroup(args);

			case "showkeyboardoptions":
				return showKeyboardOptions(args);

			case "getmaxsoundvolumen":
			case "getmaxsoundvolume":
				return getMaxSoundVolume();

			case "printcommand":
				return printCommand(args);

			case "relayout":
				return relayout();

			case "getlastknownlocation":
				return getLastKnownLocation();

			case "openfile":
				return openFile(args);

			case "openmenu":
				return openMenu(args);

			case "stopplaysoundandvibrate":
				return stopPlaySoundAndVibrate();

			case "showwaitdialog":
				return showWaitDialog(args);

			case "msgboxwithsound":
				return msgBoxWithSound(args);

			case "refreshall":
				return refreshAll(args);

			case "openeditview":
				return openEditView(args);

			case "movetobackground":
				return moveToBackground();

			case "startforegroundservice":
				return startForegroundService(args);

			case "getview":
			case "getwindow":
				return getView(args);

			case "refreshvalue":
				return refreshValue(args);

			case "iswifienabled":
				return isWifiEnabled();

			case "exit":
				return exit();

			case "setinactivitytimer":
				return setInactivityTimer(args);

			case "print":
				return print(args);

			case "sleep":
				return sleep(args);

			case "speak":
				return speak(args);

			case "startscanner":
				return startScanner(args);

			case "setnotificationled":
				return setNotificationLed(args);

			case "getlastknownlocationspeed":
				return getLastKnownLocationSpeed();

			case "printimage":
				return printImage(args);

			case "askuserforgpspermission":
				return askUserForGpsPermission(args);

			case "cleardrawing":
				return clearDrawing(args);

			case "ensurevisible":
				return ensureVisible(args);

			case "setlanguage":
				return setLanguage(args);

			case "getcontrol":
				return getControl(args);

			case "showsoftwarekeyboard":
				return showSoftwareKeyboard(args);

			case "getlanguage":
				return getLanguage();

			case "garbagecollect":
				return garbageCollect();

			case "refreshcontentselectedrow":
				return refreshContentSelectedRow(args);

			case "issuperuseravailable":
				return isSuperuserAvailable();

			case "openreplicaconsole":
				return openReplicaConsole();

			case "vibrate":
				return vibrate(args);

			case "getcountrycode":
				return getCountryCode();

			case "createshortcut":
				return createShortcut(args);

			case "canopen":
				return canOpen(args);

			case "isoncall":
				return isOnCall();

			case "getsoundvolume":
			case "getsoundvolumen":
				return getSoundVolume();

			case "arenotificationsblocked":
				return areNotificationsBlocked(args);

			case "quitapp":
				return quitApp();

			case "canmakephonecall":
				return canMakePhoneCall();

			case "setmessageboxresult":
				return setMessageBoxResult();

			case "hidesnackbar":
				return hideSnackbar();

			case "captureimage":
				return captureImage(args);

			case "hidegroup":
				return hideGroup(args);

			case "stopforegroundservice":
				return stopForegroundService(args);

			case "returntoforeground":
				return returnToForeground();

			case "stopspeaking":
				return stopSpeaking(args);

			case "savedrawing":
				return saveDrawing(args);

			case "confirm":
				return confirm(args);

			case "updatewaitdialog":
				return updateWaitDialog(args);

			case "injectjavascript":
				return injectJavascript(args);

			case "refresh":
				return refresh(args);

			case "linefeed":
				return lineFeed(args);

			case "sendmail":
				return sendMail(args);

			case "isspeaking":
				return isSpeaking(args);

			case "startgps":
				return startGps(args);

			case "dumpmemory":
				return dumpMemory(args);

			case "showconsolereplica":
				return showConsoleReplica();

			case "getlastknownlocationdatetime":
				return getLastKnownLocationDateTime();

			case "hidewaitdialog":
				return hideWaitDialog();

			case "shownotificationsettings":
				return showNotificationSettings();

			case "addcalendaritem":
				return addCalendarItem(args);

			case "stopkioskmode":
				return stopKioskMode();

			case "mergeimageslefttoright":
				return mergeImagesLeftToRight(args);

			case "isinforeground":
				return isInForeground();

			case "stopgpsv1":
				return stopGpsV1();

			case "stopgpsv2":
				return stopGpsV2();

			case "uselastprinter":
				return useLastPrinter(args);

			case "getlastknownlocationaltitude":
				return getLastKnownLocationAltitude();

			case "getlastknownlocationlongitude":
				return getLastKnownLocationLongitude();

			case "setmaxwaitdialog":
				return setMaxWaitDialog(args);

			case "stopwifi":
				return stopWifi();

			case "setfeedmode":
				return setFeedMode(args);

			case "refreshcontentrow":
				return refreshContentRow(args);

			case "endprint":
				return endPrint(args);

			case "getlastknownlocationaccuracy":
				return getLastKnownLocationAccuracy();

			case "deleteshortcut":
				return deleteShortcut(args);

			case "sendsms":
				return sendSms(args);

			case "setselection":
				return setSelection(args);

		}

		// Any name without a case ends here. The -1 means no source line is attached.
		throw new SourceLocatedException("Function/Method/Property '" + strPropName + "' not implemented.", -1,
				getScriptRuntime().getSourceName());
	}
	@ScriptAllowed
	public long addCalendarItem(Object... args) {
		// Accepts either one script object with named fields or up to five positional values. The
		// positional form reads all five indexes.
		String functionName = "AddCalendarItem";
		Utils.checkNullParameters(functionName, args);
		Utils.checkParameterRange(functionName, args, 1, 5);

		String title, description, location;
		Calendar startDate, endDate;
		if (args[0] instanceof u0_2) {
			u0_2 jsObject = (u0_2)args[0];
			// Missing text fields default to "". Missing dates become null and are rejected below.
			title = ScriptObjectUtils.getString(jsObject, "title", "");
			description = ScriptObjectUtils.getString(jsObject, "description", "");
			location = ScriptObjectUtils.getString(jsObject, "location", "");
			startDate = ScriptObjectUtils.getCalendar(jsObject, "startDate", null);
			endDate = ScriptObjectUtils.getCalendar(jsObject, "endDate", null);
		} else {
			title = StringUtils.safeToString(args[0]);
			description = StringUtils.safeToString(args[1]);
			location = StringUtils.safeToString(args[2]);
			startDate = toDate(args[3]);
			endDate = toDate(args[4]);
		}

		if (startDate == null) {
			throw new IllegalArgumentException(functionName + "(): Empty start date");
		}
		if (endDate == null) {
			throw new IllegalArgumentException(functionName + "(): Empty end date");
		}

		Bundle eventData = new Bundle();
		eventData.putString(CalendarContract.Events.TITLE, title);
		eventData.putString(CalendarContract.Events.DESCRIPTION, description);
		eventData.putString(CalendarContract.Events.EVENT_LOCATION, location);
		eventData.putLong(CalendarContract.Events.DTSTART, startDate.getTimeInMillis());
		eventData.putLong(CalendarContract.Events.DTEND, endDate.getTimeInMillis());
		// Events are always created as timed (not all-day) and with an alarm.
		eventData.putInt(CalendarContract.Events.ALL_DAY, 0);
		eventData.putInt(CalendarContract.Events.HAS_ALARM, 1);
		// Returns whatever addEvent reports for the inserted event.
		return CalendarUtils.addEvent(getApp(), eventData);
	}
	@ScriptAllowed
	public boolean areNotificationsBlocked(Object... args) {
		String functionName = "AreNotificationsBlocked";
		Utils.checkParameterRange(functionName, args, 0, 1);
		String channelGroupId = Utils.getStringParameter(args, 0, "");

		boolean areNotificationsEnabled = false;
		// Before Android N there is no system-wide check, so this reports "not blocked" (false).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return areNotificationsEnabled;
		}

		NotificationManager manager = xoneApp.getNotificationManager();
		// If the app's notifications are disabled overall, they count as blocked whatever the
		// channel settings are.
		if (!manager.areNotificationsEnabled()) {
			return true;
		}

		// Channel-group blocking is only queried from Android P on. Earlier versions report "not
		// blocked" once the global check passes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return areNotificationsEnabled;
		}

		NotificationChannelGroup channelGroup;
		channelGroup = CacheRegistry.getNotificationChannelGroup(manager, channelGroupId);
		// A group found for the given id decides the result. With no id (default "") or an unknown
		// id, the loop below runs instead.
		if (channelGroup != null) {
			return channelGroup.isBlocked();
		}

		// Fallback: the first channel that belongs to an existing group decides. Channels without
		// a group are skipped. If none has a group, the result is false.
		for (NotificationChannel oneChannel : manager.getNotificationChannels()) {
			if (oneChannel == null) {
				continue;
			}

			channelGroup = manager.getNotificationChannelGroup(oneChannel.getGroup());
			if (channelGroup == null) {
				continue;
			}

			return channelGroup.isBlocked();
		}

		return areNotificationsEnabled;
	}
	@Deprecated
	@ScriptAllowed
	public int askUserForGPSPermission(Object... args) {
		return askUserForGpsPermission(args);
	}
	@ScriptAllowed
	public int askUserForGpsPermission(Object... args) {
		int defaultResult = 0;

		Object onEnabled = null, onDenied = null;
		Object parameterObject = Utils.getParameter(args, 0, null);
		if (parameterObject instanceof u0_2) {
			u0_2 jsObject = (u0_2)parameterObject;
			onEnabled = ScriptObjectUtils.getValue(jsObject, "onEnabled");
			onDenied = ScriptObjectUtils.getValue(jsObject, "onDenied");
		}
		// When this call handles the request, it returns at once and no settings screen is opened.
		// Callbacks are read only from a script-object parameter and otherwise stay null.
		if (askUserForGpsPermissionGoogle(onEnabled, onDenied)) {
			return defaultResult;
		}

		xoneApp context = xoneApp.getInstance();
		Intent intent;
		// Fall back to other settings screens when the preferred one is not available
		intent = IntentUtils.getResolvableIntent(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		if (intent == null) {
			intent = IntentUtils.getResolvableIntent(context, "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
		}
		// The last fallback is not checked for a resolvable activity before it is started.
		if (intent == null) {
			intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		}
		// NEW_TASK is required because the start comes from the application context, not an
		// activity. setFlags replaces any flags already set on the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return defaultResult;
	}
	@ScriptAllowed
	public boolean canMakePhoneCall() {
		final String LOG_TAG = "canMakePhoneCall";

		try {
			PackageManager packageManager = getPackageManager();
			if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				Utils.log("XOneAndroidFramework", LOG_TAG + "(): Device does not have phone capabilities");
				return false;
			}

			TelephonyManager telephonyManager = getTelephonyManager();
			int simState = telephonyManager.getSimState();
			if (simState != TelephonyManager.SIM_STATE_READY) {
				Utils.log("XOneAndroidFramework", LOG_TAG + "(): Sim is not ready for calls. Status code: " + simState);
				return false;
			}

			ServiceState service = ServiceStateListener.getInstance().getServiceState();
			int state = service.getState();
			if (state != ServiceState.STATE_IN_SERVICE) {
				Utils.log("XOneAndroidFramework", LOG_TAG + "(): Phone network is not ready for calls. Status code: " + state);
				return false;
			}
			return true;
		} catch (Exception err) {
			err.printStackTrace();
		}
		return false;
	}
	@ScriptAllowed
	public boolean canOpen(Object... args) {
		String functionName = "CanOpen";
		Utils.checkNullParameters(functionName, args);

		boolean defaultResult = true;
		Utils.checkMaxParameters(functionName, args, 1);

		String fileName = StringUtils.safeToString(args[0]);
		// An empty name is never openable.
		if (TextUtils.isEmpty(fileName)) {
			return false;
		}

		String fileNameUpper = fileName.trim();
		if (StringUtils.startsWithIgnoreCase(fileNameUpper, "https")) {
			fileNameUpper = StringUtils.replaceIgnoreCase(fileNameUpper, "https", "https");
		} else if (StringUtils.startsWithIgnoreCase(fileNameUpper, "http")) {
			fileNameUpper = StringUtils.replaceIgnoreCase(fileNameUpper, "http", "http");
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		File f = new File(fileNameUpper);
		// An existing local path is turned into a shareable URI. Otherwise the text is parsed as a
		// URI.
		if (f.exists()) {
			intent.setData(Utils.getUriForFile(getApp(), f));
		} else {
			Uri uri = Uri.parse(fileNameUpper);
			// With no scheme, the text is used as a MIME type. For example, "application/pdf" asks
			// whether any viewer handles PDFs.
			if (TextUtils.isEmpty(uri.getScheme())) {
				intent.setType(fileNameUpper);
			} else {
				intent.setData(uri);
			}
		}

		// True only when at least one activity resolves the intent.
		return intent.resolveActivity(getPackageManager()) != null ? defaultResult : false;
	}
	@ScriptAllowed
	public String captureImage(Object... args) {
		XoneBaseActivity activity = (XoneBaseActivity)getApp().getCurrentActivity();
		if (activity == null) {
			// Image capture needs a current activity. Without one, this throws instead of
			// returning null.
			throw new NullPointerException("No active window found");
		}
		return activity.captureImage(args);
	}
	@ScriptAllowed
	public boolean confirm(Object... args) {
		String functionName = "confirm";
		Utils.checkNullParameters(functionName, args);
		Utils.checkMaxParameters(functionName, args, 1);

		// msgBox result 1 maps to true and 2 maps to false. Any other result throws.
		int confirmationType = msgBox(StringUtils.safeToString(args[0]), "", 1);
		switch (confirmationType) {
			case 1:
				return true;

			case 2:
				return false;

			default:
				throw new IllegalArgumentException(functionName + "(): Unknown value");
		}
	}
	@ScriptAllowed
	public void destroyRecognizeSpeech(Object... args) {
		SpeechRecognizerManager.getInstance().destroy();
	}
	@ScriptAllowed
	public int dismissNotification(Object... args) {
		String functionName = "DismissNotification";
		Utils.checkNullParameters(functionName, args);

		int defaultResult = 0;
		Utils.checkMaxParameters(functionName, args, 1);

		// The argument is converted to int, so the id must match the one the notification was
		// shown with.
		int notificationId = NumberUtils.toInt(args[0]);
		CacheRegistry.getInstance().cancel(notificationId);
		return defaultResult;
	}
	public boolean doInternalStartGps(Object[] args) {
		// With no arguments, the default provider "" is used with a 30000 timeout and no minimum
		// distance. Keep this value in step with defaultTimeout below.
		if (args == null || args.length == 0) {
			xoneApp.getInstance().startGps("", 30000L, 0);
			return true;
		}

		String functionName = "StartGPS";
		Utils.checkNullParameters(functionName, args);

		// A single script object is treated as a full GPS configuration, and no positional parsing
		// is done.
		if (args.length == 1 && args[0] instanceof u0_2) {
			xoneApp.getInstance().applyGpsConfig((u0_2)args[0]);
			return true;
		}

		final int maxValues = 3, defaultTimeout = 30000;
		Utils.checkMaxParameters(functionName, args, maxValues);

		String gpsProvider = StringUtils.safeToString(args[0]);
		// Timeout and distance are optional and fall back to 30000 and 0.
		long timeout = args.length > 1 ? NumberUtils.toLong(args[1]) : defaultTimeout;
		int minimumDistance = args.length > 2 ? NumberUtils.toInt(args[2]) : 0;

		xoneApp.getInstance().startGps(gpsProvider, timeout, minimumDistance);
		return true;
	}
}
