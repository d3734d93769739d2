package com.pelvera.android.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import androidx.annotation.Keep;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import activitysupport.ExecutionContext;
import activitysupport.ScreenController;
import app.permissions.PermissionsManager;
import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;
import app.speech.TtsManager;
import common.FilePaths;
import common.NumberUtils;
import common.StringUtils;
import files.FileUtils;
import lombok.SneakyThrows;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.u0_2;
import printing.IRemotePrintService;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Scripts see this class as "UserInterface". Most methods act on the last edit view and return -1
 * or false when there is none. drawMapRoute and injectJavascript throw instead, and
 * hideSoftwareKeyboard returns 0.
 */
@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject {

	private boolean  bWasStartPrintInvoked;
	private int nResponseButton;

	IRemotePrintService remotePrintService;

	/**
	 * Draws the map route.
	 */
	@ScriptAllowed
	public int drawMapRoute(Object... arguments) {
	    XoneBaseActivity activity = (XoneBaseActivity) xoneApp.getInstance().getLastEditView();
        if (activity == null) {
            throw new IllegalStateException("DrawMapRoute" + "(): Error, lastEditView == null");
        }
        return activity.drawMapRoute(arguments);
	}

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
		// The path is resolved relative to the app folder, and a heap dump is written there.
		Debug.dumpHprofData(Utils.resolvePath(app.getAppPath(), app.getAppName(), sPath));
		return true;
	}

	// A timeout of -1 waits until the print job finishes
	@ScriptAllowed
	@SneakyThrows
	public int endPrint(Object...arguments){

		isPrinterServerInstalled();
		isPrinterServerBinded();

		// This is cleared before waiting, so the flag is reset even when the wait fails or times
		// out.
		bWasStartPrintInvoked = false;


		int nTimeoutSeconds = 0;
		int nAddPrintSpooler = 0;
		try{
			// A missing, null or non-numeric argument throws here and is swallowed. That leaves 0,
			// which the next block turns into the default.
			String sResponse = StringUtils.asString(arguments[0]);
			nTimeoutSeconds = Integer.parseInt(sResponse); 
			if (nTimeoutSeconds!= -1){ 
				// The timeout is given in seconds, but the loop below polls every 100 ms, so
				// seconds become poll counts. For example, 5 becomes 50 polls, about 5 s. The
				// value -1 is kept unchanged as a marker.
				nTimeoutSeconds *= 10;
			}
		}
		catch(Exception e){


		}

		// The finally block releases the binder on every exit, including the early returns inside
		// the loop.
		try{
			if (nTimeoutSeconds == 0){
				// The default is 1000 polls at 100 ms each, about 100 s.
				nTimeoutSeconds= 1000;

			}
			else if (nTimeoutSeconds== -1){
				// Starting the counter at -2 keeps it below -1, so the loop condition holds. In
				// this mode the counter is never incremented, so no poll count ends the wait.
				nAddPrintSpooler=-2;
			}


			if (remotePrintService !=null){
				remotePrintService.finishJob();

				//Si no el proceso ya ha terminado, o se hace Clear del array, no esperamos.
				while (nAddPrintSpooler < nTimeoutSeconds && !remotePrintService.isJobFinished()){

					if (remotePrintService.isSpooling()) {
						// While the service reports spooling, the count starts over. The timeout
						// therefore measures time without spooling, not total time.
						nAddPrintSpooler=0;
					}
					String sPrintMessages = remotePrintService.getMessages();
					if (!TextUtils.isEmpty(sPrintMessages)) {
						// Messages are cleared before returning, so the next call does not report
						// them again.
						remotePrintService.clear();
						Utils.logError("XOneAndroidFramework", "XoneGlobalUI.java EndPrint(): " + sPrintMessages);
						return -3;
					}

					Thread.sleep(100);

					if (nTimeoutSeconds != -1){
						nAddPrintSpooler++;
					}

				}	
				boolean bFinishedOk = remotePrintService.isJobFinished();
				// 0 means the job finished; -2 means the poll count ran out first. The other
				// results are -3 for a service message and -1 when there is no service.
				return (bFinishedOk) ? 0 : -2;
			}

		}
		finally{
			//Liberar Binder
			releaseService();
		}

		return -1;
	}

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
		// The message code and the "name" and "type" keys must match what the activity's handler
		// reads.
		msg.what = 1009;
		activity.getHandler().sendMessage( msg );       
		return 0;
	}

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

		XoneBaseActivity activity = (XoneBaseActivity)xoneApp.getInstance().getLastEditView();
		if (activity == null) return false;
		return activity.exit();
	}
	
	@ScriptAllowed
	public  boolean garbageCollect() {
		System.gc();
		return true;
	}
	
	@ScriptAllowed
	public NativeArray getAvailableSpeakLanguages() throws InterruptedException {
		Locale arrLocale[] = Locale.getAvailableLocales();
		// A set is used because many locales share one language; for example, en_US and en_GB both
		// give "eng".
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
		Utils.checkNullArguments("GetControl", arguments);
		Utils.checkArgumentCount("GetControl", arguments, 1); 
		String sControl = StringUtils.asString(arguments[0]);
		if (TextUtils.isEmpty(sControl))
			throw new IllegalArgumentException("GetControl" + "(): Empty control name");

		return getControlInternal(sControl);
	}

	@ScriptAllowed
	public String getCountryCode(){
		String sCountry= Locale.getDefault().getCountry();
		return (sCountry==null) ? "":sCountry;

	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@ScriptAllowed
	public long getInactivityTime() {
		// The result is in milliseconds since the last recorded interaction, or -1 when none has
		// been recorded.
		Calendar lastInteractionTime = xoneApp.getInstance().getCalendar();
		if (lastInteractionTime == null)
			return -1; 

		long lastInteraction = lastInteractionTime.getTimeInMillis(); 
		long currentTime = Calendar.getInstance().getTimeInMillis();
		return (currentTime - lastInteraction);
	}


	@ScriptAllowed
	public String getLanguage(){
		xoneApp app = xoneApp.getInstance();
		Context editView = app.getMainEntry();
		// This falls back to the application context when there is no main entry.
		if (editView == null)  
			editView=app;

		String sLanguage = FilePaths.getLanguage(  editView );
		return (sLanguage==null) ? "":sLanguage;
	}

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

	public int getMessageBoxResponseButton(){
		return nResponseButton;
	}

	@Override
	public String getName() {
		return "UserInterface";
	}

	@Override
	public ExecutionContext getScope() {
		return getScriptRuntime().getScope();
	}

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

		xoneApp app = xoneApp.getInstance();
		// No argument, or a null one, returns the last edit view. A non-object argument yields
		// null.
		if (arguments == null || arguments.length == 0  ||  arguments[0] == null )
			return app.getLastEditView (); 

		if ( !(arguments[0] instanceof IXoneObject))
			return null;

		IXoneObject dataObject = (IXoneObject) arguments[0];
		// An open edit view for the object is preferred; otherwise the app searches its other
		// views.
		ScreenController activity = app.getEditView( dataObject );
		if (activity != null)
			return activity;
		else
			return app.findView( dataObject );
	}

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

		List<String> window_names = new ArrayList<>();  

		if (arguments != null) 
			for (Object obj : arguments)
				window_names.add( StringUtils.asString( obj ) );

		List<ScreenController> windows = xoneApp.getInstance().getOpenWindows();
		List<ScreenController> result_windows = new ArrayList<>();

		for (ScreenController window : windows) {

			// With no names, every window is listed once. The contains check below then always
			// fails, so no window is added twice.
			if ( window_names.isEmpty() ) 
				result_windows.add(window );
			IXoneObject dataObject = window.getDataObject ();
			if ( dataObject == null )
				continue;

			IXoneCollection collection = dataObject.getOwnerCollection();
			if (collection==null) continue;

			// A window matches when its data object's owner collection name is among the given
			// names. Windows without a data object or collection are left out of a filtered
			// result.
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
		XoneBaseActivity activity = (XoneBaseActivity)getApp().getLastEditView();
		if (activity == null) return -1;
		return activity.hideGroup(arguments);
	}

	@ScriptAllowed
	public boolean hideSnackbar() {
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
		return Utils.isDeviceLocked(getApp());
	}

	@ScriptAllowed
	public boolean isInBackground() {
		return xoneApp.getInstance().isInBackground();
	}

	@ScriptAllowed
	public boolean isInForeground() {
		return xoneApp.getInstance().isInForeground2();
	}

	@ScriptAllowed
	public boolean isOnCall() {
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
		// The result is inverted: 0 means available, 1 means not.
		if (Utils.isSuperuserAvailable(getApp())) {
			return 0;
		}

		return 1;
	}

	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public boolean isWifiConnected(){

		ConnectivityManager connectivityManager = getConnectivityManager();
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo == null)
			return false;

		return (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}

	@ScriptAllowed
	@SuppressLint("WifiManagerLeak")
	public  int isWifiEnabled(){
		WifiManager wifiManager = getWifiManager();
		return (wifiManager.isWifiEnabled() ? 1 : 0);
	}

	@ScriptAllowed
	public int lineFeed(Object...arguments){
		Utils.checkNullArguments("LineFeed",arguments);
		Utils.checkArgumentCount("LineFeed",arguments,1);
		

		isPrinterServerInstalled();
		isPrinterServerBinded();

		int nLineFeed= NumberUtils.asInt(arguments[0]);


		// Any failure in the call, including a null service, prints the trace and returns -1.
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

	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public boolean makePhoneCall(Object...arguments){
		Utils.checkNullArguments("MakePhoneCall",arguments);
		Utils.checkArgumentCount("MakePhoneCall",arguments,1);

		String sNumber="";
		boolean bAccessPrivilegedOK = false;		

		// A script object may carry the number plus a withPermission flag. Any other value is
		// taken as the number itself.
		if (arguments[0] instanceof u0_2){
			u0_2 jsData= (u0_2)arguments[0];
			sNumber= ScriptObjectUtils.getString(jsData, "number", "");
			bAccessPrivilegedOK= ScriptObjectUtils.getBoolean(jsData, "withPermission", false);
		}
		else{
			sNumber=StringUtils.asString(arguments[0]);
		}


		if (TextUtils.isEmpty(sNumber)) 
			throw new IllegalArgumentException("MakePhoneCall" + "(): Empty phone number");

		// In a tel: URI an unescaped '#' starts the fragment, and everything after it would be
		// lost. The encoded form is also what gets registered below.
		String sNumberParsed = sNumber.replace("#", "%23");
		Uri uri = Uri.parse("tel:" + sNumberParsed);

		xoneApp app = xoneApp.getInstance();
		boolean bPermission = PermissionsManager.isGrantedIfNeeded(app, Manifest.permission.CALL_PHONE);

		Intent intent = null;
		// ACTION_CALL places the call directly. Without CALL_PHONE granted and without the
		// withPermission flag, ACTION_DIAL only opens the dialer with the number filled in.
		if (bPermission || bAccessPrivilegedOK)
			intent = new Intent(Intent.ACTION_CALL, uri);
		else
			intent = new Intent(Intent.ACTION_DIAL, uri);

		// This flag is needed because the intent is started from a plain Context rather than an
		// activity.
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
		
		xoneApp app = xoneApp.getInstance();
		String sResolvedTarget = Utils.resolveTargetPath(app, app.getAppPath(), app.getAppName(), StringUtils.asString(arguments[0]), false, 1);

		if (TextUtils.isEmpty(sResolvedTarget)){
			throw new IllegalArgumentException("Cannot obtain target file path");
		}

		List<File> arrFiles = new ArrayList<>();

		// Argument 0 is the target, and the rest are sources merged in argument order. All sources
		// are checked before merging starts, so a missing one fails without writing the target.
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
		// This brings the home screen forward while the app keeps running. NEW_TASK is required
		// because the intent is started from the application context.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApp().startActivity(i);
		return true;
	}

	@ScriptAllowed
	public int msgBox(Object...arguments) {
		Utils.checkNullArguments("MessageBox",arguments);

		Utils.checkInvocation("MessageBox");
		// A single argument must be an object or a string. Otherwise 3 or 4 arguments are
		// expected: message, title, style and an optional object or string. Two arguments are
		// rejected by the range check.
		if (arguments.length == 1) {
			if (arguments[0] == null)
				throw new IllegalArgumentException("MessageBox" + "(): Empty parameter");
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

	@ScriptAllowed
	public int msgBoxWithSound(Object...arguments) {
		Utils.checkNullArguments("MessageBoxWithSound",arguments);
		Utils.checkArgumentCount("MessageBoxWithSound",arguments, 6 );

		return doInternalMessageBox( StringUtils.asString( arguments[0]), StringUtils.asString( arguments[1]), NumberUtils.asInt( arguments[2]),
				StringUtils.asString(arguments[3]), StringUtils.asString(arguments[4]), NumberUtils.asInt(arguments[5]));
	}

	@ScriptAllowed
	public int openEditView(Object...arguments) {

		Utils.checkNullArguments("OpenEditView",arguments);
		Utils.checkArgumentCountRange("OpenEditView", arguments, 1, 2);	// Second argument is optional


		IXoneObject dataObject;
		// A collection name creates a new object and adds it to that collection before it is
		// opened.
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
			// After the open is requested, the view that is current at this point is closed.
			if (bClear)
				activity.closeView( activity.getCurrentView() );
			try {
				// This waits at most 2 s for the open to finish. Timeouts and failures are
				// ignored, and 0 is returned anyway.
				future.get(2, TimeUnit.SECONDS);
			} catch(Exception e){
			}            
			return 0;
		}

		// When there is no edit view, the main entry opens the editor instead.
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
        // startsWith matches both http and https. Remote files other than glTF models are
        // downloaded once into the app's cache folder, keyed by the URL path. An existing copy is
        // reused and not fetched again.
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

        // Local paths and downloaded files alike are resolved against the app folder and must
        // exist.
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
        boolean bInstallApk = TextUtils.equals(mimetype, "application/vnd.android.package-archive");

        Uri uri = Utils.getFileUri(app, target_file);
        // With no known MIME type only the data is set, and the system resolves the handler from
        // the URI alone.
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
		Utils.checkNullArguments("OpenMenu",arguments);
		Utils.checkArgumentCount("OpenMenu",arguments,3);

		String sCollectionName = StringUtils.asString( arguments[0] );
		int nMask = NumberUtils.asInt( arguments[1] ), nCursorType = NumberUtils.asInt( arguments[2] );

		// The message code and bundle keys must match what the app handler reads for this message.
		Message msg =  getApp().getHandler().obtainMessage();
		msg.what = 300;    
		Bundle b = new Bundle();
		b.putString("collname", sCollectionName);
		b.putInt("mask", nMask);
		b.putInt("mode", nCursorType);
		msg.setData(b);

		// The collection is checked before the message is sent, so an unknown name throws and
		// nothing is opened.
		IXoneCollection collection = getAppData().GetCollection( sCollectionName );
		if ( collection == null )
			throw new IllegalArgumentException("OpenMenu" + "(): Cannot find collection " + sCollectionName );
		
		xoneApp.getInstance().getHandler().sendMessage( msg );

		return 0;
	}
}
