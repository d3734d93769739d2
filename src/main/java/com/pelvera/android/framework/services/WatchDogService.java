/*
 * Runs a periodic watchdog that checks whether the framework's main entry is still running and,
 * depending on the result, schedules a relaunch of the launcher activity. scheduleWatchDog sets an
 * inexact repeating wake-up alarm that starts this service about every ten seconds through a
 * PendingIntent with a fixed request code. cancelWatchDog and isWatchDogScheduled look up that
 * same PendingIntent with FLAG_NO_CREATE. onStartCommand handles each tick: it checks the
 * framework, and on the restart path cancels the alarm before setting a one-shot alarm that
 * relaunches mainEntry.
 */
package com.pelvera.android.framework.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import helpers.LiveUpdateChecker;

import util.BundleUtils;

public final class WatchDogService extends Service {

    /**
     * Throws rather than return null, so every caller can use the result directly.
     */
    public static AlarmManager getAlarmManager() {
        Object obj = xoneApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        if (obj == null) throw new NullPointerException("Cannot obtain alarm manager service");

        return (AlarmManager) obj;
    }

    /**
     * The process id recorded here is the creator's pid at scheduling time. verifyProcessId later
     * compares it with the pid of whichever process handles the tick. PendingIntent matching
     * ignores extras, so the changing pid does not stop lookups from finding the scheduled intent.
     */
    public static Intent createWatchDogIntent(Context context) {
        Intent intent = new Intent(context, WatchDogService.class);
        intent.putExtra("isFrameworkDeadScheduledTask", true);
        intent.putExtra("nOriginalProcessId", Process.myPid());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // Returns true when the main entry is missing or reports that the framework is gone
    public static boolean isFrameworkAlive() {
        mainEntry main = xoneApp.getInstance().getMainEntry();
        if (main == null) return true;
        return main.isRunning();
    }

    /**
     * FLAG_NO_CREATE makes getService return null instead of creating a PendingIntent when none
     * matches request code 12538 and this intent. The query therefore leaves no trace.
     */
    public static boolean isWatchDogScheduled() {
        Context context = xoneApp.getContext();
        return PendingIntent.getService(
                context, 12538,
                createWatchDogIntent(context), Utils.getNotificationFlags(true, PendingIntent.FLAG_NO_CREATE)
        ) != null;
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier restart PendingIntent. The RTC alarm fires 70 ms
     * after now without waking the device, bringing mainEntry forward as a single-top launcher
     * start.
     */
    public static void scheduleFrameworkRestart() {
        Context context = xoneApp.getContext();

        Intent intent = new Intent(context, mainEntry.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, ResIds.restart_request_code,
                intent, Utils.getNotificationFlags(true, PendingIntent.FLAG_CANCEL_CURRENT)
        );

        getAlarmManager().set(AlarmManager.RTC, System.currentTimeMillis() + 70, pendingIntent);
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the PendingIntent with code 12538, so calling this again
     * reschedules the one alarm rather than adding another. The first tick comes about 10 s after
     * now, then about every 10 s, and the alarm wakes the device.
     */
    public static void scheduleWatchDog() {

        Context context = xoneApp.getContext();

        PendingIntent pendingIntent = PendingIntent.getService(
                context, 12538,
                createWatchDogIntent(context), Utils.getNotificationFlags(true, PendingIntent.FLAG_UPDATE_CURRENT)
        );

        getAlarmManager().setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 10_000L,
                10_000L,
                pendingIntent
        );
    }

    /**
     * Returns quietly when nothing is scheduled. Otherwise it cancels both the alarm and the
     * PendingIntent, so isWatchDogScheduled reports false afterwards.
     */
    public static void cancelWatchDog() {
        Context context = xoneApp.getContext();
        Intent intent = createWatchDogIntent(context);
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                12538,
                intent,
                Utils.getNotificationFlags(true, PendingIntent.FLAG_NO_CREATE)
        );

        if (pendingIntent == null) return;

        getAlarmManager().cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static void start() {
        scheduleWatchDog();
    }

    public static void stop() {
        cancelWatchDog();
    }

    /**
     * A pid mismatch is only logged and does not change the result. The result is exactly
     * isFrameworkAlive(), which is true when there is no main entry and otherwise
     * mainEntry.isRunning().
     */
    public final boolean verifyProcessId(Bundle extras) {
        int savedProcessId = extras.getInt("nOriginalProcessId", -1);
        if (savedProcessId != Process.myPid()) {
            Utils.logMessage("AppRuntime", "WatchDog service: Process ID is different from the saved one");
        }
        return isFrameworkAlive();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the watchdog flag, is passed to the default handling
        // without any check.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        Bundle extras = intent.getExtras();
        if (!BundleUtils.getBoolean(extras, "isFrameworkDeadScheduledTask", false)) {
            return super.onStartCommand(intent, flags, startId);
        }

        // A false result from verifyProcessId only logs and leaves the alarm running. A true
        // result leads to the restart path below.
        if (!verifyProcessId(extras)) {
            Utils.logMessage("AppRuntime", "WatchDog service: Framework OK...");
        } else {
            Context context = xoneApp.getContext();
            // While a work profile is locked, the cycle is skipped but the alarm stays in place,
            // so the next tick about 10 s later tries again.
            if (LiveUpdateChecker.isWorkProfile(context) && Utils.isDeviceLocked(context)) {
                Utils.logMessage("AppRuntime", "WatchDog service: Someone has killed the framework, but work profile lock screen is still active. Skipping this cycle.");
            } else {
                Utils.logMessage("AppRuntime", "WatchDog service: Someone has killed the framework, restarting.");
                // The watchdog alarm is cancelled before the relaunch is scheduled, so no further
                // ticks arrive from this schedule.
                cancelWatchDog();
                scheduleFrameworkRestart();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {return null;}
}
