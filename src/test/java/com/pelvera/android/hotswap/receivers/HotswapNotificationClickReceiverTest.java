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

import java.io.File;
import java.io.FileWriter;

import app.task3.CreateAppFromAssetsTask;

/** A tap on the hotswap server's notification opens the setup screen, which lists the installed apps. */
@RunWith(RobolectricTestRunner.class)
public class HotswapNotificationClickReceiverTest {
    @Test
    public void serverNotificationOpensTheSetupScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new CreateAppFromAssetsTask(null).call();
        // A downloaded app carries its app.ini, which the setup screen's list looks for.
        try (FileWriter ini = new FileWriter(new File(app.getApplicationInfo().dataDir, "app_demo/app.ini"))) {
            ini.write("name=demo\ntitle=Demo\n");
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1001, new Notification.Builder(app, "hotswap").setContentTitle("Hotswap").build());

        new HotswapNotificationClickReceiver().onReceive(app, new Intent().putExtra("id", 1001));

        assertNull(Shadows.shadowOf(manager).getNotification(1001));
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class, opened).setup();
        // The list is read on a background thread, which posts it to the main thread.
        for (int i = 0; i < 100 && setup.get().getRecyclerView().getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, setup.get().getRecyclerView().getAdapter().getItemCount());
        setup.destroy();
    }
}
