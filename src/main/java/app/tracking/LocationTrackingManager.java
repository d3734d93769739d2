/*
 * Finds every app data directory under the host's data dir that has location tracking enabled and
 * builds one TrackingTarget per directory. startTracking first tears down the previous run (both
 * listeners, the worker thread and the target collection), then rescans. It starts a
 * minimum-priority HandlerThread and registers two LocationTrackingListeners for GPS and network,
 * using the smallest interval of all enabled apps. Both listeners share that thread's handler and
 * the same target collection, so all writes happen one at a time on the worker thread. dispose
 * performs the same teardown without restarting.
 */
package app.tracking;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

import utils.NumberUtils;
import utils.IniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;

import activitysupport.Disposable;

public final class LocationTrackingManager implements Disposable {
		public final Context appContext;
		/**
		 * Shared by reference with both listeners; clearing it during teardown empties what they
		 * would dispatch to.
		 */
		public Collection trackers;
		public HandlerThread locationThread;
		public LocationTrackingListener gpsListener;
		public LocationTrackingListener networkListener;
		/**
		 * -1 means no tracking-enabled app has been read yet. findTrackingEnabledApps then lowers
		 * it to the smallest interval found.
		 */
		public int minIntervalMs = -1;
		public LocationManager locationManager;
		/**
		 * Written once per enabled app, so the last enabled directory in listFiles order decides
		 * it, and on Lollipop or newer it always ends false.
		 */
		public boolean watchdogEnabled = false;
		public static LocationTrackingManager instance;
		
        /**
         * For example, a directory named "app_sales" holding app.ini qualifies, while a plain file
         * with that name or a directory without app.ini does not.
         */
        public static boolean isAppDataDir(File dir) {
                if (!dir.isDirectory()) return false;
                if (!dir.getName().startsWith("app_")) return false;
                File f = new File(dir, "app.ini");
                return f.exists();
        }
        
        /**
         * Returns one TrackingTarget per app with tracking enabled, or an empty collection if the
         * data dir cannot be listed. As side effects it sets minIntervalMs and watchdogEnabled.
         */
        public final Collection findTrackingEnabledApps(Context ctx) {
        	// For each app directory
        	Collection trackers = new ArrayList();
        	File[] listing = new File(ctx.getApplicationInfo().dataDir).listFiles();
            // listFiles returns null when the path is not a directory or cannot be read, and that
            // case yields no targets.
            if (listing == null) return trackers;
            
            for (int i = 0; i < listing.length; i++) {
                File dir = listing[i];
                
                if (!isAppDataDir(dir)) continue;
                
                File f = new File(dir, "app.ini");
                
                // Read app preferences
                IniFile app = new IniFile();
                app.load(f);
                
                // Is it enabled?
                if (!NumberUtils.toBoolean(app.getValue("locationtrackingenabled"), false)) continue;
                
                // Minimum location update interval of all apps
                if (minIntervalMs == -1) {
                	// A missing or unparsable interval falls back to 10_000; with apps at 30000
                	// and 5000 the result is 5000 in either visiting order.
                	minIntervalMs = NumberUtils.toInt(app.getValue("locationtrackinginterval"), 10_000);        	
                }
                else {
                	int tempInterval = NumberUtils.toInt(app.getValue("locationtrackinginterval"), 10_000);
                	if (tempInterval < minIntervalMs) minIntervalMs = tempInterval;
                }
                
                watchdogEnabled = NumberUtils.toBoolean(app.getValue("locationtrackingenabledwatchdog"), false);
                
                if (watchdogEnabled && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                	TrackingUtils.logMessage("TrackingUtils, running on Android Lollipop or higher. Cannot enable watchdog.");
                	watchdogEnabled = false;
                }
                
                f = new File(dir, "license.ini");
                
                IniFile license = new IniFile();
                license.load(f);
                
                File db = new File(dir, "bd/gestion.db");
				try {
					// When the database is missing the app is skipped, but it has already lowered
					// minIntervalMs and set watchdogEnabled.
					trackers.add(new TrackingTarget(ctx, db, app, license));
				}
				catch (FileNotFoundException e) {
					TrackingUtils.logMessage("findTrackingEnabledApps(): Error, " + db.getAbsolutePath() + " does not exist");
				}
            }
        	return trackers;
        }
        
