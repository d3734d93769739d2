/*
 * Sends a push intent to XOneFirebaseMessagingService under Robolectric, checks the notification
 * it posts, then follows the intent a tap would fire. With the overlay permission off, the tap
 * targets PushNotificationActivity, which starts the app and finishes. With the permission on, it
 * targets PushNotificationReceiver, which starts the app from a broadcast with
 * FLAG_ACTIVITY_NEW_TASK. Both paths must pass on the push payload without the source and from
 * extras.
 */
package com.pelvera.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

/** A push from the push server shows a notification; tapping it hands the payload to the app. */
@RunWith(RobolectricTestRunner.class)
public class XOneFirebaseMessagingServiceTest {

    /**
     * Shared by both tests: posts a push while the app is marked stopped, checks notification 888,
     * and returns the intent saved in its content PendingIntent.
     */
    private Intent receivePushAndTap() {
        Application app = RuntimeEnvironment.getApplication();
        // The app is stopped and none has run on this device yet, so none is started in the
        // background for the push.
        ((xoneApp) app).releaseAppData("stopped", false);
        new File(app.getFilesDir(), "lastexecuted.ini").delete();
        // The intent carries the messaging action plus the push's extras. source and from are
        // extras that the later launch payload must no longer contain.
        Intent push = new Intent(FirebaseMessagingService.ACTION_RECEIVE)
                .putExtra("source", "push_server")
                .putExtra("from", "sender")
                .putExtra("notification_title", "Stock")
                .putExtra("notification_message", "Low on paper");
        // create followed by startCommand delivers the push. The main looper is then idled so work
        // the service posts runs before the notification is read.
        Robolectric.buildService(XOneFirebaseMessagingService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 888 is the id the service is expected to post under; any other id leaves this null and
        // fails the next assertion.
        Notification shown = shadowOf(manager).getNotification(888);
        assertNotNull(shown);
        assertEquals("Low on paper", shown.extras.getString(Notification.EXTRA_TEXT));
        // The push title is expected as the notification's sub text, not its title.
        assertEquals("Stock", shown.extras.getString(Notification.EXTRA_SUB_TEXT));
        // getSavedIntent exposes the intent inside the PendingIntent without sending it.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    private static void assertLaunchedWithPayload(Intent launch) {
        assertNotNull(launch);
        // The launch must carry executeOnRecovery set to true, and the push data must be in the
        // intentBundle extra.
        assertTrue(launch.getBooleanExtra("executeOnRecovery", false));
        Bundle payload = launch.getBundleExtra("intentBundle");
        assertEquals("Low on paper", payload.getString("notification_message"));
        assertFalse(payload.containsKey("source"));
        assertFalse(payload.containsKey("from"));
    }

    @Test
    public void tapOpensTheTrampolineWhichStartsTheStoppedAppWithThePayload() {
        // The permission is set before the push because the test expects the tap target to be
        // fixed already in the posted notification.
        ShadowSettings.setCanDrawOverlays(false);
        Intent tap = receivePushAndTap();
        assertEquals(PushNotificationActivity.class.getName(), tap.getComponent().getClassName());

        // Only create is run, so the activity is expected to start the launch and call finish from
        // onCreate.
        PushNotificationActivity trampoline = Robolectric.buildActivity(PushNotificationActivity.class, tap).create().get();

        assertLaunchedWithPayload(shadowOf(trampoline).getNextStartedActivity());
        assertTrue(trampoline.isFinishing());
    }

    @Test
    public void withOverlayPermissionTheTapGoesToTheReceiver() {
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent tap = receivePushAndTap();
        assertEquals(PushNotificationReceiver.class.getName(), tap.getComponent().getClassName());

        // Sending the broadcast and idling the looper runs the receiver. The activity it starts is
        // recorded on the application's started-activity queue.
        app.sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertLaunchedWithPayload(launch);
        // The launch starts from a receiver, not from an activity, so FLAG_ACTIVITY_NEW_TASK must
        // be set on it.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
