/*
 * Calls AppForegroundServiceClickReceiver.onReceive directly with an empty intent and checks the
 * activity it starts: the system screen for this app's notification settings, with the package
 * named in EXTRA_APP_PACKAGE. Calling onReceive directly skips broadcast delivery, so no looper
 * idling is needed.
 */
package com.pelvera.android.framework.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppForegroundServiceClickReceiverTest {

    @Test
    public void clickOnTheForegroundNotificationOpensTheAppsNotificationSettings() {
        Application app = RuntimeEnvironment.getApplication();
        new AppForegroundServiceClickReceiver().onReceive(app, new Intent());

        // Started activities are recorded on the application's shadow, where
        // getNextStartedActivity takes the next one.
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
