package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.task3.CreateAppFromAssetsTask;

/**
 * The start tracks the location of the apps that ask for it, each behind its licence: the demo app's licence file
 * holds no licence number, so the start reads the app's tracking settings and then tracks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingManagerTest {
    @Test
    public void trackingStartStopsAtTheLicenceCheck() throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        assertNull(new CreateAppFromAssetsTask(null).call());
        File appIni = new File(app.getApplicationInfo().dataDir, "app_demo/app.ini");
        Files.write(appIni.toPath(), "locationtrackingenabled=1\nlocationtrackinginterval=5000\n".getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setStaticField(LocationTrackingManager.class, "instance", null);

        Host host = Host.launch(mainEntry.class, new Intent(Intent.ACTION_MAIN));
        // The start goes on to the login; no work of it outlives the test.
        assertTrue(host.runUntil(h -> MainEntryTest.loginDialog() != null, 20000));

        LocationTrackingManager manager = LocationTrackingManager.getInstance(app);
        assertEquals(5000, manager.minIntervalMs);
        // The licence refused the app: no app is tracked and no location updates are asked for.
        assertNull(manager.trackers);
        assertNull(manager.locationThread);
    }
}
