/*
 * Runs a started Android service that gets positions from the Google Play services fused location
 * client, keeps the few fixes not yet read, exposes them through getEntries, and can upload each
 * one with a RouteTask. onCreate checks Play services, seeds the buffer with the last known
 * location, and starts a background thread that keeps opening location settings every 30 seconds
 * until location is enabled. onStartCommand reads the callback node, interval and priority flag,
 * then registers for updates again. Fixes arrive through dispatchLocationResult or the
 * last-location task, pass through addLocation, and are removed as getEntries builds their rows;
 * onDestroy interrupts the thread and removes the updates.
 */
package com.pelvera.maps.services;

import app.permissions.PermissionsManager;

import route.RouteTask;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import util.BundleUtils;
import intents.IntentExtras;

import helpers.NotificationColors;

import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import com.google.android.gms.common.GoogleApiAvailability;

import activitysupport.EntryProvider;
import activitysupport.AppContext;

import locationcallbacks.LocationCallbackAdapter;

import app.tracking.TrackingUtils;

import callbacks.CallbackRelay;

import strings.DialogStrings;

import androidx.core.app.NotificationCompat;

@SuppressLint("MissingPermission")
public final class XoneGPSServiceV2 extends Service implements EntryProvider {
    public final int notificationId = 555;
    /**
     * Set only when Play services is available; while it is null, requestLocationUpdates and
     * removeLocationUpdates do nothing.
     */
    public FusedLocationProviderClient locationClient;
    /**
     * Created on the first request and reused, so removeLocationUpdates can cancel the same
     * instance.
     */
    public LocationCallbackAdapter locationCallback;

    /**
     * Upload target and request settings from the start intent. gpsFlag 2 selects low power and a
     * single upload, 1 selects balanced power, and any other value selects high accuracy;
     * gpsInterval is the request interval in milliseconds.
     */
    public String callbackNodeName;
    public int gpsFlag;
    public long gpsInterval;

    /**
     * Static, so setMaxPriority must run before the service is created; onCreate and onDestroy
     * both read it.
     */
    public static boolean foregroundEnabled = false;
    public static String contentTitle = null;
    public static String contentText = null;

    /**
     * Parallel lists indexed together. buildLocationData removes each entry it reports, so the
     * lists hold only fixes not yet read.
     */
    public final List<Location> locations = new CopyOnWriteArrayList<>();
    public final List<String> providers = new CopyOnWriteArrayList<>();
    /**
     * Holds the thread started by startGpsCheckThread; runningTask is the last upload and is used
     * to skip new uploads while it is still running.
     */
    public Thread checkThread;
    public Future runningTask;
    /**
     * True when Play services is missing, after a flag-2 upload, or after destroy. It blocks new
     * check threads and uploads until onStartCommand clears it.
     */
    public boolean stopped;

    /**
     * Static entry point that hands a fused location result to the given service.
     */
    public static void dispatchLocationResult(XoneGPSServiceV2 service, LocationResult locationResult) {
        service.processLocationResult(locationResult);
    }

