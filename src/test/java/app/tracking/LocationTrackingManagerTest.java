package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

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
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import app.dbcipher.DatabaseHelper;

import app.task.CreateAppFromAssetsTask;

/**
 * The start tracks the location of the apps that ask for it, each behind its licence: the demo app's licence file
 * holds no licence number, so the start reads the app's tracking settings and then tracks nothing. Behind that check
 * a tracked fix is queued for replication.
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

    /**
     * Behind the licence check, which the demo app doesn't pass: a target as its constructor leaves it once the
     * licence is read, without reading one. A fix that the listener hands on is queued for replication.
     */
    @Test
    public void aTrackedFixIsQueuedForReplication() throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        assertNull(new CreateAppFromAssetsTask(null).call());
        File db = new File(app.getApplicationInfo().dataDir, "app_demo/bd/gestion.db");
        LicenseInfo license = allocate(LicenseInfo.class);
        ReflectionHelpers.setField(license, "mid", 42);
        ReflectionHelpers.setField(license, "operIdLength", 100);
        TrackingTarget target = allocate(TrackingTarget.class);
        ReflectionHelpers.setField(DatabaseHelper.class, target, "file", db);
        ReflectionHelpers.setField(DatabaseHelper.class, target, "version", 1);
        ReflectionHelpers.setField(target, "license", license);
        ReflectionHelpers.setField(target, "trackingTable", "tracking");
        ReflectionHelpers.setField(target, "minimumAccuracy", -1f);
        ReflectionHelpers.setField(target, "replicate", true);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-3.25);
        LocationTrackingListener.dispatchLocation(Collections.singletonList(target), fix);
        target.close();

        SQLiteDatabase queue = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor row = queue.rawQuery("SELECT TBL, MID, SQL FROM master_replica_queue", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("tracking", row.getString(0));
            assertEquals(42, row.getInt(1));
            assertTrue(row.getString(2), row.getString(2).startsWith("INSERT INTO tracking(") && row.getString(2).contains(",40.5,-3.25,"));
        } finally {
            queue.close();
        }
    }

    private static <T> T allocate(Class<T> type) throws Exception {
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        return type.cast(((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(type));
    }
}
