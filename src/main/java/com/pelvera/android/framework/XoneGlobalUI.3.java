package com.pelvera.android.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Vibrator;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import org.mozilla.javascript.N0_2;

import activitysupport.DrawingScriptApi;
import activitysupport.ScriptRuntime2;
import activitysupport.ViewLocator;
import activitysupport.ScreenController;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import common.ExceptionWrapper;
import common.StringResources;
import layouts.PropertyLayout;
import layouts.ViewLayout;
import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;
import playservices.GooglePlayServicesChecker;
import printing.IRemotePrintService;
import sound.SoundBuilder;
import sound.SoundManager2;
import text.StringUtils;
import app.xml2.XmlDocument;

@ScriptAllowed @Keep
public final class XoneGlobalUI implements IRuntimeObject {
	private boolean bIsExecuting;
	private int nResponseButton;

	/**
	 * With no arguments, the shortcut named after the running app is removed, and the name is also
	 * used as the target. Any arguments are checked against a count of 2.
	 */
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
	
	/**
	 * Blocks the calling thread until a button is pressed, the wait is cancelled by clearing
	 * bIsExecuting, or 1000 counted polls of 100 ms (about 100 s) have passed. Returns -1 when no
	 * button was recorded.
	 */
	private synchronized int doInternalMessageBox (String sMessage, String sTitle, int nFlags) {
		try {
			bIsExecuting = true;
			// Reset before showing the notification so an answer left over from an earlier box is
			// never returned.
			nResponseButton = -1;
			
			xoneApp oApp = getApp();
			
			int nLoop = 0;
			
			oApp.showNotification(nFlags, sTitle, sMessage, "##DEFAULT##", null, 0);
			
			while ((nResponseButton < 0) && bIsExecuting && (nLoop < 1000)) {
				Thread.sleep(100);
				
				// Polls made while updates are being skipped are not counted, so during those
				// periods the wait can last longer than 100 s.
				if (oApp.isNotSkipUpdate())
					nLoop++;
			}
			
			return nResponseButton;
		} catch (InterruptedException e) {
			throw ExceptionWrapper.wrap(e);
		} finally {
			// Cleared on every exit, including interruption, so a later call starts with a clean
			// state.
			bIsExecuting = false;
		}
	}
	
	/**
	 * The manager is configured before playing and vibrating. This method always returns true.
	 */
	private boolean doInternalPlaySoundAndVibrate(SoundBuilder oBuilder) {
		SoundManager2 soundManager = SoundManager2.getInstance();
		soundManager.configure(oBuilder);
		soundManager.playFirst();
		soundManager.vibrate();
		
		return true;
	}
	
	/**
	 * The explicit component must exist in the given package. Launch failures are only logged, so
	 * callers get no error.
	 */
	private static void doLaunchLiveInternal(String strPackageName) {
		xoneApp oApp = getApp();
		
		Intent intent = new Intent();
		intent.setClassName(strPackageName, "com.pelvera.live.services.CheckServiceStatus");
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        try {
			oApp.startActivity(intent);
		} catch (Exception e) {
			Utils.logMessage("XOneAndroidFramework", "Exception when trying to launch XOneLive in package " + strPackageName + ". Suppressing exception.");
		}
	}

	/**
	 * When the permission is already granted, a photo request takes precedence over a video
	 * request. If neither flag is set, nothing happens.
	 */
	private static void doStartCameraPermissionCheck(XoneBaseActivity activity, boolean nativeCamera, boolean isPhoto, boolean isVideo, int timeLimit, int parentCode, int minWidth, int minHeight, int maxWidth, Object onSuccess, Object onFailure, IXoneObject obj) {
		final boolean granted = PermissionsManager.isGrantedIfNeeded(getApp(), Manifest.permission.CAMERA);
		if (granted) {
			if (isPhoto) {
				startPhotoIntent(activity, nativeCamera, timeLimit, parentCode, minWidth, minHeight, onSuccess, onFailure, obj);
			}
			else if (isVideo) {
				startVideoIntent(activity, nativeCamera, onSuccess, onFailure, obj, maxWidth, timeLimit);
			}
			return;
		}
		// The request is retryable. A denial is routed to onCameraPermissionResult with all the
		// original capture parameters, so that method can resume the same capture.
		new PermissionRequest.Builder2()
			.setRetryable(true)
			.setRequestCode(8003)
			.setRationaleMessage(getApp().getString(StringResources.cameraPermissionRationale))
			.setDeniedCallback(permissions -> onCameraPermissionResult(isPhoto, activity, nativeCamera, timeLimit, parentCode, minWidth, minHeight, onSuccess, onFailure, obj, isVideo, maxWidth, permissions))
			.setPermissionNames(Manifest.permission.CAMERA)
			.build()
			.execute(activity);
		
	}

