/*
 * Receives location and provider events from the Android LocationManager and fans them out to a
 * shared collection of TrackingTarget objects, which write location rows or provider status rows.
 * Each callback only posts a task to the handler, so the TrackingTarget work runs on that
 * handler's thread in posting order. When a provider is disabled and the watchdog is on, a
 * provider check warns the user, opens the location settings and reposts itself every 10 seconds
 * until both GPS and network are enabled. Pending checks carry a shared token so that a new check
 * replaces the old one.
 */
package app.tracking;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import utils.StringUtils;
import strings.DialogStrings;

import java.util.Collection;
import java.util.Iterator;

/*
 * Multiplex GPS information to subscribers.
*/
public final class LocationTrackingListener implements LocationListener {
	public final Context appContext;
	public final Handler handler;
    /**
     * The same collection instance the caller passed in, not a copy, so every dispatch sees
     * whatever its owner has added or cleared.
     */
    public final Collection listeners;
    public final boolean watchdogEnabled;
    public LocationManager locationManager;
    /**
     * Tags the provider-check runnables so removeCallbacksAndMessages(token) cancels only pending
     * checks and leaves queued deliveries alone.
     */
    private static final Object PROVIDER_CHECK_TOKEN = new Object();

    
    
    /**
     * Target of the delayed runnable posted by checkProviders, so each run may post the next one
     * and keep the loop going.
     */
    public static void recheckProviders(Context ctx, Handler handler) {
    	checkProviders(ctx, handler);
    }
    
