/*
 * Runs replication cycles for every registered application, or for one named in the intent, each
 * time it receives an intent, usually from alarms it arms itself. onHandleIntent may go foreground
 * and holds a partial wake lock. It stops if secure provisioning locks the replicator, rescans the
 * data directory to register or refresh application descriptors, then calls replicate. replicate
 * checks the network and calls runReplicaCycle per descriptor, which replicates, shortens the
 * interval after failures and ends with scheduleNextCycle arming a one-shot alarm back to this
 * service. If handling throws, scheduleGlobalStart arms a general restart five minutes later.
 */
package com.pelvera.replicator;

import app.license.AppDescriptor;
import app.license.ImageResourceIds;
import app.license.ReplicaDbUtils;
import app.license.ReplicaFileTask;
import app.license.ReplicaLog;
import app.license.RplService;
import app.license.StringResourceIds;

import replicaerrors.DisabledReplicaException;

import replicaruntime.ProvisioningState;
import replicaruntime.ReplicaContext;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import intents.IntentExtras;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import utils.StringUtils;

/**
 * Servicio que inicia el proceso de replicación.
 * Se inicia mediante intent, debe encontrar el descriptor de aplicación para dicho intent
 * e iniciar el proceso de replicación.
 * Se invoca a través de Alarmas almacenadas en el AlarmManager.
 */
@SuppressWarnings({
    "PMD.CommentRequired",
    "PMD.EmptyCatchBlock"
})
public final class ReplicatorIntentService extends IntentService {
	// Visible name of the notification channel created the first time the service goes foreground
	// on Android 8.0 or later.
	public static final CharSequence CHANNEL_NAME = "Replicator notification channel";
	
    public ReplicatorIntentService() {
        super("ReplicatorIntentService");
    }
    
