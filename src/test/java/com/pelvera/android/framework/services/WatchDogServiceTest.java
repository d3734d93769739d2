/*
 * Schedules the watchdog, then builds WatchDogService from its own alarm intent and runs one start
 * command while no launcher is alive. Afterwards the AlarmManager shadow must hold exactly one
 * alarm, and that alarm's PendingIntent must carry an intent that targets mainEntry.
 */
package com.pelvera.android.framework.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.framework.mainEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WatchDogServiceTest {

    @Test
    public void restartsTheLauncherWhenTheFrameworkIsGone() {
        Application app = RuntimeEnvironment.getApplication();
        // start() schedules the alarm that isWatchDogScheduled then reports.
        WatchDogService.start();
        assertTrue(WatchDogService.isWatchDogScheduled());

        // The alarm fires: no launcher is alive.
        Robolectric.buildService(WatchDogService.class, WatchDogService.createWatchDogIntent(app)).create().startCommand(0, 1);

        // Its own alarm is cancelled, and the launcher's restart is the one alarm left.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A count of 2 would mean the watchdog's own alarm was left scheduled beside the restart.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getScheduledAlarms().get(0);
        // The PendingIntent's shadow keeps the intent it was made from, which names the component
        // to restart.
        Intent launch = shadowOf(restart.operation).getSavedIntent();
        assertEquals(mainEntry.class.getName(), launch.getComponent().getClassName());
    }
}
