/*
 * Runs a started Android service that collects positions from the platform LocationManager and
 * exposes the recent ones through getEntries as rows of string maps. onCreate can promote the
 * service to the foreground, registers for network updates and, when the app requires it, GPS
 * updates, and registers the service with the application context; onDestroy reverses these steps.
 * Each fix goes from onLocationChanged into addLocation, which drops near-duplicates and keeps a
 * short rolling buffer in two parallel lists. When GPS is required but off, a settings screen is
 * opened and scheduleRetry and retryRequestUpdates poll once a second until GPS is on.
 */
package com.pelvera.maps.services;

import app.permissions.PermissionsManager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.pelvera.android.utils.Utils;

import threading.UiThreadRunner;

import intents.IntentExtras;
import utils.StringUtils;

import helpers.NotificationColors;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.callbacks.GnssStatusAdapter;

import activitysupport.EntryProvider;
import activitysupport.AppContext;

import app.tracking.TrackingUtils;

import strings.DialogStrings;

import androidx.core.app.NotificationCompat;

@SuppressLint("MissingPermission")
public final class XoneGPSService extends Service implements LocationListener, EntryProvider, GpsStatus.Listener {
    /**
     * Static, so it must be set through setMaxPriority before the service is created: onCreate
     * reads it to decide on startForeground, and onDestroy reads it again to decide on
     * stopForeground.
     */
    public static boolean foregroundEnabled = false;
    /**
     * Shared title and text for the foreground notification; onCreate replaces a null or empty
     * value with a single space before building it.
     */
    public static String contentTitle = null;
    public static String contentText = null;
    
    public final int gpsNotificationId = 555;
    
    public LocationManager locationManager;
    public ActivityManager activityManager;
    /**
     * Filled on Android R and later with the GnssStatusAdapter, so unregisterListeners can pass
     * back the same instance; it stays null on older versions.
     */
    public Object gnssCallback;
    
    /**
     * A new fix must be more than this many meters from the last fix of the same provider to be
     * stored. The platform requests pass a distance of 0, so this is the only distance filter.
     */
    public int minDistance = 3;
    /**
     * Milliseconds between updates, read from the start intent. onCreate requests updates before
     * onStartCommand runs, so those first requests use the default of 0, while the retry path
     * reads the current value.
     */
    public long updateInterval = 0;
    /**
     * Satellites used in the last fix, counted only by the legacy status listener before Android
     * R. Every row from buildLocationData reports this same current value.
     */
    public int satellitesCount = 0;
    public int retryConnect = 0;
    
    /**
     * Parallel lists: index i of providers is the provider of index i of locations. Both are
     * copy-on-write lists, so they can be read while another thread adds to them.
     */
    public final List<Location> locations = new CopyOnWriteArrayList<>();
    public final List<String> providers = new CopyOnWriteArrayList<>();
    /**
     * Set in onDestroy so that a retry already posted stops without requesting updates.
     */
    public boolean destroyed;

    public static void setMaxPriority(boolean value) {
        foregroundEnabled = value;
    }
    
    public static boolean getForegroundEnabled() {
        return foregroundEnabled;
    }
    
