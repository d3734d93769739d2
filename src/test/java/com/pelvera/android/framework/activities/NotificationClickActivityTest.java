/*
 * Checks that NotificationClickActivity, with no app data loaded, finishes at once and starts
 * mainEntry carrying the notification's data. The test clears xoneApp's static appData by
 * reflection, builds the activity with the id, button id and parameters a notification click
 * carries, and then reads the next started activity from the application's shadow. That intent
 * must target mainEntry, set executeOnRecovery, and hold the three values in a bundle under
 * intentBundle.
 */
package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A tap on a notification that the running app no longer holds relaunches the app with the notification's data. */
@RunWith(RobolectricTestRunner.class)
public class NotificationClickActivityTest {

    @Test
    public void aTapWithNoAppRunningRelaunchesTheLauncherWithTheNotification() {
        // Clearing the static appData is what puts the app in the not-running state this case
        // needs.
        ReflectionHelpers.setStaticField(xoneApp.class, "appData", null);
        xoneApp app = xoneApp.getInstance();
        // as CacheRegistry's click intent carries it
        Intent click = new Intent(app, NotificationClickActivity.class).putExtra("notificationId", 7)
                .putExtra("notificationButtonId", -1).putExtra("notificationParameters", "pedido=42")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start and resume, so all its launch handling
        // is over before the asserts.
        NotificationClickActivity activity = Robolectric.buildActivity(NotificationClickActivity.class, click).setup().get();
        assertTrue(activity.isFinishing());

        // Started activities are recorded on the application's shadow, from which
        // getNextStartedActivity takes the next one.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(mainEntry.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("executeOnRecovery", false));
        // The extras come back nested in a bundle under intentBundle, not as top-level extras of
        // the launch intent.
        Bundle notification = launch.getBundleExtra("intentBundle");
        assertEquals(7, notification.getInt("notificationId"));
        assertEquals(-1, notification.getInt("notificationButtonId"));
        // getSerializable returns the String value as it was stored in the bundle.
        assertEquals("pedido=42", notification.getSerializable("notificationParameters"));
    }
}
