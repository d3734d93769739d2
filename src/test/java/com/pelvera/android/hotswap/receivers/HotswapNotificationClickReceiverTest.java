/*
 * Drives the hotswap setup screen through Robolectric. installDemoApp marks the app debuggable,
 * unpacks the bundled demo app and writes the app.ini that the screen's list needs. waitForList
 * then polls until the background listing reaches the adapter. The first test sends the
 * notification tap and follows the started intent into SetupActivity. The second test pushes a
 * download progress event into an open screen and checks the toast shown by a tap on a row.
 */
package com.pelvera.android.hotswap.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.pelvera.android.hotswap.activities.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import app.files.DownloadProgressEvent;
import app.settings.StringIds;
import app.task.CreateAppFromAssetsTask;

/** A tap on the hotswap server's notification opens the setup screen, which lists the installed apps. */
@RunWith(RobolectricTestRunner.class)
public class HotswapNotificationClickReceiverTest {
    private static Application installDemoApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The debuggable flag is set on the shared application info before the task runs and stays
        // set for the rest of the test.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new CreateAppFromAssetsTask(null).call();
        // A downloaded app carries its app.ini, which the setup screen's list looks for.
        try (FileWriter ini = new FileWriter(new File(app.getApplicationInfo().dataDir, "app_demo/app.ini"))) {
            ini.write("name=demo\ntitle=Demo\n");
        }
        return app;
    }

    /**
     * Makes up to 100 rounds of 50 ms, about 5 seconds. It idles the main looper each round so the
     * posted list is delivered, and returns silently on timeout, leaving the caller's count
     * assertion to fail.
     */
    private static void waitForList(SetupActivity setup) throws Exception {
        // The list is read on a background thread, which posts it to the main thread.
        for (int i = 0; i < 100 && setup.getRecyclerView().getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void serverNotificationOpensTheSetupScreen() throws Exception {
        Application app = installDemoApp();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id 1001 is the same value that the receiver is given in its "id" extra
        // below.
        manager.notify(1001, new Notification.Builder(app, "hotswap").setContentTitle("Hotswap").build());

        new HotswapNotificationClickReceiver().onReceive(app, new Intent().putExtra("id", 1001));

        // The receiver cancels the tapped notification, so none remains under that id.
        assertNull(Shadows.shadowOf(manager).getNotification(1001));
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), opened.getComponent().getClassName());
        // The screen is built from the very intent the receiver started, so any extras it carried
        // reach SetupActivity.
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class, opened).setup();
        waitForList(setup.get());
        // Only the demo app has an app.ini, so exactly one row is listed.
        assertEquals(1, setup.get().getRecyclerView().getAdapter().getItemCount());
        setup.destroy();
    }

    /** While a download runs, a tap on a listed app only says so, as the download listener's progress tells the screen. */
    @Test
    public void tapDuringDownloadOnlyTellsSo() throws Exception {
        Application app = installDemoApp();
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        waitForList(setup.get());
        File dir = new File(app.getApplicationInfo().dataDir, "app_demo");
        // Reports 10 of 100 bytes of the demo app's app.xml, which marks a download for that
        // folder as running; the event is posted, so the looper must idle before the tap.
        setup.get().postToUi(new DownloadProgressEvent(dir, new File(dir, "app.xml"), 10, 100));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the demo app, the only row the list holds.
        setup.get().getRecyclerView().getChildAt(0).performClick();
        assertEquals(app.getString(StringIds.downloadInProgress), ShadowToast.getTextOfLatestToast());
        setup.destroy();
    }
}
