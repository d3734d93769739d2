/*
 * Follows a replicator push through the Firebase messaging service. The demo app is installed from
 * assets, its license.ini gains a database line for DB42, and its app.ini is rewritten with a
 * title. Then a message with source replicator_server and database_id DB42 is delivered to the
 * service. The test expects notification 888 with the app's title as sub text, and a started
 * ReplicatorIntentService whose source extra is Push.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvera.android.push.XOneFirebaseMessagingService;
import com.pelvera.replicator.ReplicatorIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileWriter;

import app.task.CreateAppFromAssetsTask;

/** A push from the replication server for an installed app's database notifies the user and starts the replicator. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkPushServiceTest {
    @Test
    public void replicatorPushForAnInstalledAppStartsTheReplicator() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new CreateAppFromAssetsTask(null).call();
        File appDir = new File(app.getApplicationInfo().dataDir, "app_demo");
        // Opened in append mode, so the demo license keeps its lines and gains database=DB42, the
        // id the push names.
        try (FileWriter ini = new FileWriter(new File(appDir, "license.ini"), true)) {
            ini.write("\ndatabase=DB42\n");
        }
        // Overwritten rather than appended, so Demo is the title the notification's sub text must
        // show.
        try (FileWriter ini = new FileWriter(new File(appDir, "app.ini"))) {
            ini.write("title=Demo\n");
        }

        Bundle data = new Bundle();
        data.putString("source", "replicator_server");
        data.putString("database_id", "DB42");
        data.putString("message", "New orders");
        Robolectric.setupService(XOneFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        Notification shown = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(888);
        assertNotNull(shown);
        assertEquals("Demo", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReplicatorIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("Push", started.getStringExtra("com.pelvera.android.replicator.source"));
    }
}