	/**
	 * Only packages whose meta-data contains the isXOneLive key with the value true are listed.
	 * GET_META_DATA is needed for metaData to be populated at all.
	 */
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

	private static ActivityManager getActivityManager() {
		return getService(Context.ACTIVITY_SERVICE);
	}
	
	private static AlarmManager getAlarmManager() {
		return getService(Context.ALARM_SERVICE);
	}
	
	private static xoneApp getApp() {
		return xoneApp.getInstance();
	}
	
	private static IXoneApp getAppData() {
		return xoneApp.getAppData();		
	}

	private static AudioManager getAudioManager() {
		return getService(Context.AUDIO_SERVICE);
	}
	
	private static ConnectivityManager getConnectivityManager() {
		return getService(Context.CONNECTIVITY_SERVICE);
	}
	
	@SuppressWarnings({"unchecked"})
	private <T extends View> T getControlInternal(String controlName) {
		ViewLocator screen = (ScreenController)xoneApp.getInstance().getLastEditView();
		
		if (screen == null) {
			return null;
		}
		
		return (T)screen.findViewByName(controlName);
	}

	/**
	 * Returns null when there is no last activity, no content root or no view with this tag. A
	 * view found by the tag must implement DrawingScriptApi.
	 */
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
			// With no accuracy requirement and enabledOnly set to true, any enabled provider can
			// be chosen. Every getLastKnownLocation* method uses the same selection.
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
			 
			// Locale.US guarantees ASCII digits whatever the device language is.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(cal.getTime());  
 
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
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

	/**
	 * Builds a standalone page from the first visible property of layout type 1 of the object's
	 * collection. Throws if there is no object, no last edit view, no view layout or no visible
	 * property.
	 */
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
		
		PropertyLayout layout = ViewLayout.createPropertyLayout(viewLayout.getRootNode().findProperty(visibleProperties.get(0)));
		
		// The page is bounded by the activity's maximum size when one is available, otherwise by
		// the full app screen.
		if (lastActivity instanceof XoneBaseActivity) {
			xActivity = (XoneBaseActivity)lastActivity;
			maxWidth = xActivity.getMaxScreenWidth();
			maxHeight = xActivity.getMaxScreenHeight();
		} else {
			maxWidth = app.getScreenWidth();
			maxHeight = app.getScreenHeight();
		}
		
		framePage.init(layout, null, obj, layout.getAttributes(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, maxWidth, maxHeight, 1, 100 , 100);
		framePage.buildLayout();
		
		return framePage;
	}

	private static PackageManager getPackageManager() {
		return getApp().getPackageManager();
	}

	/**
	 * With no arguments this returns null. A numeric first argument is an index into the children
	 * of printer.xml, and that entry's "type" attribute is returned in lower case. For example,
	 * "1" with an entry whose type is "Label" gives "label". A missing file, a missing root, an
	 * index past the end or an empty type all give null.
	 */
	private static String getPrinterType(Object[] args) {
		if (args == null || args.length == 0)
			return null; 
		
		String arg0 = StringUtils.safeToString(args[0]);
		
		try {
			int nIndex = Integer.parseInt(arg0);
			String strPrinterConfigFile = getAppData().getAppPath() + "/printer.xml";
			File printerConfigFile = new File(strPrinterConfigFile);
			
			if (!printerConfigFile.exists())
				return null;
	
			XmlDocument doc = XmlDocument.create();
			
    		FileInputStream stream = new FileInputStream(strPrinterConfigFile);
    		
    		// The stream is closed even when loading fails. The exception then reaches the outer
    		// catch and the raw argument is returned.
    		try {
    			doc.load(xoneApp.getInstance(), getAppData().getAppPath(), stream, false);	
    		} finally {
    			Utils.closeQuietly(stream);
    		}
    		
    		XmlNode container = doc.getXmlNode();
    		if (container == null)
    			return null;
    		
    		XmlNodeList printerConfigs = container.getChildNodes();
    		if (nIndex >= printerConfigs.count())
    			return null;
    		
    		String strType =  printerConfigs.get(nIndex).getAttribute("type");
    		if (TextUtils.isEmpty(strType))
    			return null;
    		// Locale.US keeps lowercasing independent of the device language.
    		return strType.toLowerCase(Locale.US);
    		
		} catch (Exception e) {
			// Not a printer index: the argument itself is the printer type
			return arg0;
		}
	}
	
