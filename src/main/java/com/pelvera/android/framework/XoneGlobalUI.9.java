package com.pelvera.android.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import activitysupport.ActivityResultListener;
import activitysupport.ScreenController;
import androidx.activity.ComponentActivity;
import androidx.annotation.Keep;
import base.ExceptionWrapper;
import base.StringResources;
import app.permissions.PermissionRequest;
import app.permissions.PermissionRequestHandler;
import app.permissions.PermissionsManager;
import printing.IRemotePrintService;
import app.script.ScriptObjectUtils;
import app.speech.RecorderManager;
import app.speech.SpeechRecognizerManager;
import app.speech.TtsManager;
import util.NumberUtils;
import util.StringUtils;
import app.voice.NoOpCallback;
import app.voice.ScriptCallback;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.mozilla.javascript.u0_2;
import sound.SoundManager2;

@ScriptAllowed
@Keep
@SuppressWarnings({"unused", "UnusedReturnValue"})
public final class XoneGlobalUI implements IRuntimeObject
{
	private boolean bIsExecuting;
	private int nResponseButton;
	private boolean bWasStartPrintInvoked;

	IRemotePrintService remotePrintService;
	private PrinterServiceConnection connPrinter;
	LocationEnableCallback enableLocationCallback;

	// Keeps remotePrintService in step with the printing service's binding. It is set on connect
	// and cleared on disconnect.
	public class PrinterServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice)
		{
			remotePrintService =
				IRemotePrintService.IRemotePrintServiceStub.asInterface(iservice);

			Log.d(this.getClass().getSimpleName(), "onServiceConnected()");
		}

		@Override
		public void onServiceDisconnected (ComponentName className)
		{
			remotePrintService = null;
			Log.d(this.getClass().getSimpleName(), "onServiceDisconnected()");
		}
	};


	//SPEAK
	/**
	 * Function Speak
	 * @FunctionArgs objSpeak
	 * @FunctionResult int
	 */
	@ScriptAllowed
	public int speak(Object... objArr)
	{
		Utils.checkArgsNotNull("Speak", objArr);
		Utils.checkArgRange("Speak", objArr, 1, 2);

		String language, text;
		Float pitch = null, speechRate = null;
		boolean networkSynthesis = true;
		Object onCompleted = null;

		//ui.Speak(language, text) or ui.Speak(objSpeak)
		if (objArr[0] instanceof u0_2)
		{
			u0_2 jsSpeakData = (u0_2)objArr[0];
			language = ScriptObjectUtils.getString(jsSpeakData, "language",null);
			text = ScriptObjectUtils.getString(jsSpeakData, "text", null);
			pitch = ScriptObjectUtils.getFloatObject(jsSpeakData, "pitch", null);
			speechRate = ScriptObjectUtils.getFloatObject(jsSpeakData, "speechRate", null);
			networkSynthesis = ScriptObjectUtils.getBoolean(jsSpeakData, "networkSynthesis", true);

			onCompleted = ScriptObjectUtils.getValue(jsSpeakData, "onCompleted", null);
		}
		else
		{
			language = StringUtils.asStringOrDefault(objArr[0], null);
			text = StringUtils.asStringOrDefault(objArr[1], null);
		}

		// Empty or null text returns 0 without starting any speech.
		if (TextUtils.isEmpty(text))
			return 0;

		// With no language given, the ISO 639-2 code of the default locale is used, such as "eng".
		// The call throws if the locale has none.
		if (TextUtils.isEmpty(language))
		{
			Locale l = Locale.getDefault();
			language = l.getISO3Language();

			if (TextUtils.isEmpty(language))
				throw new IllegalArgumentException("Speak" + "(): Cannot obtain default language from locale. Please specify one");
		}

		// Script values are percentages. 150 becomes 1.5f and 100 becomes 1.0f. A null value is
		// left null.
		if (pitch != null) pitch = pitch / 100f;
		if (speechRate != null) speechRate = speechRate / 100f;

		TtsManager.speak2(language, text, pitch, speechRate, networkSynthesis,
			onCompleted != null ? new ScriptCallback(onCompleted, getSelfObject()) : new NoOpCallback());
		return 0;
	}

	//STARTAUDIORECORD
	/**
	 * Function StartAudioRecord
	 * @FunctionArgs path, command, timeout
	 * @FunctionResult int
	 */
	@ScriptAllowed
	public int startAudioRecord(Object... objArr)
	{
		Utils.checkArgsNotNull("StartAudioRecord", objArr);
		Utils.checkArgCount("StartAudioRecord", objArr, 3);

		//Checks for possible errors or invalid values
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
			throw new UnsupportedOperationException("StartAudioRecord" + "(): Device does not have a microphone");

		String path = StringUtils.asString(objArr[0]);
		String command = StringUtils.asString(objArr[1]);

		int timeout = NumberUtils.toInt(objArr[2]);
		if (timeout < 0) throw new IllegalArgumentException("StartAudioRecord" + "(): Error, nTimeout < 0");

		xoneApp app = xoneApp.getInstance();
		XoneBaseActivity view = (XoneBaseActivity)app.getLastEditView();
		if (view == null) throw new IllegalArgumentException("StartAudioRecord" + "(): Error, lastEditView == null");

		//Prepare file
		String workPath = app.getWorkPath();
		String workDir = app.getWorkDir();

		// A random UUID keeps each recording's file name unique. The ".mp4" extension is added
		// when the output file is set.
		String rndFilename = "sound_" + UUID.randomUUID().toString();
		String baseFileName = Utils.resolvePath(app, workDir, workPath, rndFilename, false, 1);

		RecorderManager recorder = RecorderManager.getInstance();
		// Only one recording session at a time. The check comes before setupRecorder so a running
		// session is not reconfigured.
		if (recorder.isRecording())
			throw new IllegalStateException("StartAudioRecord" + "(): A recording session is already in place");

		recorder.setupRecorder();
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
		recorder.setOutputFile(baseFileName + ".mp4");
		// The script gives the timeout in seconds and the recorder takes milliseconds, so 5
		// becomes 5000. A timeout of 0 is passed through unchanged.
		recorder.setMaxDuration(timeout > 0 ? timeout * 1000 : timeout);
		recorder.setCommandData(path);
		recorder.setCompletionMethod(command);
		recorder.start();

		return (0);
	}

	//STARTCAMERA
	/**
	 * Function StartCamera
	 * @FunctionArgs propName[, type] or objArg
	 * @FunctionResult int
	 */
	@ScriptAllowed
	public int startCamera(Object... objArr)
	{
		Utils.checkArgsNotNull("StartCamera", objArr);
		Utils.checkArgRange("StartCamera", objArr, 1, 2);

		XoneBaseActivity activity;

		String sPropName = null;
		String sType = null;
		Object onSuccess = null, onCancelled = null;
		boolean useInternalCamera = false;
		int size = 0;
		int width = -1, height = -1, quality = 90, maxDuration = -1;

		//ui.StartCamera(propName[, type])
		if (objArr[0] instanceof CharSequence)
		{
			sPropName = (String) Utils.getStringArg(objArr, 0, null);
			sType = (String) Utils.getStringArg(objArr, 1, "photo");

			// An empty type falls back to "photo".
			if (TextUtils.isEmpty(sType))
				sType = "photo";
		}
		else if (objArr[0] instanceof u0_2)
		{
			u0_2 scriptArgs = (u0_2)objArr[0];

			sPropName = ScriptObjectUtils.getString(scriptArgs, "propName", "");
			sType = ScriptObjectUtils.getString(scriptArgs, "type", "photo");

			if (TextUtils.isEmpty(sType))
				sType = "photo";

			useInternalCamera = ScriptObjectUtils.getBoolean(scriptArgs, "useInternalCamera", false);
			size = ScriptObjectUtils.getInt(scriptArgs, "size", 0);
			width = ScriptObjectUtils.getInt(scriptArgs, "width", -1);
			height = ScriptObjectUtils.getInt(scriptArgs, "height", -1);
			quality = ScriptObjectUtils.getInt(scriptArgs, "quality", 90);
			maxDuration = ScriptObjectUtils.getInt(scriptArgs, "maxDuration", -1);

			onSuccess = ScriptObjectUtils.getValue(scriptArgs, "onSuccess", null);
			onCancelled = ScriptObjectUtils.getValue(scriptArgs, "onCancelled", null);
		}
		else
		{
			if (objArr[0] == null)
				throw new IllegalArgumentException("StartCamera(): Empty parameter");

			throw new IllegalArgumentException("StartCamera(): Unknown parameter type " + objArr[0].getClass().getSimpleName());
		}

		if (TextUtils.isEmpty(sType))
			throw new IllegalArgumentException("StartCamera" + "(): Empty type argument");

		IXoneObject objE = getSelfObject();

		xoneApp app = xoneApp.getInstance();
		activity = (XoneBaseActivity)app.getLastEditView();

		// With no edit view it returns -1 instead of throwing.
		if (activity == null)
			return -1;

		// Set before the switch, so every type, including "attach", records the pending property
		// name.
		activity.setPendingPropName(sPropName);

		switch (sType)
		{
			case "photo":
				doStartCameraPermissionCheck(activity, useInternalCamera, true, false, size,
					width,
					height,
					quality,
					maxDuration,
					onSuccess, onCancelled, objE);
				break;

			case "video":
				doStartCameraPermissionCheck(activity, useInternalCamera, false, true, size,
					width,
					height,
					quality,
					maxDuration,
					onSuccess, onCancelled, objE);
				break;

			case "attach":
				// Only "attach" requires a property name. "photo" and "video" accept an empty one.
				if (TextUtils.isEmpty(sPropName))
					throw new IllegalArgumentException("StartCamera" + "(): Empty prop name argument");

				activity.pickFile(activity.getDataObject(), sPropName, "", "false");
				break;

			default:
				throw new IllegalArgumentException("StartCamera(): Unknown type " + sType);
		}

		return (0);
	}

	/**
	 * Function startDrag
	 * @FunctionArgs objArg
	 * @FunctionResult XoneGlobalUI
	 */
	@ScriptAllowed
	public XoneGlobalUI startDrag(Object... objArr)
	{
		Utils.checkArgsNotNull("StartDrag", objArr);
		Utils.checkArgRange("StartDrag", objArr, 1, 2);

		Object objSource = null, objData = null;
		int flags = 0;

		// In the one-argument form the argument must be a script object, or the cast throws.
		// Global drag flags apply only on API 24+ and only when enableGlobalDrag is true.
		if (objArr.length == 1)
		{
			u0_2 scriptObj = (u0_2)objArr[0];
			objSource = ScriptObjectUtils.getValue(scriptObj, "source", null);
			objData = ScriptObjectUtils.getValue(scriptObj, "data", null);

			boolean enableGlobalDrag = ScriptObjectUtils.getBoolean(scriptObj, "enableGlobalDrag", false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && enableGlobalDrag)
				flags = View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ;
		}
		else
		{
			objSource = objArr[0];
			objData = objArr[1];

			if (objSource == null)
				throw new IllegalArgumentException("StartDrag" + "(): Empty source argument");

			if (objData == null)
				throw new IllegalArgumentException("StartDrag" + "(): Empty data argument");
		}

		View viewSource;

		if (objSource instanceof View)
		{
			viewSource = (View)objSource;
		}
		else if (objSource instanceof CharSequence)
		{
			String controlName = objSource.toString();
			viewSource = getControlInternal(controlName);

			if (viewSource == null)
				throw new IllegalArgumentException("StartDrag(): Cannot find control " + controlName);
		}
		else
		{
			throw new IllegalArgumentException("StartDrag(): Unknown source argument of type " + objSource.getClass().getSimpleName());
		}

		// The clip is empty. The payload travels as the drag's local state (objData), which drop
		// listeners read from the DragEvent.
		ClipData dragData = ClipData.newPlainText("", "");
		View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(viewSource);

		// startDragAndDrop exists from API 24. Older versions use startDrag with the same
		// arguments.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			viewSource.startDragAndDrop(dragData, shadowBuilder, objData, flags);
		}
		else
		{
			viewSource.startDrag(dragData, shadowBuilder, objData, flags);
		}

		return this;
	}

	/**
	 * Function StartForegroundService
	 * @FunctionArgs [title[, text]]
	 * @FunctionResult Object
	 */
	@ScriptAllowed
	public Object startForegroundService(Object... objArr)
	{
		Utils.checkArgRange("StartForegroundService", objArr, 0, 2);

		String title, text;

		xoneApp app = xoneApp.getInstance();

		title = (String) Utils.getStringArg(objArr, 0, app.getString(ResStrings.foregroundServiceTitle));
		text = (String) Utils.getStringArg(objArr, 1, app.getString(ResStrings.foregroundServiceText));

		AppForegroundService.startWithNotification(app, title, text);
		return null;
	}

	//STARTGPS
	/**
	 * Function StartGps
	 * @FunctionArgs objArg
	 * @FunctionResult boolean
	 */
	@ScriptAllowed
	public boolean startGps(final Object... objArr)
	{
		xoneApp app = xoneApp.getInstance();

		if (!PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			Utils.logMessage("XOneAndroidFramework", "ui.startGps() has been invoked but permission is not granted yet. Requesting it if possible");

			Object activity = app.getLastEditView();

			// This instanceof check also rejects a null edit view. The cast to
			// PermissionRequestHandler below relies on it.
			if (!(activity instanceof XoneBaseActivity))
			{
				Utils.logMessage("XOneAndroidFramework",
						"ui.startGps(): No edit view is visible, cannot request location permissions. Ignoring request");
				return false;
			}

			// The request retries and shows the rationale message. The callback given to
			// setDeniedCallback forwards the original script arguments along with the result set.
			PermissionRequest request = new PermissionRequest.Builder2()
					.setRetryable(true)
					.setRequestCode(8001)
					.setRationaleMessage(app.getString(StringResources.locationPermissionRationale))
					.setDeniedCallback((set) -> {
						onGpsPermissionResult(objArr, set);
					})
					.setPermissionNames(Manifest.permission.ACCESS_FINE_LOCATION)
					.build();

			request.execute((PermissionRequestHandler) activity);
			// Returns false because GPS has not started yet. Any start happens later through the
			// permission result.
			return false;
		}

		return doInternalStartGps(objArr);
	}

	/**
	 * Function StartGpsV1
	 * @FunctionArgs objArg
	 * @FunctionResult boolean
	 */
	@ScriptAllowed
	public boolean startGpsV1(Object... objArr)
	{
		xoneApp.getInstance().startGpsService();
		return true;
	}

	/**
	 * Function StartGpsV2
	 * @FunctionArgs objArg
	 * @FunctionResult boolean
	 */
	@ScriptAllowed
	public boolean startGpsV2(Object... objArr)
	{
		final String DEFAULT_PROVIDER = "";
		final long DEFAULT_MIN_TIME = 30 * 1000L; //30 seconds
		final int DEFAULT_MIN_DISTANCE = 0; //0 meters

		// With no arguments the defaults are used: an empty provider, 30000 ms and 0 m.
		if (objArr == null || objArr.length == 0)
		{
			xoneApp.getInstance().startGpsServiceV2(DEFAULT_PROVIDER, DEFAULT_MIN_TIME, DEFAULT_MIN_DISTANCE);
			return true;
		}

		Utils.checkArgsNotNull("StartGPS", objArr);

		// A single script object is read as a config. Any other form must have exactly provider,
		// minimum time and minimum distance.
		if (objArr.length == 1 && objArr[0] instanceof u0_2)
		{
			xoneApp.getInstance().startGpsV2FromConfig((u0_2)objArr[0]);
			return true;
		}
		else
		{
			Utils.checkArgCount("StartGPS", objArr, 3);

			String sProvider = StringUtils.asString(objArr[0]);

			long lngMinTime = (objArr.length > 1) ?
				NumberUtils.toLong(objArr[1]) : DEFAULT_MIN_TIME;

			int nMinDistance = (objArr.length > 2) ?
				NumberUtils.toInt(objArr[2]) : DEFAULT_MIN_DISTANCE;

			xoneApp.getInstance().startGpsServiceV2(sProvider, lngMinTime, nMinDistance);
			return true;
		}
	}

	/**
	 * Function startKioskMode
	 * @FunctionResult boolean
	 */
	@ScriptAllowed
	public boolean startKioskMode()
	{
		xoneApp app = xoneApp.getInstance();
		ActivityGroup activityGroup = app.getMainActivityGroup();

		if (activityGroup == null)
			return false;

		// Lock task mode needs API 21. Older devices get false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return false; //Not permitted

		activityGroup.startLockTask();
		return true;
	}

	//STARTPRINT
	/**
	 * Function StartPrint
	 * @FunctionArgs objArg
	 * @FunctionResult int
	 */
	@ScriptAllowed
	public int startPrint(Object... objArr)
	{
		isPrinterServerInstalled();
		bWasStartPrintInvoked = true;
		String sType = getPrinterType(objArr);
		String sPrinterType;

		try
		{
			if (sType.contains("$$"))
			{
				// Only the part before the first "$$" picks the printer service to bind. For
				// example "zebra$$cfg" binds "zebra". The full sType is still passed to
				// startPrintWithType.
				sPrinterType = sType.substring(0, sType.indexOf("$$"));
			}
			else
			{
				sPrinterType = sType;
			}
		}
		catch (NullPointerException e)
		{
			// getPrinterType returned null. The type falls back to "datecs", and that non-empty
			// value is then passed to startPrintWithType.
			sType = "datecs";
			sPrinterType = sType;
		}


		bindPrinterServer(sPrinterType);

		// bindPrinterServer is expected to leave remotePrintService set. If it is still null, the
		// call fails here.
		if (remotePrintService == null)
			throw new NullPointerException("StartPrint timeout.");

		if (isPrintServiceDead(remotePrintService))
		{
			Utils.logMessage("XOneAndroidFramework", "Printing service was killed in the background by Android. Restarting.");
			// Both fields are cleared before retrying, so the recursive call binds a new
			// connection instead of reusing the dead one.
			remotePrintService = null;
			connPrinter = null;

			return startPrint(objArr);
		}

		if (!TextUtils.isEmpty(sType))
		{
			remotePrintService.startPrintWithType(sType);
		}
		else
		{
			remotePrintService.startPrintDefault();
		}

		return (0);
	}

	//STARTWIFI
	/**
	 * Function StartWifi
	 * @FunctionResult int
	 */
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public int startWifi()
	{
		final WifiManager manager = getWifiManager();

		// The Wi-Fi state is only changed when it differs from the requested one.
		if (!manager.isWifiEnabled())
			manager.setWifiEnabled(true);

		return (0);
	}

	//STOPAUDIORECORD
	/**
	 * Function StopAudioRecord
	 * @FunctionResult int
	 */
	@ScriptAllowed
	public int stopAudioRecord()
	{
		RecorderManager recorder = RecorderManager.getInstance();

		//Checks for possible errors or invalid values
		if (!recorder.isRecording())
			throw new IllegalStateException("StopAudioRecord" + "(): No active recording sessions");

		recorder.finishRecording();
		return (0);
	}

	/**
	 * Function stopForegroundService
	 * @FunctionArgs objArg
	 * @FunctionResult Object
	 */
	@ScriptAllowed
	public Object stopForegroundService(Object... objArr)
	{
		xoneApp app = xoneApp.getInstance();
		AppForegroundService.stop(app);
		return null;
	}

	//STOPGPS
	/**
	 * Function StopGps
	 * @FunctionResult boolean
	 */
	@ScriptAllowed
	public boolean stopGps()
	{
		return xoneApp.getInstance().stopGpsService();
	}

	/**
	 * Function StopGpsV1
	 * @FunctionResult boolean
	 */
	@ScriptAllowed
	public boolean stopGpsV1()
	{
		return xoneApp.getInstance().stopGpsV1();
	}

	/**
	 * Function StopGpsV2
	 * @FunctionResult boolean
	 */
	@ScriptAllowed
	public boolean stopGpsV2()
	{
		return xoneApp.getInstance().stopGpsV2();
	}

	/**
	 * Function stopKioskMode
	 * @FunctionResult boolean
	 */
	@ScriptAllowed
	public boolean stopKioskMode()
	{
		xoneApp app = xoneApp.getInstance();
		ActivityGroup activityGroup = app.getMainActivityGroup();

		if (activityGroup == null)
			return false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return false; //Not permitted

		activityGroup.stopLockTask();
		return true;
	}

	//STOPPLAYSOUND
	/**
	 * Function StopPlaySound
	 * @FunctionResult boolean
	 */
	@ScriptAllowed
	public boolean stopPlaySound()
	{
		SoundManager2.releaseInstance();
		return true;
	}

	/**
	 * Function StopPlaySoundAndVibrate
	 * @FunctionResult boolean
	 */
	@ScriptAllowed
	public boolean stopPlaySoundAndVibrate()
	{
		SoundManager2.releaseInstance();
		return true;
	}

	//STOPRECONIZESPEECH
	/**
	 * Function StopRecognizeSpeech
	 * @FunctionArgs objArg
	 * @FunctionResult void
	 */
	@ScriptAllowed
	public void stopRecognizeSpeech(Object... objArr)
	{
		// When no argument is given, reset defaults to true.
		final boolean reset = Utils.getBooleanArg(objArr, 0, true);
		SpeechRecognizerManager.getInstance().stopListening(reset);
	}

	/**
	 * Function StopSpeaking
	 * @FunctionArgs objArg
	 * @FunctionResult boolean
	 */
	@ScriptAllowed
	public boolean stopSpeaking(Object...objArr)
	{
		Utils.checkArgsNotNull("StopSpeaking", objArr);
		Utils.checkArgCount("StopSpeaking", objArr, 1);

		String text = StringUtils.asString(objArr[0]);
		return TtsManager.isStopped(text);
	}

	/**
	 * Function StopWifi
	 * @FunctionResult int
	 */
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public int stopWifi()
	{
		final WifiManager manager = getWifiManager();

		if (manager.isWifiEnabled())
			manager.setWifiEnabled(false);

		return (0);
	}

	@ScriptAllowed
	@Override
	public String toString()
	{
		return "XOne global ui object";
	}

	@ScriptAllowed
	public int toggleGroup(Object...objArr)
	{
		XoneBaseActivity v = (XoneBaseActivity)getApp().getLastEditView();
		return (v == null) ? -1 : v.toggleGroup(objArr);
	}

	@ScriptAllowed
	public int unlockGroup(Object...objArr)
	{
		XoneBaseActivity v = (XoneBaseActivity)getApp().getLastEditView();
		return (v == null) ? -1 : v.unlockGroup(objArr);
	}

	@ScriptAllowed
	public int updateWaitDialog(Object... objArr)
	{
		Utils.checkArgsNotNull("UpdateWaitDialog", objArr);
		Utils.checkArgCount("UpdateWaitDialog", objArr, 2);

		String sText = StringUtils.asString(objArr[0]);
		int nPercent = NumberUtils.toInt(objArr[1]);

		ScreenController screenController = (ScreenController)xoneApp.getInstance().getLastEditView();
		if (screenController == null)
			return -1;

		// Message 1014 with an empty title and the given text and percent is posted to the last
		// edit view's handler. It returns -1 when there is no such view.
		Message msg = screenController.getHandler().obtainMessage();
		msg.what = 1014;
		Bundle bundle = new Bundle();
		bundle.putString("title", "");
		bundle.putString("message", sText);
		bundle.putInt("value", nPercent);

		msg.setData(bundle);
		screenController.getHandler().sendMessage(msg);
		return 0;
	}

	@ScriptAllowed
	public boolean useLastPrinter(Object ... objArr)
	{
		Utils.checkArgsNotNull("UseLastPrinter", objArr);
		Utils.checkArgCount("UseLastPrinter", objArr, 1);

		isPrinterServerInstalled();
		isPrinterServerBinded();
		// Boolean.parseBoolean returns true only for "true", ignoring case. Any other text, such
		// as "1", gives false.
		boolean bUseLast = Boolean.parseBoolean(StringUtils.asString(objArr[0]));

		if (remotePrintService != null)
		{
			remotePrintService.setUseLastPrinter(bUseLast);
			return true;
		}

		return false;
	}

	/**
	 * Function Vibrate
	 * @FunctionArgs objArg
	 * @FunctionResult boolean
	 */
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public boolean vibrate(Object... objArr)
	{
		Utils.checkArgRange("Vibrate", objArr, 0, 1);

		String text = null;

		if (objArr != null && objArr.length > 0)
		{
			text = StringUtils.asString(objArr[0]);
		}

		Vibrator vibrator = getVibrator();

		if (TextUtils.isEmpty(text))
		{
			// With no pattern given, it vibrates once for 1000 ms.
			vibrator.vibrate(1000);
		}
		else
		{
			// The pattern is comma-separated milliseconds. Android treats the first value as a
			// delay and the rest as alternating on and off times, so "0,500,200,500" gives two 500
			// ms pulses. A value that parses to -1 throws.
			String[] sVibrambleData = text.split(",");
			long[] vibrateData = new long[sVibrambleData.length];

			for (int i = 0; i < sVibrambleData.length; i++)
			{
				long ms = NumberUtils.parseLong(sVibrambleData[i], -1);

				if (ms == -1)
					throw new IllegalArgumentException("Vibrate" + "(): Invalid vibration pattern");

				vibrateData[i] = ms;
			}

			// A repeat index of -1 plays the pattern once.
			vibrator.vibrate(vibrateData, -1);
		}

		return true;
	}

	@ScriptAllowed
	public boolean stopPlaySoundAndVibrate(boolean keepPlayingAfterLooping)
	{
		// Returns true when nothing is playing, without calling getInstance.
		if (!SoundManager2.hasInstance())
			return true;

		SoundManager2 soundManager2 = SoundManager2.getInstance();

		// With keepPlayingAfterLooping set, a looping sound keeps playing. Anything else is
		// released.
		if (soundManager2 != null &&
			(!keepPlayingAfterLooping || !soundManager2.isLooping()))
		{
			SoundManager2.releaseInstance();
		}

		return true;
	}

	private synchronized int doInternalMessageBox(String title, String text, int buttons,
		String sViewName, String sMethod, int nTimeout)
	{
		try
		{
			bIsExecuting = true;
			nResponseButton = -1;

			xoneApp app = getApp();
			app.showNotification(buttons, text, title, sViewName, sMethod, nTimeout);

			// Waits with no time limit, polling every 100 ms. The loop ends only when other code
			// sets nResponseButton to 0 or more, or clears bIsExecuting. The method is
			// synchronized, so one message box runs at a time per instance.
			while (nResponseButton < 0 && bIsExecuting)
			{
				Thread.sleep(100L);
			}

			bIsExecuting = false;
			return nResponseButton;
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag before wrapping, so callers up the stack can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw ExceptionWrapper.wrap(e);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Reached only after a non-interrupt exception. It returns -1, the same value as a box
		// that got no answer.
		bIsExecuting = false;
		return (-1);
	}

	private synchronized int doInternalMessageBox(IXoneObject objE, String view, String method, String text)
	{
		try
		{
			bIsExecuting = true;
			nResponseButton = -1;

			int nElapsedWaitTime = 0;
			int nMessageBoxFreezeTimeout = 1000;
			xoneApp app = getApp();

			app.showTemplateMessage(objE, view, text, method);

			// Waits at most 1000 counted ticks of 100 ms, about 100 s. A tick only counts while
			// app.isNotSkipUpdate() returns true, so the real wait can be longer. On timeout
			// nResponseButton is still -1, and that is returned.
			while (nResponseButton < 0 && bIsExecuting &&
				   nElapsedWaitTime < nMessageBoxFreezeTimeout)
			{
				Thread.sleep(100L);

				if (app.isNotSkipUpdate())
					nElapsedWaitTime++;
			}

			bIsExecuting = false;
			return nResponseButton;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw ExceptionWrapper.wrap(e);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		bIsExecuting = false;
		return (-1);
	}

	private static void launchApp(Intent launchIntent, int nMillis)
	{
		try
		{
			// Sleeps on the calling thread before launching. With no edit view it starts from the
			// app context; otherwise it uses the activity with request code 516.
			TimeUnit.MILLISECONDS.sleep(nMillis);
			xoneApp app = xoneApp.getInstance();
			ComponentActivity currentView = app.getLastEditView();

			if (currentView == null)
			{
				Utils.logMessage("XOneAndroidFramework",
					"LaunchAppThread.run(): Launching app with " + nMillis + " ms of delay from app context");
				app.startActivity(launchIntent);
			}
			else
			{
				Utils.logMessage("XOneAndroidFramework",
					"LaunchAppThread.run(): Launching app with " + nMillis + " ms of delay from activity context");
				currentView.startActivityForResult(launchIntent, 516);
			}
		}
		catch (Exception e)
		{
			// Errors, including an interrupted sleep, are only printed, and the app is not
			// launched.
			e.printStackTrace();
		}
	}

	// Key listener body for prompt dialogs: consumes the Enter key
	private static boolean isEnterKey(View view, int keyCode, KeyEvent event)
	{
		return keyCode == KeyEvent.KEYCODE_ENTER;
	}

	// Throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The declared return type lets callers write "throw sneakyThrow(e)" so the compiler sees
		// the path end.
		throw (T) thrown;
	}

	// Listener for the location-settings screen result. It runs the enabled or disabled script
	// callback depending on the GPS state found afterwards.
	public static class LocationEnableCallback implements ActivityResultListener
	{
		public final XoneGlobalUI owner;
		public final Object disabledCallback;
		public final Object enabledCallback;
		public boolean gpsEnabled;

		public LocationEnableCallback(XoneGlobalUI owner, Object enabledCallback, Object disabledCallback)
		{
			this.owner           = owner;
			this.enabledCallback = enabledCallback;
			this.disabledCallback = disabledCallback;
		}

		public final void runCallback()
		{
			try
			{
				if (gpsEnabled && enabledCallback != null)
				{
					Thread.sleep(2000); //Wait 2 seconds before executing the script callback
					XOneJavascript.callObject(enabledCallback);
				}
				else if (!gpsEnabled && disabledCallback != null)
				{
					XOneJavascript.callObject(disabledCallback);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onActivityResult(int requestCode, Intent data)
		{
			// Cleared first, so the owner drops this listener even when no callback is set or the
			// status check throws.
			owner.enableLocationCallback = null;

			// Nothing to run, but the owner's reference has already been cleared.
			if (enabledCallback == null && disabledCallback == null)
				return;

			try
			{
				int gpsState = checkGpsStatus();
				// Any state other than 3 or -1 counts as enabled.
				gpsEnabled = gpsState != 3 &&
							 gpsState != -1;

				// runCallback may sleep 2 s before calling the script, so it runs on its own
				// thread and this method returns at once.
				Thread thread = new Thread(this::runCallback, "EnableLocationCallback");
				thread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public int getRequestCode()
		{
			// The fixed request code this listener answers to.
			return 8011;
		}
	}
}
