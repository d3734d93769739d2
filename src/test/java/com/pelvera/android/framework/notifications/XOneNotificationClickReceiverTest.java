/*
 * Sends an explicit broadcast to XOneNotificationClickReceiver with a notification id and a button
 * id, idles the main looper so it is delivered, and checks the activity it starts. The started
 * intent must target the package's launch activity, set executeOnRecovery, and carry both ids in a
 * bundle under intentBundle.
 */
package com.pelvera.android.framework.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XOneNotificationClickReceiverTest {

    @Test
    public void aClickWhileTheAppIsNotLoadedStartsItWithTheNotification() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, XOneNotificationClickReceiver.class)
                .putExtra("notificationId", 7).putExtra("notificationButtonId", 2));
        // Broadcasts are delivered on the main looper; idling it runs onReceive before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        // Compares with the launch intent's component, so the check follows whichever activity the
        // manifest marks as launcher.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), started.getComponent());
        assertTrue(started.getBooleanExtra("executeOnRecovery", false));
        // The ids come nested in the intentBundle bundle, not as top-level extras.
        Bundle notification = started.getBundleExtra("intentBundle");
        assertEquals(7, notification.getInt("notificationId"));
        assertEquals(2, notification.getInt("notificationButtonId"));
    }
}