	/**
	 * App data must be a ScriptRuntime2, otherwise the cast fails.
	 */
	private ScriptRuntime2 getScriptRuntime() {
		return (ScriptRuntime2)getAppData();
	}
	
	/**
	 * Reads "self" from the global script scope. Returns null when there is no scope or when the
	 * value is not a data object.
	 */
	private IXoneObject getSelfObject() {
		N0_2 scope = XOneJavascript.getGlobalScope();
		
		if (null == scope) {
			return null;
		}
		
		Object obj = scope.get("self");
		if (obj instanceof IXoneObject) {
			return (IXoneObject)obj;
		}
		
		return null;
	}

	/**
	 * Throws instead of returning null, so none of the manager getters needs a null check. The
	 * unchecked cast fails at the caller if the requested service name does not match the expected
	 * manager type.
	 */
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
	
    /**
     * Takes the first contact matching the number and returns the _ID of its data row with the
     * given MIME type, or null when there is none. Both cursors are closed in the finally block,
     * including on the early return.
     */
    private static Long getWhatsAppContactIdUsingNumber(Context shared, String strNumber) {
		// Encoding keeps characters such as '+' or '#' from breaking the URI path segment.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(strNumber));
		Cursor cursor = shared.getContentResolver().query(uri, null, null, null, null);
		Cursor cursor2 = null;
		
		if (cursor != null){
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					cursor2 = shared.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? ", new String[] { Long.toString(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))) }, null);
					if (cursor2 != null) {
						while (cursor2.moveToNext()) {
							String strKind = cursor2.getString(cursor2.getColumnIndex(ContactsContract.Data.MIMETYPE));
							if (strKind.equals("vnd.android.cursor.item/vnd.com.whatsapp.video.call")) {
								return cursor2.getLong(cursor2.getColumnIndex(BaseColumns._ID));
							}
						}
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
				if (cursor2 != null)
					cursor2.close();
			}
		}
		
		return null;
	}

	private static WifiManager getWifiManager() {
		return getService(Context.WIFI_SERVICE);
	}
	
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
	
	private static boolean isAppInLockTaskMode() {
		ActivityManager am = getActivityManager();
		// On M and later the mode state is used, and pinned mode also counts as lock task mode.
		// Before Lollipop lock task mode does not exist, so the result is false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return am.isInLockTaskMode();
		
		return false;	
	}
	
	@ScriptAllowed
	public static int isAppInstalled(Object...args) {
		Utils.checkArgsNotNull("IsAppInstalled", args);

		Utils.checkArgCount("IsAppInstalled", args, 1);

		String arg0 = StringUtils.safeToString(args[0]);
		
		PackageManager pm = XoneGlobalUI.getPackageManager();
		try {
		    pm.getApplicationInfo(arg0, 0 );
		    return 0;
		} catch (PackageManager.NameNotFoundException e) {
		    return -1;
		}
	}

	@ScriptAllowed @Deprecated
	public static int isApplicationInstalled(Object...args) {
		return XoneGlobalUI.isAppInstalled(args);
	}

	private static boolean isGooglePlayServicesAvailable() {
		GooglePlayServicesChecker checker = GooglePlayServicesChecker.getInstance();
		
		// 0 means the services are available
		return 0 == checker.checkAvailability(xoneApp.getInstance());
	}
	
	/**
	 * Only DeadObjectException marks the service as dead. Any other outcome of ping counts as
	 * alive.
	 */
	private boolean isPrintServiceDead(IRemotePrintService f) {
		try {
			f.ping();
			return false;
		} catch (DeadObjectException e) {
			e.printStackTrace();
			return true;
		}
	}

}