    // Keeps the CPU running through a cycle. It is not reference counted, so one release frees it.
    // It has no timeout, so onHandleIntent releases it in its finally block.
    @SuppressWarnings("WakelockTimeout")
	public final PowerManager.WakeLock acquireWakeLock() {
        final PowerManager.WakeLock wakeLock = getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":##XONEREPLICATORTAG##");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        return wakeLock;
    }

    // Failures are printed and ignored, so scheduleAlarm still runs afterwards.
    public final void cancelAlarm(final PendingIntent pending) {
        try {
            getAlarmManager().cancel(pending);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

	// Accepts null and only releases a held lock, so the finally block can call it even when
	// acquisition never happened.
	public final void releaseWakeLock(final PowerManager.WakeLock wakeLock) {
        if (wakeLock == null) {
			return;
		}

        try {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    // at must be an elapsedRealtime timestamp, as ELAPSED_REALTIME_WAKEUP requires, and the alarm
    // wakes the device when due.
    public final void scheduleAlarm(final long at, final PendingIntent pending) {
        try {
            final AlarmManager alarmManager = getAlarmManager();
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pending);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Walks a directory tree, starting at the app data directory when strPath is null. A directory
    // accepted by isAppDirectory gets a new descriptor if none is registered, or a replaced one if
    // its license changed, and is not searched further. Other directories are searched recursively
    // and plain files skipped. A null listing ends that level.
    public final void scanApplications(final String strPath) {
    	final Context context = getApplicationContext();
        final File directory = strPath == null ? new File(Utils.getDataDir(context)) : new File(strPath);
        final File[] files = directory.listFiles();
        if (files == null) {
			return;
		}

        for (final File appDir : files) {
			if (appDir.isFile()) {//No es directorio
				continue;
			}else if (isAppDirectory(appDir)) {//Encontre un directorio de aplicacion
				try {
					final String appName = AppDescriptor.appNameFromDir(appDir);
					final AppDescriptor descriptor = AppDescriptor.loadDescriptor(context, appName);
				    if (descriptor == null) {
				        //No existia, cargarlo
						AppDescriptor.createAndRegister(context, appDir);
				    } else if (descriptor.licenseChanged(appDir)) {
						//La aplicación cambió
				        AppDescriptor.removeDescriptor(context, descriptor);
						AppDescriptor.createAndRegister(context, appDir);
				    }
				} catch (final DisabledReplicaException e) {
				    // A disabled replica is only logged at debug level, and any other failure is
				    // logged; either way the scan continues with the next entry.
				    ReplicaLog.logDebug("*** RPL: Replica disabled for application " + appDir.getName());
				} catch (final Exception e) {
                    ReplicaLog.logException("*** Error loading application descriptor for path " + appDir.getAbsolutePath() + "\n", e);
				}
			} else if (appDir.isDirectory()) {//Es otro directorio, buscar
			    scanApplications(appDir.getAbsolutePath());
			}
        }
    }
    
    // Runs one cycle unless this descriptor's service is already running. It then writes operation
    // ids and enqueues file work. It always schedules the next cycle from the descriptor's
    // interval, or a shorter one after a failed cycle, even if an exception was thrown.
    public final void runReplicaCycle(final AppDescriptor descriptor, final String strSource) {
        int nInterval = descriptor.getInterval();

        try {
            final RplService service = RplService.getInstance(descriptor);
            if(!service.isRunning()){
				if(!runCycle(service, strSource)) {
					ReplicaLog.logError("Error running replica cycle for application: " + descriptor.getAppName());
					//El ciclo no corrio, alguna validacion salio mal
					int nLogCount = ReplicaDbUtils.getIntPreference(this, descriptor.getAppName(), "com.pelvera.replicator.common", "error_repeat", 0);
					if (nLogCount < 5 && nInterval > 5000) {
						nInterval = 5 * 1000;
					} else if (nLogCount < 10 && nInterval > 120000) {
						nInterval = 120 * 1000;
					} else if (nLogCount < 15 && nInterval > 300000) {
						nInterval = 300 * 1000;
					} else if (ReplicaDbUtils.isNetworkAvailable(this)) {
                        if (nInterval > 120000) {
                            nInterval =  120 * 1000;
                        }
                        nLogCount = 0;
                    }
					
                    ReplicaLog.logError("New replica cycle scheduled in " + nInterval + " milliseconds after an error happened.");
                    ++nLogCount;
                    ReplicaDbUtils.setErrorRepeatCount(this, descriptor, nLogCount);
				}else{
					// A successful cycle clears the failure count, so the next failure starts
					// again at the shortest delay.
					final int nLogCount = ReplicaDbUtils.getIntPreference(this, descriptor.getAppName(),"com.pelvera.replicator.common", "error_repeat", 0);
					if(nLogCount > 0){
						ReplicaDbUtils.setErrorRepeatCount(this, descriptor, 0);
					}
				}
            }
            // Operation ids are written even when the cycle was skipped or failed. A failure here
            // is printed and does not stop the file task from being enqueued.
            try {
                descriptor.writeOperIds2();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ReplicaFileTask.enqueue(descriptor);
        } catch (final Exception e) {
            ReplicaLog.logException("*** RPL: Error running replica cycle:", e);
        }
        scheduleNextCycle(descriptor, nInterval);
    }

    // Without network nothing runs and no cycle is scheduled here; the logon status of the named
    // app, or of every app when the name is empty, becomes "radio off". With network, an empty
    // name replicates every registered descriptor, and an unknown name is only logged.
    public final void replicate(final String strAppName, final String strSource) {
        if (!ReplicaDbUtils.isNetworkAvailable(this)) {
            final String message = "*** RPL SERVICE: Error connecting. Radio Off. Wifi Off ***";
            ReplicaLog.logError(message);
            if(!TextUtils.isEmpty(strAppName)){
                DatabaseFilesHelper.updateLogonStatus(this, "radio off", strAppName);
            }else{
            	DatabaseFilesHelper.updateLogonStatusForAllApps(this, "radio off");
            }
            return;
        }

        if (!TextUtils.isEmpty(strAppName)) {
            final Context context = getApplicationContext();
            final AppDescriptor temp = AppDescriptor.loadDescriptor(context, strAppName);
            if (temp != null) {
                runReplicaCycle(temp, strSource);
            } else {
            	ReplicaLog.logError("Received a new request to replicate for app " + strAppName + ", but app descriptor was not found");
            }
        } else {
            final List<AppDescriptor> apps = AppDescriptor.listDescriptors();
            for (final AppDescriptor item:apps){
                runReplicaCycle(item, strSource);
            }
        }
    }

    // These getters throw instead of returning null, so a missing system service surfaces as an
    // exception in the callers' handlers.
    public final AlarmManager getAlarmManager() {
        final Object service = getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (service == null) {
			throw new NullPointerException("Cannot obtain AlarmManager instance");
		}

        return (AlarmManager) service;
    }

    public final NotificationManager getNotificationManager() {
        final Object service = getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(!(service instanceof NotificationManager)) {
			throw new NullPointerException("Cannot obtain notification service");
		}else{
            return (NotificationManager) service;
        }
    }

    public final PowerManager getPowerManager() {
        final Object service = getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (service == null) {
			throw new NullPointerException("Cannot obtain PowerManager instance");
		}

        return (PowerManager) service;
    }

    // Unlocked unless the secure-provisioning preferences mark the framework as locked. When
    // locked, only an intent whose source extra equals the secure-provisioning source runs, as a
    // temporary unlock; a missing or different source stays locked.
    public final ProvisioningState getProvisioningState(final Intent intent) {
    	boolean locked = false;
    	final android.content.SharedPreferences sp = getApplicationContext().getSharedPreferences("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING", Context.MODE_PRIVATE);
		locked = sp.getBoolean("locked", false);
		if(!locked){
			return ProvisioningState.UNLOCKED;
		}
		final String addinSource = IntentExtras.getString(intent, "com.pelvera.android.replicator.source", null);
		if(TextUtils.isEmpty(addinSource)){
			return ProvisioningState.LOCKED;
		}else if (addinSource.compareTo("replicator-source-secure-provisioning") == 0){
			return ProvisioningState.UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING;
		}else{
			return ProvisioningState.LOCKED;
		}
    }
    
    // A directory qualifies when its name starts with "app_" and it contains a license.ini file.
    public final boolean isAppDirectory(final File item) {
        if (!item.exists()) {
			return false;
		}else if (!item.isDirectory()) {
			return false;
		}else if(!item.getName().startsWith("app_")) {
			return false;
		}else{
			return new File(item, "license.ini").exists();
		}
    }

    // Any exception while building the context or replicating counts as a failed cycle, which
    // triggers the backoff in runReplicaCycle.
    public final boolean runCycle(final RplService service, final String strSource) {
        try {
            final ReplicaContext context = new ReplicaContext(getApplicationContext());
            return service.replicate(context, strSource);
        } catch (final Exception e) {
        	e.printStackTrace();
			return false;
        }
    }

    // In battery-save mode from 22:00 to 05:59, the interval is replaced by the time left until
    // 06:00. At 23:15:30 that is 7 h minus 15 min 30 s, 24270000 ms. At 02:10:00 the early branch
    // gives (30 - 26) h minus 10 min, 13800000 ms.
    public final void scheduleNextCycle(final AppDescriptor descriptor, final int nInterval) {
        int nIntervalToTest = nInterval;
        final Calendar calcNextCycle = Calendar.getInstance();
        if((calcNextCycle.get(Calendar.HOUR_OF_DAY) > 21 || calcNextCycle.get(Calendar.HOUR_OF_DAY) < 6 )&& descriptor.isBatterySave()) {
        	if(calcNextCycle.get(Calendar.HOUR_OF_DAY)<=6) {
				nIntervalToTest = (30 - (calcNextCycle.get(Calendar.HOUR_OF_DAY) + 24)) * 3600000 - calcNextCycle.get(Calendar.MINUTE) * 60000 - calcNextCycle.get(Calendar.SECOND) * 1000;
        	}else {
        		nIntervalToTest = (30 - calcNextCycle.get(Calendar.HOUR_OF_DAY)) * 3600000 - calcNextCycle.get(Calendar.MINUTE) * 60000 - calcNextCycle.get(Calendar.SECOND)*1000;
        	}
        	
        	ReplicaLog.logInfo("Saving Battery mode active.");
        }
        
        // The calendar only feeds the log message; the alarm uses elapsedRealtime plus the same
        // interval.
        calcNextCycle.add(Calendar.MILLISECOND, nIntervalToTest);
        
        ReplicaLog.logInfo("Replica cycle scheduled for application " + descriptor.getAppName() + ". Next cycle in: " + DateFormat.getDateTimeInstance().format(calcNextCycle.getTime()));

        Intent pendingIntent = null;
        pendingIntent = new Intent(getApplicationContext(), ReplicatorIntentService.class);
        pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The app name makes the next run replicate only this application.
        pendingIntent.putExtra("com.pelvera.android.framework.appname", descriptor.getAppName());
        pendingIntent.putExtra("com.pelvera.android.framework.nexttime", SystemClock.elapsedRealtime() + nIntervalToTest);

        
        // Every app uses the same target class, but a request code derived from its name. Alarm
        // matching ignores extras, so the request code keeps each application's alarm separate and
        // cancelling here only drops the one pending for this application.
        PendingIntent pending = PendingIntent.getService(getApplicationContext(), descriptor.getAppName().hashCode(), pendingIntent, Utils.getNotificationFlags(true, PendingIntent.FLAG_ONE_SHOT));

        // Cancel any previous registrations
        cancelAlarm(pending);

        // Schedule the replica cycle
        scheduleAlarm(SystemClock.elapsedRealtime() + nIntervalToTest, pending);

        ReplicaLog.logInfo("Intent: " + pendingIntent.toURI() + "\nInterval:" + nIntervalToTest);
    }

	// General restart with no app name, so the run it triggers replicates every application.
	// Synchronized so that cancel and set from concurrent calls happen one after the other.
	@SuppressWarnings({
	    "ConstantConditions",
        "PMD.AvoidSynchronizedStatement",
        "PMD.IfStmtsMustUseBraces"
    })
	public final synchronized void scheduleGlobalStart() {
        final Calendar calcNextCycle = Calendar.getInstance();
        calcNextCycle.add(Calendar.MILLISECOND, 5 * 60 * 1000);
        
        ReplicaLog.logInfo("Global Start. Next cycle in: " + DateFormat.getDateTimeInstance().format(calcNextCycle.getTime()));
        
        Intent pendingIntent = null;
        pendingIntent = new Intent(getApplicationContext(), ReplicatorIntentService.class);
        pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent.putExtra("com.pelvera.android.framework.nexttime", SystemClock.elapsedRealtime() + (5 * 60 * 1000));
        
        PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0, pendingIntent, Utils.getNotificationFlags(true, PendingIntent.FLAG_ONE_SHOT));

        // Cancel any previous registrations
        cancelAlarm(pending);

        // Schedule the replica cycle
        scheduleAlarm(SystemClock.elapsedRealtime() + 300000, pending);
    }

	// Handles one intent at a time on the service's worker thread.
	@Override
    public void onHandleIntent(final Intent intent) {
		PowerManager.WakeLock wakeLock = null;

        try {
            // A "clean-restart" action drops every registered descriptor, so the scan below
            // rebuilds them from disk.
            String cleanRestart = IntentExtras.getActionOrDefault(intent, "");
            if (cleanRestart.compareTo("clean-restart") == 0) {
				AppDescriptor.removeAll(getApplicationContext());
			}

            try {
                // On request, the service goes foreground with notification id 3501 before any
                // work. On Android 8.0+ it first creates the low-importance channel if it is
                // missing.
                final boolean isForegroundService = IntentExtras.getBoolean(intent, "isForegroundService", false);
                if (isForegroundService) {
                    final NotificationManager notificationManager = getNotificationManager();
                    final NotificationCompat.Builder notificationBuilder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        final String notificationChannelId = "ReplicatorNotificationChannel";

                        if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
                        	final NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                            notificationManager.createNotificationChannel(notificationChannel);
                        }

                        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId);
                    } else {
                        notificationBuilder =  new NotificationCompat.Builder(getApplicationContext());
                    }

                    notificationBuilder.setContentTitle(getString(StringResourceIds.replicatorTitle));
                    notificationBuilder.setContentText(getString(StringResourceIds.notificationText));
                    notificationBuilder.setSmallIcon(ImageResourceIds.notificationIcon);

                    startForeground(3501, notificationBuilder.build());
                }
                
                // The finally block releases this lock on every exit, including the early return
                // when locked.
                wakeLock = acquireWakeLock();
                ReplicaLog.logInfo("*** Starting replica cycle.");

                String appName = IntentExtras.getString(intent, "com.pelvera.android.framework.appname", "");
                String strAddin = IntentExtras.getString(intent, "com.pelvera.android.replicator.source", "");

                //noinspection ConstantConditions
                if(appName == null) {
					appName = "";
				}
                //noinspection ConstantConditions,VariableNotUsedInsideIf
                if(strAddin == null) {
					strAddin = "";
				}
                if(!TextUtils.isEmpty(appName)){
                	ReplicaLog.logInfo("*** Starting replica cycle for application " + appName);
                }
                if(!TextUtils.isEmpty(strAddin)){
                	ReplicaLog.logInfo("*** Started by: " + strAddin);
                }else{
                	ReplicaLog.logInfo("*** No source found.");
                }
                
                // A locked state ends the run with nothing scheduled, while both unlocked states
                // continue.
                ProvisioningState provisioningState = getProvisioningState(intent);
				switch(provisioningState){
					case LOCKED:
						ReplicaLog.logInfo("*** Replicator is locked by secure provisioning. Cancelling cycle.");
						return;
					case UNLOCKED:
						ReplicaLog.logInfo("*** Replicator is unlocked. Proceeding to the next step.");
						break;
					case UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING:
						ReplicaLog.logInfo("*** Replicator is unlocked temporarily by secure provisioning. Proceeding to the next step.");
						break;
					default:
						break;
				}

			    // Descriptors are registered before listing, so a first run can find applications.
			    // An empty list skips replication.
			    scanApplications(null);
				final List<AppDescriptor> lsApps = AppDescriptor.listDescriptors();
				if(lsApps.isEmpty()){
					ReplicaLog.logInfo(" *** RPL: Could not load any applications yet.");
				}else{
                    // An empty appName makes replicate run every registered application.
                    replicate(appName, strAddin);
				}
				
            } catch (final Exception e) {
            	// After any failure, a general restart is scheduled five minutes ahead so
            	// replication resumes.
            	ReplicaLog.logException(" *** RPL: Error running replica cycle: ", e);
                scheduleGlobalStart();
                //Failed.. restart replicator
            }
        }finally{
            releaseWakeLock(wakeLock);
        }
    }
}
