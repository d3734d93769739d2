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
import ui.PropertyManager;
import ui.TypeInfo;
import values.ValueConverter;

@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject {
	private final static int MESSAGEBOX_TIMEOUT = 1000;

	private static final Map<String, TypeInfo> mapTypeInfo = createTypeInfoData();
	private static final Map<String, PropertyManager> mapPropManagers = new Hashtable<>();

	private boolean bIsExecuting;
	private int nResponseButton;
	private boolean bWasStartPrintInvoked = false;
	private CharSequence sResponseText;
	String sResultAux = null;

    /* Printing area */
    IRemotePrintService remotePrintService;
    private PrinterServiceConnection connPrinter;

    public class PrinterServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
        	remotePrintService = IRemotePrintService.IRemotePrintServiceStub.asInterface(boundService);
        	Log.d(getClass().getSimpleName(), "onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	remotePrintService = null;
        	Log.d(getClass().getSimpleName(), "onServiceDisconnected()");
        }
    }

	LocationEnableCallback enableLocationCallback;

	/**
	 * Blocks on the settings check through Tasks.await, so it must not run on the main thread.
	 * Returns false without Play services or when the current activity is not an ActivityLauncher.
	 */
	private boolean askUserForGpsPermissionGoogle(Object __onOkCb, Object __onCancelCb) {
		boolean retVal = false;

		if(!isGooglePlayServicesAvailable()) {
			// Failed
			return retVal;
		}
		
		final FragmentActivity f = getApp().getCurrentActivity();
		if (!(f instanceof ActivityLauncher)) {
			return retVal;
		}

		// 3600 * 1000 ms = 3,600,000 ms, a one-hour interval. It is used only to ask whether the
		// location settings can serve a request.
		LocationRequest req = new LocationRequest.Builder(3600 * 1000).build();
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(req);
		Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(f).checkLocationSettings(builder.build());
		try {
			// If everything installed, we're fine.
			retVal = Tasks.await(task) != null;
		} catch(ExecutionException e) {
			Throwable t = ExceptionWrapper.unwrapCause(e);
			if (!(t instanceof ResolvableApiException)) {
				throw ExceptionWrapper.wrap(t);
			}
			ResolvableApiException exception = (ResolvableApiException)t;
			// A resolvable failure still counts as success, even when no dialog is started for it.
			retVal = true;
			if(exception.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
				try {
					// While a callback is already registered, no new resolution dialog starts. The
					// user's answer reaches the callbacks through the activity result listener.
					if(null == enableLocationCallback) {
						// Just handle if not yet set
							enableLocationCallback = new LocationEnableCallback(this, __onOkCb, __onCancelCb);
							((ActivityLauncher)f).addActivityResultListener(enableLocationCallback);
							exception.startResolutionForResult(f, 8011);
					}
					// else -- ignore
				} catch (IntentSender.SendIntentException th) {
					throw ExceptionWrapper.wrap(th);
				}
			}
		} catch (InterruptedException e) {
			throw ExceptionWrapper.wrap(e);
		}
		
		return retVal;
	}

	
	/**
	 * Blocks the calling thread for up to about 21 s: 1 s up front, then up to 200 polls of 100
	 * ms. Failures, including a null printerType, are only logged and never thrown.
	 */
	private void bindPrinterServer(String printerType) {
        try {
        	// Launch Print server service
        	if ((connPrinter == null) || (remotePrintService == null)) {
        		// Reuses the connection only while both it and the bound service are present.
        		// Otherwise it starts over with a fresh connection.
        		remotePrintService = null;
                connPrinter = new PrinterServiceConnection();
            }
            Thread.sleep(1000);
            
            int nPrinterType = 999;  // Datecs: 2, Brother: 3, Zebra: 1, Other (DPP): 999
            // Matching is exact and case-sensitive, so "Zebra" falls through to the DPP library.
            if (printerType.compareTo("zebra") == 0)
                nPrinterType = 1;
            else if (printerType.compareTo("datecs") == 0)
                nPrinterType = 2;
            else if (printerType.compareTo("brother") == 0)
                nPrinterType = 3;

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
            // remotePrintService is filled in by onServiceConnected, so the loop below polls for
            // it. It may still be null after the wait.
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

	/**
	 * Strips one matching pair of outer quotes: "'abc'" gives abc, and "\"\"x\"\"" gives "x".
	 * Mixed quotes such as "\"x'" are left unchanged.
	 */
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
	
	@ScriptAllowed
	public static int checkGpsStatus()
	{
		// Besides the codes below, returns 0 when the device has no location feature and -1 when
		// the check throws.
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
	
	/**
	 * Older spelling kept for scripts; it gives the same result as checkGpsStatus.
	 */
	@Deprecated
	@ScriptAllowed
	public static int checkGPSStatus()
	{
		return checkGpsStatus();
	}
	
	/**
	 * Needs exactly one non-null argument, the drawing name. Returns false when no drawing
	 * property has that name.
	 */
	@ScriptAllowed
	public static boolean clearDrawing(Object... inputs) {
		final String sFunctionName = "ClearDrawing";
		Utils.checkArgsNotNull(sFunctionName, inputs);
		Utils.checkArgCount(sFunctionName, inputs, 1);

		String name = ValueConverter.asString(inputs[0]);
		
		DrawingScriptApi gesture = getGestureProperty(name);
		
		if(null == gesture) {
			return false;
		}				
		
		gesture.clearDrawing();
		
		return true;
	}
	
	/**
	 * Without arguments, the shortcut opens the app name, uses it as the title, syncs, and has no
	 * icon.
	 */
	@ScriptAllowed
	public static boolean createShortcut(Object... inputs)
	{
		xoneApp xoneGlobals = xoneApp.getInstance();
		
		String pageName = xoneGlobals.getAppName();
		boolean navSyncApp = true;
		String title = pageName;
		File imageFile = null;
		Bundle extraParams = new Bundle();
		
		// Any non-null argument array must hold at least four entries: page, sync flag, title and
		// icon resource.
		if(null != inputs)
		{
			pageName = ValueConverter.asString(inputs[0]);//Xonepage to launch
			navSyncApp = ValueConverter.parseBoolean(ValueConverter.asString(inputs[1]), true);//Local (false) or Sync (true, default) shortcut
			
			title = ValueConverter.asString(inputs[2]);//Title
			String openWhith = ValueConverter.asString(inputs[3]);//Resolve str resource to open whith
			imageFile = Utils.getFileFromPaths(pageName, xoneGlobals.getAppPath(), openWhith, false, 2);//Image file (icon)
			
			//extraParams need to be a key-value array [key=value]
			for(int cnt=4,m=inputs.length; cnt<m; cnt++)
			{
				// Null extra entries are skipped.
				String key_Value = ValueConverter.asStringOrDefault(inputs[cnt], null);
				
				if(null != key_Value)
				{
					// Splits at the first '=', so "a=b=c" stores key a with value b=c. Every extra
					// entry must contain '='.
					String par[] = key_Value.split("=",2);					
					extraParams.putString(par[0], par[1]);
				}
			}
		}

		return Utils.createAppShortcut(xoneGlobals, pageName, title, imageFile, navSyncApp, extraParams);
	}

}
