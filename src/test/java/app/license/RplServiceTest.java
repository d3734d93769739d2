/*
 * Covers two steps of replication for a demo app unpacked from assets. The first test appends a
 * licence and the host and port of a local replication server to license.ini, runs one replicate
 * cycle and checks that it fails, that no session id is kept and that master_replica_cmdlog
 * records the logon error. The second adds a conditional mapping row and a clients row to the
 * app's gestion.db, parses an INSERT into a ReplicaOperation and checks that resolveMappings
 * leaves REF as it came in.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

import app.task.CreateAppFromAssetsTask;
import app.license.operation.ReplicaOperation;
import localservers.ReplicationServer;
import replicaruntime.ReplicaContext;

/** The licence server refuses the logon: the cycle fails, no session is kept and the logon error is recorded. */
@RunWith(RobolectricTestRunner.class)
public class RplServiceTest {
    @Test
    public void refusedLicenceEndsTheCycleWithALogonError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Stopped in finally even when the cycle throws.
        ReplicationServer server = ReplicationServer.start();
        try {
            new CreateAppFromAssetsTask(null).call();
            File appDir = new File(app.getApplicationInfo().dataDir, "app_demo");
            // Append mode keeps the ini from assets; the leading newline separates the added keys
            // from its last line.
            try (FileWriter ini = new FileWriter(new File(appDir, "license.ini"), true)) {
                ini.write("\nlicense=DEMO\nreplicahosts=127.0.0.1\nreplicaport=" + server.getPort() + "\n");
            }

            AppDescriptor descriptor = AppDescriptor.createAndRegister(app, appDir);
            assertFalse(RplService.getInstance(descriptor).replicate(new ReplicaContext(app), "Launcher"));
            assertFalse(descriptor.hasSessionId());
            // The cycle's outcome is read back from master_replica_cmdlog for APPNAME demo.
            try (Cursor log = DatabaseFilesHelper.executeSqlWithMemoryCursor(app,
                    "SELECT HASERROR, LASTERROR FROM master_replica_cmdlog WHERE APPNAME='demo'")) {
                assertTrue(log.moveToFirst());
                assertEquals(1, log.getInt(0));
                assertEquals("logon error", log.getString(1));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void incomingValueOfAConditionalMappingStaysAsReceived() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new CreateAppFromAssetsTask(null).call();
        File appDir = new File(app.getApplicationInfo().dataDir, "app_demo");
        try (FileWriter ini = new FileWriter(new File(appDir, "license.ini"), true)) {
            // No replicaport is written, since this test never contacts a server.
            ini.write("\nlicense=DEMO\nreplicahosts=127.0.0.1\n");
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(appDir, "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("CREATE TABLE master_replica_maps (TBL TEXT, FLD TEXT, MAPTBL TEXT, MAPFLD TEXT, CNDFLD TEXT, CND TEXT, CNDTBL TEXT, CNDMAPFLD TEXT)");
        // One mapping for orders.REF with condition KIND='P'; the doubled quotes are SQL escapes
        // for the single quotes stored in the condition.
        db.execSQL("INSERT INTO master_replica_maps VALUES ('orders','REF','clients','ID','KIND','KIND=''P''','products','CODE')");
        db.execSQL("CREATE TABLE clients (ROWID TEXT, ID TEXT)");
        // Clients has a row p1 with ID 7, yet REF must still end up as 'x' and not as a value from
        // that row.
        db.execSQL("INSERT INTO clients VALUES ('p1','7')");
        // Closed before the service opens the same database file.
        db.close();

        RplService service = RplService.getInstance(AppDescriptor.createAndRegister(app, appDir));
        ReplicaOperation operation = new ReplicaOperation("ROWID");
        operation.parse("INSERT INTO orders (ROWID,KIND,REF) VALUES ('r1','P','x')");
        // The incoming value REF=p1 is passed in; the call must succeed and REF keeps the quoted
        // 'x' from the parsed statement.
        assertTrue(service.resolveMappings(operation, Collections.singletonMap("REF", "p1"), "1", 0));
        assertEquals("'x'", operation.getValue("REF"));
    }
}