    private static boolean getForegroundEnabled() {
        return foregroundEnabled;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public List<Map<?, ?>> getEntries() {
        if(locations.isEmpty()) {
            return buildDefaultLocationData();
        } else {
            return buildLocationData();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final Context context = getApplicationContext();

        if(getForegroundEnabled()) {
            if(TextUtils.isEmpty(contentTitle)) {
                contentTitle = " ";
            }

            if(TextUtils.isEmpty(contentText)) {
                contentText = " ";
            }

            // The channel must exist before the builder refers to it by id.
            createNotificationChannel();
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "LocationServiceNotificationChannel");

            notificationBuilder.setSmallIcon(NotificationColors.notification);
            notificationBuilder.setContentTitle(contentTitle);
            notificationBuilder.setContentText(contentText);
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), Utils.getPendingIntentFlags(false, 0)));
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);

            final int targetSdkVersion = Utils.getTargetSdkVersion(context);
            final Notification gpsNotification = notificationBuilder.build();

            // A location foreground service on an Android 14 device, with an app targeting 14 or
            // later, needs the manifest entry; without it, an error is shown and the service is
            // not promoted.
            if(targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if(!PermissionsManager.isDeclaredInManifest(context, Manifest.permission.FOREGROUND_SERVICE_LOCATION)) {
                    Utils.showError(context, "FOREGROUND_SERVICE_LOCATION is not declared. Foreground service cannot be launched");
                } else {
                    startForeground(notificationId, gpsNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                }
            } else {
                startForeground(notificationId, gpsNotification);
            }
        }

        final GoogleApiAvailability playServicesChecker = GoogleApiAvailability.getInstance();
        // Any result other than success (0) posts the Play services error notification and leaves
        // the service without a location client.
        final int result = playServicesChecker.isGooglePlayServicesAvailable(context);

        if(result != 0) {
            playServicesChecker.showErrorNotification(context, result);
            stopped = true;
        } else {
            stopped = false;
            // The settings-check thread starts before any location request is made.
            startGpsCheckThread();

            final XoneGPSServiceV2 service = this;
            locationClient = LocationServices.getFusedLocationProviderClient(context);
            // The cached last location, if there is one, seeds the buffer before the first live
            // fix; a null result is ignored by onLocationAvailable.
            locationClient.getLastLocation().addOnCompleteListener(
                task -> service.onLocationAvailable(task)
            );

            ((AppContext) context).applySettings(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppContext) getApplicationContext()).applySettings(null);

        // The interrupt ends the check thread's sleep, and its InterruptedException handler ends
        // the loop.
        if(checkThread != null && checkThread.isAlive()) {
            try {
                checkThread.interrupt();
            } catch(Exception exc) {
                exc.printStackTrace();
            }
        }

        // stopped prevents uploads from any fix that arrives after destroy.
        stopped = true;
        removeLocationUpdates();

        if(getForegroundEnabled()) {
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When TrackingUtils.canTrackLocation is false, no check thread or request is started and
        // the stored settings stay as they were.
        if(!TrackingUtils.canTrackLocation(getApplicationContext())) {
            return super.onStartCommand(intent, flags, startId);
        }

        final Bundle extras = IntentExtras.getExtras(intent);

        // Without extras, the previous callback node, interval and flag stay in use. With extras,
        // a missing long or int key reads as 0.
        if(extras != null) {
            callbackNodeName = extras.getString("callback_nodename");
            gpsInterval = extras.getLong("gps_interval");
            gpsFlag = extras.getInt("gps_flag");
        }

        // Clearing stopped allows uploads again, including after a flag-2 upload stopped them.
        stopped = false;

        startGpsCheckThread();
        // requestLocationUpdates first removes any earlier registration, so repeated start
        // commands do not register twice.
        requestLocationUpdates();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Synchronized so the last-location task and the update callbacks cannot interleave buffer
     * edits. Within 3 meters of the newest fix from the same provider, a copy of that older fix
     * with the new time is appended in place of the new position. Example: a fix 2 m away appends
     * the old coordinates with the new timestamp, while one 5 m away appends itself.
     */
    private synchronized void addLocation(Location location) {
        if(location == null || TextUtils.isEmpty(location.getProvider()))
            return;

        final Location lastLocation = findLastLocation(location);

        if(lastLocation != null) {
            float diff = lastLocation.distanceTo(location);

            if(diff > 3) {
                locations.add(location);
                providers.add(location.getProvider());
            } else {
                final Location newLoc = new Location(lastLocation);
                newLoc.setTime(location.getTime());

                locations.add(newLoc);
                providers.add(newLoc.getProvider());
            }
        } else {
            locations.add(location);
            providers.add(location.getProvider());
        }

        // At size 5 the oldest pair is dropped, so at most 4 unread fixes remain after each call.
        if(locations.size() == 5) {
            locations.remove(0);
            providers.remove(0);
        }

        // The incoming fix is uploaded, even when the buffer stored the older coordinates instead.
        uploadLocation(location);

    }

    /**
     * Placeholder row with STATUS 0 and the current date and time, used when no unread fix exists.
     */
    private List<Map<?, ?>> buildDefaultLocationData() {
        final List<Map<?, ?>> list = new ArrayList<>();
        final Map<String, String> row = new HashMap<>();

        row.put("ID", "0");
        row.put("LATITUD", "0");
        row.put("LONGITUD", "0");
        row.put("ALTITUD", "0");
        row.put("RUMBO", "0");
        row.put("VELOCIDAD", "0");
        row.put("PRECISION", "0");

        final Calendar calendar = new GregorianCalendar();
        final SimpleDateFormat dataDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        row.put("FGPS", dataDate.format(calendar.getTime()));
        row.put("HGPS", DateFormat.getTimeFormat(getApplicationContext()).format(calendar.getTime()));
        row.put("STATUS", "0");
        row.put("SATELITES", "0");
        list.add(row);
        return list;
    }
    /**
     * Reports unread fixes newest first and removes each one after its row is added, so a second
     * call with no new fixes returns the placeholder. Iterating from the end keeps lower indices
     * valid after each remove(i). ID is the index at read time; with three fixes, the rows get IDs
     * 2, 1, 0.
     */
    private List<Map<?, ?>> buildLocationData() {
        final List<Map<?, ?>> list = new ArrayList<Map<?, ?>>();
        final List<Location> locations = this.locations;

        for (int i = locations.size() - 1; i >= 0; i--) {
            try {
                final Location loc = locations.get(i);
                final Map<String, String> row = new HashMap<String, String>();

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

                Bundle extras = loc.getExtras();
                // SATELITES comes from the fix's own extras and is left out of the row when that
                // key is absent.
                if(extras != null && extras.containsKey("satellites")) {
                    row.put("SATELITES", BundleUtils.getString(extras, "satellites", ""));
                }

                if (providers.size() > i) {
                    row.put("FUENTE", providers.get(i));
                    // The provider entry is removed along with its location so the two lists stay
                    // aligned.
                    providers.remove(i);
                } else {
                    row.put("FUENTE", "");
                }

                list.add(row);
                locations.remove(i);
            } catch(Exception exc) {
                exc.printStackTrace();
            }
        }

        return list;
    }

    private NotificationManager getNotificationManager() {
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

    public final void createNotificationChannel() {
        if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        final NotificationManager notificationManager = getNotificationManager();

        // The channel is created once; an existing channel keeps its current settings.
        if (notificationManager.getNotificationChannel("LocationServiceNotificationChannel") != null) {
            return;
        }

        final Context context = getApplicationContext();

        notificationManager.createNotificationChannel(
                new NotificationChannel(
                        "LocationServiceNotificationChannel",
                        context.getString(DialogStrings.locationChannelName),
                        NotificationManager.IMPORTANCE_LOW
                )
        );
    }

    public static void setMaxPriority(boolean value) {
        foregroundEnabled = value;
    }

    public static void setNotificationTitle(String value) {
        contentTitle = value;
    }

    public static void setNotificationText(String value) {
        contentText = value;
    }

    public final void uploadLocation(Location location) {
        // Uploads happen only when a callback node is set and the service is not stopped. For flag
        // 2, stopped is set before the remaining checks, so later fixes return here until
        // onStartCommand clears it.
        if(!TextUtils.isEmpty(callbackNodeName) && !stopped) {
            if(gpsFlag == 2) { // Flag 2 uploads only once
                stopped = true;
            }

            final Application application = getApplication();

            if(!(application instanceof AppContext)) {
                return;
            }

            final AppContext appContext = (AppContext) application;
            final IXoneApp xoneApp = appContext.getXoneApp();

            if(xoneApp == null) {
                return;
            }

            final IXoneObject company = xoneApp.getCurrentCompany();

            if(company == null) {
                return;
            }

            // While the previous upload is unfinished, this fix is skipped rather than queued.
            if(runningTask != null && !runningTask.isDone()) {
                return;
            }

            final RouteTask task = new RouteTask(
                    appContext,
                    company,
                    callbackNodeName,
                    location
            );

            // The returned Future is kept so the next fix can tell whether this upload is still
            // running.
            runningTask = task.runSerially();
        }
    }

    /**
     * Returns the newest stored fix whose provider equals that of the given fix, skipping null
     * entries and null providers; returns null when nothing matches.
     */
    public final Location findLastLocation(Location location) {
        if(location == null || locations.isEmpty()) {
            return null;
        }

        final List<Location> list = locations;

        for(int i = list.size() - 1; i >= 0; i--) {
            final Location loc = list.get(i);

            if(loc == null) {
                continue;
            }

            final String locProvider = loc.getProvider();

            if(locProvider == null) {
                continue;
            }

            if(locProvider.equals(location.getProvider())) {
                return loc;
            }
        }

        return null;
    }

    private static boolean isLocationSettingsAvailable(Context context) {
        final PackageManager pm = context.getPackageManager();
        final Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        return !pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public final void processLocationResult(LocationResult result) {
        // Only the last location of a batched result is stored.
        final Location location = result.getLastLocation();
        addLocation(location);
    }

    public final void onLocationAvailable(Task task) {
        try {
            // getResult throws when the task failed; both that case and a null location leave the
            // buffer unchanged.
            final Location location = (Location) task.getResult();

            if(location == null) {
                return;
            }

            addLocation(location);
        } catch(Exception exc) {
            exc.printStackTrace();
        }
    }

    public static void runGpsCheck(Context context) {
        checkGpsStatus(context);
    }

    public static void checkGpsStatus(Context context) {
        try {
            // Loops until location is enabled, opening settings and then waiting 30 seconds before
            // checking again; an interrupt during the sleep ends the loop without logging.
            while(!TrackingUtils.isLocationEnabled(context)) {
                openLocationSettings(context);
                Thread.sleep(30 * 1000L /*30 segundos*/);
            }
        } catch(InterruptedException exc1) {
        } catch(Exception exc2) {
            exc2.printStackTrace();
        }
    }

    /**
     * Fallback order: the location source settings if an activity handles them, otherwise the
     * setup-wizard security screen if that system setting exists, otherwise the general security
     * settings. The new-task flag is needed because the context is not an activity.
     */
    public static void openLocationSettings(Context context) {
        Intent intent = null;

        if(isLocationSettingsAvailable(context)) {
            intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else {
            // Use the setup wizard security settings when the device has them.
            try {
                // Used only as an existence check: getInt throws SettingNotFoundException when the
                // setting is absent.
                Settings.System.getInt(context.getContentResolver(), "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
                intent = new Intent("android.settings.SECURITY_SETTINGS_SETUPWIZARD");
            } catch (Settings.SettingNotFoundException ex) {
                ex.printStackTrace();
            }
        }

        if(intent == null) {
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public final void startGpsCheckThread() {
        // No thread starts while stopped, and only one check thread is alive at a time.
        if(stopped) {
            return;
        }

        if(checkThread == null || !checkThread.isAlive()) {
            final Context context = getApplicationContext();
            // The lambda captures only the application context, not the service.
            final Thread t = new Thread(
                    () -> runGpsCheck(context),
                    "CheckGpsStatusThread"
            );

            checkThread = t;
            t.start();
        }
    }

    public final void requestLocationUpdates() {
        removeLocationUpdates();

        if(locationClient == null) {
            return;
        }

        if(locationCallback == null) {
            locationCallback = new LocationCallbackAdapter(
                new CallbackRelay(this)
            );
        }

        // The builder takes the interval in milliseconds; a missing extra gives 0.
        final LocationRequest.Builder locationRequestBuilder = new LocationRequest.Builder(gpsInterval);

        if(gpsFlag == 2) {
            locationRequestBuilder.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        } else if(gpsFlag == 1) {
            locationRequestBuilder.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        } else {
            locationRequestBuilder.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        final LocationRequest locationRequest = locationRequestBuilder.build();
        // Location callbacks are delivered on the main looper.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    public final void removeLocationUpdates() {
        // Does nothing until both a client and a callback exist.
        if(locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }
}
