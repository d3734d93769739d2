/*
 * Robolectric tests for the replicator's broadcast receiver and its intent service, run against a
 * local ReplicationServer. setUp starts the server, unpacks the demo app, appends licence, host
 * and port lines pointing at the server, and queues one operation in master_replica_queue;
 * tearDown stops the server. The main test delivers the start command, runs the service by hand,
 * and checks that the refused logon sent nothing, kept the queued row, counted one error and
 * scheduled a retry alarm. The other tests check that boot starts the service and that two apps
 * each keep their own scheduled alarm.
 */
package com.pelvera.replicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.pelvera.android.framework.xoneApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;

import app.license.AppDescriptor;
import app.task.CreateAppFromAssetsTask;
import localservers.ReplicationServer;

/** A replica cycle started by the receiver (at boot, or by another app's command) reaches the replication server, which refuses the licence; nothing is sent or applied. */
@RunWith(RobolectricTestRunner.class)
public class ReplicatorBroadcastReceiverTest {
    private ReplicationServer server;
    private File database;

    @Before
    public void setUp() throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        // Started first because its port is written into license.ini below.
        server = ReplicationServer.start();
        new CreateAppFromAssetsTask(null).call();
        File appDir = new File(app.getApplicationInfo().dataDir, "app_demo");
        // The licence file points the replicator at the local server.
        try (FileWriter ini = new FileWriter(new File(appDir, "license.ini"), true)) {
            // The writer opens in append mode, so these lines follow the unpacked file's text; the
            // leading newline keeps license= from joining its last line.
            ini.write("\nlicense=DEMO\nreplicahosts=127.0.0.1\nreplicaport=" + server.getPort() + "\n");
        }
        database = new File(appDir, "bd/gestion.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // IF NOT EXISTS lets this run whether or not the unpacked database already has the queue
        // table.
        db.execSQL("CREATE TABLE IF NOT EXISTS master_replica_queue (ID INTEGER PRIMARY KEY, OPERID TEXT, TIMESTAMP TEXT, OPER INTEGER, SESSIONID INTEGER, MID INTEGER, SQL TEXT)");
        // One queued operation, OP1; after the refused cycle it must still be in the table.
        db.execSQL("INSERT INTO master_replica_queue (OPERID, OPER, SQL) VALUES (?, ?, ?)", new Object[]{"OP1", 1, "UPDATE gen_clientes SET NOMBRE='X'"});
        db.close();
        AppDescriptor.removeAll(app);
        // The log is cleared so the scan in the test sees only entries from this test.
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void startCommandRunsACycleThatTheLicenceCheckRefuses() {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        // As another app sends it: the receiver's manifest filter takes it.
        app.sendBroadcast(new Intent("com.pelvera.replica.command.start").setPackage(app.getPackageName()));
        // Idling delivers the broadcast to the receiver, which starts the intent service.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(ReplicatorIntentService.class.getName(), started.getComponent().getClassName());
        ReplicatorIntentService service = Robolectric.buildService(ReplicatorIntentService.class, started).create().get();
        // onHandleIntent is called directly, so the whole cycle runs on the test thread before the
        // checks.
        service.onHandleIntent(started);

        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XOneReplicator")) {
            // With |= the flag stays true once any error entry names both the refused logon and
            // the invalid licence.
            refused |= item.type == Log.ERROR && item.msg.contains("Logon refused") && item.msg.contains("[Invalid license]");
        }
        assertTrue(refused);
        assertTrue(server.getReceivedOperations().isEmpty());
        // The refused cycle counts as a failure and the next one is tried 5 s later.
        assertEquals(1, app.getSharedPreferences("com.pelvera.replicator.common.demo", Context.MODE_PRIVATE).getInt("error_repeat", 0));
        ShadowAlarmManager.ScheduledAlarm retry = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertNotNull(retry);
        // The retry time minus now must be 5000 ms, within a tolerance of 1000 ms.
        assertEquals(5000, retry.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor queue = db.rawQuery("SELECT OPERID FROM master_replica_queue WHERE OPERID=?", new String[]{"OP1"})) {
            // Exactly one OP1 row shows that the refused cycle neither removed nor duplicated the
            // queued operation.
            assertEquals(1, queue.getCount());
        } finally {
            db.close();
        }
    }

    @Test
    public void theDevicesBootStartsTheReplicator() {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(ReplicatorIntentService.class.getName(), started.getComponent().getClassName());
        // The source extra names the receiver that started the service.
        assertEquals("ReplicatorBroadcastReceiver", started.getStringExtra("com.pelvera.android.replicator.source"));
    }

    @Test
    public void eachAppKeepsItsNextCycle() {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        ReplicatorIntentService service = Robolectric.buildService(ReplicatorIntentService.class).create().get();
        File dataDir = new File(app.getApplicationInfo().dataDir);
        service.scheduleNextCycle(new AppDescriptor(app, new File(dataDir, "app_demo")), 60000);
        service.scheduleNextCycle(new AppDescriptor(app, new File(dataDir, "app_ventas")), 60000);
        // Two alarms show that scheduling app_ventas did not replace the alarm for app_demo.
        assertEquals(2, Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }
}
