/*
 * Calls AppForegroundService.startWithNotification, takes the service intent it recorded on the
 * application's shadow, and then creates the service from that intent to check its foreground
 * notification. The title and text passed to startWithNotification must appear as the
 * notification's EXTRA_TITLE and EXTRA_TEXT.
 */
package com.pelvera.android.framework.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppForegroundServiceTest {

    @Test
    public void keepsTheAppInTheForegroundBehindItsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        AppForegroundService.startWithNotification(app, "Demo", "Synchronizing");

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // Robolectric records a started service without running it; building it from the recorded
        // intent and calling create runs its start-up here.
        AppForegroundService service = Robolectric.buildService(AppForegroundService.class, started).create().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The extras hold CharSequences, so toString is needed before comparing with a String.
        assertEquals("Demo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Synchronizing", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
