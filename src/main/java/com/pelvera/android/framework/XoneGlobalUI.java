/*
 * Exposes a script-callable object that scripts reach by name. Invoke lowercases the requested
 * name and switches to a method, GetTypeInfo answers parameter metadata from a table built once at
 * class load, and GetPropertyManager caches one wrapper per name. Many methods fetch the app
 * singleton's last edit view or current activity and hand the script arguments to it; others build
 * an Intent for a system screen or another app. Printing is stateful: startPrint binds a remote
 * print service and must come before any print call, and endPrint waits for the job and unbinds.
 * Message boxes, prompts and the PIN request block the script thread, sleeping in 100 ms steps
 * until UI code writes an answer into shared fields.
 */
package com.pelvera.android.framework;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import errors.ExceptionWrapper;
import printing.IRemotePrintService;
import activitysupport.ActivityLauncher;
import activitysupport.DrawingScriptApi;
import activitysupport.Modes;
import activitysupport.NamedNode;
import java.util.Locale;
import typeinfo.FunctionInfoBuilder;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Vibrator;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import org.mozilla.javascript.ScriptableObject;
import activitysupport.ScriptRuntime2;
import activitysupport.ViewLocator;
import activitysupport.ScreenController;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import resources.StringResources;
import layouts.PropertyLayout;
import layout.ViewLayout;
import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;
import com.google.android.gms.common.GoogleApiAvailability;
import sound.SoundBuilder;
import sound.SoundManager2;
import utils.StringUtils;
import app.xml.XmlDocument;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.text.InputType;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.XoneSignActivity;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;
import activitysupport.AppContext;
import app.callbacks.ScriptCallTask;
import utils.NumberUtils;
import dialogs.DialogFactory;
import exceptions.ActivityLaunchException;
import broadcast.receivers.BarcodeScannerReceiver;
import app.script.ScriptObjectUtils;
import threading.UiThreadRunner;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.telephony.ServiceState;
import activitysupport.SourceLocatedException;
import activitysupport.StyleSheetHolder;
import calendar.CalendarUtils;
import helpers.DateUtils;
import helpers.IntentUtils;
import notifications.CacheRegistry;
import app.voice.ServiceStateListener;
import vbs.runtime.PropertyRuntimeObject;
import app.script.ScriptConverters;
import app.speech.SpeechRecognizerManager;
import org.mozilla.javascript.Scriptable;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Environment;
import android.os.Message;
import android.webkit.MimeTypeMap;
import com.pelvera.android.framework.activities.EditViewHyper;
import activitysupport.ExecutionContext;
import app.speech.TtsManager;
import common.FilePaths;
import common.FileUtils;
import lombok.SneakyThrows;
import org.mozilla.javascript.NativeArray;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.Future;
import android.app.PendingIntent;
import activitysupport.XoneActivityHost;
import actions.AutoMode;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.wear.widget.ConfirmationOverlay;
import exceptions.XoneException;
import timers.InactivityTimerTask;
import app.voice.SpeechListener;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import xone.runtime.core.XoneDataObject;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Html;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import app.messagebox.MessageBoxFragment;
import notifications.NotificationButton;
import helpers.ReflectionUtils;
import org.mozilla.javascript.NativeArray;
import android.app.ActivityGroup;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import activitysupport.ActivityResultListener;
import androidx.activity.ComponentActivity;
import app.permissions.PermissionRequestHandler;
import app.speech.RecorderManager;
import app.voice.NoOpCallback;
import app.voice.ScriptCallback;
import com.pelvera.android.framework.services.AppForegroundService;

/**
 * Scripts see this class as "UserInterface". Most methods act on the last edit view and return -1
 * or false when there is none. drawMapRoute and injectJavascript throw instead, and
 * hideSoftwareKeyboard returns 0.
 *
 * Script-facing UI calls. Most validate their argument count, return 0 on success, and return -1
 * when there is no current activity to act on.
 */
@ScriptAllowed
@Keep
@SuppressWarnings({"unused", "UnusedReturnValue"})
public final class XoneGlobalUI implements IRuntimeObject {
	private final static int MESSAGEBOX_TIMEOUT = 1000;
	// Function metadata keyed by lowercased name; GetTypeInfo reads it and nothing in this class
	// writes to it after the static block fills it.
	private static final Map<String, NamedNode> mapTypeInfo;
	// Cache of property wrappers keyed by lowercased name. It is static, so every instance of this
	// class shares the same entries.
	private static final Map<String, StyleSheetHolder> mapPropManagers;

	static {
		// Built once when the class loads, so every instance shares one lookup table.
		mapTypeInfo = createTypeInfoData();
		// A Hashtable is synchronized per call, so GetPropertyManager calls coming from different
		// script threads do not corrupt its internal structure.
		mapPropManagers = new Hashtable<String, StyleSheetHolder>();
	}
    // True while a message-box or PIN wait is running. Each wait loop stops as soon as this turns
    // false, and every wait resets it to false on the way out.
    private boolean bIsExecuting;
    // Answer slot for the blocking dialogs. Each wait stores -1 first and loops while the value
    // stays negative. UI code ends the wait by writing a button number of 0 or more through
    // setMessageBoxButtonClick, setMessageBoxResponseButton or setMessageBoxResult.
    private int nResponseButton;
	// Set by startPrint and cleared by endPrint. isPrinterServerBinded rejects every print call
	// made while it is false, which enforces the startPrint ... endPrint bracket.
	private boolean bWasStartPrintInvoked = false;
	// Text typed into the PIN message box, stored through setMessageBoxText. signDataObject reads
	// it once its wait reports button 1.
	private CharSequence sResponseText;
    /**
     * Hands the prompt answer from the UI thread to the script thread waiting in prompt(). Null
     * means no answer yet, so the dialog must store a non-null value, even when cancelled, or the
     * wait never ends.
     * Prompt answer written by the dialog buttons: typed text, "" for empty input, "##CANCELLED##"
     * on cancel, null before either button runs.
     */
    volatile String sResultAux = null;
    // Typed remote print interface. It is written on the main thread by the connection callbacks
    // and polled from the script thread in bindPrinterServer; null means not connected yet, or
    // disconnected.
    IRemotePrintService remotePrintService;
    // Connection object passed to bindService and unbindService. bindPrinterServer replaces it
    // only when it or the service is null, and startPrint clears both before retrying on a dead
    // binder.
    private PrinterServiceConnection connPrinter;