    /**
     * Runs one retry of the GPS request; the weak reference lets a destroyed or collected service
     * end the chain. The counter allows 60 attempts: the 61st call resets it to 0 and stops, so
     * with the 1000 ms delay the chain gives up after about a minute. While GPS stays off it
     * reschedules itself; once GPS is on it requests updates with the current interval and does
     * not schedule again.
     */
    public static void retryRequestUpdates(WeakReference<XoneGPSService> reference) {
        XoneGPSService service = reference.get();
        if(service != null && !service.isDestroyed()) {
            service.retryConnect++;
            if(service.retryConnect > 60) {
                service.retryConnect = 0;
                return;
            }
            
            final LocationManager locationManager = service.getLocationManager();
            final long updateInterval = service.getUpdateInterval();
            final boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            
            if(!gps) {
                service.scheduleRetry(reference);
                return;
            }
            
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, 0, service);
        }
    }

    public static void setNotificationTitle(String value) {
        contentTitle = value;
    }

    public static void setNotificationText(String value) {
        contentText = value;
    }

    @Override
    public List<Map<?, ?>> getEntries() {
        // When no fix is stored, a single placeholder row is returned instead of an empty list.
        if (locations.isEmpty())
            return defaultLocationData();
        else
            return buildLocationData();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (getForegroundEnabled()) {
            if (TextUtils.isEmpty(contentTitle))
                contentTitle = " ";

            if (TextUtils.isEmpty(contentText))
                contentText = " ";

            // Channels exist only from Android O; the channel is created once and reused on later
            // starts.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                final NotificationManager notificationManager = getNotificationManager();

                if (notificationManager.getNotificationChannel("LocationServiceNotificationChannel") == null) {
                    final Context context = getApplicationContext();

                    notificationManager.createNotificationChannel(new NotificationChannel(
                            "LocationServiceNotificationChannel",
                            context.getString(DialogStrings.locationChannelName),
                            NotificationManager.IMPORTANCE_LOW
                    ));
                }
            }

            final Context context = getApplicationContext();
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                    context,
                    "LocationServiceNotificationChannel"
            );

            notificationBuilder.setSmallIcon(NotificationColors.notification);
            notificationBuilder.setContentTitle(contentTitle);
            notificationBuilder.setContentText(contentText);
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), Utils.getPendingIntentFlags(false, 0)));
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);

            final int targetSdkVersion = Utils.getTargetSdkVersion(context);
            final Notification gpsNotification = notificationBuilder.build();

            // On an Android 14 device with an app that targets 14 or later, a location foreground
            // service needs the type argument and the FOREGROUND_SERVICE_LOCATION manifest entry.
            // If the entry is missing, an error is shown and the service keeps running without
            // being promoted.
            if(targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if(!PermissionsManager.isDeclaredInManifest(context, Manifest.permission.FOREGROUND_SERVICE_LOCATION)) {
                    Utils.showError(context, "FOREGROUND_SERVICE_LOCATION is not declared. Foreground service cannot be launched");
                } else {
                    startForeground(gpsNotificationId, gpsNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                }
            } else {
                startForeground(gpsNotificationId, gpsNotification);
            }
        }

        // Counters are reset so a recreated service starts with no retries and no satellite count.
        satellitesCount = 0;
        retryConnect = 0;

        // activityManager must be set before openLocationSettings below, which passes it to
        // TrackingUtils.
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        this.activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if(Utils.isGpsRequired(getApplication())){
            if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // openLocationSettings is posted to the UI thread when onCreate is not already
                // running on it.
                if(Utils.isMainThread()) {
                    openLocationSettings();
                } else {
                    UiThreadRunner.runOnUiThread(this::openLocationSettings);
                }
            }
        }

        // startLocationUpdates uses locationManager, so it runs after the managers are set.
        // applySettings(this) registers the service as the entry provider, and onDestroy clears
        // this with null.
        startLocationUpdates();
        ((AppContext) getApplicationContext()).applySettings(this);
        destroyed = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras fall back to 3 meters and 0 ms. minDistance applies from the next fix,
        // but updateInterval is read only by later requests, such as a GPS retry.
        minDistance = IntentExtras.getInt(intent, "meters_distance_range", 3);
        updateInterval = IntentExtras.getInt(intent, "time_between_updates", 0);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyed is set first, so any retry still pending returns without requesting updates.
        destroyed = true;
        ((AppContext) getApplicationContext()).applySettings(null);
        unregisterListeners();
        
        if(getForegroundEnabled())
        	stopForeground(true);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        // A copy is stored because addLocation may later change its time; the object passed in by
        // the platform is left untouched.
        Location copyLocation = new Location(location);
        addLocation(copyLocation);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Stores the fix unless the last fix from the same provider is within minDistance meters, in
     * which case only that entry's time moves forward. Example with minDistance 3: a GPS fix 2.5 m
     * from the previous GPS fix only refreshes its time, while one 4 m away is appended. Fixes
     * from different providers never filter each other.
     */
    public final void addLocation(Location location) {
        Location lastLocation = findLastLocation(location.getProvider());


        if (lastLocation != null) {
            float diff = lastLocation.distanceTo(location);
            if (diff > minDistance){
                locations.add(location);
                providers.add(location.getProvider());
            } else { //Si no hay suficiente diferencia entre una ubicación y otra, actualizamos la hora de la última obtenida
                lastLocation.setTime(location.getTime());
            }
        }
        else {
            locations.add(location);
            providers.add(location.getProvider());
        }

        // The oldest pair is dropped when the size reaches 10, so at most 9 fixes remain after
        // each call. providers is trimmed in step to keep the indices aligned.
        if (locations.size() == 10) {
            locations.remove(0);
            providers.remove(0);
        }
    }
    
    public final LocationManager getLocationManager() {
    	return this.locationManager;
    }

    public final long getUpdateInterval() {
    	return this.updateInterval;
    }

    public final NotificationManager getNotificationManager() {
        final Context context = getApplicationContext();
        final Object service = context.getSystemService(NOTIFICATION_SERVICE);

        if (!(service instanceof NotificationManager)) {
            // Any result that is not a NotificationManager, null included, is reported as a
            // NullPointerException.
            throw new NullPointerException("Cannot get notification manager service");
        } else {
            return (NotificationManager) service;
        }
    }

    public final void startLocationUpdates() {
    	
    	// Network updates are requested whenever that provider is enabled, whether or not GPS is
    	// required; the distance argument 0 leaves filtering to addLocation.
    	if(this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
      	  this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, this.updateInterval, 0, this);

        if (Utils.isGpsRequired(getApplication())) {
            boolean gps = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (gps) {
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.updateInterval, 0, this);
            } else {
                // With GPS required but off, the user is sent to settings and a one-second retry
                // chain starts. The weak reference keeps the pending retry from holding the
                // service.
                openLocationSettings();
                scheduleRetry(new WeakReference<>(this));
            }
        }

        // The status listener is registered in every case, even when no GPS request was made.
        registerGpsStatusListener();
    }

    public final void registerGpsStatusListener() {
        // Before Android R, the deprecated GpsStatus listener on this class is used. From R on, a
        // GnssStatusAdapter wrapping this service is registered and kept so it can be removed
        // later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            this.locationManager.addGpsStatusListener(this);
        } else {
            this.gnssCallback = new GnssStatusAdapter(this);
            this.locationManager.registerGnssStatusCallback((GnssStatus.Callback) this.gnssCallback);
        }
    }

    public final void unregisterListeners() {
    
        // Mirrors registerGpsStatusListener by SDK level. removeUpdates then drops both the
        // network and the GPS requests, because both used this listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(this.gnssCallback != null) {
                this.locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) this.gnssCallback);
                this.gnssCallback = null;
            }
        } else {
            this.locationManager.removeGpsStatusListener(this);
        }

        this.locationManager.removeUpdates(this);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                try {
                    // From Android R on, the GNSS callback is registered instead, so this legacy
                    // path does nothing there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        return;
                    GpsStatus status = this.locationManager.getGpsStatus(null);
                    // The count is reset before counting, so a null status leaves it at 0 rather
                    // than at a stale value.
                    satellitesCount = 0;

                    if(status == null)
                        return;

                    for (GpsSatellite satellite : status.getSatellites()) {
                        // Only satellites used in the fix are counted, not every visible one.
                        if (satellite.usedInFix())
                            satellitesCount++;
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                break;
        } 
    }

    public final boolean isDestroyed() {
        return destroyed;
    }

    public final boolean isLocationSettingsAvailable(Context context) {
        final PackageManager pm = context.getPackageManager();
        final Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // True when at least one activity can handle the location source settings action.
        return !pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public final void scheduleRetry(WeakReference<XoneGPSService> reference) {
    	// Posts one retry after 1000 ms through UiThreadRunner; retryRequestUpdates may call this
    	// again.
    	UiThreadRunner.postDelayed(new Runnable() {
            @Override
            public void run() {
                retryRequestUpdates(reference);
            }
        }, 1000);
    }

    public final void openLocationSettings() {
        // While a location settings dialog is shown, nothing is opened.
        if(TrackingUtils.isLocationDialogShown(activityManager)) {
            return;
        }

    	// Fallback order: the location source settings if an activity handles them, then the
    	// setup-wizard security screen if that system setting exists, then the general security
    	// settings.
    	Intent intent = null;
    	
    	if(isLocationSettingsAvailable(getApplicationContext())) {
    		intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    	}

        // Use the setup wizard security settings when the device has them.
        if(intent == null) {
            try {
                // Used only as an existence check. getInt throws SettingNotFoundException when the
                // setting is absent, which leaves intent null for the last fallback.
                Settings.System.getInt(getContentResolver(), "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
                intent = new Intent("android.settings.SECURITY_SETTINGS_SETUPWIZARD");
            } catch (Settings.SettingNotFoundException ex) {
                ex.printStackTrace();
            }
        }

    	if(intent == null) {
    		intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
    	}

    	// The new-task flag is needed because the activity is started from a service rather than
    	// from an activity.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(intent);
    }
    
    /**
     * Placeholder row with STATUS 0, zeros for every coordinate, and the current date and time.
     */
    public final List<Map<?, ?>> defaultLocationData() {
        final List<Map<?, ?>> list = new ArrayList<>();
        final Map<String, String> row = new HashMap<>();

        row.put("ID", "0");
        row.put("LATITUD", "0");
        row.put("LONGITUD", "0");
        row.put("ALTITUD", "0");
        row.put("RUMBO", "0");
        row.put("PRECISION", "0");
        row.put("VELOCIDAD", "0");

        final Calendar calendar = new GregorianCalendar();
        final SimpleDateFormat dataDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        row.put("FGPS", dataDate.format(calendar.getTime()));
        // HGPS follows the device's 12- or 24-hour time setting, while FGPS always uses the fixed
        // pattern.
        row.put("HGPS", DateFormat.getTimeFormat(getApplicationContext()).format(calendar.getTime()));
        row.put("STATUS", "0");
        row.put("SATELITES", "0");
        
        list.add(row);

        return list;
    }

    /**
     * Builds one row per stored fix, newest first. ID is the fix's index in the buffer and STATUS
     * 1 marks a real fix; with three fixes, the rows come out with IDs 2, 1, 0.
     */
    public final List<Map<?, ?>> buildLocationData() {
        final List<Map<?, ?>> list = new ArrayList<>();

        for (int i = this.locations.size() - 1; i >= 0; i--) {
            final Location loc = this.locations.get(i);
            final Map<String, String> row = new HashMap<>();

            row.put("ID", String.valueOf(i));
            row.put("LATITUD", String.valueOf(loc.getLatitude()));
            row.put("LONGITUD", String.valueOf(loc.getLongitude()));
            row.put("ALTITUD", String.valueOf(loc.getAltitude()));
            row.put("PRECISION", String.valueOf(loc.getAccuracy()));
            row.put("RUMBO", String.valueOf(loc.getBearing()));
            row.put("VELOCIDAD", String.valueOf(loc.getSpeed()));

            final Calendar calendar = new GregorianCalendar();
            final SimpleDateFormat dataDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            calendar.setTimeInMillis(loc.getTime());
            row.put("FGPS", dataDate.format(calendar.getTime()));
            row.put("HGPS", DateFormat.getTimeFormat(getApplicationContext()).format(calendar.getTime()));
            row.put("STATUS", "1");
            row.put("SATELITES", StringUtils.valueOf(this.satellitesCount));

            // The size check writes an empty FUENTE instead of failing if the two lists are ever
            // out of step.
            if (providers.size() > i)
                row.put("FUENTE", providers.get(i));
            else
                row.put("FUENTE", "");

            list.add(row);
        }

        return list;
    }

    /**
     * Scans from the end so the newest fix of the given provider is returned; TextUtils.equals
     * also matches when both providers are null.
     */
    public final Location findLastLocation(String provider) {
        if (locations.isEmpty())
            return null;

        final List<Location> list = locations;

        for (int i = list.size() - 1; i >= 0; i--) {
            final Location loc = list.get(i);

            if (TextUtils.equals(loc.getProvider(), provider)) {
                return loc;
            }
        }

        return null;
    }
}