    /*
     * Check if gps and network providers are enabled, if not show a warning
     * message to the user and open the location settings, then check again later.
     */
    public static void checkProviders(Context ctx, Handler handler) {
		LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		// With both providers on, nothing is shown and no recheck is posted, so the 10 second loop
		// ends here.
		if (networkEnabled && gpsEnabled) return;
		
		int message = 0;
		if (!gpsEnabled && !networkEnabled) {
			message = DialogStrings.allProvidersDisabled;
		}
		else {
			// Only one of these two lines can match here; for example, GPS off with network on
			// selects gpsDisabled.
			if (!gpsEnabled) message = DialogStrings.gpsDisabled;
			if (!networkEnabled) message = DialogStrings.networkDisabled;
		}
		
		ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		
		// The toast and the settings screen appear only when no location dialog is shown. The
		// recheck below is posted in either case.
		if (!TrackingUtils.isLocationDialogShown(activityManager)) {
			if (message != 0) {
				Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();				
			}
			
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			
			// Needed to start a new activity in a non activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
		// Removing before posting keeps at most one pending check per handler, so repeated
		// disables do not start parallel loops.
		handler.removeCallbacksAndMessages(PROVIDER_CHECK_TOKEN);
		// The deadline is on the uptime clock that postAtTime expects, so time in deep sleep does
		// not count toward the 10 seconds.
		handler.postAtTime(() -> recheckProviders(ctx, handler), PROVIDER_CHECK_TOKEN, SystemClock.uptimeMillis() + 10_000L);
    }
    
    /**
     * Every element must be a TrackingTarget. One try wraps the whole loop, so a cast failure or an
     * exception from one handler skips the remaining handlers for this location.
     */
    public static void dispatchLocation(Collection listeners, Location location) {
    	if (listeners.isEmpty()) return;
    	
    	try {
    		// For each tracking enabled app
    		for (final Iterator i = listeners.iterator(); i.hasNext(); ) {
    		    TrackingTarget clickHandler = (TrackingTarget)i.next();
    		    
    		    // Check if location must be stored
    		    if (clickHandler.isAccurate(location)) {
    		        // Each target decides for itself whether a fix is good enough, so one location
    		        // can be stored for some targets and not for others.
    		        clickHandler.insertTrackingRow(location);
    		    }
    		}
    	}
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void dispatchProviderDisabled(Collection listeners, String provider) {
    	if (listeners.isEmpty()) return;
    	
    	try {
    		// For each tracking enabled app
    		for (final Iterator i = listeners.iterator(); i.hasNext(); ) {
    		    TrackingTarget clickHandler = (TrackingTarget)i.next();
    		    clickHandler.insertProviderStatusRow(provider, "disabled");
    		}
    	}
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dispatchProviderEnabled(Collection listeners, String provider) {
    	if (listeners.isEmpty()) return;
    	
    	try {
    		// For each tracking enabled app
    		for (final Iterator i = listeners.iterator(); i.hasNext(); ) {
    		    TrackingTarget clickHandler = (TrackingTarget)i.next();
    		    clickHandler.insertProviderStatusRow(provider, "enabled");
    		}
    	}
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dispatchStatusChanged(Collection listeners, String provider, int status, Bundle extras) {
    	if (listeners.isEmpty()) return;
    	String statusCode;
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE: statusCode = "OUT_OF_SERVICE"; break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE: statusCode = "TEMPORARILY_UNAVAILABLE"; break;
            case LocationProvider.AVAILABLE: statusCode = "AVAILABLE"; break;
            // Unknown codes are kept as their number, so a status of 7 is written as "7".
            default: statusCode = String.valueOf(status); break;
        }
        if (extras != null) {
            // With AVAILABLE and a satellites extra of 5, the row reads "AVAILABLE Satellites: "
            // followed by StringUtils.toText of that value.
            statusCode += " Satellites: " + StringUtils.toText(extras.get("satellites"));
        }
        
    	try {
    		// For each tracking enabled app
    		for (final Iterator i = listeners.iterator(); i.hasNext(); ) {
    		    TrackingTarget clickHandler = (TrackingTarget)i.next();
    		    clickHandler.insertProviderStatusRow(provider, statusCode);
    		}
    	}
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores references; the caller must register this object with LocationManager to receive
     * anything.
     */
    public LocationTrackingListener(Context ctx, Handler handler, Collection listeners /* of type TrackingTarget */, boolean watchdog) {
		this.appContext = ctx;
		this.handler = handler;
        this.listeners = listeners;
        this.watchdogEnabled = watchdog;
	}
    
    /**
     * Passing null removes every pending runnable on the handler, including queued deliveries and
     * provider checks of anything else that shares this handler.
     */
    public void stop() {
    	LocationManager locm = getLocationManager();
    	if (locm != null) locm.removeUpdates(this);
    	handler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Looked up once from the context and cached in the field.
     */
    public LocationManager getLocationManager() {
        if (locationManager != null) return locationManager;
        return locationManager = ((LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE));
    }
    
    /**
     * Every callback goes through here, so all TrackingTarget calls run on the handler's thread
     * and never on the caller's thread.
     */
    public final void postTask(Runnable task) {
    	if (task == null) return;
    	handler.post(task);
    }
    
    public final void deliverLocation(Location location) {
    	dispatchLocation(listeners, location);
    }
    
    public final void deliverProviderDisabled(String provider) {
    	dispatchProviderDisabled(listeners, provider);
    }
    
    public final void deliverProviderEnabled(String provider) {
    	dispatchProviderEnabled(listeners, provider);
    }
    
    public final void deliverStatusChanged(String provider, int status, Bundle extras) {
    	dispatchStatusChanged(listeners, provider, status, extras);
    }
    
    public final void checkProvidersNow() {
		checkProviders(appContext, handler);
    }
    
    @Override
    public void onLocationChanged(final Location location) {
        postTask(() -> deliverLocation(location));
    }

    @Override
    public void onProviderDisabled(final String provider) {
    	postTask(() -> deliverProviderDisabled(provider));
    	// Posted after the delivery on the same handler with a time no earlier, so the disabled
    	// row is written before the check runs.
    	scheduleProviderCheck();
    }
    
    @Override
    public void onProviderEnabled(final String provider) {
    	postTask(() -> deliverProviderEnabled(provider));
    }
    
    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        postTask(() -> deliverStatusChanged(provider, status, extras));
    }
    
    public final void scheduleProviderCheck() {
    	// Watchdog only available if the preference was enabled.
    	if (!watchdogEnabled) return;
    	
    	handler.removeCallbacksAndMessages(PROVIDER_CHECK_TOKEN);
    	// The deadline is the current uptime, so the check runs as soon as the handler reaches it,
    	// and it replaces any pending 10 second recheck, which restarts the loop.
    	handler.postAtTime(() -> checkProvidersNow(), PROVIDER_CHECK_TOKEN, SystemClock.uptimeMillis());
    }
}