	// Inner, non-static connection: its callbacks store or clear the outer instance's
	// remotePrintService. That field change is how bindPrinterServer's polling loop learns that
	// binding finished.
	public class PrinterServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice)
		{
			// asInterface turns the raw binder into the typed proxy. Once this field is non-null,
			// the polling loop in bindPrinterServer ends.
			remotePrintService =
				IRemotePrintService.IRemotePrintServiceStub.asInterface(iservice);

			Log.d(this.getClass().getSimpleName(), "onServiceConnected()");
		}

		@Override
		public void onServiceDisconnected (ComponentName className)
		{
			// Fired when the service process dies. Later print calls then fail
			// isPrinterServerBinded with IllegalStateException, because the field is null.
			remotePrintService = null;
			Log.d(this.getClass().getSimpleName(), "onServiceDisconnected()");
		}
	};
	// Non-null while a location-settings resolution dialog is pending.
	// askUserForGpsPermissionGoogle opens a new dialog only when it is null, and
	// LocationEnableCallback.onActivityResult clears it.
	LocationEnableCallback enableLocationCallback;

	// Checks the device location settings through Play services and, when a user change is needed,
	// opens the resolution dialog; its result reaches LocationEnableCallback. Returns true when
	// settings were already fine or a resolvable error was handled. Returns false when Play
	// services are unavailable or the current activity cannot deliver activity results, so the
	// caller falls back to a settings screen. Tasks.await blocks and refuses to run on the main
	// thread, so this method must be called from a worker thread.
	private boolean askUserForGpsPermissionGoogle(Object __onOkCb, Object __onCancelCb) {
		boolean retVal = false;

		if(!isGooglePlayServicesAvailable()) {
			// Failed
			return retVal;
		}
		
		final FragmentActivity f = getApp().getCurrentActivity();
		// The activity must be an ActivityLauncher, because the result listener is registered on
		// it. Any other activity sends the caller to its fallback.
		if (!(f instanceof ActivityLauncher)) {
			return retVal;
		}

		// A request with a one-hour interval (3600 * 1000 ms). It is only used to ask whether the
		// current settings could serve location updates; no updates are started.
		LocationRequest req = new LocationRequest.Builder(3600 * 1000).build();
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(req);
		Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(f).checkLocationSettings(builder.build());
		try {
			// If everything installed, we're fine.
			retVal = Tasks.await(task) != null;
		} catch(ExecutionException e) {
			// Play services report a settings problem as a failed task, so the real cause is
			// unwrapped first. Anything other than a resolvable API error is rethrown wrapped.
			Throwable t = ExceptionWrapper.unwrapCause(e);
			if (!(t instanceof ResolvableApiException)) {
				throw ExceptionWrapper.wrap(t);
			}
			ResolvableApiException exception = (ResolvableApiException)t;
			// A resolvable error counts as handled even when its status is not
			// RESOLUTION_REQUIRED, so in that case the caller opens no settings screen either.
			retVal = true;
			if(exception.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
				try {
					// Only one resolution dialog at a time. A second call while one is pending
					// returns true without showing anything and without storing the new callbacks.
					if(null == enableLocationCallback) {
						// Just handle if not yet set
							enableLocationCallback = new LocationEnableCallback(this, __onOkCb, __onCancelCb);
							((ActivityLauncher)f).addActivityResultListener(enableLocationCallback);
							// The listener is registered before the dialog starts, so the result
							// cannot arrive first. Request code 8011 equals
							// LocationEnableCallback.getRequestCode, which routes the result back
							// to the stored callbacks.
							exception.startResolutionForResult(f, 8011);
					}
					// else -- ignore
				} catch (IntentSender.SendIntentException th) {
					throw ExceptionWrapper.wrap(th);
				}
			}
		} catch (InterruptedException e) {
			// An interruption while awaiting is rethrown wrapped, not swallowed.
			throw ExceptionWrapper.wrap(e);
		}
		
		return retVal;
	}

	// Binds the external print server with the library extra for the given printer type. It then
	// polls up to 200 times at 100 ms, about 20 seconds, for onServiceConnected to set
	// remotePrintService. All exceptions are printed and swallowed; startPrint learns the outcome
	// only by checking remotePrintService afterwards.
	private void bindPrinterServer(String printerType) {
        try {
        	// Launch Print server service
        	if ((connPrinter == null) || (remotePrintService == null)) {
        		remotePrintService = null;
                connPrinter = new PrinterServiceConnection();
            }
            // A fixed one-second pause before every bind attempt, adding one second to each
            // startPrint call.
            Thread.sleep(1000);
            
            // Maps the lowercase type string to a number. Any string other than the three
            // recognised ones, including '', keeps 999 and selects the DPP initializer.
            int nPrinterType = 999;  // Datecs: 2, Brother: 3, Zebra: 1, Other (DPP): 999
            if (printerType.compareTo("zebra") == 0)
                nPrinterType = 1;
            else if (printerType.compareTo("datecs") == 0)
                nPrinterType = 2;
            else if (printerType.compareTo("brother") == 0)
                nPrinterType = 3;

            // Explicit component in the separate print server package. The 'library' extra names
            // the initializer class for the chosen type.
            Intent serviceIntent = new Intent();
        	serviceIntent.setClassName("com.pelvera.print.server", "com.pelvera.print.server.XonePrintServerService");
            switch (nPrinterType)
            {
                case 1 :   // Zebra
                    serviceIntent.putExtra("library", "com.pelvera.print.zebra.XonePrintInitializer");
                    break;

                case 2 :   // Datecs
                    serviceIntent.putExtra("library", "com.pelvera.print.datecs.XonePrintInitializer");
                    break;

                case 3 :   // Brother
                    serviceIntent.putExtra("library", "com.pelvera.print.brother.XonePrintInitializer");
                    break;

                case 999 :   // Other (DPP)
                    serviceIntent.putExtra("library", "com.pelvera.print.dpp.XoneDPPInitializer");
                    break;

                default :
                	Utils.logMessage("XOneAndroidFramework", "Error printer server, printerType vale "+nPrinterType);
                	break;
            }
            // Binding through the application context keeps the connection independent of any
            // single activity's lifetime. BIND_AUTO_CREATE starts the service if it is not
            // running.
            if(xoneApp.getContext().bindService(serviceIntent, connPrinter, Context.BIND_AUTO_CREATE)) {
            	Utils.logMessage("XOneAndroidFramework", "XOnePrinterServer binded to global application context");
            	
	            // Wait for service to be ready...
	        	for (int i = 0; (i < 200) && (remotePrintService == null); i++)
	        	{
	        		try {
	                    Thread.sleep(100);
	                } catch (Exception z) {
	                    z.printStackTrace();
	                }
	        	}
	        	if(remotePrintService == null) {
	        		Utils.logMessage("XOneAndroidFramework", "remotePrintService es null!");
	        	}
            }
            else
            	Utils.logMessage("XOneAndroidFramework", "Failed to bind XOnePrinterServer!");
            	
        } catch (Exception e) {
            e.printStackTrace();
        }
	}	

	// Strips one pair of matching outer quotes: "abc" and 'abc' both give abc. "abc' is returned
	// unchanged because the ends differ. Empty or null input comes back as is. Only the outer pair
	// goes, so ""x"" gives "x". No trimming is done, so a leading space keeps the quotes.
	public static String cleanScriptStringValue(String sValue)
	{
		if(TextUtils.isEmpty(sValue))
			return sValue;
		
		// A lone quote character is not a quoted value
		if(sValue.length() >= 2 &&
				((sValue.startsWith("\"") && sValue.endsWith("\"")) ||
				(sValue.startsWith("'") && sValue.endsWith("'"))))
			sValue = sValue.substring(1, sValue.length() - 1);

		return sValue;
	}

	// Returns 0 when the device has no location feature and -1 when any check throws; otherwise
	// one of the codes listed below, taken from the GPS and network provider states.
	// LocationEnableCallback treats every result except 3 and -1 as enabled.
	@ScriptAllowed
	public static int checkGpsStatus()
	{
		boolean bGpsEnabled;
		boolean bNetworkEnabled;
		// If GPS installed... check status.
		try
		{
			final PackageManager pm = getPackageManager();
			if (!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
				// No location hardware
				return 0;
			}
			LocationManager locManager = getLocationManager(); 
			bGpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			bNetworkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception e)
		{
			Utils.logMessage("XOneAndroidFramework", "CheckGpsStatus()");
			e.printStackTrace();
			return -1;
		}
		
		// 4: GPS and network on, 1: GPS on, 2: network on, 3: both off
		if (bGpsEnabled && bNetworkEnabled) {
			return 4;
		}
		if (bGpsEnabled) {
			return 1;
		}
		if (bNetworkEnabled) {
			return 2;
		}
		return 3;
	}

	// Older spelling kept for scripts; returns exactly what checkGpsStatus returns.
	@Deprecated
	@ScriptAllowed
	public static int checkGPSStatus()
	{
		return checkGpsStatus();
	}

	// Clears the drawing view whose tag equals the single argument. Returns false when no such
	// view exists, true otherwise.
	@ScriptAllowed
	public static boolean clearDrawing(Object... inputs) {
		final String sFunctionName = "ClearDrawing";
		Utils.checkArgsNotNull(sFunctionName, inputs);
		Utils.checkArgCount(sFunctionName, inputs, 1);

		String name = StringUtils.asString(inputs[0]);
		
		// The name is matched against view tags, not control names, under the last activity's
		// content root.
		DrawingScriptApi gesture = getGestureProperty(name);
		
		if(null == gesture) {
			return false;
		}				
		
		gesture.clearDrawing();
		
		return true;
	}

	// With no arguments the shortcut targets the app itself, uses its name as the title and is a
	// sync shortcut. With arguments, the first four are read by index as page, sync flag, title
	// and icon reference, so fewer than four elements fail with an index error. Any further
	// arguments are key=value extras.
	@ScriptAllowed
	public static boolean createShortcut(Object... inputs)
	{
		xoneApp xoneGlobals = xoneApp.getInstance();
		
		String pageName = xoneGlobals.getAppName();
		boolean navSyncApp = true;
		String title = pageName;
		File imageFile = null;
		Bundle extraParams = new Bundle();
		
		if(null != inputs)
		{
			pageName = StringUtils.asString(inputs[0]);//Xonepage to launch
			// Text that parseBoolean cannot read falls back to true, meaning a sync shortcut.
			navSyncApp = StringUtils.parseBoolean(StringUtils.asString(inputs[1]), true);//Local (false) or Sync (true, default) shortcut
			
			title = StringUtils.asString(inputs[2]);//Title
			String openWhith = StringUtils.asString(inputs[3]);//Resolve str resource to open whith
			// The icon file is found from the page name, the app path and the fourth argument
			// through Utils.getFileFromPaths.
			imageFile = Utils.getFileFromPaths(pageName, xoneGlobals.getAppPath(), openWhith, false, 2);//Image file (icon)
			
			//extraParams need to be a key-value array [key=value]
			for(int cnt=4,m=inputs.length; cnt<m; cnt++)
			{
				String key_Value = StringUtils.asStringOrDefault(inputs[cnt], null);
				
				if(null != key_Value)
				{
					// split with limit 2 keeps later '=' signs in the value: 'url=a=b' gives key
					// 'url' and value 'a=b'. Each entry must contain '=' so that par[1] exists.
					String par[] = key_Value.split("=",2);					
					extraParams.putString(par[0], par[1]);
				}
			}
		}

		// Returns whatever Utils.createAppShortcut reports.
		return Utils.createAppShortcut(xoneGlobals, pageName, title, imageFile, navSyncApp, extraParams);
	}

    // Script-visible functions of this object, keyed by their lower-cased name
    private static Map<String, NamedNode> createTypeInfoData() {
        // Each FunctionInfoBuilder holds a function name, its mode and its parameters in
        // declaration order. The numeric codes and flags given to addParameter are passed through
        // unchanged for the script runtime.
        Map<String, NamedNode> data = new Hashtable<>();
        FunctionInfoBuilder node;

        node = new FunctionInfoBuilder("MsgBox", Modes.MODE_SINGLE);
        node.addParameter("MessageText", 1, true); // Mensaje
        node.addParameter("Caption", 1, true); // Titulo
        node.addParameter("Options", 3, true);
        node.addParameter("Template", 8, true);
        // Keys are lowercased with Locale.US, so lookups do not depend on device locale rules such
        // as the Turkish dotless i.
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("MsgBoxEx", Modes.MODE_SINGLE);
        node.addParameter("MessageText", 1, false); // Mensaje
        node.addParameter("Caption", 1, false); // Titulo
        node.addParameter("Options", 3, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowToast", Modes.MODE_SINGLE);
        node.addParameter("MessageText", 1, false); // Mensaje
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("Confirm", Modes.MODE_SINGLE);
        node.addParameter("Text", 1, false); // Texto
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("Prompt", Modes.MODE_SINGLE);
        node.addParameter("Text", 1, false); // Texto
        node.addParameter("DefaultText", 1, false);// Texto
                                                   // por
                                                   // defecto
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowSnackbar", Modes.MODE_SINGLE);
        node.addParameter("Object", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("HideSnackbar", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetNotificationLed", Modes.MODE_SINGLE);
        node.addParameter("LedColor", 1, false); // Color
        // del
        // LED
        node.addParameter("OnDuration", 1, false); // Duracion
        // Encendido
        node.addParameter("OffDuration", 1, true);// Duracion
        // Apagado
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowNotification", Modes.MODE_SINGLE);
        node.addParameter("ID", 1, false); // Id
                                           // Notification
        node.addParameter("Title", 1, false); // Titulo
        node.addParameter("Text", 1, false); // Texto
        node.addParameter("XoneDataObject", 1, true);// Propietario
                                                     // Objeto
                                                     // Dato
        node.addParameter("sNodeToExecute", 1, true);// Nombre
                                                     // Nodo
                                                     // a
                                                     // Ejecutar
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("AreNotificationsBlocked", Modes.MODE_SINGLE);
        node.addParameter("channel", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowNotificationChannelSettings", Modes.MODE_SINGLE);
        node.addParameter("channel", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowNotificationSettings", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("DismissNotification", Modes.MODE_SINGLE);
        node.addParameter("ID", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RecognizeSpeech", Modes.MODE_SINGLE);
        node.addParameter("dataobject", 8, false);
        node.addParameter("targetproperty", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("Speak", Modes.MODE_SINGLE);
        node.addParameter("language", 1, false);
        node.addParameter("text", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsSpeaking", Modes.MODE_SINGLE);
        node.addParameter("language", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopSpeaking", Modes.MODE_SINGLE);
        node.addParameter("language", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsNetworkAvailable", Modes.MODE_SINGLE);
        node.addParameter("bCheckInternet", 6, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("CreateShortcut", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("DeleteShortcut", Modes.MODE_SINGLE);
        node.addParameter("AppName", 1, false); // Aplicacion
        node.addParameter("Caption", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("CheckGpsStatus", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("AskUserForGpsPermission", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowCollection", Modes.MODE_SINGLE);
        node.addParameter("CollName", 1, false); // Collection
        // Nombre
        node.addParameter("Options", 3, false); // Opciones
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetInputString", Modes.MODE_SINGLE);
        node.addParameter("MessageText", 1, false); // Mensaje
        node.addParameter("Caption", 1, false); // Titulo
        node.addParameter("Options", 3, false); // Opciones
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("MsgBoxWithSound", Modes.MODE_SINGLE);
        node.addParameter("MessageText", 1, false); // Mensaje
        node.addParameter("Caption", 1, false); // Titulo
        node.addParameter("Options", 3, false); // Opciones
        node.addParameter("Sound", 1, false); // Sonido
        node.addParameter("Vibrate", 1, false); // Vibrar
        node.addParameter("Repeat", 3, false); // Repeat
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("PlaySound", Modes.MODE_SINGLE);
        node.addParameter("Sound", 1, false); // Sonido
        node.addParameter("Repeat", 3, true); // Repeticiones
        node.addParameter("ContinuePlaying", 6, true); // ContinuePlaying
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("playSoundAndVibrate", Modes.MODE_SINGLE);
        node.addParameter("Sound", 1, false); // Sonido
        node.addParameter("Vibrate", 1, false); // Vibraciones
        node.addParameter("Repeat", 3, false); // Repeticiones
        node.addParameter("ContinuePlaying", 6, true); // ContinuePlaying
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopPlaySoundAndVibrate", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopPlaySound", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // PlaySoundVolumen and SetPlaySoundVolume are separate entries with the same parameter, so
        // both spellings resolve. Invoke sends both to setPlaySoundVolume.
        node = new FunctionInfoBuilder("PlaySoundVolumen", Modes.MODE_SINGLE);
        node.addParameter("Value", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetPlaySoundVolume", Modes.MODE_SINGLE);
        node.addParameter("Value", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetSoundVolumen", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetSoundVolume", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetMaxSoundVolumen", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetMaxSoundVolume", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartGPS", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopGPS", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartGPSV1", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopGPSV1", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartGPSV2", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopGPSV2", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartAudioRecord", Modes.MODE_SINGLE);

        node.addParameter("callbacknode", 1, false);
        node.addParameter("destinationproperty", 1, false);
        node.addParameter("timeout", 1, false);

        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopAudioRecord", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowSoftwareKeyboard", Modes.MODE_SINGLE);
        node.addParameter("PropertyName", 1, false); // Propertyname
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("HideSoftwareKeyboard", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowKeyboardOptions", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetLanguage", Modes.MODE_SINGLE);
        node.addParameter("language", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLanguage", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetCountryCode", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("Sleep", Modes.MODE_SINGLE);
        node.addParameter("seconds", 3, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartReplica", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopReplica", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartLive", Modes.MODE_SINGLE);
        node.addParameter("PackageName", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartWIFI", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopWIFI", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsWifiEnabled", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsWifiConnected", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartScanner", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // These three parameters are added after StartScanner was put into the map. They still
        // land in its entry, because the map holds the same builder object.
        node.addParameter("Tipo", 1, false);
        node.addParameter("Codigos", 1, true);
        node.addParameter("PropObjetivo", 1, true);

        node = new FunctionInfoBuilder("GetLastKnownLocation", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationLatitude", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationLongitude", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationAltitude", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationAccuracy", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationBearing", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationSpeed", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationProvider", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationDateTime", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("QuitApp", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SignDataObject", Modes.MODE_SINGLE);
        node.addParameter("Data", 1, false); // Datos
        node.addParameter("Mask", 3, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartPrint", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);
        // As with StartScanner, a parameter added after put still belongs to the stored StartPrint
        // entry.
        node.addParameter("printer", 255, true);

        node = new FunctionInfoBuilder("EndPrint", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);
        // Same for EndPrint: the Timeout parameter reaches the entry already stored.
        node.addParameter("Timeout", 2, false);

        node = new FunctionInfoBuilder("PrintLine", Modes.MODE_SINGLE);
        node.addParameter("Data", 1, false); // Datos
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("PrintCommand", Modes.MODE_SINGLE);
        node.addParameter("Data", 1, false); // Datos
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("LineFeed", Modes.MODE_SINGLE);
        node.addParameter("Lines", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("PrintBarcode", Modes.MODE_SINGLE);
        node.addParameter("Type", 1, false);
        node.addParameter("Data", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("PrintImage", Modes.MODE_SINGLE);
        node.addParameter("fileUrl", 1, false);
        node.addParameter("width", 2, false);
        node.addParameter("height", 2, false);
        node.addParameter("align", 1, false);
        node.addParameter("dither", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("PrintBIDI", Modes.MODE_SINGLE);
        node.addParameter("Size", 2, false);
        node.addParameter("LV", 1, false);
        node.addParameter("Data", 1, false); // Datos
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("PrintPDF", Modes.MODE_SINGLE);
        node.addParameter("Path", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetFeedMode", Modes.MODE_SINGLE);
        node.addParameter("feedmode", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("UseLastPrinter", Modes.MODE_SINGLE);
        node.addParameter("sw", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowGroup", Modes.MODE_SINGLE);
        node.addParameter("GroupId", 1, false);
        node.addParameter("InAnimation", 1, false);
        node.addParameter("InAnimationDuration", 2, false);
        node.addParameter("OutAnimation", 1, false);
        node.addParameter("OutAnimationDuration", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("HideGroup", Modes.MODE_SINGLE);
        node.addParameter("GroupId", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ToggleGroup", Modes.MODE_SINGLE);
        node.addParameter("GroupId", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("LockGroup", Modes.MODE_SINGLE);
        node.addParameter("GroupId", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("UnlockGroup", Modes.MODE_SINGLE);
        node.addParameter("GroupId", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("EnsureVisible", Modes.MODE_SINGLE);
        node.addParameter("Name", 1, false);
        node.addParameter("Type", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("OpenFile", Modes.MODE_SINGLE);
        node.addParameter("file", 1, false); // Archivo
        // file
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("OpenUrl", Modes.MODE_SINGLE);
        node.addParameter("file", 1, false); // url
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("CanOpen", Modes.MODE_SINGLE);
        node.addParameter("url", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SendMail", Modes.MODE_SINGLE);
        node.addParameter("to", 1, false);
        node.addParameter("cc", 1, false);
        node.addParameter("subject", 1, false);
        node.addParameter("text", 1, false);
        node.addParameter("attachment", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SendSms", Modes.MODE_SINGLE);
        node.addParameter("phone", 1, false);
        node.addParameter("text", 1, false);
        node.addParameter("showSelector", 6, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SendSmsRetryIfNetworkIsDown", Modes.MODE_SINGLE);
        node.addParameter("phone", 1, false);
        node.addParameter("text", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("MakePhoneCall", Modes.MODE_SINGLE);
        node.addParameter("phone", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("CanMakePhoneCall", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ExecuteActionAfterDelay", Modes.MODE_SINGLE);
        node.addParameter("NodeName", 1, false); // Nombre
        node.addParameter("Delay", 5, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("MoveToBackground", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ReturnToForeground", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetMaxWaitDialog", Modes.MODE_SINGLE);
        node.addParameter("max", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("UpdateWaitDialog", Modes.MODE_SINGLE);
        node.addParameter("message", 1, false);
        node.addParameter("value", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("AddCalendarItem", Modes.MODE_SINGLE);
        node.addParameter("Title", 1, false); // Titulo
        node.addParameter("Description", 1, false);// Descripcion
        node.addParameter("Location", 1, false);// Ubicacion
        node.addParameter("DateStart", 4, false);// Fecha
                                                 // Inicio
        node.addParameter("DateEnd", 4, false);// Fecha Fin
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsSuperuserAvailable", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("LaunchApp", Modes.MODE_SINGLE);
        node.addParameter("appname", 1, false);
        node.addParameter("extras", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("LaunchApplication", Modes.MODE_SINGLE);
        node.addParameter("appname", 1, false);
        node.addParameter("extras", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SaveDrawing", Modes.MODE_SINGLE);
        node.addParameter("propname", 1, false);
        node.addParameter("filename", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ClearDrawing", Modes.MODE_SINGLE);
        node.addParameter("propname", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartCamera", Modes.MODE_SINGLE);
        node.addParameter("PropName", 1, false);
        node.addParameter("Type", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartSignature", Modes.MODE_SINGLE);
        node.addParameter("destinationproperty", 1, false);
        node.addParameter("maxwidth", 2, false);
        node.addParameter("maxheight", 2, false);
        node.addParameter("backgroundimage", 2, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("CaptureImage", Modes.MODE_SINGLE);
        node.addParameter("TargetPropertyName", 1, false);
        node.addParameter("CapturePropertyName", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShareData", Modes.MODE_SINGLE);
        node.addParameter("subject", 1, false);
        node.addParameter("body", 1, false);
        node.addParameter("image", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetInactivityTimer", Modes.MODE_SINGLE);
        node.addParameter("params", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RemoveInactivityTimer", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetInactivityTime", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("Refresh", Modes.MODE_SINGLE);
        node.addParameter("propertiesandframes", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RefreshAll", Modes.MODE_SINGLE);
        node.addParameter("PropName", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RefreshContentSelectedRow", Modes.MODE_SINGLE);
        node.addParameter("ContentName", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RefreshContentRow", Modes.MODE_SINGLE);
        node.addParameter("ContentName", 1, false);
        node.addParameter("Row", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("InjectJavascript", Modes.MODE_SINGLE);
        node.addParameter("WebViewPropName", 1, false);
        node.addParameter("ScriptText", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("DrawMapRoute", Modes.MODE_SINGLE);
        node.addParameter("MapPropName", 1, false);
        node.addParameter("Latitude", 5, false);
        node.addParameter("Longitude", 5, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsApplicationInstalled", Modes.MODE_SINGLE);
        node.addParameter("appname", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsAppInstalled", Modes.MODE_SINGLE);
        node.addParameter("appname", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("UninstallApplication", Modes.MODE_SINGLE);
        node.addParameter("appname", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("UninstallApp", Modes.MODE_SINGLE);
        node.addParameter("appname", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ReturnToMainMenu", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetView", Modes.MODE_SINGLE);
        node.addParameter("EditObject", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetWindow", Modes.MODE_SINGLE);
        node.addParameter("EditObject", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("pickFile", Modes.MODE_SINGLE);
        node.addParameter("PropName", 1, false);
        node.addParameter("Extension", 1, false);
        node.addParameter("PictureOnly", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RefreshValue", Modes.MODE_SINGLE);
        node.addParameter("propertiesandframes", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetSelection", Modes.MODE_SINGLE);
        node.addParameter("position", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("OpenEditView", Modes.MODE_SINGLE);
        node.addParameter("EditObject", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowWaitDialog", Modes.MODE_SINGLE);
        node.addParameter("Text", 1, true);
        node.addParameter("AnimationStyle", 1, true);
        node.addParameter("Color", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetWaitDialogText", Modes.MODE_SINGLE);
        node.addParameter("Text", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("HideWaitDialog", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("Relayout", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowConsoleReplica", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartKioskMode", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopKioskMode", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RestartApp", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsOnCall", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetMessageBoxResult", Modes.MODE_SINGLE);
        node.addParameter("Option", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GarbageCollect", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("DumpMemory", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsInBackground", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsInForeground", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsDeviceLocked", Modes.MODE_SINGLE);
        node.addParameter("Secure", 6, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartForegroundService", Modes.MODE_SINGLE);
        node.addParameter("Title", 1, true);
        node.addParameter("Text", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopForegroundService", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RequestAppReview", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartDrag", Modes.MODE_SINGLE);
        node.addParameter("Source", 1, false);
        node.addParameter("Data", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("OpenReplicaConsole", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("Exit", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        return data;
    }

	// Removes a home-screen shortcut. Two arguments are the name and the target; with none, the
	// app's own name serves as both. One or three arguments fail the count check.
	@ScriptAllowed
	public static boolean deleteShortcut(Object... args) {
		String strName;
		String strTarget;
		if (args != null && args.length != 0) {
			Utils.checkArgCount("DeleteShortcut", args, 2);
			strName = StringUtils.safeToString(args[0]);
			strTarget = StringUtils.safeToString(args[1]);
		} else {
			// Without arguments, the shortcut of the running app is removed
			strName = xoneApp.getInstance().getAppName();
			strTarget = strName;
		}
		return Utils.deleteShortcut(xoneApp.getInstance(), strName, strTarget);
	}

	// Shows a message box through the app and blocks the script thread until a button number is
	// stored, bIsExecuting is cleared, or 1000 counted 100 ms ticks pass. Returns the button
	// number, or -1 on timeout. synchronized keeps one box per instance waiting at a time; the
	// setters are not synchronized, so UI code can still deliver the answer while this lock is
	// held.
	private synchronized int doInternalMessageBox (String sMessage, String sTitle, int nFlags) {
		try {
			bIsExecuting = true;
			nResponseButton = -1;
			
			xoneApp oApp = getApp();
			
			int nLoop = 0;
			
			// Fixed '##DEFAULT##', null and 0 fill the last three slots, which the six-argument
			// overload takes from its caller instead.
			oApp.showNotification(nFlags, sTitle, sMessage, "##DEFAULT##", null, 0);
			
			while ((nResponseButton < 0) && bIsExecuting && (nLoop < 1000)) {
				Thread.sleep(100);
				
				// Only the counter is gated: while isNotSkipUpdate() is false, sleeps continue
				// without using up the budget. With every tick counted, the limit is about 1000 ×
				// 100 ms = 100 seconds.
				if (oApp.isNotSkipUpdate())
					nLoop++;
			}
			
			return nResponseButton;
		} catch (InterruptedException e) {
			throw ExceptionWrapper.wrap(e);
		} finally {
			// Cleared in finally, so an interruption also leaves the object ready for the next
			// box.
			bIsExecuting = false;
		}
	}

	// Configures the shared SoundManager2 with the builder, starts the first source and triggers
	// vibration. Returns true whenever no exception is thrown.
	private boolean doInternalPlaySoundAndVibrate(SoundBuilder oBuilder) {
		SoundManager2 soundManager = SoundManager2.getInstance();
		soundManager.configure(oBuilder);
		soundManager.playFirst();
		soundManager.vibrate();
		
		return true;
	}

	// Starts a fixed component inside the given package as a new task. A missing package or
	// component is only logged, so callers report success either way.
	private static void doLaunchLiveInternal(String strPackageName) {
		xoneApp oApp = getApp();
		
		Intent intent = new Intent();
		intent.setClassName(strPackageName, "com.pelvera.live.services.CheckServiceStatus");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        try {
			oApp.startActivity(intent);
		} catch (Exception e) {
			Utils.logMessage("XOneAndroidFramework", "Exception when trying to launch XOneLive in package " + strPackageName + ". Suppressing exception.");
		}
	}

	// Starts photo or video capture right away when the camera permission is granted; otherwise it
	// requests the permission (code 8003) and runs the same capture from the request's callback.
	// Values arrive by position from startCamera: size reaches timeLimit, width parentCode, height
	// minWidth, quality minHeight and maxDuration maxWidth. The photo path forwards timeLimit
	// through minHeight as its four numbers. The video path uses maxWidth as the duration limit
	// and timeLimit as the size limit.
	private static void doStartCameraPermissionCheck(XoneBaseActivity activity, boolean nativeCamera, boolean isPhoto, boolean isVideo, int timeLimit, int parentCode, int minWidth, int minHeight, int maxWidth, Object onSuccess, Object onFailure, IXoneObject obj) {
		final boolean granted = PermissionsManager.isGrantedIfNeeded(getApp(), Manifest.permission.CAMERA);
		if (granted) {
			if (isPhoto) {
				startPhotoIntent(activity, nativeCamera, timeLimit, parentCode, minWidth, minHeight, onSuccess, onFailure, obj);
			}
			else if (isVideo) {
				startVideoIntent(activity, nativeCamera, onSuccess, onFailure, obj, maxWidth, timeLimit);
			}
			// Return here, so a granted permission never also triggers the request below.
			return;
		}
		// The callback receives the permission set, which onCameraPermissionResult does not use.
		// It starts the same capture the granted branch would, with the same values.
		new PermissionRequest.Builder2()
			.setRetryable(true)
			.setRequestCode(8003)
			.setRationaleMessage(getApp().getString(StringResources.cameraPermissionRationale))
			.setDeniedCallback(permissions -> onCameraPermissionResult(isPhoto, activity, nativeCamera, timeLimit, parentCode, minWidth, minHeight, onSuccess, onFailure, obj, isVideo, maxWidth, permissions))
			.setPermissionNames(Manifest.permission.CAMERA)
			.build()
			.execute(activity);
		
	}

	// Scans every installed package's meta-data for the live-app flag key set to true and returns
	// those package names in the package manager's order. Packages with no application info or
	// meta-data are skipped, and so is a key present with false.
	public static List<String> findXOneLiveApps(Context context) {
		String strProperty = "isXOneLive";
		List<PackageInfo> packages = context.getApplicationContext().getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
		List<String> pkgs = new ArrayList<>();
		for (PackageInfo pkgInfo : packages) {
			ApplicationInfo appInfo  = pkgInfo.applicationInfo;
			if (appInfo == null)
				continue;

			Bundle metaData = appInfo.metaData;

			if (metaData == null || !metaData.containsKey(strProperty))
				continue;

			if (metaData.getBoolean(strProperty))
				pkgs.add(pkgInfo.packageName);
		}
		return pkgs;
	}

	// Each system-service getter goes through getService, so a service that cannot be obtained
	// throws NullPointerException instead of returning null.
	private static ActivityManager getActivityManager() {
		return getService(Context.ACTIVITY_SERVICE);
	}

	private static AlarmManager getAlarmManager() {
		return getService(Context.ALARM_SERVICE);
	}

	// Every static helper reaches the application through this singleton accessor.
	private static xoneApp getApp() {
		return xoneApp.getInstance();
	}

	// Script-side app data; getScriptRuntime casts the same object to ScriptRuntime2.
	private static IXoneApp getAppData() {
		return xoneApp.getAppData();		
	}

	private static AudioManager getAudioManager() {
		return getService(Context.AUDIO_SERVICE);
	}

	private static ConnectivityManager getConnectivityManager() {
		return getService(Context.CONNECTIVITY_SERVICE);
	}

	// Finds a view by control name in the last edit view, or returns null when there is no edit
	// view. The last edit view must be a ScreenController, or the cast below fails. The result is
	// cast unchecked to the caller's expected type, so a mismatch surfaces as ClassCastException
	// at the caller, not here.
	@SuppressWarnings({"unchecked"})
	private <T extends View> T getControlInternal(String controlName) {
		ViewLocator screen = (ScreenController)xoneApp.getInstance().getLastEditView();
		
		if (screen == null) {
			return null;
		}
		
		return (T)screen.findViewByName(controlName);
	}

	// Returns the drawing control whose view tag equals the given string, searching the last
	// activity's content root. Returns null when there is no activity, no root or no matching tag.
	// Both the activity and the found view are cast, so an activity that is not a
	// XoneBaseActivity, or a tagged view that is not a DrawingScriptApi, throws
	// ClassCastException.
	private static DrawingScriptApi getGestureProperty(String tag) {
		XoneBaseActivity activity = (XoneBaseActivity)xoneApp.getInstance().getLastActivity();
		
		if(activity == null) {
			return null;
		}

		View root = activity.findViewById(android.R.id.content);
		
		if(root == null) {
			return null;
		}

		return (DrawingScriptApi)root.findViewWithTag(tag);
	}

	// Returns 'latitude,longitude' from the last fix of the best enabled provider, for example
	// '40.4,-3.7'. Missing permission, no enabled provider, no stored fix or any exception all
	// give '0,0'. No new fix is requested, so the value can be old. The other
	// getLastKnownLocation* methods repeat these steps and differ only in the field read and the
	// fallback value.
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public static String getLastKnownLocation(){
		try {
			xoneApp app = xoneApp.getInstance();
			if(!PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.logMessage("XOneAndroidFramework", "ui.getLastKnownLocationLatitude(): Location permissions are not granted yet. Returning 0");
				return "0,0";
			}
			LocationManager lm = getLocationManager();
			Criteria crit = new Criteria();
			// NO_REQUIREMENT with enabledOnly set to true accepts any currently enabled provider.
			// When none is enabled, getBestProvider gives nothing usable and the isEmpty check
			// returns '0,0'.
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			String bestProvider = lm.getBestProvider(crit, true);
			if (TextUtils.isEmpty(bestProvider))
				return "0,0";
			Location location = lm.getLastKnownLocation(bestProvider);
			if (location == null)
				return "0,0";
			
			return location.getLatitude() + "," + location.getLongitude();
		} catch (Exception e) {
			e.printStackTrace();
			return "0,0";
		}
	}

	// Accuracy radius in meters of the last known fix, or 0 on any failure, so 0 also means no
	// data.
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public static float getLastKnownLocationAccuracy(){
		try {
			xoneApp app = xoneApp.getInstance();
			if(!PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.logMessage("XOneAndroidFramework", "ui.getLastKnownLocationAccuracy(): Location permissions are not granted yet. Returning 0");
				return 0;
			}
			LocationManager lm = getLocationManager();
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			String bestProvider = lm.getBestProvider(crit, true);
			if (TextUtils.isEmpty(bestProvider))
				return 0;
			Location location = lm.getLastKnownLocation(bestProvider);
			if (location == null)
				return 0;
				
			return location.getAccuracy();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	// Altitude in meters of the last fix, or 0 on any failure. Location also reports 0.0 for a fix
	// without altitude, so the two cases look the same.
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public static double getLastKnownLocationAltitude(){
		try {
			xoneApp app = xoneApp.getInstance();
			if(!PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.logMessage("XOneAndroidFramework", "ui.getLastKnownLocationAltitude(): Location permissions are not granted yet. Returning 0");
				return 0;
			}
			LocationManager lm = getLocationManager();
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			String bestProvider = lm.getBestProvider(crit, true);
			if (TextUtils.isEmpty(bestProvider))
				return 0;
			Location location = lm.getLastKnownLocation(bestProvider);
			if (location == null)
				return 0;
			
			return location.getAltitude();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	// Bearing in degrees of the last fix, or 0 on any failure. A fix without bearing also reports
	// 0.0.
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public static float getLastKnownLocationBearing(){
		try {
			xoneApp app = xoneApp.getInstance();
			if(!PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.logMessage("XOneAndroidFramework", "ui.getLastKnownLocationBearing(): Location permissions are not granted yet. Returning 0");
				return 0;
			}
			LocationManager lm = getLocationManager();
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			String bestProvider = lm.getBestProvider(crit, true);
			if (TextUtils.isEmpty(bestProvider))
				return 0;
			Location location = lm.getLastKnownLocation(bestProvider);
			if (location == null)
				return 0;
			
			return location.getBearing();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	// Formats the fix time, epoch milliseconds, as 'yyyy-MM-dd HH:mm:ss' in the default time zone;
	// for example 0 ms shows as '1970-01-01 00:00:00' on a UTC device. Returns '' on any failure,
	// even though the permission log line mentions 0.
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public static String getLastKnownLocationDateTime(){
		try {
			xoneApp app = xoneApp.getInstance();
			if(!PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.logMessage("XOneAndroidFramework", "ui.getLastKnownLocationDateTime(): Location permissions are not granted yet. Returning 0");
				return "";
			}
			LocationManager lm = getLocationManager();
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			String bestProvider = lm.getBestProvider(crit, true);
			if (TextUtils.isEmpty(bestProvider))
				return "";
			Location location = lm.getLastKnownLocation(bestProvider);
			if (location == null)
				return "";
				
			Calendar cal = new GregorianCalendar();  
			cal.setTimeInMillis(location.getTime());	
			 
			// Locale.US keeps the digits ASCII whatever the device locale is.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(cal.getTime());  
 
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// Latitude in degrees of the last fix, or 0 on any failure; 0 cannot be told apart from a real
	// equator fix.
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public static double getLastKnownLocationLatitude(){
		try {
			xoneApp app = xoneApp.getInstance();
			if(!PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.logMessage("XOneAndroidFramework", "ui.getLastKnownLocationLatitude(): Location permissions are not granted yet. Returning 0");
				return 0;
			}
			LocationManager lm = getLocationManager();
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			String bestProvider = lm.getBestProvider(crit, true);
			if (TextUtils.isEmpty(bestProvider))
				return 0;
			Location location = lm.getLastKnownLocation(bestProvider);
			if (location == null)
				return 0;
				
			
			return location.getLatitude();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} 
	}	

	// Longitude in degrees of the last fix, or 0 on any failure.
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public static double getLastKnownLocationLongitude(){
		try {
			xoneApp app = xoneApp.getInstance();
			if(!PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.logMessage("XOneAndroidFramework", "ui.getLastKnownLocationLongitude(): Location permissions are not granted yet. Returning 0");
				return 0;
			}
			LocationManager lm = getLocationManager();
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			String bestProvider = lm.getBestProvider(crit, true);
			if (TextUtils.isEmpty(bestProvider))
				return 0;
			Location location = lm.getLastKnownLocation(bestProvider);
			if (location == null)
				return 0;
				
			return location.getLongitude();
			 
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}	

	// Name of the provider that produced the last fix, such as 'gps' or 'network', or '' on any
	// failure.
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public static String getLastKnownLocationProvider(){
		try {
			xoneApp app = xoneApp.getInstance();
			if(!PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.logMessage("XOneAndroidFramework", "ui.getLastKnownLocationProvider(): Location permissions are not granted yet. Returning 0");
				return "";
			}
			LocationManager lm = getLocationManager();
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			String bestProvider = lm.getBestProvider(crit, true);
			if (TextUtils.isEmpty(bestProvider))
				return "";
			Location location = lm.getLastKnownLocation(bestProvider);
			if (location == null)
				return "";
			
			return location.getProvider();
			 
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// Speed in meters per second of the last fix, or 0 on any failure. A fix without speed also
	// reports 0.0.
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public static float getLastKnownLocationSpeed(){
		try {
			xoneApp app = xoneApp.getInstance();
			if(!PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.logMessage("XOneAndroidFramework", "ui.getLastKnownLocationSpeed(): Location permissions are not granted yet. Returning 0");
				return 0;
			}
			LocationManager lm = getLocationManager();
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			String bestProvider = lm.getBestProvider(crit, true);
			if (TextUtils.isEmpty(bestProvider))
				return 0;
			Location location = lm.getLastKnownLocation(bestProvider);
			if (location == null)
				return 0;
			
			return location.getSpeed();
			 
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}	

	private static LocationManager getLocationManager() {
		return getService(Context.LOCATION_SERVICE);
	}

	// Builds a standalone EditFramePage for a data object; in this class showToast uses it to show
	// an object as a custom toast. It takes the collection's layout for type 1 and wraps the first
	// visible property's layout, sized to the last edit view's maximum area or to the app's screen
	// size. Throws IllegalArgumentException for a null object, a missing edit view or no visible
	// properties, and IllegalStateException when the collection has no view layout.
	private static EditFramePage getNewEditFramePage(IXoneObject obj) {
		if (obj == null)
			throw new IllegalArgumentException("Data object cannot be null");
		
		
		xoneApp app = xoneApp.getInstance();
		
		XoneBaseActivity xActivity;
		FragmentActivity lastActivity = app.getLastEditView();
		
		if (null == lastActivity) {
			throw new IllegalArgumentException("Cannot find last edit view");
		}
		
		IXoneCollection collection = obj.getOwnerCollection();
		
		EditFramePage framePage = new EditFramePage(lastActivity);

		final int nLayoutType = 1;
		ViewLayout viewLayout = collection.getViewLayout();
		
		if (viewLayout == null) {
			throw new IllegalStateException("Cannot obtain view layout for content " + collection.getName());
		}

		viewLayout = viewLayout.getLayoutForType(nLayoutType);
		
		int maxWidth = 0;
		int maxHeight = 0;
		
		List<String> visibleProperties = viewLayout.getRootNode().getVisiblePropertyNames();
		
		if (visibleProperties.isEmpty()) {
			throw new IllegalArgumentException("Error, content " + collection.getName() + " does not have visible properties");
		}
		
		// Only the first visible property's node is wrapped, and its attributes also serve as the
		// frame's attributes below.
		PropertyLayout layout = ViewLayout.createPropertyLayout(viewLayout.getRootNode().findProperty(visibleProperties.get(0)));
		
		if (lastActivity instanceof XoneBaseActivity) {
			xActivity = (XoneBaseActivity)lastActivity;
			maxWidth = xActivity.getMaxScreenWidth();
			maxHeight = xActivity.getMaxScreenHeight();
		} else {
			maxWidth = app.getScreenWidth();
			maxHeight = app.getScreenHeight();
		}
		
		// Width and height are WRAP_CONTENT; the other numbers are passed unchanged to
		// EditFramePage.init before buildLayout creates the views.
		framePage.init(layout, null, obj, layout.getAttributes(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, maxWidth, maxHeight, 1, 100 , 100);
		framePage.buildLayout();
		
		return framePage;
	}

	private static PackageManager getPackageManager() {
		return getApp().getPackageManager();
	}

	// Turns the startPrint argument into a printer type string. A number is an index into the
	// children of printer.xml in the app path: '1' with entries typed 'A' and 'B' yields 'b',
	// lowercased. Returns null when there is no argument, no file, no root node, an index past the
	// end, or an entry without a type. Any exception, including the NumberFormatException from a
	// non-numeric argument such as 'x$$ABC', returns the argument unchanged.
	private static String getPrinterType(Object[] args) {
		if (args == null || args.length == 0)
			return null; 
		
		String printerArg = StringUtils.safeToString(args[0]);
		
		try {
			int nIndex = Integer.parseInt(printerArg);
			String strPrinterConfigFile = getAppData().getAppPath() + "/printer.xml";
			File printerConfigFile = new File(strPrinterConfigFile);
			
			if (!printerConfigFile.exists())
				return null;
	
			XmlDocument doc = XmlDocument.create();
			
    		// The stream is closed in finally even when loading fails.
    		FileInputStream stream = new FileInputStream(strPrinterConfigFile);
    		
    		try {
    			doc.load(xoneApp.getInstance(), getAppData().getAppPath(), stream, false);	
    		} finally {
    			Utils.closeQuietly(stream);
    		}
    		
    		XmlNode container = doc.getXmlNode();
    		if (container == null)
    			return null;
    		
    		XmlNodeList printerConfigs = container.getChildNodes();
    		// An index past the end gives null, which startPrint turns into its default type.
    		if (nIndex >= printerConfigs.count())
    			return null;
    		
    		String strType =  printerConfigs.get(nIndex).getAttribute("type");
    		if (TextUtils.isEmpty(strType))
    			return null;
    		return strType.toLowerCase(Locale.US);
    		
		} catch (Exception e) {
			// Not a printer index: the argument itself is the printer type
			return printerArg;
		}
	}

	// Same object as getAppData, seen as the script runtime. A ClassCastException here means the
	// app data is not a ScriptRuntime2.
	private ScriptRuntime2 getScriptRuntime() {
		return (ScriptRuntime2)getAppData();
	}

	// Reads the global 'self' variable from the JavaScript scope, or returns null when there is no
	// scope or 'self' is not a data object. The pickers, speech, speak and camera methods use it
	// as the target object for their script callbacks.
	private IXoneObject getSelfObject() {
		ScriptableObject scope = XOneJavascript.getGlobalScope();
		
		if (null == scope) {
			return null;
		}
		
		Object obj = scope.get("self");
		if (obj instanceof IXoneObject) {
			return (IXoneObject)obj;
		}
		
		return null;
	}

	// Unchecked cast to the caller's expected type; for example getService(Context.AUDIO_SERVICE)
	// is assigned to AudioManager. A wrong expected type fails at the call site.
	@SuppressWarnings({"unchecked"})
	private static <T> T getService(String name) {
		Object obj = xoneApp.getInstance().getSystemService(name);
		
		if (obj == null) {
			throw new NullPointerException("Cannot obtain service " + name);
		}
		
		return (T)obj;
	}

	private static TelephonyManager getTelephonyManager() {
		return getService(Context.TELEPHONY_SERVICE);
	}

	private Vibrator getVibrator() {
		return getService(Context.VIBRATOR_SERVICE);
	}

    // Finds the contact whose phone matches the number, then walks that contact's data rows for
    // the first row of the video-call MIME type and returns its row id. Returns null when there is
    // no cursor, no matching contact or no such row. Only the first matching contact is examined.
    // Both cursors are closed in finally, which also runs when the id is returned from inside the
    // loop.
    private static Long getWhatsAppContactIdUsingNumber(Context shared, String strNumber) {
		// Uri.encode keeps characters such as '+' or '#' from breaking the lookup path.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(strNumber));
		Cursor cursor = shared.getContentResolver().query(uri, null, null, null, null);
		Cursor dataCursor = null;
		
		if (cursor != null){
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					dataCursor = shared.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? ", new String[] { Long.toString(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))) }, null);
					if (dataCursor != null) {
						while (dataCursor.moveToNext()) {
							String strKind = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
							if (strKind.equals("vnd.android.cursor.item/vnd.com.whatsapp.video.call")) {
								return dataCursor.getLong(dataCursor.getColumnIndex(BaseColumns._ID));
							}
						}
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
				if (dataCursor != null)
					dataCursor.close();
			}
		}
		
		return null;
	}

	private static WifiManager getWifiManager() {
		return getService(Context.WIFI_SERVICE);
	}

	// True only when a drawing view with that tag exists and reports content. A missing view gives
	// false, not an error.
	@ScriptAllowed
	public static boolean hasDrawing(Object...args) {
		Utils.checkArgsNotNull("HasDrawing", args);

		Utils.checkArgCount("HasDrawing", args, 1);

		DrawingScriptApi control = XoneGlobalUI.getGestureProperty( StringUtils.safeToString(args[0]) );
		if( control == null ) {
            return false;
        }

		return control.hasDrawing();
	}	

	// Reports lock-task (pinned) mode: getLockTaskModeState on API 23 and up, isInLockTaskMode on
	// API 21 and 22, and false before that. launchApp uses it to decide whether to drop
	// FLAG_ACTIVITY_NEW_TASK.
	private static boolean isAppInLockTaskMode() {
		ActivityManager am = getActivityManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return am.isInLockTaskMode();
		
		return false;	
	}

	// Returns 0 when the package manager knows the package name and -1 when it throws
	// NameNotFoundException; other exceptions propagate.
	@ScriptAllowed
	public static int isAppInstalled(Object...args) {
		Utils.checkArgsNotNull("IsAppInstalled", args);

		Utils.checkArgCount("IsAppInstalled", args, 1);

		String packageName = StringUtils.safeToString(args[0]);
		
		PackageManager pm = XoneGlobalUI.getPackageManager();
		try {
		    pm.getApplicationInfo(packageName, 0 );
		    return 0;
		} catch (PackageManager.NameNotFoundException e) {
		    return -1;
		}
	}

	// Older name kept for scripts; same result as isAppInstalled.
	@ScriptAllowed @Deprecated
	public static int isApplicationInstalled(Object...args) {
		return XoneGlobalUI.isAppInstalled(args);
	}

	// Used by askUserForGpsPermissionGoogle to skip the Play services path on devices without
	// them.
	private static boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability checker = GoogleApiAvailability.getInstance();
		
		// 0 means the services are available
		return 0 == checker.isGooglePlayServicesAvailable(xoneApp.getInstance());
	}

	// Pings the remote service. A DeadObjectException means its process is gone and returns true,
	// which makes startPrint reset the binding and retry.
	private boolean isPrintServiceDead(IRemotePrintService f) {
		try {
			f.ping();
			return false;
		} catch (DeadObjectException e) {
			e.printStackTrace();
			return true;
		}
	}

    // Precondition for every print call: startPrint must have run and left a connected service.
    // Either failure throws IllegalStateException.
    private void isPrinterServerBinded() {
        if (!bWasStartPrintInvoked)
            throw new IllegalStateException(
                "StartPrint no ha sido invocado en primer lugar");

        if (remotePrintService == null)
            throw new IllegalStateException("StartPrint falló!");
    }

    // Throws when the external print server package is not installed. The IOException is checked,
    // so it is rethrown through sneakyThrow to leave a method that declares no exceptions. Scripts
    // see the IOException itself, with its localized message.
    private static void isPrinterServerInstalled() {
        try {
            try {
                getPackageManager().getPackageInfo("com.pelvera.print.server", 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IOException(xoneApp.getContext().getString(
                        AppStrings.printServerMissing));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Body of the delayed-launch thread; it delegates to the private launchApp(Intent, int)
    // overload, which sleeps and then launches.
    private static void launchAppOnThread(Intent intent, int iDelay) {
        launchApp(intent, iDelay);
    }

    // Launches another installed app, given as a package name with optional
    // 'name=value;name=value' extras, or as a script object with packageName, extras and delay.
    // 'a=1;b=2' gives two string extras; an entry with no '=' or several, such as 'flag' or
    // 'a=b=c', throws. A delay above 0 launches from a new thread after that many milliseconds.
    // Otherwise it launches now: from the last edit view with request code 516 when there is one,
    // else from the app context. Returns true; every failure is rethrown unchanged through
    // sneakyThrow.
    @ScriptAllowed
    public static boolean launchApp(Object... args) {
        try {
            Utils.checkArgsNotNull("LaunchApp", args);
            Utils.checkArgRange("LaunchApp", args, 1, 2);

            Utils.logDebug("XOneAndroidFramework", "Invoking XoneGlobalUI.launchApp()");

            Bundle bundle = null;
            String appPackageName;
            int iDelay = 0;
            if (args[0] instanceof NativeObject) {
                NativeObject scriptArg = (NativeObject) args[0];

                appPackageName = ScriptObjectUtils.getString(scriptArg, "packageName", "");

                NativeObject scriptExtras = ScriptObjectUtils.getObjectOrDefault(scriptArg, "extras", null);
                if(scriptExtras != null)
                    bundle = ScriptObjectUtils.toBundle(scriptExtras);

                iDelay = ScriptObjectUtils.getInt(scriptArg, "delay", 0);
            } else {
                appPackageName = StringUtils.safeToStringOrDefault(args[0], "");

                if (args.length >= 2) {
                    String sExtras = StringUtils.safeToString(args[1]);
                    // The split happens before the emptiness check, but an empty string adds
                    // nothing, because the loop below is skipped as a whole.
                    String[] extras = sExtras.split(";");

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

            if (TextUtils.isEmpty(appPackageName))
                throw new IllegalArgumentException("LaunchApp" + "(): Empty package name argument");

            // getLaunchIntentForPackage gives null for packages that are not installed or have no
            // launcher activity; that case is reported as NameNotFoundException.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackageName);
            if (launchIntent == null)
                throw new PackageManager.NameNotFoundException("LaunchApp(): Application " + appPackageName + " is not installed");

            // In lock-task mode the new-task flag is removed, so the launched activity starts in
            // the current task instead of a separate one.
            if (isAppInLockTaskMode()) {
                int iFlags = launchIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK;
                launchIntent.setFlags(iFlags);
            }

            // Each value is read back with getString and put as a string extra.
            if (bundle != null) {
                for (String sKey : bundle.keySet())
                    launchIntent.putExtra(sKey, bundle.getString(sKey));
            }

            if (iDelay > 0) {
                int delay = iDelay;
                // The copy into 'delay' makes the value effectively final for the lambda. The
                // thread is not kept, so a pending launch cannot be cancelled.
                new Thread(() -> launchAppOnThread(launchIntent, delay)).start();
            } else {
                xoneApp app = xoneApp.getInstance();
                Activity act = app.getLastEditView();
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
            throw sneakyThrow(thrown);
        }
    }

    @ScriptAllowed
    public static boolean launchApplication(Object... args) {
        return launchApp(args);
    }

    // Opens a 3D model URL, used for '.gltf', in the AR package named in setPackage. Throws
    // NullPointerException when there is no active activity; ActivityNotFoundException propagates
    // when that package is not installed.
    private static void launchSceneViewerIntent(String modelUrl) {
        Context context = getApp().getActiveActivity();
        if (context == null)
            throw new NullPointerException("Cannot find activity");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(modelUrl));
        intent.setPackage("com.google.ar.core");

        context.startActivity(intent);
    }

    // Delegates to Utils.startReplicator and returns its result; stopReplica sends the matching
    // stop action.
    @ScriptAllowed
    public static boolean startReplica() {
        return Utils.startReplicator(getApp(), "FrameworkGlobalUI", null, null);
    }

    // Launches the live component in the named package when one is given, in this app when it is a
    // live app itself, and otherwise in every installed package flagged as live. Returns false
    // only when none is found. Launch failures are only logged, so true does not prove that
    // anything started.
    @ScriptAllowed
    public static boolean startLive(Object... args) {

        Utils.checkArgRange("StartLive", args, 0, 1);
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

    // Unbinds the print connection but leaves connPrinter and remotePrintService set. The next
    // bindPrinterServer therefore reuses the same connection object.
    private void releaseService() {
        if (connPrinter != null) {
            Context context = xoneApp.getContext();
            context.unbindService(connPrinter);
            Utils.logDebug("XOneAndroidFramework", "releaseService()");
        } else
            Utils.logDebug("XOneAndroidFramework", "Cannot unbind - service not bound");
    }

    // Saves the drawing found by tag, optionally to a named file. With one argument the file name
    // is null and DrawingScriptApi.saveDrawing picks the target. Returns false when no drawing
    // control matches, otherwise that method's result. An empty second argument throws, and any
    // count other than one or two fails the count check.
    @ScriptAllowed
    public static boolean saveDrawing(Object... args) {
        Utils.checkArgsNotNull("SaveDrawing", args);
        if (args.length != 1 && args.length != 2)
            Utils.checkArgCount("SaveDrawing", args, 1);

        String sGestureProperty = StringUtils.safeToString(args[0]);

        String sFileName = null;
        if (args.length == 2) {
            sFileName = StringUtils.safeToString(args[1]);
            if (TextUtils.isEmpty(sFileName))
                throw new NullPointerException("SaveDrawing"
                        + "(): sFileName == null");
        }

        DrawingScriptApi oDrawing = getGestureProperty(sGestureProperty);
        if (oDrawing == null)
            return false;

        return oDrawing.saveDrawing(sFileName);
    }

    // Opens a chooser for an email with recipients, CC, subject, body and attachments, given
    // positionally (only 'to' required) or as one object. Recipient and attachment lists are
    // ';'-separated, so 'a@x;b@y' gives two recipients. One attachment uses ACTION_SEND with one
    // stream; two or more switch to ACTION_SEND_MULTIPLE with a list. Attachments resolve against
    // the execution path, and a missing file throws FileNotFoundException. Returns 0; all
    // exceptions are rethrown unchanged.
    @ScriptAllowed
    public static int sendMail(Object... args) {
        try {
            Utils.checkArgsNotNull("SendMail", args);
            Utils.checkArgRange("SendMail", args, 1, 5);

            String sTo, sCc, sSubject, sText, sFileName;
            if (args[0] instanceof NativeObject) {
                NativeObject objParams = (NativeObject) args[0];
                sTo = ScriptObjectUtils.getString(objParams, "to", "");
                sCc = ScriptObjectUtils.getString(objParams, "cc", "");
                sSubject = ScriptObjectUtils.getString(objParams, "subject", "");
                sText = ScriptObjectUtils.getString(objParams, "text", "");

                // The object form reads the plural key 'attachments', while positional callers
                // pass the fifth argument.
                sFileName = ScriptObjectUtils.getString(objParams, "attachments", "");

            } else {
                sTo = StringUtils.safeToString(args[0]);
                sCc = args.length > 1 ? StringUtils.safeToString(args[1]) : "";
                sSubject = args.length > 2 ? StringUtils.safeToString(args[2]) : "";
                sText = args.length > 3 ? StringUtils.safeToString(args[3]) : "";
                // Only a fifth argument sets attachments; with four or fewer the value is null and
                // nothing is attached.
                sFileName = args.length == 5 ? StringUtils.safeToString(args[4]) : null;
            }

            String[] aTo = sTo.split(";");
            // An empty CC adds no EXTRA_CC at all, rather than an array holding one empty string.
            String[] aCc = TextUtils.isEmpty(sCc) ? new String[0] : sCc.split(";");

            Intent smtp = new Intent(Intent.ACTION_SEND);
            smtp.putExtra(Intent.EXTRA_EMAIL, aTo);

            if (aCc.length > 0) {
                smtp.putExtra(Intent.EXTRA_CC, aCc);
            }

            if (!TextUtils.isEmpty(sSubject))
                smtp.putExtra(Intent.EXTRA_SUBJECT, sSubject);

            smtp.putExtra(Intent.EXTRA_TEXT, sText);

            // message/rfc822 narrows the chooser towards email apps.
            smtp.setType("message/rfc822");

            xoneApp oContext = xoneApp.getInstance();
            String sSdCardPath = oContext.getSdCardPath();
            String sExecutionID = oContext.getExecutionId();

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

            smtp.setType("message/rfc822");
            Intent sendIntent = Intent.createChooser(smtp,
                    oContext.getString(AppStrings.shareChooserTitle));

            // The chooser is started from an activity, so a missing active activity throws instead
            // of falling back to the app context.
            Activity activity = oContext.getActiveActivity();
            if (activity == null)
                throw new NullPointerException("SendMail" + "(): Cannot find activity");

            activity.startActivity(sendIntent);
            return 0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * @deprecated Use smsservice instead
     */
    @ScriptAllowed
    @Deprecated
    public static Object sendSMS(Object... args) {
        xoneApp app = getApp();

        // The deprecated and current SMS names all forward their arguments to the 'smsservice'
        // runtime object, calling 'send' or 'sendRetry', and return its result unchanged.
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

        // Current spelling; makes the same 'send' call as sendSMS.
        return app.getRuntimeObject("smsservice").Invoke("send", 0, args);
    }

    @ScriptAllowed
    public static Object sendSmsRetryIfNetworkIsDown(Object... args) {
        xoneApp app = getApp();

        return app.getRuntimeObject("smsservice").Invoke("sendRetry", 0, args);
    }

    // Target of the posted lambda; it runs on the UI thread.
    private static void showPostedConfirmationOverlay(Activity activity, CharSequence message,
                                                      int durationMillis, String animation) {
        showConfirmationOverlayInternal(activity, message, durationMillis, animation);
    }

    // Shows a watch-style confirmation overlay: directly when already on the main thread,
    // otherwise by posting to it, because views may only be touched on the main thread.
    private static void showConfirmationOverlay(final Activity activity,
                                                final CharSequence message,
                                                final int durationMillis,
                                                final String animation)
    {
        if (Utils.isMainThread()) {
            showConfirmationOverlayInternal(activity, message, durationMillis, animation);
        } else {
            UiThreadRunner.post(() -> showPostedConfirmationOverlay(activity, message, durationMillis, animation));
        }
    }

    // Builds and shows the overlay. The duration is in milliseconds, which is why showToast swaps
    // in 2000 or 1000 for the toast length constants when an animation is requested.
    public static void showConfirmationOverlayInternal(final Activity activity,
                                                       final CharSequence message,
                                                       final int durationMillis,
                                                       final String animation) {

        ConfirmationOverlay overlay = new ConfirmationOverlay();
        overlay.setType(toConfirmationOverlayAnimation(animation));
        overlay.setDuration(durationMillis);
        overlay.setMessage(message);
        overlay.showOn(activity);
    }

    // Blocks the script thread for the given seconds, fractions allowed: 1.5 sleeps 1500 ms, and
    // 0.0004 truncates to 0 ms. Zero or negative returns false without sleeping. An interruption
    // is rethrown unchanged.
    @ScriptAllowed
    public static boolean sleep(Object... args) {
        try {
            Utils.checkArgsNotNull("Sleep", args);
            Utils.checkArgCount("Sleep", args, 1);

            float fSecs = NumberUtils.toFloat(args[0]);
            if (fSecs > 0.0f) {
                long lDelay = (long) (fSecs * 1000.0f);
                TimeUnit.MILLISECONDS.sleep(lDelay);
                return true;
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Starts image capture into a new temp file 'ph_<uuid>.jpg' with result code REQUEST_PHOTO.
    // First it stores the file, both callbacks, the data object and four numbers on the activity,
    // because the activity handles the result and needs them there. The numbers go to
    // setSelectedIndex, setPageSize, setLastPosition and setLastRow in parameter order. With
    // bUseCameraActivity the intent targets the in-app CameraActivity instead of any camera app.
    public static void startPhotoIntent(XoneBaseActivity activity, boolean bUseCameraActivity, int nSelected, int nStart, int nFirstLine, int nPakageSize, Object cbOnCancel, Object cbOnError, IXoneObject oDataObject) {
        File tmpDir = Utils.getTempDir(activity);
        File photoToUse = new File(tmpDir,"ph_" + UUID.randomUUID().toString() + ".jpg");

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
        photo_intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

        // On API 21 and older, the output URI is also put into ClipData with read and write
        // grants, so the camera app may write to it.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ClipData clip = ClipData.newRawUri("", oUri);
            photo_intent.setClipData(clip);
            photo_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            photo_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        try {
            activity.startActivityForResult(photo_intent, XoneBaseActivity.REQUEST_PHOTO);
        } catch (ActivityNotFoundException e) {
            throw new ActivityLaunchException(AppStrings.cameraNotFound);
        }
    }

    // Opens the signature screen for a property of the last edit view's data object. Arguments:
    // property name, maximum width, maximum height, then optional background image, screen
    // orientation and stroke colour. The property must exist. Its name is stored as the pending
    // property, so the result can be written back when the screen returns. Returns 0 after
    // launching.
    @ScriptAllowed
    public static int startSignature(Object... args) {
        Utils.checkArgsNotNull("StartSignature", args);
        Utils.checkArgRange("StartSignature", args, 3, 6);

        xoneApp app = xoneApp.getInstance();

        XoneBaseActivity activity = (XoneBaseActivity) app.getLastEditView();
        if (activity == null)
            throw new IllegalStateException("StartSignature" + "(): Error, lastEditView == null");

        String sFieldName = StringUtils.safeToString(args[0]);

        // Both sizes go through NumberUtils.toInt and are passed on as the output file's maximum
        // dimensions.
        int fileMaxWidth = NumberUtils.toInt(args[1]);
        int fileMaxHeight = NumberUtils.toInt(args[2]);
        File imageBk = null;
        if (args.length >= 4) {
            String sBackground = StringUtils.safeToString(args[3]);
            if (!TextUtils.isEmpty(sBackground)) {
                // The background path is resolved against the execution directory; a null result
                // throws before any File is made.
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
        if (!oDataObject.FieldExists(sFieldName))
            throw new IllegalArgumentException("StartSignature(): Error, property " + sFieldName + " does not exist");

        activity.setPendingPropertyName(sFieldName);

        // 120000 ms is passed as the 'interval' extra of the signature activity.
        startSignIntent(activity, 120000L, fileMaxWidth, fileMaxHeight, imageBk,
                screenOrientation, strokeColor);

        return 0;
    }

    // Packs every option as an extra. Orientation and stroke colour may be null, and the
    // background image is added only when there is one.
    private static void startSignIntent(Activity activity, long interval, int fileMaxWidth, int fileMaxHeight,
                                        File imgbkFile, String orientation, String strokColor) {

        Intent intent = new Intent(activity, XoneSignActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("screen-orientation", orientation);
        intent.putExtra("interval", interval);
        intent.putExtra("file-maxwidth", fileMaxWidth);
        intent.putExtra("file-maxheight", fileMaxHeight);
        if (imgbkFile != null)
            intent.putExtra("imgbk", imgbkFile.toString());
        intent.putExtra("stroke-color", strokColor);
        activity.startActivityForResult(intent, XoneBaseActivity.REQUEST_SIGNATURE);
    }

    // Starts barcode scanning. A script object supplies mode, type, codeType, scanRectangle,
    // confirmPicture and an onCodeScanned callback; on one specific device model the callback goes
    // to a broadcast-based scanner instead. The positional form takes the mode, ignores the second
    // argument and uses the third as a callback name, with confirmPicture fixed to false, where
    // the object form defaults it to true. Returns the app's start result; exceptions are rethrown
    // unchanged.
    @ScriptAllowed
    public static boolean startScanner(Object... args) {
        try {
            Utils.checkArgsNotNull("StartScanner", args);
            Utils.checkArgRange("StartScanner", args, 1, 3);

            if (args[0] instanceof NativeObject) {
                NativeObject objParams = (NativeObject) args[0];
                String sMode = ScriptObjectUtils.getString(objParams, "mode", "manual");
                String sType = ScriptObjectUtils.getString(objParams, "type", "");
                Object cbOnCodeScanned = objParams.get("onCodeScanned");

                // Manufacturer and model must match exactly, case included.
                if (Build.MANUFACTURER.equals("SNOPOW") && Build.MODEL.equals("M9_LTE")) {
                    BarcodeScannerReceiver.startScan(sMode, cbOnCodeScanned);
                    return true;
                }

                String sCodeType = ScriptObjectUtils.getString(objParams, "codeType", "");
                boolean bScanRectangle = ScriptObjectUtils.getBoolean(objParams, "scanRectangle", true);
                boolean bConfirmPicture = ScriptObjectUtils.getBoolean(objParams, "confirmPicture", true);

                JSONObject oExtraParams = new JSONObject();
                oExtraParams.put("codeType", sCodeType);
                oExtraParams.put("scanRectangle", bScanRectangle);
                oExtraParams.put("confirmPicture", bConfirmPicture);

                return getApp().startScannerWithProperties(sType, cbOnCodeScanned, oExtraParams);

            } else {
                String sMode = StringUtils.safeToString(args[0]);
                String sCallback = null;

                if (args.length >= 3)
                    sCallback = StringUtils.safeToString(args[2]);

                JSONObject oExtraParams = new JSONObject();
                oExtraParams.put("codeType", "");
                oExtraParams.put("scanRectangle", true);
                oExtraParams.put("confirmPicture", false);


                return getApp().startScanner(sMode, sCallback, oExtraParams);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Runs after the camera permission request and starts the capture that was asked for, without
    // reading the permission set. Values arrive in the order doStartCameraPermissionCheck passes
    // them, so bForceNoFlash carries the video flag and nVideoIndex the maximum duration.
    private static void onCameraPermissionResult(boolean bPhoto, XoneBaseActivity activity, boolean bUseCameraActivity, int nSelected, int nStart, int nFirstLine, int nPakageSize, Object cbOnCancel, Object cbOnError, IXoneObject oDataObject, boolean bForceNoFlash, int nVideoIndex, Set grantedPermissions) {
        if (bPhoto) {
            startPhotoIntent(activity, bUseCameraActivity, nSelected, nStart, nFirstLine,
                    nPakageSize, cbOnCancel, cbOnError, oDataObject);
        } else if (bForceNoFlash) {
            startVideoIntent(activity, bUseCameraActivity, cbOnCancel, cbOnError,
                    oDataObject, nVideoIndex, nSelected);
        }
    }

    // Called by the OK button on the UI thread; the dialog is dismissed only after the answer is
    // stored.
    private void onPromptAccepted(EditText input, DialogInterface dialog, int which) {
        sResultAux = input.getText().toString();
        if (TextUtils.isEmpty(sResultAux))
            sResultAux = "";
        dialog.dismiss();
    }

    // Cancel stores the marker that prompt() turns into null.
    private void onPromptCancelled(DialogInterface dialog, int which) {
        sResultAux = "##CANCELLED##";
        dialog.dismiss();
    }

    // Builds the prompt dialog on the UI thread: the message comes from the first argument, with
    // an optional default text. setCancelable(false) matters: back or an outside tap cannot close
    // it without a button writing sResultAux, and only that write ends prompt()'s loop. The key
    // listener consumes Enter, so the field does not process it.
    private void showPromptDialog(Activity activity, Object[] args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        EditText input = new EditText(activity);
        builder.setTitle("");
        String sMessage = StringUtils.safeToString(args[0]);
        if (args.length == 2)
            input.setText(StringUtils.safeToString(args[1]));
        builder.setMessage(sMessage);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setMaxLines(1);
        input.setOnKeyListener((view, keyCode, event) -> isEnterKey(view, keyCode, event));
        builder.setView(input);
        builder.setPositiveButton(AppStrings.ok, (dialog, which) -> onPromptAccepted(input, dialog, which));
        builder.setNegativeButton(AppStrings.cancel, (dialog, which) -> onPromptCancelled(dialog, which));
        builder.setCancelable(false);
        builder.create().show();
    }

    // Handles a picked date. With a callback, the script runs serially off the UI thread with
    // year, month and day, the month made 1-based (March arrives as 2 and is passed as 3). Without
    // one, a Date is written to the target property of the activity's data object, keeping the
    // picker's 0-based month as Calendar expects, and that property is refreshed. Nothing happens
    // while the activity is finishing; errors go to the activity's error handler.
    private static void onDatePickerDateSet(XoneBaseActivity activity, Object callback, IXoneObject oTarget, String sDialogPropName, DatePicker _picker, int sel_year, int sel_month, int sel_day) {
        if (activity.isActivityFinishing())
            return;

        try {
            if (callback != null) {

                AppContext oContext = (AppContext) activity.getApplicationContext();
                final Object[] args = new Object[]{sel_year, sel_month + 1, sel_day};
                new ScriptCallTask(oContext, oTarget, false, callback,
                        args).runSeriallyAsyncTask();

            } else {
                IXoneObject oDataObject = activity.getDataObject();
                if (oDataObject == null)
                    return;

                // Calendar.getInstance starts at now, so the stored Date keeps the current time of
                // day.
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

    // Shows the date dialog with a theme id looked up by name in DialogFactory. The parameter
    // named sDialogPropName receives the script's 'theme' value from showDatePicker. Theme id 0,
    // used when no theme is given, lets the dialog take the activity's default theme.
    private static void showDatePickerDialog(XoneBaseActivity activity, String sDialogPropName, DatePickerDialog.OnDateSetListener listener, int year, int month, int day, String _sText) {
        if (activity.isActivityFinishing())
            return;

        try {
            int id = 0;
            if (!TextUtils.isEmpty(sDialogPropName))
                id = DialogFactory.getThemeId(sDialogPropName);


            DatePickerDialog dialog = new DatePickerDialog(activity, id, listener, year, month, day);

            dialog.setTitle(_sText);
            dialog.show();
        } catch (Exception e) {
            activity.handleError(e);
        }
    }

    // Same pattern as the date handler. A callback receives hour and minute. Otherwise the
    // property gets 'HH:mm', both parts padded to two characters by Utils.padLeft (14 and 30 give
    // '14:30'), and the property is refreshed.
    private static void onTimePickerTimeSet(XoneBaseActivity activity, Object callback, IXoneObject oTarget, String sDialogPropName, TimePicker _picker, int hour, int minute) {

        if (activity.isActivityFinishing())
            return;

        try {
            if (callback != null) {
                AppContext oContext = (AppContext) activity
                        .getApplicationContext();
                final Object[] args = new Object[]{hour, minute};
                new ScriptCallTask(oContext, oTarget, false, callback,
                        args).runSeriallyAsyncTask();
            } else {
                IXoneObject oDataObject = activity.getDataObject();
                if (oDataObject == null)
                    return;

                String sValue = Utils.padLeft(String.valueOf(hour), 2) + ":"
                        + Utils.padLeft(String.valueOf(minute), 2);

                oDataObject.put(sDialogPropName, sValue);
                activity.refresh(sDialogPropName);
            }

        } catch (Exception e) {
            activity.handleError(e);
        }
    }

    // Counterpart of showDatePickerDialog; is24HourView chooses 24-hour or AM/PM display.
    private static void showTimePickerDialog(XoneBaseActivity activity, String sDialogPropName, TimePickerDialog.OnTimeSetListener listener, int hour, int minute, boolean is24HourView, String _sText) {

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

    // Permission-request callback for startGps. It starts GPS with the first call's arguments
    // without reading the result set.
    private void onGpsPermissionResult(Object[] args, Set permission) {
        doInternalStartGps(args);
    }

	// Starts video capture into a new temp file 'vd_<uuid>.3gp' with result code REQUEST_VIDEO.
	// File, callbacks and metadata object are stored on the activity first, for the result
	// handler.
	public static void startVideoIntent(XoneBaseActivity activity, boolean useSeparateActivity,
			Object onCancel, Object onError, IXoneObject metadata, int durationLimitSeconds, int sizeLimitBytes) {
		File destination = new File(Utils.getTempFolder(activity), "vd_" + UUID.randomUUID().toString() + ".3gp");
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
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
			intent.setClipData(ClipData.newRawUri("", videoUri));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}

		// Both limits are optional: a value of 0 or below omits the extra, so the capture app
		// keeps its own defaults.
		if (durationLimitSeconds > 0) {
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimitSeconds);
		}
		if (sizeLimitBytes > 0) {
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimitBytes);
		}

		try {
			activity.startActivityForResult(intent, XoneBaseActivity.REQUEST_VIDEO);
		} catch (ActivityNotFoundException noCamera) {
			throw new ActivityLaunchException(AppStrings.activityNotFound);
		}
	}

	// Starts a video call in the messaging app named in setPackage, for a phone number stored in
	// contacts. Returns false when there is no current activity or no matching contact row,
	// otherwise launches and returns true. At most one argument is accepted, and an empty number
	// throws.
	@ScriptAllowed
	public static boolean startWhatsAppVideoCall(Object... args) {
		String functionName = "StartWhatsAppVideoCall";
		Utils.checkMaxParameters(functionName, args, 1);

		String phoneNumber = StringUtils.safeToString(args[0]);
		if (TextUtils.isEmpty(phoneNumber)) {
			throw new IllegalArgumentException(functionName + "(): Empty phone number");
		}

		xoneApp context = xoneApp.getInstance();
		XoneBaseActivity activity = (XoneBaseActivity)context.getCurrentActivity();
		if (activity == null) {
			return false;
		}

		Long whatsappContactId = getWhatsAppContactIdUsingNumber(context, phoneNumber);
		if (whatsappContactId == null) {
			return false;
		}

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_VIEW);
		// The data row id found earlier becomes a contacts data URI, typed with the same MIME type
		// the lookup matched.
		Uri uri = Uri.parse("content://com.android.contacts/data/" + whatsappContactId);
		sendIntent.setDataAndType(uri, "vnd.android.cursor.item/vnd.com.whatsapp.video.call");
		sendIntent.setPackage("com.whatsapp");
		activity.startActivity(sendIntent);
		return true;
	}

	// Sends the replica stop action through Utils.sendAction and returns its result.
	@ScriptAllowed
	public static boolean stopReplica() {
		String functionName = "FrameworkGlobalUI";
		return Utils.sendAction(getApp(), functionName,
			"com.pelvera.android.framework.replica.stop", null);
	}

	// Maps an animation name to its numeric animation type
	private static int toConfirmationOverlayAnimation(String name) {
		// Empty or unknown names fall back to 0, the same value as 'success'.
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

	// A JavaScript Date object is converted by ScriptConverters; any other value goes to
	// DateUtils. A null result is rejected later by addCalendarItem.
	private static Calendar toDate(Object date) {
		if (date instanceof Scriptable && "Date".equals(((Scriptable) date).getClassName())) {
			return ScriptConverters.toCalendar((Scriptable) date);
		}

		return DateUtils.toCalendar(date);
	}

	// Opens the system uninstall confirmation for the package as a new task and returns 0 at once.
	// The user may still cancel, and that outcome is not reported.
	@ScriptAllowed
	public static int uninstallApp(Object... args) {
		String functionName = "UninstallApp";
		Utils.checkNullParameters(functionName, args);

		int defaultResult = 0;
		Utils.checkMaxParameters(functionName, args, 1);

		String packageName = StringUtils.safeToString(args[0]);
		Uri packageUri = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		xoneApp.getContext().startActivity(intent);
		return defaultResult;
	}

	@ScriptAllowed
	@Deprecated
	public static int uninstallApplication(Object... args) {
		return uninstallApp(args);
	}

	// Returns one PropertyRuntimeObject per lowercased property name, cached in a static map
	// shared by all instances. The first request creates it with this instance, the script
	// runtime, the name's type info (null when unknown) and the given arguments. Later requests
	// for that name, from any instance, get the same object back, and their arguments are not
	// applied.
	@Override
	public Object GetPropertyManager(String strPropName, Object[] args) {
		if (mapPropManagers.containsKey(strPropName.toLowerCase(Locale.US))) {
			return mapPropManagers.get(strPropName.toLowerCase(Locale.US));
		}
		PropertyRuntimeObject prm = new PropertyRuntimeObject(strPropName, this, getScriptRuntime(), GetTypeInfo(strPropName));
		prm.setArgs(args);
		mapPropManagers.put(strPropName.toLowerCase(Locale.US), prm);
		return prm;
	}

	@Override
	public NamedNode GetTypeInfo(String strPropName) {
		String lowerPropName = strPropName.toLowerCase(Locale.US);
		if (mapTypeInfo.containsKey(lowerPropName)) {
			return mapTypeInfo.get(lowerPropName);
		}
		return null;
	}

	// Dispatches a script call by lowercased name and returns the method's result boxed;
	// paramCount is not used. Several names are aliases of one method, such as msgbox and
	// msgboxex, getview and getwindow, sharedata and shareddata. Public script methods without a
	// case here, such as showDatePicker, showTimePicker and hasDrawing, cannot be reached through
	// Invoke.
	@Override
	public Object Invoke(String strPropName, int paramCount, Object[] args) {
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

			// Both names go to msgBox, so MsgBoxEx accepts the same argument forms as MsgBox.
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

			// Routes to the no-argument stop, not to the boolean overload that can keep a looping
			// sound playing.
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
				return setMessageBoxResult(args);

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

		// Unknown names throw instead of returning null, so a misspelt call fails in the script.
		throw new SourceLocatedException("Function/Method/Property '" + strPropName + "' not implemented.", -1,
				getScriptRuntime().getDepth());
	}

	// Adds a calendar event from title, description, location, start and end, given as one object
	// or as five positional values. Dates may be script Date objects or anything DateUtils
	// converts, and a missing date throws. The event is not all-day and has an alarm. Returns
	// CalendarUtils.addEvent's long result unchanged.
	@ScriptAllowed
	public long addCalendarItem(Object... args) {
		String functionName = "AddCalendarItem";
		Utils.checkNullParameters(functionName, args);
		Utils.checkParameterRange(functionName, args, 1, 5);

		String title, description, location;
		Calendar startDate, endDate;
		if (args[0] instanceof NativeObject) {
			NativeObject jsObject = (NativeObject)args[0];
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
		// Start and end are stored as epoch milliseconds taken from the calendars.
		eventData.putLong(CalendarContract.Events.DTSTART, startDate.getTimeInMillis());
		eventData.putLong(CalendarContract.Events.DTEND, endDate.getTimeInMillis());
		eventData.putInt(CalendarContract.Events.ALL_DAY, 0);
		eventData.putInt(CalendarContract.Events.HAS_ALARM, 1);
		return CalendarUtils.addEvent(getApp(), eventData);
	}

	// Reports whether notifications are blocked. Below API 24 it cannot check and returns false;
	// when the app's notifications are disabled it returns true. From API 28 it asks a channel
	// group: the one found by id through CacheRegistry, or else the group of the first channel
	// that has one. Without a grouped channel, or below API 28 with notifications on, the answer
	// is false. The local named areNotificationsEnabled stays false throughout and serves as that
	// not-blocked result.
	@ScriptAllowed
	public boolean areNotificationsBlocked(Object... args) {
		String functionName = "AreNotificationsBlocked";
		Utils.checkParameterRange(functionName, args, 0, 1);
		String channelGroupId = Utils.getStringParameter(args, 0, "");

		boolean areNotificationsEnabled = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return areNotificationsEnabled;
		}

		NotificationManager manager = xoneApp.getNotificationManager();
		if (!manager.areNotificationsEnabled()) {
			return true;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return areNotificationsEnabled;
		}

		NotificationChannelGroup channelGroup;
		channelGroup = CacheRegistry.getNotificationChannelGroup(manager, channelGroupId);
		if (channelGroup != null) {
			return channelGroup.isBlocked();
		}

		// Channels are visited in the manager's order; the first one with a known group decides,
		// and later channels are not checked.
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

	// Older spelling of askUserForGpsPermission, with the same behaviour.
	@Deprecated
	@ScriptAllowed
	public int askUserForGPSPermission(Object... args) {
		return askUserForGpsPermission(args);
	}

	// Asks the user to turn location on. The first attempt is the Play services settings dialog,
	// with optional onEnabled and onDenied callbacks taken from a script object. When that path is
	// not available, a settings screen opens instead. Always returns 0, so scripts learn the
	// outcome only through the callbacks.
	@ScriptAllowed
	public int askUserForGpsPermission(Object... args) {
		int defaultResult = 0;

		Object onEnabled = null, onDenied = null;
		Object parameterObject = Utils.getParameter(args, 0, null);
		if (parameterObject instanceof NativeObject) {
			NativeObject jsObject = (NativeObject)parameterObject;
			onEnabled = ScriptObjectUtils.getValue(jsObject, "onEnabled");
			onDenied = ScriptObjectUtils.getValue(jsObject, "onDenied");
		}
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
		if (intent == null) {
			// The last resort is built without a resolvability check, so startActivity can still
			// throw ActivityNotFoundException.
			intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		}
		// NEW_TASK is needed because the intent is started from the app context, not from an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return defaultResult;
	}

	// True only when the device has telephony, the SIM is ready and the last service state from
	// ServiceStateListener is in service. Each failed check is logged with its status code. Any
	// exception also yields false.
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

	// Tells whether some app could handle the argument, without opening it. An existing file path
	// is tested as a file URI, and a string with a scheme, such as 'geo:0,0', as that URI. A
	// string without a scheme is tested as a MIME type, so 'application/pdf' asks whether any app
	// accepts PDFs. Returns false for empty input or when nothing resolves.
	@ScriptAllowed
	public boolean canOpen(Object... args) {
		String functionName = "CanOpen";
		Utils.checkNullParameters(functionName, args);

		boolean defaultResult = true;
		Utils.checkMaxParameters(functionName, args, 1);

		String fileName = StringUtils.safeToString(args[0]);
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
		if (f.exists()) {
			intent.setData(Utils.getUriForFile(getApp(), f));
		} else {
			Uri uri = Uri.parse(fileNameUpper);
			if (TextUtils.isEmpty(uri.getScheme())) {
				intent.setType(fileNameUpper);
			} else {
				intent.setData(uri);
			}
		}

		return intent.resolveActivity(getPackageManager()) != null ? defaultResult : false;
	}

	// Delegates to the current activity and returns its string. With no current activity it throws
	// instead of returning null.
	@ScriptAllowed
	public String captureImage(Object... args) {
		XoneBaseActivity activity = (XoneBaseActivity)getApp().getCurrentActivity();
		if (activity == null) {
			throw new NullPointerException("No active window found");
		}
		return activity.captureImage(args);
	}

	// Shows the text with button style 1 through the three-argument msgBox, then maps button 1 to
	// true and button 2 to false. Any other result, including -1 when the wait ends without an
	// answer, throws IllegalArgumentException.
	@ScriptAllowed
	public boolean confirm(Object... args) {
		String functionName = "confirm";
		Utils.checkNullParameters(functionName, args);
		Utils.checkMaxParameters(functionName, args, 1);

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

	// Releases the shared speech recognizer; arguments are ignored.
	@ScriptAllowed
	public void destroyRecognizeSpeech(Object... args) {
		SpeechRecognizerManager.getInstance().destroy();
	}

	// Cancels the notification with that integer id through CacheRegistry and returns 0, whether
	// or not it was showing.
	@ScriptAllowed
	public int dismissNotification(Object... args) {
		String functionName = "DismissNotification";
		Utils.checkNullParameters(functionName, args);

		int defaultResult = 0;
		Utils.checkMaxParameters(functionName, args, 1);

		int notificationId = NumberUtils.toInt(args[0]);
		CacheRegistry.getInstance().cancel(notificationId);
		return defaultResult;
	}

	// Starts location updates from script arguments. No arguments mean provider '', 30000 and 0 m.
	// A single script object is applied as a whole configuration. Otherwise up to three positional
	// values give provider, timeout and minimum distance, so ('gps', 60000) means provider gps,
	// 60000 and 0 m. Returns true when no check throws. The permission callback in startGps also
	// runs it.
	public boolean doInternalStartGps(Object[] args) {
		if (args == null || args.length == 0) {
			xoneApp.getInstance().startGps("", 30000L, 0);
			return true;
		}

		String functionName = "StartGPS";
		Utils.checkNullParameters(functionName, args);

		// An object counts as a configuration only when it is the only argument.
		if (args.length == 1 && args[0] instanceof NativeObject) {
			xoneApp.getInstance().applyGpsConfig((NativeObject)args[0]);
			return true;
		}

		final int maxValues = 3, defaultTimeout = 30000;
		Utils.checkMaxParameters(functionName, args, maxValues);

		String gpsProvider = StringUtils.safeToString(args[0]);
		long timeout = args.length > 1 ? NumberUtils.toLong(args[1]) : defaultTimeout;
		int minimumDistance = args.length > 2 ? NumberUtils.toInt(args[2]) : 0;

		xoneApp.getInstance().startGps(gpsProvider, timeout, minimumDistance);
		return true;
	}

	/**
	 * Draws the map route.
	 */
	@ScriptAllowed
	public int drawMapRoute(Object... arguments) {
	    // The last edit view must exist and be a XoneBaseActivity. The result is that activity's
	    // own drawMapRoute return value.
	    XoneBaseActivity activity = (XoneBaseActivity) xoneApp.getInstance().getLastEditView();
        if (activity == null) {
            throw new IllegalStateException("DrawMapRoute" + "(): Error, lastEditView == null");
        }
        return activity.drawMapRoute(arguments);
	}

	// Writes a heap dump (.hprof) of this process to the path resolved against the app path and
	// name. Debug.dumpHprofData can take seconds and blocks the calling thread; its IOException
	// escapes through @SneakyThrows. Returns true on success.
	@ScriptAllowed
	@SneakyThrows
	public boolean dumpMemory(Object... arguments) {

		Utils.checkNullArguments("DumpMemory", arguments);
		Utils.checkArgumentCount("DumpMemory", arguments, 1);
		String sPath = StringUtils.asString(arguments[0]);

		if (TextUtils.isEmpty(sPath)) {

			throw new IllegalArgumentException("DumpMemory" + "(): Empty file path argument");
		}

		xoneApp app = getApp();
		Debug.dumpHprofData(Utils.resolvePath(app.getAppPath(), app.getAppName(), sPath));
		return true;
	}

	// A timeout of -1 waits until the print job finishes
	@ScriptAllowed
	@SneakyThrows
	public int endPrint(Object...arguments){

		// Finishes the print job, waits for it, and always unbinds in finally. The argument is
		// seconds, turned into 100 ms ticks: 5 gives 50 ticks, about 5 seconds. A missing or
		// unreadable argument gives 0, which becomes 1000 ticks, about 100 seconds. While the
		// service reports spooling the counter restarts at 0, so the limit counts time since
		// spooling was last seen. Returns 0 when the job finished, -2 on timeout, -3 when the
		// service posted messages, -1 with no service.
		isPrinterServerInstalled();
		isPrinterServerBinded();

		// Cleared before waiting, so every later print call needs a new startPrint even when this
		// call fails.
		bWasStartPrintInvoked = false;


		int nTimeoutSeconds = 0;
		int nAddPrintSpooler = 0;
		try{
			String sResponse = StringUtils.asString(arguments[0]);
			// A parse failure, or a null argument array, leaves 0, which the next step treats as
			// the default.
			nTimeoutSeconds = Integer.parseInt(sResponse); 
			if (nTimeoutSeconds!= -1){ 
				nTimeoutSeconds *= 10;
			}
		}
		catch(Exception e){


		}

		try{
			if (nTimeoutSeconds == 0){
				nTimeoutSeconds= 1000;

			}
			else if (nTimeoutSeconds== -1){
				// With -1 the counter starts at -2 and is never increased, so the loop test -2 <
				// -1 holds until the job finishes or posts messages.
				nAddPrintSpooler=-2;
			}


			// A null service skips the wait; finally still unbinds and the method returns -1.
			if (remotePrintService !=null){
				remotePrintService.finishJob();

				//Si no el proceso ya ha terminado, o se hace Clear del array, no esperamos.
				while (nAddPrintSpooler < nTimeoutSeconds && !remotePrintService.isJobFinished()){

					if (nTimeoutSeconds != -1 && remotePrintService.isSpooling()) {
						nAddPrintSpooler=0;
					}
					// Any message text from the service counts as an error: the buffer is cleared,
					// the text logged and -3 returned, and finally still unbinds.
					String sPrintMessages = remotePrintService.getMessages();
					if (!TextUtils.isEmpty(sPrintMessages)) {
						remotePrintService.clear();
						Utils.logError("XOneAndroidFramework", "XoneGlobalUI.java EndPrint(): " + sPrintMessages);
						return -3;
					}

					Thread.sleep(100);

					if (nTimeoutSeconds != -1){
						nAddPrintSpooler++;
					}

				}	
				// Checked again after the loop, because the loop also ends when the counter
				// reaches the limit.
				boolean bFinishedOk = remotePrintService.isJobFinished();
				return (bFinishedOk) ? 0 : -2;
			}

		}
		finally{
			//Liberar Binder
			releaseService();
		}

		return -1;
	}

	// Asks the last edit view to scroll a control into view by sending message 1009 with 'name'
	// and 'type' to its handler, so the work happens later on the handler's thread. Returns 0 once
	// queued, or -1 when there is no edit view.
	@ScriptAllowed
	public int ensureVisible(Object...arguments){
		Utils.checkNullArguments("EnsureVisible", arguments );
		Utils.checkArgumentCount("EnsureVisible", arguments, 2 );

		String sControl = StringUtils.asString(arguments [0]);
		String sOrientation = StringUtils.asString(arguments [1]);

		ScreenController activity = (ScreenController) getApp().getLastEditView();
		if (activity == null)
			return -1;

		Message msg = activity.getHandler().obtainMessage();
		Bundle b = new Bundle();
		b.putString("name", sControl);
		b.putString("type", sOrientation);
		msg.setData(b);            
		msg.what = 1009;
		activity.getHandler().sendMessage( msg );       
		return 0;
	}

	// Passes all arguments to the last edit view's executeActionAfterDelay and returns its result;
	// the delay handling is done there.
	@ScriptAllowed
	public int executeActionAfterDelay(Object...arguments){

		ScreenController activity = (ScreenController)getApp().getLastEditView();
		if (activity == null)
			return -1;

		return activity.executeActionAfterDelay( arguments );
	}

	/**
	 * Exits the execution of the application.
	 * 
	 */
	@ScriptAllowed
	public  boolean exit() {

		// False when there is no edit view; otherwise the activity's own exit result.
		XoneBaseActivity activity = (XoneBaseActivity)xoneApp.getInstance().getLastEditView();
		if (activity == null) return false;
		return activity.exit();
	}

	@ScriptAllowed
	public  boolean garbageCollect() {
		// Only a request to the runtime, which may ignore it; true is returned either way.
		System.gc();
		return true;
	}

	// Collects the ISO 639-2 three-letter codes of every JVM locale the text-to-speech manager
	// supports. The Set removes repeats, so en_US and en_GB add a single 'eng'. HashSet order is
	// undefined, so the array order can differ between runs.
	@ScriptAllowed
	public NativeArray getAvailableSpeakLanguages() throws InterruptedException {
		Locale arrLocale[] = Locale.getAvailableLocales();
		Set<String> setAvailableLanguages = new HashSet<>();
		for(Locale locale : arrLocale) {
			if (locale == null || !TtsManager.isLocaleAvailable(locale))
				continue;

			String sLanguageCode = locale.getISO3Language();
			if (!TextUtils.isEmpty(sLanguageCode)) {
				setAvailableLanguages.add(sLanguageCode);
			}
		}

		return new NativeArray(setAvailableLanguages.toArray(new String[0]));
	}

	/**
	 * Returns a scriptable control specified by name, if any, from the current
	 * active ScreenController activity.
	 * 
	 * Example:
	 * 
	 * var myControl = UserInterface.GetControl("ControlName");
	 * 
	 * 
	 * @return Returns a scriptable control.
	 */
	@ScriptAllowed
	public <T extends View> T getControl(Object...arguments) {        
		// An empty name throws; an unknown name makes getControlInternal return null.
		Utils.checkNullArguments("GetControl", arguments);
		Utils.checkArgumentCount("GetControl", arguments, 1); 
		String sControl = StringUtils.asString(arguments[0]);
		if (TextUtils.isEmpty(sControl))
			throw new IllegalArgumentException("GetControl" + "(): Empty control name");

		return getControlInternal(sControl);
	}

	@ScriptAllowed
	public String getCountryCode(){
		// A locale without a region, such as plain 'es', gives ''.
		String sCountry= Locale.getDefault().getCountry();
		return (sCountry==null) ? "":sCountry;

	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	// Milliseconds since the calendar stored on the app, which setInactivityTimer sets when
	// called. Stored at 10:00:00 and read at 10:00:05 gives 5000. Returns -1 when nothing was
	// stored.
	@ScriptAllowed
	public long getInactivityTime() {
		Calendar lastInteractionTime = xoneApp.getInstance().getCalendar();
		if (lastInteractionTime == null)
			return -1; 

		long lastInteraction = lastInteractionTime.getTimeInMillis(); 
		long currentTime = Calendar.getInstance().getTimeInMillis();
		return (currentTime - lastInteraction);
	}

	// The language comes from FilePaths.getLanguage with the main entry activity as context, or
	// the app when that activity is gone; null becomes ''.
	@ScriptAllowed
	public String getLanguage(){
		xoneApp app = xoneApp.getInstance();
		Context editView = app.getMainEntry();
		if (editView == null)  
			editView=app;

		String sLanguage = FilePaths.getLanguage(  editView );
		return (sLanguage==null) ? "":sLanguage;
	}

	// Highest index of the media (music) stream; setPlaySoundVolume caps at this value.
	@ScriptAllowed
	public int getMaxSoundVolume() {
		return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Retorna el número máximo de sound volume de la Aplicación
	 * 
	 */
	@ScriptAllowed
	@Deprecated
	public int getMaxSoundVolumen() {
		return getMaxSoundVolume();
	}

	// Last answer stored by the message-box setters; it is -1 while a box is waiting.
	public int getMessageBoxResponseButton(){
		return nResponseButton;
	}

	// Name under which scripts address this object.
	@Override
	public String getName() {
		return "UserInterface";
	}

	@Override
	public ExecutionContext getScope() {
		return getScriptRuntime().getScope();
	}

	// Current media stream volume index, from 0 up to getMaxSoundVolume().
	@ScriptAllowed
	public int getSoundVolume() {
		return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@ScriptAllowed
	@Deprecated
	public int getSoundVolumen(){
		return getSoundVolume();
	}

	// Returns the object handling the given edit view. If no argument is
	// given the last scriptable view is returned
	@ScriptAllowed
	public Object getView(Object...arguments) {

		// A null first argument counts as no argument and returns the last edit view; an argument
		// that is not a data object returns null. A data object is looked up first among the edit
		// views, then through app.findView.
		xoneApp app = xoneApp.getInstance();
		if (arguments == null || arguments.length == 0  ||  arguments[0] == null )
			return app.getLastEditView (); 

		if ( !(arguments[0] instanceof IXoneObject))
			return null;

		IXoneObject dataObject = (IXoneObject) arguments[0];
		ScreenController activity = app.getEditView( dataObject );
		if (activity != null)
			return activity;
		else
			return app.findView( dataObject );
	}

	// Alias of getWindowStack.
	@ScriptAllowed
	public NativeArray getViewStack(Object...arguments) {
		return getWindowStack(arguments);
	}

	@ScriptAllowed
	public Object getWindow(Object...arguments) {
		return getView(arguments);
	}

	@ScriptAllowed
	public NativeArray getWindowStack(Object...arguments) {

		// Returns open windows as a script array. With no names given it returns all of them;
		// otherwise only those whose data object's collection name equals one of the names
		// exactly, case-sensitive. getWindowStack('Orders') keeps windows showing an object of
		// collection 'Orders'. Order follows app.getOpenWindows().
		List<String> window_names = new ArrayList<>();  

		if (arguments != null) 
			for (Object obj : arguments)
				window_names.add( StringUtils.asString( obj ) );

		List<ScreenController> windows = xoneApp.getInstance().getOpenWindows();
		List<ScreenController> result_windows = new ArrayList<>();

		for (ScreenController window : windows) {

			// With no names every window is added here, and the name test below then skips it, so
			// no window is added twice.
			if ( window_names.isEmpty() ) 
				result_windows.add(window );
			IXoneObject dataObject = window.getDataObject ();
			if ( dataObject == null )
				continue;

			IXoneCollection collection = dataObject.getOwnerCollection();
			if (collection==null) continue;

			String sMainCollectionName = collection.getName();
			if ( TextUtils.isEmpty( sMainCollectionName ) ||
					!window_names.contains( sMainCollectionName ))
				continue;

			result_windows.add(window );
		}

		return ScriptConverters.listToScriptArray( result_windows);
	}

	@ScriptAllowed
	public int hideGroup(Object...arguments) {
		// Delegates to the last edit view and returns -1 when there is none. lockGroup,
		// toggleGroup and unlockGroup follow the same pattern.
		XoneBaseActivity activity = (XoneBaseActivity)getApp().getLastEditView();
		if (activity == null) return -1;
		return activity.hideGroup(arguments);
	}

	@ScriptAllowed
	public boolean hideSnackbar() {
		// The cast requires the last edit view to be an EditViewHyper; any other activity type
		// throws ClassCastException.
		XoneBaseActivity activity = (EditViewHyper)getApp().getLastEditView();
		if (activity == null) return false;
		return activity.hideSnackbar();
	}

	@ScriptAllowed
	public int hideSoftwareKeyboard(Object...arguments) {

		xoneApp app = xoneApp.getInstance(); 
		ScreenController activity = (ScreenController) app.getLastEditView(); 

		if (activity == null) 
			return 0;
		
		return activity.hideSoftwareKeyboard(arguments);
	}

	@ScriptAllowed
	public int hideWaitDialog() {

		xoneApp app = xoneApp.getInstance();
		// Returns 0 whenever an edit view exists, whether or not a wait dialog was visible.
		XoneBaseActivity activity = (XoneBaseActivity)app.getLastEditView();
		if (activity == null) return -1;
		activity.hideWaitDialog();
		return 0;
	}

	@ScriptAllowed
	public int injectJavascript(Object...arguments){
		xoneApp app = xoneApp.getInstance();
		XoneBaseActivity activity = (XoneBaseActivity)app.getLastEditView();
		if (activity == null)
			throw new NullPointerException("InjectJavascript" +
					"(): Cannot find activity");

		return activity.injectJavascript( arguments );
	}

	@ScriptAllowed
	public boolean isDeviceLocked(Object...arguments) {
		// Arguments, including the 'Secure' flag listed in the type table, are ignored;
		// Utils.isDeviceLocked alone decides.
		return Utils.isDeviceLocked(getApp());
	}

	@ScriptAllowed
	public boolean isInBackground() {
		return xoneApp.getInstance().isInBackground();
	}

	@ScriptAllowed
	public boolean isInForeground() {
		return xoneApp.getInstance().isAppInForeground();
	}

	@ScriptAllowed
	public boolean isOnCall() {
		// Only MODE_IN_CALL counts, so a VoIP call in MODE_IN_COMMUNICATION reports false.
		return getAudioManager().getMode() == AudioManager.MODE_IN_CALL;
	}

	@ScriptAllowed
	public  boolean isSpeaking(Object...arguments) {
		Utils.checkNullArguments("IsSpeaking", arguments);
		Utils.checkArgumentCount("IsSpeaking", arguments, 1);

		return TtsManager.isSpeaking(StringUtils.asString(arguments[0]));
	}

	@ScriptAllowed
	public  int isSuperuserAvailable() {
		// Inverted convention: 0 means available and 1 means not available.
		if (Utils.isSuperuserAvailable(getApp())) {
			return 0;
		}

		return 1;
	}

	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public boolean isWifiConnected(){

		// True only when the default network is Wi-Fi; no active network gives false.
		ConnectivityManager connectivityManager = getConnectivityManager();
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo == null)
			return false;

		return (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}

	@ScriptAllowed
	@SuppressLint("WifiManagerLeak")
	public  int isWifiEnabled(){
		// Returns 1 or 0 instead of a boolean.
		WifiManager wifiManager = getWifiManager();
		return (wifiManager.isWifiEnabled() ? 1 : 0);
	}

	// Feeds the given number of lines on the bound printer, which needs startPrint first. Returns
	// 0, or -1 when the remote call throws.
	@ScriptAllowed
	public int lineFeed(Object...arguments){
		Utils.checkNullArguments("LineFeed",arguments);
		Utils.checkArgumentCount("LineFeed",arguments,1);
		

		isPrinterServerInstalled();
		isPrinterServerBinded();

		int nLineFeed= NumberUtils.asInt(arguments[0]);


		try{
			remotePrintService.lineFeed(nLineFeed);
			return 0;
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return -1;

	}

	@ScriptAllowed
	public int lockGroup(Object...arguments) {
		XoneBaseActivity activity = (XoneBaseActivity)getApp().getLastEditView();
		if (activity == null) return -1;
		return activity.lockGroup(arguments);
	}

	// Places or dials a call. The number comes from a string or from an object with 'number' and
	// 'withPermission'. ACTION_CALL, which calls directly, is used when CALL_PHONE is granted or
	// withPermission is true; otherwise ACTION_DIAL opens the dialer with the number filled in.
	// The encoded number is then registered with the app. Returns true; an empty number or a
	// missing main activity throws.
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public boolean makePhoneCall(Object...arguments){
		Utils.checkNullArguments("MakePhoneCall",arguments);
		Utils.checkArgumentCount("MakePhoneCall",arguments,1);

		String sNumber="";
		boolean bAccessPrivilegedOK = false;		

		if (arguments[0] instanceof NativeObject){
			NativeObject jsData= (NativeObject)arguments[0];
			sNumber= ScriptObjectUtils.getString(jsData, "number", "");
			bAccessPrivilegedOK= ScriptObjectUtils.getBoolean(jsData, "withPermission", false);
		}
		else{
			sNumber=StringUtils.asString(arguments[0]);
		}


		if (TextUtils.isEmpty(sNumber)) 
			throw new IllegalArgumentException("MakePhoneCall" + "(): Empty phone number");

		// '#' becomes '%23' so it is not read as a URI fragment: '*123#' becomes 'tel:*123%23'.
		String sNumberParsed = sNumber.replace("#", "%23");
		Uri uri = Uri.parse("tel:" + sNumberParsed);

		xoneApp app = xoneApp.getInstance();
		boolean bPermission = PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.CALL_PHONE);

		Intent intent = null;
		if (bPermission || bAccessPrivilegedOK)
			intent = new Intent(Intent.ACTION_CALL, uri);
		else
			intent = new Intent(Intent.ACTION_DIAL, uri);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Context activity = app.getMainEntry();
		if (activity == null)
			throw new NullPointerException("MakePhoneCall"+"Cannot find activity");

		activity.startActivity(intent);

		xoneApp.registerPhoneCall(sNumberParsed);

		return true;
	}

	@ScriptAllowed
	@SneakyThrows
	// Joins image files into a single file (horizontally)
	public boolean mergeImagesLeftToRight(Object... arguments) {
		
		// The first argument is the target path; every following argument is a source image, in
		// left-to-right order, and each must exist. Checked exceptions from resolving or merging
		// escape through @SneakyThrows. Returns true when the merge completes.
		xoneApp app = xoneApp.getInstance();
		String sResolvedTarget = Utils.resolveTargetPath(app, app.getAppPath(), app.getAppName(), StringUtils.asString(arguments[0]), false, 1);

		if (TextUtils.isEmpty(sResolvedTarget)){
			throw new IllegalArgumentException("Cannot obtain target file path");
		}

		List<File> arrFiles = new ArrayList<>();

		for(int i = 1; i < arguments.length; ++i) {

			File file = Utils.resolveFile(app.getAppPath(), app.getAppName(), StringUtils.asString(arguments[i]), false, 1);
			if (!file.exists())
				throw new FileNotFoundException("Image " + file.getAbsolutePath() + " does not exist");

			arrFiles.add(file);

		}

		FileUtils.mergeImagesLeftToRight(new File(sResolvedTarget), arrFiles);
		return true;
	}

	@ScriptAllowed
	public boolean moveToBackground() {
		// Starts the home screen as a new task. This sends the app to the background without
		// finishing anything; returns true.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApp().startActivity(i);
		return true;
	}

	// Shows a message box and returns the pressed button. One argument is a data object or a
	// template name, shown through the template overload. Three arguments are message, title and
	// style for the plain box. Four add a data object or template name; the style is then unused,
	// and message and title go into that overload's method and text slots. Two arguments, or more
	// than four, fail the count check.
	@ScriptAllowed
	public int msgBox(Object...arguments) {
		Utils.checkNullArguments("MessageBox",arguments);

		Utils.checkInvocation("MessageBox");
		if (arguments.length == 1) {
			if (arguments[0] == null)
				throw new IllegalArgumentException("MessageBox" + "(): Empty parameter");
			// The type decides the form: only a data object or a String is accepted, and anything
			// else throws naming its class.
			if (arguments[0] instanceof IXoneObject){
				return doInternalMessageBox((IXoneObject) arguments[0], "", "", "" );
			}
			if (arguments[0] instanceof String){
				return doInternalMessageBox(null,((String) arguments[0]), "", "" );
			}

			throw new IllegalArgumentException("MessageBox(): Unknown parameter of type " + arguments[0].getClass().getName());
		}
		
		Utils.checkArgumentCountRange("MessageBox", arguments, 3, 4 );	    

		String sMessage = StringUtils.asString(arguments[0]);
		String sTitle = StringUtils.asString(arguments[1]);
		int nStyle = NumberUtils.asInt( arguments[2] );
		if (arguments.length == 3){
			return doInternalMessageBox( sMessage, sTitle, nStyle );
		}
		if (arguments[3] == null)
			throw new IllegalArgumentException("MessageBox" + "(): Empty parameter" );
		if (arguments[3] instanceof IXoneObject){
			return doInternalMessageBox( (IXoneObject) arguments[3], "", sMessage, sTitle );
		}
		if (arguments[3] instanceof String){
			return doInternalMessageBox(null,((String) arguments[3]), sMessage, sTitle );
		}
		throw new IllegalArgumentException("MessageBox(): Unknown parameter of type " + arguments[3].getClass().getName());
	}

	// Requires all six arguments and passes them in order to the six-argument
	// doInternalMessageBox. Message and caption reach showNotification in the same order the
	// three-argument box uses. The sound and vibrate strings travel in the slots named sViewName
	// and sMethod, and the repeat count as nTimeout.
	@ScriptAllowed
	public int msgBoxWithSound(Object...arguments) {
		Utils.checkNullArguments("MessageBoxWithSound",arguments);
		Utils.checkArgumentCount("MessageBoxWithSound",arguments, 6 );

		return doInternalMessageBox( StringUtils.asString( arguments[0]), StringUtils.asString( arguments[1]), NumberUtils.asInt( arguments[2]),
				StringUtils.asString(arguments[3]), StringUtils.asString(arguments[4]), NumberUtils.asInt(arguments[5]));
	}

	@ScriptAllowed
	public int openEditView(Object...arguments) {

		// Opens an edit view for a data object, or for a new object created in, and added to, the
		// collection named by a string argument. With an edit view present it starts there and,
		// when the optional second argument is true, closes that activity's current view;
		// otherwise the main entry opens the editor. Either way it waits up to 2 seconds for the
		// start, ignores timeouts and errors, and returns 0.
		Utils.checkNullArguments("OpenEditView",arguments);
		Utils.checkArgumentCountRange("OpenEditView", arguments, 1, 2);	// Second argument is optional


		IXoneObject dataObject;
		if (arguments[0] instanceof CharSequence) {
			String sCollection = arguments[0].toString();
			IXoneCollection collection = getAppData().GetCollection( sCollection );
			dataObject = collection.CreateObject();
			collection.AddItem(dataObject);
		} else if (arguments[0] instanceof IXoneObject)
			dataObject = (IXoneObject) arguments[0];
		else
			throw new IllegalArgumentException("OpenEditView" + "(): Unknown parameter type");
		boolean bClear = Utils.getBooleanArgument(arguments, 1, false );
		XoneBaseActivity activity = (XoneBaseActivity)xoneApp.getInstance().getLastEditView();

		if (activity != null) {
			Future<?> future = activity.startEditView( dataObject );
			if (bClear)
				activity.closeView( activity.getCurrentView() );
			try {
				future.get(2, TimeUnit.SECONDS);
			} catch(Exception e){
			}            
			return 0;
		}

		xoneApp app = xoneApp.getInstance();
		mainEntry mainActivity = app.getMainEntry();
		if (mainActivity == null)
			throw new NullPointerException("OpenEditView" + "(): Cannot find activity" );

		Future<?> future = mainActivity.openObjectEditor( dataObject);
		try {
			future.get(2, TimeUnit.SECONDS);
		} catch(Exception e){
		}

		return 0;
	}

	@ScriptAllowed
	@SneakyThrows
    public int openFile(Object...arguments) {
        // Opens a local file or URL in an outside app chosen by MIME type. An http or https URL,
        // other than '.gltf', is downloaded once to a cache path built from 'cache/' plus the
        // URL's path and query, and reused on later calls; a '.gltf' URL goes straight to the 3D
        // viewer. The file must exist. On ActivityNotFoundException an APK gets a second try only
        // below API 24, copied to external storage as temp.apk and opened by file URI; any other
        // failure is rethrown. Returns 0.
        Utils.checkNullArguments("OpenFile",arguments);
        Utils.checkArgumentCount("OpenFile",arguments,1);

        String sResolvedPath = StringUtils.asString( arguments[0] );
        if (TextUtils.isEmpty(sResolvedPath))
            throw new IllegalArgumentException("OpenFile" + "(): Empty path argument");

        URL url = null;
        try {
            url = new URL(sResolvedPath);
        } catch (Exception ex) {
        }

        xoneApp app = getApp();
        if (url != null && url.getProtocol().startsWith("http")) {
            if (!sResolvedPath.toLowerCase(Locale.US).endsWith(".gltf")) {
                sResolvedPath = app.resolveFilePath(Utils.sanitizePath("cache/" + url.getFile()));
                if (TextUtils.isEmpty(sResolvedPath))
                    throw new IllegalArgumentException("OpenFile" + "(): Empty resolved path");

                File f = new File(sResolvedPath);
                if (!f.exists())
                     Utils.downloadFile(url.toString(), f.getAbsolutePath());

                sResolvedPath = f.getAbsolutePath();
            } else {
                // 3D models will be managed by Google SceneViewer, don't download
                launchSceneViewerIntent(sResolvedPath);
                return 0;
            }
        }

        File target_file = Utils.getFile(app.getAppPath(), app.getAppName(), sResolvedPath);
        if (!target_file.exists())
            throw new FileNotFoundException("OpenFile" + "(): File " + target_file.getAbsolutePath() + " not found");

        Context activity = getApp().getMainEntry();
        if (activity == null)
            throw new NullPointerException("OpenFile" + "(): Cannot find activity" );

        // Open file with user selected app
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);        

        String extension = Utils.getFileExtension(target_file.getAbsolutePath());
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // The APK MIME type is noted so that the fallback below applies only to package files.
        boolean bInstallApk = TextUtils.equals(mimetype, "application/vnd.android.package-archive");

        Uri uri = Utils.getFileUri(app, target_file);
        if (TextUtils.isEmpty(mimetype))
            intent.setData(uri);
        else
            intent.setDataAndType(uri, mimetype);

        try {
            activity.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            if (!bInstallApk)
                throw e;

            /*
             * We can't launch here an intent to install an apk due to restrictions
             * in API levels >= 24. Allow this scenario only for older versions.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                throw e;

            // permission needed to access external storage
            if (!PermissionsManager.isGrantedIfNeeded(getApp(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                throw new SecurityException("OpenFile" + "(): External storage permission is needed to install APKs on API levels < 24");

            File external_file = new File(Environment.getExternalStorageDirectory(), "temp.apk");
            Utils.copyFile(target_file, external_file);
            intent.setDataAndType(Uri.fromFile(external_file), mimetype);
            activity.startActivity(intent);
        }

        return 0;
	}

	@ScriptAllowed
	public int openMenu(Object...arguments) {
		// Checks that the collection exists, then sends message 300 with collection name, mask and
		// cursor mode to the app handler, which handles it later. Returns 0 once queued; an
		// unknown collection throws before anything is sent.
		Utils.checkNullArguments("OpenMenu",arguments);
		Utils.checkArgumentCount("OpenMenu",arguments,3);

		String sCollectionName = StringUtils.asString( arguments[0] );
		int nMask = NumberUtils.asInt( arguments[1] ), nCursorType = NumberUtils.asInt( arguments[2] );

		Message msg =  getApp().getHandler().obtainMessage();
		msg.what = 300;    
		Bundle b = new Bundle();
		b.putString("collname", sCollectionName);
		b.putInt("mask", nMask);
		b.putInt("mode", nCursorType);
		msg.setData(b);

		IXoneCollection collection = getAppData().GetCollection( sCollectionName );
		if ( collection == null )
			throw new IllegalArgumentException("OpenMenu" + "(): Cannot find collection " + sCollectionName );
		
		xoneApp.getInstance().getHandler().sendMessage( msg );

		return 0;
	}

    // Starts the replica console screen as a new task, with the app name as an extra. Returns
    // false only when the main entry activity is gone.
    @ScriptAllowed
    public boolean openReplicaConsole() {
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
        if(TextUtils.isEmpty(sUrl))
            return -1;

        sUrl = sUrl.trim();
        // Normalize the case of the scheme
        if (StringUtils.startsWithIgnoreCase(sUrl, "https"))
            sUrl = StringUtils.replaceIgnoreCase(sUrl, "https", "https");
        else if (StringUtils.startsWithIgnoreCase(sUrl, "http"))
            sUrl = StringUtils.replaceIgnoreCase(sUrl, "http", "http");

        if (sUrl.toLowerCase(Locale.US).endsWith(".gltf")) {
            launchSceneViewerIntent(sUrl);
            return 0;
        }

        Context activity = getApp().getMainEntry();
        if(activity == null)
            throw new NullPointerException("OpenUrl(): Cannot find activity");

        Uri webpage = Uri.parse(sUrl);

        if(bInternal){
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            intentBuilder.build().launchUrl(activity, webpage);

            return 0;
        }

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(webpage);
        if (intent.resolveActivity(getPackageManager()) == null) {
            throw new IllegalArgumentException("OpenUrl(): No application or component found to handle url " + sUrl + "\nVerify that a compatible app is installed on this device.");
        }

        activity.startActivity(intent);
        return 0;
    }

    // Delegates to the current activity's file picker. With no activity it throws XoneException
    // with code -92119.
    @ScriptAllowed
    public int pickFile(Object... args) {
        ScreenController activity = (ScreenController) xoneApp.getInstance().getCurrentActivity();
        if (activity == null)
            throw new XoneException(-92119, "Activity not found.");

        return activity.pickFile(args);
    }

    // Plays a sound through the shared SoundManager2. A script object supplies sound sources,
    // vibrate, repeatCount, continuePlaying, soundType and output. The positional form takes a
    // file, an optional repeat count and an optional looping flag; the file resolves against app
    // name and execution path and must be an existing regular file. Returns true.
    @ScriptAllowed
    public boolean playSound(Object... args){
        Utils.checkNotNullArguments("PlaySound", args);
        Utils.checkArgumentsRange("PlaySound", args, 1, 3);

        SoundBuilder soundBuilder = new SoundBuilder();

        if(args[0] instanceof NativeObject){
            NativeObject jsSoundParams = (NativeObject) args[0];

            soundBuilder.addSources(ScriptObjectUtils.getString(jsSoundParams, "sound", ""));
            // The 'vibrate' value is passed to setTag, as in playSoundAndVibrate.
            soundBuilder.setTag(ScriptObjectUtils.getString(jsSoundParams, "vibrate", ""));
            soundBuilder.setRepeatCount(ScriptObjectUtils.getInt(jsSoundParams, "repeatCount", 0));
            soundBuilder.setLooping(ScriptObjectUtils.getBoolean(jsSoundParams, "continuePlaying", false));
            soundBuilder.setStreamType(ScriptObjectUtils.getString(jsSoundParams, "soundType", "undefined"));
            soundBuilder.setOutputMode(ScriptObjectUtils.getString(jsSoundParams, "output", "undefined"));
        }
        else {
            String fileToPlay = StringUtils.safeToString(args[0]);
            if (TextUtils.isEmpty(fileToPlay))
                throw new IllegalArgumentException("PlaySound(): Empty file parameter");

            File fFileToPlay = Utils.resolveFile(getApp().getAppName(), getApp().getExecutionPath(), fileToPlay);
            if (!fFileToPlay.exists())
                throw new IllegalArgumentException("PlaySound(): File " + fFileToPlay.getAbsolutePath() + " does not exist");
            if (!fFileToPlay.isFile())
                throw new IllegalArgumentException("PlaySound(): Path " + fFileToPlay.getAbsolutePath() + " is not a file");

            soundBuilder.addFile(fFileToPlay);

            if (args.length > 1)
                soundBuilder.setRepeatCount(NumberUtils.toInt(args[1]));

            if (args.length > 2) {
                String playAsync = StringUtils.safeToString(args[2]);
                soundBuilder.setLooping(StringUtils.parseBoolean(playAsync, false));
            }
        }
        return doInternalPlaySoundAndVibrate(soundBuilder);
    }

    // Uses the same engine as playSound. A single argument must be a script object, since it is
    // cast without a check. Otherwise sound, vibrate and repeat count are read by position, with
    // an optional fourth looping flag. Unlike playSound, the sound string goes to addSources
    // without checking that a file exists.
    @ScriptAllowed
    public boolean playSoundAndVibrate(Object... args) {
        Utils.debugLog("XOneAndroidFramework", "Invoking XoneGlobalUI.playSoundAndVibrate()");

        Utils.checkNotNullArguments("PlaySoundAndVibrate", args);
        Utils.checkArgumentsRange("PlaySoundAndVibrate", args, 1, 4);

        SoundBuilder soundBuilder = new SoundBuilder();

        if(args.length == 1){
            NativeObject jsSoundParams = (NativeObject) args[0];

            soundBuilder.addSources(ScriptObjectUtils.getString(jsSoundParams, "sound", ""));
            soundBuilder.setTag(ScriptObjectUtils.getString(jsSoundParams, "vibrate", ""));
            soundBuilder.setRepeatCount(ScriptObjectUtils.getInt(jsSoundParams, "repeatCount", 0));
            soundBuilder.setLooping(ScriptObjectUtils.getBoolean(jsSoundParams, "continuePlaying", false));
            soundBuilder.setStreamType(ScriptObjectUtils.getString(jsSoundParams, "soundType", "undefined"));
            soundBuilder.setOutputMode(ScriptObjectUtils.getString(jsSoundParams, "output", "undefined"));
        }
        else{
            String sSound = StringUtils.toStringOrDefault(args[0], "");
            String sVibrate = StringUtils.toStringOrDefault(args[1], "");
            int nLoopCount = NumberUtils.toIntOrDefault(args[2], 0);
            soundBuilder.addSources(sSound);
            soundBuilder.setTag(sVibrate);
            soundBuilder.setRepeatCount(nLoopCount);

            if (args.length > 3)
                soundBuilder.setLooping(StringUtils.parseBoolean(StringUtils.safeToString(args[3]), false));
        }

        boolean bRet = doInternalPlaySoundAndVibrate(soundBuilder);

        Utils.debugLog("XOneAndroidFramework", "Finished invoking XoneGlobalUI.playSoundAndVibrate()");

        return bRet;
    }

    @Deprecated
    @ScriptAllowed
    public boolean playSoundVolumen(Object... args) {
        return setPlaySoundVolume(args);
    }

    // Sends raw text to the bound printer, which needs startPrint first. Returns 0 on success and
    // -1 when the remote call throws; the other print methods below follow the same pattern.
    @ScriptAllowed
    public int print(Object... args){
        Utils.checkNotNullArguments("Print", args);
        Utils.checkArgumentsCount("Print", args, 1);

        isPrinterServerInstalled();
        isPrinterServerBinded();

        String sPrint = StringUtils.safeToString(args[0]);
        try {
            remotePrintService.print(sPrint);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    // Three arguments, an integer, the text and a control code, forwarded to the remote printBIDI
    // in that order.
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

    // Four arguments: data, encoding, width and height. A width or height that is not a number
    // becomes -1 before it is sent.
    @ScriptAllowed
    public int printBarcode(Object... args){
        Utils.checkNotNullArguments("PrintBarcode", args);
        Utils.checkArgumentsCount("PrintBarcode", args, 4);
        isPrinterServerInstalled();
        isPrinterServerBinded();

        String sPrint = StringUtils.safeToString(args[0]);
        String sEncoding = StringUtils.safeToString(args[1]);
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

    // Prints an image file with width, height, alignment and a fifth integer forwarded as quality.
    // The path resolves against the app. If any of the numbers or the alignment cannot be read,
    // width, height and alignment fall back to 300, 300 and 'center', and quality is then 0 in
    // every such case.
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

    // Prints one line on the bound printer; needs startPrint first.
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

    // Resolves the PDF path against the app and sends it. Resolution errors are caught together
    // with the remote call and also give -1.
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

    // Shows a text-entry dialog and blocks the script thread until OK or Cancel; returns the text,
    // '' for empty input, or null on cancel. It must not run on the UI thread: the button handlers
    // run there, and this loop would sleep on that thread forever. Returns null at once when there
    // is no current activity.
    @ScriptAllowed
    @SneakyThrows
    public String prompt(Object... args){
        Utils.checkNotNullArguments("prompt", args);
        Utils.checkArgumentsRange("prompt", args, 1, 2);
        Activity activity = getApp().getCurrentActivity();
        if(activity == null)
            return null;

        sResultAux = null;
        activity.runOnUiThread(() -> showPromptDialog(activity, args));

        // Wait until the dialog stores its result
        while (sResultAux == null) {
            Thread.sleep(100);
        }
        if (!TextUtils.isEmpty(sResultAux) && sResultAux.compareTo("##CANCELLED##") == 0) {
            sResultAux = null;
            return null;
        } else {
            String sTemp = sResultAux;
            sResultAux = null;
            return sTemp;
        }
    }

    // Moves the task of the foreground activity to the back and leaves the app running. Returns -1
    // when nothing is in the foreground.
    @ScriptAllowed
    public int quitApp(){
        Activity activity = getApp().getForegroundActivity();

        if (activity == null) {
            return -1;
        }

        activity.moveTaskToBack(true);

        return 0;
    }

    // Registers a speech listener with the shared recognizer and returns 0. With a data object and
    // a target property name, recognised text goes to that property. With a script object,
    // 'language', 'timeoutAfterSilence' and callbacks are read; onRecognize and onError are
    // required, the rest optional, and callbacks run against the script's 'self'. Other argument
    // types throw.
    @ScriptAllowed
    public int recognizeSpeech(Object... args) {
        Utils.checkNotNullArguments("RecognizeSpeech", args);
        Utils.checkArgumentsRange("RecognizeSpeech", args, 1, 2);
        if(args[0] == null)
            throw new IllegalArgumentException("RecognizeSpeech(): Empty first parameter");

        if(args[0] instanceof IXoneObject) {
            // The cast requires the concrete XoneDataObject, not only the interface checked above.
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
        if (args[0] instanceof NativeObject) {
            NativeObject param = (NativeObject) args[0];
            String language = ScriptObjectUtils.getString(param, "language", "");
            long timeoutAfterSilence = ScriptObjectUtils.getLong(param, "timeoutAfterSilence", 0);

            // RecognitionListener callbacks
            Object onRecognize = ScriptObjectUtils.getValue(param, "onRecognize", null);
            Object onError = ScriptObjectUtils.getValue(param, "onError", null);
            Object onReadyForSpeech = ScriptObjectUtils.getValue(param, "onReadyForSpeech", null);
            Object onBeginningOfSpeech = ScriptObjectUtils.getValue(param, "onBeginningOfSpeech", null);
            Object onRmsChanged = ScriptObjectUtils.getValue(param, "onRmsChanged", null);
            Object onBufferReceived = ScriptObjectUtils.getValue(param, "onBufferReceived", null);
            Object onEndOfSpeech = ScriptObjectUtils.getValue(param, "onEndOfSpeech", null);
            Object onPartialResults = ScriptObjectUtils.getValue(param, "onPartialResults", null);
            Object onEvent = ScriptObjectUtils.getValue(param, "onEvent", null);
            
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

    // Passes the names of properties or frames to refresh to the current activity through
    // setPermissions and marks it interactive. One argument is a comma list; several are one name
    // each. Each name loses one pair of outer quotes, so '"a","b"' gives a and b. No arguments
    // pass an empty set. In FullAuto mode nothing is done and true is returned.
    @ScriptAllowed
    public boolean refresh(Object... args){
        xoneApp app = xoneApp.getInstance();
        if(app.getAutoMode() == AutoMode.FullAuto)
            return true;

        ScreenController activity = (ScreenController)app.getCurrentActivity();
        if(activity == null){
            Utils.debugLog("XOneAndroidFramework", "XoneGlobalUI refresh(): Cannot refresh properties, no activity was found");
            return false;
        }
        // LinkedHashSet drops duplicate names and keeps them in the order given.
        Set<String> hsSelectedPermissions = new LinkedHashSet();

        if(args != null && args.length > 0) {
            // A single argument holds a comma separated list
            if(args.length == 1){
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
        activity.setInteractive(true);
        activity.setPermissions(hsSelectedPermissions);
        return true;
    }

    // Same parsing as refresh, without the FullAuto shortcut. With no arguments it calls
    // setPermissions(null) and returns false, unlike refresh, which passes an empty set.
    @ScriptAllowed
    public boolean refreshAll(Object... args){
        ScreenController activity = (ScreenController)xoneApp.getInstance().getCurrentActivity();
        if(activity == null){
            Utils.debugLog("XOneAndroidFramework", "XoneGlobalUI refreshAll(): Cannot refresh properties, no activity was found");
            return false;
        }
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

    // Delegates to the current activity and throws when there is none; refreshContentSelectedRow
    // does the same.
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

    // Returns -1 when there is no current activity, otherwise the activity's own result.
    @ScriptAllowed
    public int refreshValue(Object... args) {
        XoneBaseActivity activity = (XoneBaseActivity)xoneApp.getInstance().getCurrentActivity();
        if(activity == null)
            return -1;

        return activity.refreshValue(args);
    }

    // The current activity is cast to XoneBaseActivity, so other activity types throw
    // ClassCastException.
    @ScriptAllowed
    public int relayout(){
        ScreenController activity = (XoneBaseActivity)xoneApp.getInstance().getCurrentActivity();
        if(activity == null)
            return -1;

        activity.relayout();
        return 0;
    }

    // Cancels the pending inactivity timer, if any, and returns null to scripts.
    @ScriptAllowed
    public Object removeInactivityTimer(){
        UiThreadRunner.cancelInactivityTimer();
        return null;
    }

    // Delegates to the activity's method of the same name only when it is a XoneBaseActivity.
    // Returns true either way, so the result says nothing about what was shown.
    @ScriptAllowed
    public boolean requestAppReview(Object... args) {
        Activity activity = getApp().getCurrentActivity();
        if (activity instanceof XoneBaseActivity)
            ((XoneBaseActivity) activity).requestAppReview(args);

        return true;
    }

    // Arms a relaunch of the main entry activity through AlarmManager and marks the current main
    // entry as loading; it does not close the running app. Returns false when there is no main
    // entry. FLAG_CANCEL_CURRENT with the fixed id 450224 replaces any restart armed earlier.
    @ScriptAllowed
    public boolean restartApp(){
        xoneApp app = getApp();
        mainEntry activity = app.getMainEntry();
        if (activity == null) {
            return false;
        }

        activity.setLoading(true);

        Intent intent = new Intent(app, mainEntry.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int iPendingId = 450224;
        // AlarmManager.RTC does not wake a sleeping device, so the relaunch can wait until the
        // device wakes.
        PendingIntent pendingIntent = PendingIntent.getActivity(app, iPendingId, intent, Utils.getPendingIntentFlags(true, PendingIntent.FLAG_CANCEL_CURRENT));

        // Relaunch the app three seconds from now
        getAlarmManager().set(AlarmManager.RTC, System.currentTimeMillis() + (3 * 1000), pendingIntent);

        return true;
    }

    @ScriptAllowed
    @SuppressLint("MissingPermission")
    public boolean returnToForeground() {
        // Brings the main entry activity's task to the front, which needs the REORDER_TASKS
        // permission. Returns false when that activity is gone.
        ActivityManager am = getActivityManager();
        Activity activity = getApp().getMainEntry();
        if (activity == null)
            return false;

        am.moveTaskToFront(activity.getTaskId(), 0);

        return true;
    }

    @ScriptAllowed
    public int returnToMainMenu(){
        // Broadcasts a request for activities to finish, with both flags true, and returns 0.
        xoneApp.broadcastFinishActivities(true, true);
        return 0;
    }

    // Sends the feed mode string to the bound printer; needs startPrint first. Returns 0, or -1
    // when the remote call throws.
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

    // Sets the app's text size factor from a number; a value that cannot be read as a float
    // throws.
    @ScriptAllowed
    public void setFontFactor(Object... args){
        Utils.checkArgumentsCount("SetFontFactor", args, 1);
        Float factor = NumberUtils.toFloatOrDefault(args[0], null);
        if(factor == null)
            throw new IllegalArgumentException("SetFontFactor(): Empty font factor argument");

        xoneApp.getInstance().setTextSize(factor);
    }

    // Arms an inactivity timer from { timeout, callback }. timeout is in milliseconds and must be
    // above 0, so 0 is rejected too; callback must be set. Any previous timer is cancelled, the
    // app's calendar is set to now, which is the base of getInactivityTime, and its stopping flag
    // is raised. InactivityTimerTask then runs after timeout ms, for example 60000 for one minute.
    // Returns null.
    @ScriptAllowed
    public Object setInactivityTimer(Object... args){
        Utils.checkNotNullArguments("SetInactivityTimer", args);
        Utils.checkArgumentsCount("SetInactivityTimer", args, 1);
        NativeObject settings = (NativeObject) args[0];
        long timeout = ScriptObjectUtils.getLong(settings, "timeout", 0);
        Object callback = ScriptObjectUtils.getValue(settings, "callback", null);

        if(timeout <= 0)
            throw new IllegalArgumentException("SetInactivityTimer(): Timeout argument cannot be lower than zero");

        if(callback == null)
            throw new IllegalArgumentException("SetInactivityTimer(): Callback argument cannot be empty");

        UiThreadRunner.cancelInactivityTimer();
        ScheduledExecutorService scheduledExecutorService = UiThreadRunner.getScheduledExecutor();
        xoneApp app = xoneApp.getInstance();
        app.setStopping(true);
        app.setCalendar(Calendar.getInstance());
        scheduledExecutorService.schedule(new InactivityTimerTask(scheduledExecutorService, callback, timeout), timeout, TimeUnit.MILLISECONDS);
        return null;
    }

    // Sets the app language and restarts the main entry activity. The code is lowercased, 'ES'
    // becoming 'es'. A non-empty code becomes the JVM default locale and the resources'
    // configuration locale. The value, empty included, is saved under 'XOneAppLanguage' in
    // preferences named after the app. Returns 0, or throws when no launch intent exists.
    @ScriptAllowed
    @SuppressLint("ApplySharedPref")
    public int setLanguage(final Object... value) {
        Utils.checkNotNull("SetLanguage", value);
        Utils.checkParamsCount("SetLanguage", value, 1);

        final String language = StringUtils.asString(value[0]).toLowerCase(Locale.US);
        if (language.compareTo("") != 0) {
            final Locale locale = new Locale(language);
            Locale.setDefault(locale);

            final Configuration configSO =
                    xoneApp.getInstance().getResources().getConfiguration();
            configSO.locale = locale;
            // updateConfiguration changes the resources used from this point on.
            xoneApp.getInstance().getResources().updateConfiguration(configSO, null);
        }

        final SharedPreferences prefs =
                xoneApp
                        .getInstance()
                        .getSharedPreferences(xoneApp.getInstance().getAppName(),
                                Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefair = prefs.edit();
        prefair.putString("XOneAppLanguage", language);
        // commit writes synchronously, so the saved language is on disk before the restart intent
        // is started below.
        prefair.commit();

        final String packageName = xoneApp.getInstance().getPackageName();
        final PackageManager portalFinder = getPackageManager();
        final Intent restartIntent =
                portalFinder.getLaunchIntentForPackage(packageName);
        if (restartIntent == null)
            throw new NullPointerException("SetLanguage" +
                    "(): Cannot find launch intent");

        restartIntent.setClass(xoneApp.getInstance(), mainEntry.class);
        restartIntent
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        xoneApp.getInstance().startActivity(restartIntent);

        return 0;
    }

    // Sends message 1015 with 'max' to the current activity's handler. Returns -1 when there is no
    // current activity, 0 once sent.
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

        final Message msg = frame.getHandler().obtainMessage();
        msg.what = 1015;
        final Bundle odata = new Bundle();
        odata.putInt("max", nMaxValue);
        msg.setData(odata);
        frame.getHandler().sendMessage(msg);

        return 0;
    }

    // Stores the answer that ends a message-box wait; setMessageBoxResponseButton below has the
    // same effect under another name.
    public void setMessageBoxButtonClick(final int nButton) {
        this.nResponseButton = nButton;
    }

    public void setMessageBoxResponseButton(final int value) {
        this.nResponseButton = value;
    }

    // Closes the message-box fragment tagged 'fragment_custom_dialog' on the current activity and
    // stores the given button, so the waiting box returns that value. Numbers that cannot be read
    // become 0. Returns -1 when there is no activity or no such fragment. A fragment with that tag
    // that is not a MessageBoxFragment fails the cast.
    @ScriptAllowed
    public int setMessageBoxResult(final Object... value) {
        Utils.checkNotNull("SetMessageBoxResult", value);
        Utils.checkParamsCount("SetMessageBoxResult", value, 1);

        final int nResult = NumberUtils.asIntOrDefault(value[0], 0);
        FragmentActivity activity =
                xoneApp.getInstance().getCurrentActivity();
        if (null == activity)
            return -1;

        final androidx.fragment.app.DialogFragment f = (MessageBoxFragment) activity
                .getSupportFragmentManager().findFragmentByTag("fragment_custom_dialog");
        if (null == f)
            return -1;

        f.dismiss();
        setMessageBoxButtonClick(nResult);
        return 0;
    }

    // Stores the text typed into a message box; signDataObject reads it as the PIN.
    public void setMessageBoxText(final CharSequence value) {
        this.sResponseText = value;
    }

    // Stores LED colour and blink timing in CacheRegistry for later notifications. The colour goes
    // through Color.parseColor, so '#RRGGBB', '#AARRGGBB' or a name such as 'red' work and
    // anything else throws. On and off times are milliseconds and must both be above 0. Returns 0.
    @ScriptAllowed
    public int setNotificationLed(final Object... value) {
        Utils.checkNotNull("SetNotificationLed", value);
        Utils.checkParamsCount("SetNotificationLed", value, 3);

        String sColor = StringUtils.asString(value[0]);
        final int nColor = Color.parseColor(sColor);

        final int nLedOnMilliseconds = NumberUtils.asInt(value[1]);
        final int nLedOffMilliseconds = NumberUtils.asInt(value[2]);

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

    // Sets the media stream volume, capped at the stream maximum: 20 with a maximum of 15 sets 15.
    // FLAG_SHOW_UI shows the system volume slider. Returns true.
    @ScriptAllowed
    public boolean setPlaySoundVolume(final Object... value) {
        Utils.checkNotNull("SetPlaySoundVolume", value);
        Utils.checkParamsCount("SetPlaySoundVolume", value, 1);

        final int nLevel = NumberUtils.asInt(value[0]);

        final AudioManager audioManager = getAudioManager();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                Math.min(nLevel,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                AudioManager.FLAG_SHOW_UI);

        return true;
    }

    // Reads one boolean-like argument; null or unparseable text throws.
    @ScriptAllowed
    public void setScaleFontSize(final Object... value) {
        Utils.checkParamsCount("SetScaleFontSize", value, 1);

        final Boolean bValue =
                StringUtils.parseBooleanObject(StringUtils
                        .asStringOrDefault(value[0], null), null);

        if (null == bValue) {
            throw new IllegalArgumentException("SetScaleFontSize" +
                    "(): Empty scale fontsize argument");
        }

        xoneApp.getInstance().setScaleFontSize(bValue);
    }

    @ScriptAllowed
    public int setSelection(final Object... value) {
        // Delegates to the current activity and returns -1 when there is none. setWaitDialogText
        // and showWaitDialog follow the same pattern but return 0 after delegating.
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
        // trim() catches a value of spaces only, which isEmpty alone would treat as a file name.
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
        Activity activity = app.getForegroundActivity();
        if (null == activity)
            activity = app.getCurrentActivity();
        if (null == activity)
            activity = app.getMainEntry();
        if (null == activity)
            throw new NullPointerException("ShareData" +
                    "(): Cannot find activity");

        activity.startActivity(Intent.createChooser(sendIntent, appName));
        return 0;
    }

    // Older name kept for scripts; same as shareData.
    @Deprecated
    @ScriptAllowed
    public int sharedData(final Object... value) {
        return shareData(value);
    }

    // Returns -1 when there is no main entry activity, otherwise opens its replica console and
    // returns 0.
    @ScriptAllowed
    public int showConsoleReplica() {
        mainEntry activity = xoneApp.getInstance().getMainEntry();
        if (null == activity)
            return -1;
        activity.openReplicaConsole();
        return 0;
    }

    // Shows a date picker from a script object. It needs targetProperty or onDateSet (at least
    // one), plus optional title, initialYear, initialMonth, initialDay and theme, which default to
    // today. The dialog runs on the UI thread and its result goes to onDatePickerDateSet, with
    // 'self' as the callback target. Throws when there is no current activity.
    @ScriptAllowed
    public void showDatePicker(Object... value) {
        Utils.checkNotNull("ShowDatePicker", value);
        Utils.checkParamsCount("ShowDatePicker", value, 1);

        NativeObject eventData = (NativeObject) value[0];
        String strTargetProperty =
                ScriptObjectUtils.getString(eventData, "targetProperty");
        Object onDateSet = ScriptObjectUtils.getValue(eventData, "onDateSet");

        if (TextUtils.isEmpty(strTargetProperty) && (onDateSet == null))
            throw new IllegalArgumentException("ShowDatePicker" +
                    "(): A target property or a callback function must be set");

        String strTitle = ScriptObjectUtils.getString(eventData, "title", "");
        final XoneBaseActivity activity =
                (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (null == activity)
            throw new NullPointerException("ShowDatePicker" + "(): Cannot find activity");

        final IXoneObject object = getSelfObject();

        DatePickerDialog.OnDateSetListener mDateSetListener =
                (view, year, monthOfYear, dayOfMonth) -> onDatePickerDateSet(activity, onDateSet, object, strTargetProperty, view, year, monthOfYear, dayOfMonth);

        final Calendar c = Calendar.getInstance();

        int initialYear = ScriptObjectUtils.getInt(eventData,
                "initialYear", c.get(Calendar.YEAR));

        // initialMonth is 1-based for scripts and shifted to the picker's 0-based month: 12
        // becomes 11, and the default is this month plus one, minus one.
        int initialMonth = ScriptObjectUtils.getInt(eventData,
                "initialMonth", c.get(Calendar.MONTH) + 1) - 1;

        int initialDay = ScriptObjectUtils.getInt(eventData,
                "initialDay", c.get(Calendar.DAY_OF_MONTH));

        String theme = ScriptObjectUtils.getString(eventData, "theme", "");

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

    // Opens the system input-method chooser; arguments are ignored and true is returned.
    @ScriptAllowed
    public boolean showKeyboardOptions(final Object... value) {
        final InputMethodManager imm = xoneApp.getInputMethodManager();
        imm.showInputMethodPicker();
        return true;
    }

    // Posts a notification through CacheRegistry. One argument is a script object with id, title,
    // text or textHtml, ticker text, icons, colour, cancelable, dataObject, nodeName, sound,
    // parameters and buttons. Positional forms: id, title, text and an optional ticker (3 or 4
    // values); id, title, text, data object, node (5); id, title, text, sound, data object, node
    // (6). Returns 0.
    @SuppressWarnings("SameParameterValue")
    @ScriptAllowed
    public int showNotification(final Object... value) {
        Utils.checkNotNull("ShowNotification", value);
        Utils.checkParamsCountRange("ShowNotification", value, 1, 6);

        final CacheRegistry cr = CacheRegistry.getInstance();

        if (value.length == 1) {
            final NativeObject eventData = (NativeObject) value[0];

            String strIcon = ScriptObjectUtils.getString(eventData, "icon", "");
            String strLargeIcon = ScriptObjectUtils.getString(eventData, "largeIcon", "");
            int nNotificationId = ScriptObjectUtils.getInt(eventData, "id", 0);
            String strTitle = ScriptObjectUtils.getString(eventData, "title", "");
            String strText = ScriptObjectUtils.getString(eventData, "textHtml", "");
            CharSequence sText;
            if (!TextUtils.isEmpty(strText)) {
                // Html.fromHtml parses the markup into styled text; plain 'text' is used only when
                // 'textHtml' is empty. The ticker follows the same rule.
                sText = Html.fromHtml(strText.toString());
            } else {
                sText = ScriptObjectUtils.getString(eventData, "text", "");
            }

            String strTickerText = ScriptObjectUtils.getString(eventData, "tickerTextHtml", "");
            CharSequence sTickerText;
            if (!TextUtils.isEmpty(strTickerText)) {
                sTickerText = Html.fromHtml(strTickerText.toString());
            } else {
                sTickerText = ScriptObjectUtils.getString(eventData, "tickerText", "");
            }

            String strBackgroundColor = ScriptObjectUtils.getString(eventData, "backgroundColor", null);
            boolean bCancelable = ScriptObjectUtils.getBoolean(eventData, "cancelable", true);
            var dataObject = ScriptObjectUtils.getXoneObject(eventData, "dataObject");
            String strNodeName = ScriptObjectUtils.getString(eventData, "nodeName", "");
            String strSound = ScriptObjectUtils.getString(eventData, "sound", "");
            // The 'vibratePattern' value is held in strLedColor and passed in that parameter
            // position.
            String strLedColor = ScriptObjectUtils.getString(eventData, "vibratePattern", "");
            String strParameters = ScriptObjectUtils.getString(eventData, "parameters");

            // Event data buttons
            final NativeArray arrayButtons = ScriptObjectUtils.getArray(eventData, "buttons", null);
            List<NotificationButton> xoneButtons = new ArrayList<>();
            if (arrayButtons != null) {
                int nButtonLength = arrayButtons.size();
                for (int i = 0; i < nButtonLength; i++) {
                    var currentButton = (NativeObject) arrayButtons.get(i);
                    int nButtonId = ScriptObjectUtils.getInt(currentButton, "id", -1);
                    // Every button needs an explicit id; -1 is the default and is rejected, so it
                    // cannot serve as a button id.
                    if (nButtonId == -1) {
                        throw new IllegalArgumentException("ShowNotification" +
                                "(): Empty button id");
                    }
                    String strButtonTitle = ScriptObjectUtils.getString(currentButton, "title");
                    boolean bDirectReply = ScriptObjectUtils.getBoolean(currentButton, "directReply", false);
                    String strDirectReplyLabel = ScriptObjectUtils.getString(currentButton, "directReplyLabel", null);

                    IXoneObject currentButtonDataObject = ScriptObjectUtils.getXoneObject(currentButton, "dataObject");
                    String strButtonNodeName = ScriptObjectUtils.getString(currentButton, "nodeName", "");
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
            // A named sound must be an existing regular file under the app.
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

                if (value.length == 5) {
                    sSound = null;
                    xdo = (XoneDataObject) value[3];
                    sNodeName = StringUtils.asString(value[4]);
                } else {
                    sSound = StringUtils.asString(value[3]);
                    xdo = (XoneDataObject) value[4];
                    sNodeName = StringUtils.asString(value[5]);
                }
                // Positional sound names are resolved without an existence check.
                File fSound = TextUtils.isEmpty(sSound) ? null
                        : Utils.getFile(getApp().getAppName(), getApp().getAppPath(), sSound, false);

                cr.showNotification(
                        xoneApp.getContext(),
                        "",
                        "",
                        sTitle,
                        sText,
                        null,
                        true,
                        xdo,
                        sNodeName,
                        nNotificationId,
                        fSound,
                        null,
                        null,
                        null,
                        null
                );
            }
        }

        return 0;
    }

    // Opens the system settings page of one notification channel. Returns false below API 26 or
    // for an unknown channel id, true once the page is started.
    @ScriptAllowed
    public boolean showNotificationChannelSettings(Object... value) {
        Utils.checkNotNull("ShowNotificationChannelSettings", value);
        Utils.checkParamsCount("ShowNotificationChannelSettings", value, 1);

        String strNotificationChannelId =
                StringUtils.asStringOrDefault(value[0], "");
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.O)
            return false;

        NotificationChannel notificationChannel =
                xoneApp.getNotificationManager().getNotificationChannel(strNotificationChannelId);
        if (notificationChannel == null)
            return false;

        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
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
        // Opens the app's notification settings. From API 26 the package goes in
        // EXTRA_APP_PACKAGE; older versions read the 'app_package' and 'app_uid' extras instead.
        // Returns true once started.
        final xoneApp app = getApp();

        final String pkg = app.getPackageName();
        final ApplicationInfo appInfo = app.getApplicationInfo();

        Intent in = new Intent();

        in.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            in.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
        } else { // Android < Oreo
            in.putExtra("app_package", pkg);
            in.putExtra("app_uid", appInfo.uid);
        }

        app.startActivity(in);

        return true;
    }

    // The current activity must be an EditViewHyper; returns false when there is none.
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

    // Time counterpart of showDatePicker. It needs targetProperty or onTimeSet, and reads title,
    // initialHour and initialMinute (default now), is24HoursMode (default true) and theme.
    @ScriptAllowed
    public void showTimePicker(Object... value) {
        Utils.checkNotNull("ShowTimePicker", value);
        Utils.checkParamsCount("ShowTimePicker", value, 1);

        final NativeObject eventData = (NativeObject) value[0];
        final String strTargetProperty =
                ScriptObjectUtils.getString(eventData, "targetProperty");
        final Object onTimeSet =
                ScriptObjectUtils.getValue(eventData, "onTimeSet");

        if (TextUtils.isEmpty(strTargetProperty) && (onTimeSet == null))
            throw new IllegalArgumentException("ShowTimePicker" +
                    "(): A target property or a callback function must be set");

        String strTitle = ScriptObjectUtils.getString(eventData, "title", "");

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

        final String theme = ScriptObjectUtils.getString(eventData, "theme", "");

        activity.runOnUiThread(
                () -> {
                    showTimePickerDialog(activity, theme, mTimeSetListener, initialHour, initialMinute, is24HoursMode, strTitle);
                }
        );
    }

    // Shows a toast from four kinds of argument. A data object is shown through its collection's
    // layout as a custom toast; a collection first creates a new object and does the same. A
    // script object gives a styled toast with colour, duration 'long' or 'short', text, text
    // colour, font, size and rounding, or a watch confirmation overlay when wearAnimation is set.
    // Anything else is shown as plain text for the long duration. Without a current activity the
    // app context is used. Returns null.
    @ScriptAllowed
    public Object showToast(Object... value) {
        Utils.checkNotNull("ShowToast", value);
        Utils.checkParamsCount("ShowToast", value, 1);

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
            final IXoneObject xo = xc.CreateObject();
            Utils.showCustomToast(activity, getNewEditFramePage(xo));
            return null;
        }

        if (obj instanceof NativeObject) {
            final NativeObject eventData = (NativeObject) obj;

            String strColor = ScriptObjectUtils.getString(eventData, "color", "");
            String strDuration = ScriptObjectUtils.getString(eventData, "duration", "long");
            String strText = ScriptObjectUtils.getString(eventData, "text", "");
            String strTextColor = ScriptObjectUtils.getString(eventData, "textColor", "");
            String strTextFont = ScriptObjectUtils.getString(eventData, "textFont", "");
            int nTextSize = ScriptObjectUtils.getInt(eventData, "textSize", 0);
            boolean bRounded = ScriptObjectUtils.getBoolean(eventData, "rounded", false);
            String strWearAnimation = ScriptObjectUtils.getString(eventData, "wearAnimation", null);

            int nColorValue = StringUtils.parseColor(strColor, 0);
            int nTextColorValue = StringUtils.parseColor(strTextColor, 0);

            int nDuration;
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
                // Fonts are looked up under 'fonts/' in the app path; a missing file leaves fFont
                // null.
                fFont = new File(getApp().getAppPath(), "fonts/" + strTextFont);
                if (!fFont.exists() || !fFont.isFile())
                    fFont = null;
            }

            // The overlay needs an activity; from the app context the styled toast is used even
            // when an animation was requested.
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

    // Signs data through a signer class loaded by reflection. Returns -1 when that class cannot be
    // found, when the PIN request does not end with button 1, or on an exception. It shows a PIN
    // message box with request 10 and waits, with no time limit, in 100 ms steps. Then it calls
    // the signer's SignDataObject with the main entry, the PIN text from setMessageBoxText, the
    // app's template.xml path, the node name and the signature index, and returns the result.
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
            // Cleared here, and in the catch below, so a later message box does not start from a
            // stale true.
            bIsExecuting = false;

            if (nResponseButton != 1) {
                return -1;
            }

        } catch (Exception e) {
            bIsExecuting = false;
            return -1;
        }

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

	//SPEAK
	/**
	 * Function Speak
	 * @FunctionArgs objSpeak
	 * @FunctionResult int
	 */
	@ScriptAllowed
	public int speak(Object... objArr)
	{
		// Speaks text, given as (language, text) or as an object with language, text, pitch,
		// speechRate, networkSynthesis and onCompleted. Empty text returns 0 without speaking. An
		// empty language falls back to the default locale's three-letter code. onCompleted runs
		// against 'self'; without it a no-op callback is passed.
		Utils.checkArgsNotNull("Speak", objArr);
		Utils.checkArgRange("Speak", objArr, 1, 2);

		String language, text;
		Float pitch = null, speechRate = null;
		boolean networkSynthesis = true;
		Object onCompleted = null;

		//ui.Speak(language, text) or ui.Speak(objSpeak)
		if (objArr[0] instanceof NativeObject)
		{
			NativeObject jsSpeakData = (NativeObject)objArr[0];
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

		if (TextUtils.isEmpty(text))
			return 0;

		if (TextUtils.isEmpty(language))
		{
			Locale l = Locale.getDefault();
			language = l.getISO3Language();

			if (TextUtils.isEmpty(language))
				throw new IllegalArgumentException("Speak" + "(): Cannot obtain default language from locale. Please specify one");
		}

		// Pitch and rate are given in percent and divided by 100: 150 becomes 1.5, and 100 becomes
		// the normal 1.0.
		if (pitch != null) pitch = pitch / 100f;
		if (speechRate != null) speechRate = speechRate / 100f;

		TtsManager.speak(language, text, pitch, speechRate, networkSynthesis,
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
		// Starts recording to a new 'sound_<uuid>.mp4' file (MPEG-4 with HE-AAC) in the app's work
		// path. The three arguments are stored on the recorder as command data, completion method
		// and maximum duration in seconds: 30 becomes 30000 ms, and 0 stays 0, which MediaRecorder
		// treats as no limit. Needs a microphone, an edit view and no recording already running; a
		// negative timeout throws. Returns 0.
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

		String rndFilename = "sound_" + UUID.randomUUID().toString();
		String baseFileName = Utils.resolvePath(app, workDir, workPath, rndFilename, false, 1);

		RecorderManager recorder = RecorderManager.getInstance();
		if (recorder.isRecording())
			throw new IllegalStateException("StartAudioRecord" + "(): A recording session is already in place");

		recorder.setupRecorder();
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
		recorder.setOutputFile(baseFileName + ".mp4");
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
		// Starts photo, video or file-attach for a property of the last edit view. Accepts
		// (propName, type), with type defaulting to 'photo', or an object that adds
		// useInternalCamera, size, width, height, quality, maxDuration, onSuccess and onCancelled.
		// 'attach' needs a property name and opens the file picker on the activity's data object.
		// Returns -1 without an edit view and 0 after starting; an unknown type throws.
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
			sPropName = Utils.getStringArg(objArr, 0, null);
			sType = Utils.getStringArg(objArr, 1, "photo");

			if (TextUtils.isEmpty(sType))
				sType = "photo";
		}
		else if (objArr[0] instanceof NativeObject)
		{
			NativeObject scriptArgs = (NativeObject)objArr[0];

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

		if (activity == null)
			return -1;

		// The property name is stored before dispatch, so the result can be written to it when the
		// capture returns.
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
				if (TextUtils.isEmpty(sPropName))
					throw new IllegalArgumentException("StartCamera" + "(): Empty prop name argument");

				// Positional pickFile overload: data object, property, then '' and 'false' for its
				// last two values.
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
		// Starts a drag from a control. One argument is an object with source, data and
		// enableGlobalDrag, which allows cross-app drag on API 24 and up only. Two arguments are
		// source and data, both required. The source is a View, or a control name looked up in the
		// last edit view. Returns this, so calls can be chained.
		Utils.checkArgsNotNull("StartDrag", objArr);
		Utils.checkArgRange("StartDrag", objArr, 1, 2);

		Object objSource = null, objData = null;
		int flags = 0;

		if (objArr.length == 1)
		{
			NativeObject scriptObj = (NativeObject)objArr[0];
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

		// ClipData is required by the API but carries nothing here; drop targets receive the data
		// through the drag's local state.
		ClipData dragData = ClipData.newPlainText("", "");
		View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(viewSource);

		// startDragAndDrop takes over from the older startDrag from API 24 on.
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
		// Starts the app's foreground service with a notification; title and text default to
		// string resources when not given. Returns null.
		Utils.checkArgRange("StartForegroundService", objArr, 0, 2);

		String title, text;

		xoneApp app = xoneApp.getInstance();

		title = Utils.getStringArg(objArr, 0, app.getString(ResStrings.foregroundServiceTitle));
		text = Utils.getStringArg(objArr, 1, app.getString(ResStrings.foregroundServiceText));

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
		// Starts GPS when fine location is granted. Otherwise it requests the permission (request
		// 8001) from the last edit view and returns false; the request's callback later starts GPS
		// with the same arguments. With no edit view the request is skipped and false is returned.
		xoneApp app = xoneApp.getInstance();

		if (!PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			Utils.logMessage("XOneAndroidFramework", "ui.startGps() has been invoked but permission is not granted yet. Requesting it if possible");

			Object activity = app.getLastEditView();

			if (!(activity instanceof XoneBaseActivity))
			{
				Utils.logMessage("XOneAndroidFramework",
						"ui.startGps(): No edit view is visible, cannot request location permissions. Ignoring request");
				return false;
			}

			PermissionRequest request = new PermissionRequest.Builder2()
					.setRetryable(true)
					.setRequestCode(8001)
					.setRationaleMessage(app.getString(StringResources.locationPermissionRationale))
					.setDeniedCallback((set) -> {
						onGpsPermissionResult(objArr, set);
					})
					.setPermissionNames(Manifest.permission.ACCESS_FINE_LOCATION)
					.build();

			// The edit view acts as the handler that shows the request and delivers its outcome.
			request.execute((PermissionRequestHandler) activity);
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
		// Starts the older GPS service; arguments are ignored.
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
		// Called with no arguments, uses provider '', 30000 ms and 0 m. A single object is a full
		// configuration. Otherwise exactly three values are required, so the length tests below
		// always take the given values.
		final String DEFAULT_PROVIDER = "";
		final long DEFAULT_MIN_TIME = 30 * 1000L; //30 seconds
		final int DEFAULT_MIN_DISTANCE = 0; //0 meters

		if (objArr == null || objArr.length == 0)
		{
			xoneApp.getInstance().startGpsServiceV2(DEFAULT_PROVIDER, DEFAULT_MIN_TIME, DEFAULT_MIN_DISTANCE);
			return true;
		}

		Utils.checkArgsNotNull("StartGPS", objArr);

		if (objArr.length == 1 && objArr[0] instanceof NativeObject)
		{
			xoneApp.getInstance().startGpsV2FromConfig((NativeObject)objArr[0]);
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
		// Pins the main activity group with startLockTask. Returns false when there is no group or
		// below API 21. The system may ask the user to confirm pinning.
		xoneApp app = xoneApp.getInstance();
		ActivityGroup activityGroup = app.getMainActivityGroup();

		if (activityGroup == null)
			return false;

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
		// Binds the print server and starts a job; it must come before any print call and be
		// closed by endPrint. getPrinterType resolves the argument, a printer index or a type
		// string. A '$$' suffix is cut off to choose the library but kept in the type sent to the
		// job: 'x$$ABC' binds with 'x' and starts with 'x$$ABC'. No resolved type falls back to a
		// fixed default. If the service never connects, it throws.
		isPrinterServerInstalled();
		bWasStartPrintInvoked = true;
		String sType = getPrinterType(objArr);
		String sPrinterType;

		try
		{
			if (sType.contains("$$"))
			{
				sPrinterType = sType.substring(0, sType.indexOf("$$"));
			}
			else
			{
				sPrinterType = sType;
			}
		}
		catch (NullPointerException e)
		{
			sType = "datecs";
			sPrinterType = sType;
		}


		bindPrinterServer(sPrinterType);

		if (remotePrintService == null)
			throw new NullPointerException("StartPrint timeout.");

		if (isPrintServiceDead(remotePrintService))
		{
			Utils.logMessage("XOneAndroidFramework", "Printing service was killed in the background by Android. Restarting.");
			remotePrintService = null;
			connPrinter = null;

			// Retries by recursion with the same arguments after clearing both fields, so the next
			// bind creates a new connection.
			return startPrint(objArr);
		}

		// After the null-type fallback sType holds the default string, so startPrintDefault runs
		// only for an empty resolved type.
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
		// Turns Wi-Fi on if it is off and returns 0 either way. From API 29 setWifiEnabled does
		// nothing for ordinary apps and returns false, which is ignored.
		final WifiManager manager = getWifiManager();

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
		// Finishes the running recording; throws when none is active. Returns 0.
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
		// Stops the app's foreground service; returns null.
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
		// Each of the GPS stop methods returns the app's boolean result directly.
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
		// Leaves lock-task mode, with the same guards as startKioskMode.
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
		// Releases the shared sound manager and returns true; stopPlaySoundAndVibrate below does
		// the same.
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
		// Stops the recognizer. The optional first argument controls the reset and defaults to
		// true.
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
		// Passes the single argument to TtsManager.isStopped and returns its result.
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
		// Turns Wi-Fi off if it is on, under the same API 29 limit as startWifi, and returns 0.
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
		// Returns -1 when there is no last edit view, otherwise the activity's result.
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
		// Sends message 1014 with an empty title, the text and an integer value to the last edit
		// view's handler. Returns -1 without an edit view, 0 once sent.
		Utils.checkArgsNotNull("UpdateWaitDialog", objArr);
		Utils.checkArgCount("UpdateWaitDialog", objArr, 2);

		String sText = StringUtils.asString(objArr[0]);
		int nPercent = NumberUtils.toInt(objArr[1]);

		ScreenController screenController = (ScreenController)xoneApp.getInstance().getLastEditView();
		if (screenController == null)
			return -1;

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

	// Tells the bound printer whether to reuse the last printer. Boolean.parseBoolean accepts only
	// 'true', in any case, so 'yes' or '1' mean false. Needs startPrint first.
	@ScriptAllowed
	public boolean useLastPrinter(Object ... objArr)
	{
		Utils.checkArgsNotNull("UseLastPrinter", objArr);
		Utils.checkArgCount("UseLastPrinter", objArr, 1);

		isPrinterServerInstalled();
		isPrinterServerBinded();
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
		// Vibrates for 1000 ms when there is no argument or the text is empty. Otherwise a comma
		// list is a Vibrator pattern of delay, on, off and so on, in milliseconds, played once:
		// '0,200,100,200' waits 0, buzzes 200, pauses 100, buzzes 200. Returns true.
		Utils.checkArgRange("Vibrate", objArr, 0, 1);

		String text = null;

		if (objArr != null && objArr.length > 0)
		{
			text = StringUtils.asString(objArr[0]);
		}

		Vibrator vibrator = getVibrator();

		if (TextUtils.isEmpty(text))
		{
			vibrator.vibrate(1000);
		}
		else
		{
			String[] sVibrambleData = text.split(",");
			long[] vibrateData = new long[sVibrambleData.length];

			for (int i = 0; i < sVibrambleData.length; i++)
			{
				// -1 is the parse fallback, so a non-number, and a literal -1, both throw.
				long ms = NumberUtils.parseLong(sVibrambleData[i], -1);

				if (ms == -1)
					throw new IllegalArgumentException("Vibrate" + "(): Invalid vibration pattern");

				vibrateData[i] = ms;
			}

			vibrator.vibrate(vibrateData, -1);
		}

		return true;
	}

	// Overload that can keep a looping sound. With true it releases the manager only when the
	// sound is not looping; with false it always releases. With no manager at all it returns true
	// without creating one.
	@ScriptAllowed
	public boolean stopPlaySoundAndVibrate(boolean keepPlayingAfterLooping)
	{
		if (!SoundManager2.hasInstance())
			return true;

		SoundManager2 soundManager2 = SoundManager2.getInstance();

		if (soundManager2 != null &&
			(!keepPlayingAfterLooping || !soundManager2.isLooping()))
		{
			SoundManager2.releaseInstance();
		}

		return true;
	}

	// Shows a message box through showNotification and waits with no time limit, polling every 100
	// ms until a button is stored or bIsExecuting is cleared. Any exception other than an
	// interruption is printed and -1 returned.
	private synchronized int doInternalMessageBox(String title, String text, int buttons,
		String sViewName, String sMethod, int nTimeout)
	{
		try
		{
			bIsExecuting = true;
			nResponseButton = -1;

			xoneApp app = getApp();
			app.showNotification(buttons, text, title, sViewName, sMethod, nTimeout);

			while (nResponseButton < 0 && bIsExecuting)
			{
				Thread.sleep(100L);
			}

			bIsExecuting = false;
			return nResponseButton;
		}
		catch (InterruptedException e)
		{
			// Restoring the interrupt flag lets code further up the stack see that the thread was
			// interrupted.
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

	// Template form: shows a data object or a template name through showTemplateMessage. It waits
	// like the three-argument box, at most 1000 ticks of 100 ms, counted only while
	// isNotSkipUpdate() is true. Returns the button, or -1.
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

	// Background-thread half of a delayed launch: sleeps for the delay, then starts the intent
	// from the last edit view with request 516, or from the app context. Failures, including an
	// interrupted sleep, are only printed, since no script is waiting for the result.
	private static void launchApp(Intent launchIntent, int nMillis)
	{
		try
		{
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
			e.printStackTrace();
		}
	}

	// Key listener body for prompt dialogs: consumes the Enter key
	private static boolean isEnterKey(View view, int keyCode, KeyEvent event)
	{
		// Returns true for both the down and the up event of Enter, and false for every other key,
		// which the field then handles normally.
		return keyCode == KeyEvent.KEYCODE_ENTER;
	}

	// Throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the throwable is thrown as it is. Callers
		// write 'throw sneakyThrow(t)' so the compiler sees that path end.
		throw (T) thrown;
	}

	// Listener registered on the launcher activity while the location resolution dialog is open.
	// It receives the dialog result, checks the GPS state again, and runs the matching script
	// callback on a new thread.
	public static class LocationEnableCallback implements ActivityResultListener
	{
		public final XoneGlobalUI owner;
		public final Object disabledCallback;
		public final Object enabledCallback;
		/**
		 * Written in onActivityResult before runCallback reads it on the new thread; Thread.start
		 * makes that write visible to the thread.
		 */
		public boolean gpsEnabled;

		public LocationEnableCallback(XoneGlobalUI owner, Object enabledCallback, Object disabledCallback)
		{
			this.owner           = owner;
			this.enabledCallback = enabledCallback;
			this.disabledCallback = disabledCallback;
		}

		/**
		 * Runs onEnabled after a two-second pause when location ended up on, or onDenied at once
		 * when it stayed off. If no callback is set for that outcome, nothing runs. Script
		 * exceptions are printed, not rethrown.
		 */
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
			// Cleared first, so askUserForGpsPermission can open a new dialog later even when no
			// callback is set or the check below throws.
			owner.enableLocationCallback = null;

			if (enabledCallback == null && disabledCallback == null)
				return;

			try
			{
				// The result data is not read; the current provider state decides. Any state other
				// than 3 (both off) and -1 (error) counts as enabled, for example 1 when only GPS
				// is on.
				int gpsState = checkGpsStatus();
				gpsEnabled = gpsState != 3 &&
							 gpsState != -1;

				// A separate thread keeps the two-second sleep and the script call off the thread
				// that delivered the result.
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
			// Must equal the request code passed to startResolutionForResult.
			return 8011;
		}
	}
}