        public LocationTrackingManager(Context ctx) {
        	// Only the application context is kept, so the cached singleton does not hold on to
        	// the caller's context.
        	this.appContext = ctx.getApplicationContext();
        }
        
        /**
         * Only the first caller's context is used; later calls return the cached manager and
         * ignore their argument.
         */
        public static LocationTrackingManager getInstance(Context ctx) {
        	if (instance != null) return instance;
        	instance = new LocationTrackingManager(ctx);
        	return instance;
        }
        
        public LocationManager getLocationManager() {
                if (locationManager != null) return locationManager;
                return locationManager = ((LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE));
        }
        
        @Override
        public void dispose() {
        	try {
        		LocationTrackingListener dn = gpsListener;
                if (dn != null) {
                        // Listeners are stopped before the thread quits, so their updates are
                        // removed and the shared handler's queue is emptied first.
                        dn.stop();
                        gpsListener = null;
                }
                dn = networkListener;
                if (dn != null) {
                        dn.stop();
                        networkListener = null;
                }
                HandlerThread ht = locationThread;
                if (ht != null) { 
                        ht.quit();
                        locationThread = null;
                }
                
                final Collection trackers = this.trackers;
                if (trackers != null) {
                	trackers.clear();
                	this.trackers = null;
                }
        	}
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        public void startTracking() {
        	try {
        		// Tracking is always stopped and 
                // restarted when this method is called.
                LocationTrackingListener dn = gpsListener;
                if (dn != null) {
                        dn.stop();
                        gpsListener = null;
                }
                dn = networkListener;
                if (dn != null) {
                        dn.stop();
                        networkListener = null;
                }
                HandlerThread ht = locationThread;
                if (ht != null) {
                        ht.quit();
                        locationThread = null;
                }
                // This is the collection the old listeners held, so no pending dispatch can reach
                // the old targets afterwards.
                Collection trackers = this.trackers;
                if (trackers != null) {
                	trackers.clear();
                	this.trackers = null;
                }
        	}
            catch (Exception e) {
                e.printStackTrace();
            }
        	
        	try {
        		// Search all applications that have enabled gps tracking.
        		minIntervalMs = -1;
        		trackers = findTrackingEnabledApps(appContext);
        		// With no enabled apps, no thread or listener is created and tracking stays off.
        		if (trackers.isEmpty()) return;
        		
        		LocationManager locm = getLocationManager();
        		
        		if (locm == null) return;
        		
        		locationThread = new HandlerThread("LocationTracking", Thread.MIN_PRIORITY);
        		locationThread.start();
        		// Both listeners post to this one handler, so location and status rows from GPS
        		// and network are written strictly one after another.
        		Handler workerHandler = new Handler(locationThread.getLooper());
        		
        		gpsListener = new LocationTrackingListener(appContext, workerHandler, trackers, watchdogEnabled);
        		networkListener = new LocationTrackingListener(appContext, workerHandler, trackers, watchdogEnabled);

        		// A GPS registration failure is caught on its own so the network listener is still
        		// registered.
        		try {
        			locm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
        				minIntervalMs,
        				0,
        				gpsListener
        			);
        		}
        		catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		// A failure here goes to the outer catch and leaves any GPS registration in place.
        		// Minimum distance 0 means updates are limited only by time.
        		locm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
        			minIntervalMs,
        			0,
        			networkListener
        		);        		
        	}
            catch (Exception e) {
                e.printStackTrace();
              }
        }
}
