/*
 * Robolectric tests that load the demo app through DemoApp and check the rows that changes leave
 * in its master_replica_queue table. They cover a create, update and delete through the Clientes
 * collection, a raw statement run through runExecuteSql, and a queued row that survives a reopen
 * of the main connection.
 */
package replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/** Inserts, updates and deletes through a collection of the replicating app queue one operation each for the replicator. */
@RunWith(RobolectricTestRunner.class)
public class ReplicationQueueTest {

    @Test
    public void collectionChangesAreQueuedForReplication() throws Exception {
        XoneApplication app = DemoApp.load(null);
        XoneConnectionData conn = app.GetConnection();
        XoneDataCollection customers = app.GetCollection("Clientes");
        XoneDataObject created = (XoneDataObject) customers.CreateObject();
        created.put("NOMBRE", "Diego Gil");
        assertTrue(created.Save());
        created.put("CIUDAD", "Leon");
        assertTrue(created.Save());
        assertTrue(created.deleteObject());

        // ORDER BY ID reads the rows in the order they were queued.
        Recordset rs = conn.CreateRecordset("SELECT ROWID, OPERID, OPER, SQL FROM master_replica_queue ORDER BY ID");
        String rowId = null;
        // Expected codes in order: 1 for the insert, 3 for the update, 2 for the delete.
        for (int oper : new int[]{1, 3, 2}) {
            assertTrue(rs.next());
            assertEquals(oper, rs.getInt("OPER"));
            // The first row's ROWID becomes the reference. Every row must carry that same ROWID
            // and an OPERID that starts with it followed by a dash.
            if (rowId == null) {
                rowId = rs.getString("ROWID");
            }
            assertEquals(rowId, rs.getString("ROWID"));
            assertTrue(rs.getString("OPERID").startsWith(rowId + "-"));
            assertTrue(rs.getString("SQL"), rs.getString("SQL").contains("gen_clientes"));
        }
        // No fourth row, so each change queued exactly one operation.
        assertFalse(rs.next());
        rs.close();
    }

    @Test
    public void anAppsExecuteSqlIsQueuedForReplication() throws Exception {
        XoneApplication app = DemoApp.load(null);
        app.runExecuteSql(new Object[]{"UPDATE gen_clientes SET CIUDAD='Leon'"});
        // OPER=3 is the code the update row gets in the collection test above.
        Recordset rs = app.GetConnection().CreateRecordset("SELECT SQL FROM master_replica_queue WHERE OPER=3");
        assertTrue(rs.next());
        assertTrue(rs.getString("SQL"), rs.getString("SQL").contains("Leon"));
        rs.close();
    }

    @Test
    public void aQueuedChangeOutlivesTheNextStart() throws Exception {
        XoneApplication app = DemoApp.load(null);
        XoneDataObject created = (XoneDataObject) app.GetCollection("Clientes").CreateObject();
        created.put("NOMBRE", "Diego Gil");
        assertTrue(created.Save());
        // A start opens the main connection again, as Initialize does.
        app.createConnectionData(null);

        // A count of 1 after the connection is opened again shows that the queued row survived the
        // reopen.
        Recordset rs = app.GetConnection().CreateRecordset("SELECT COUNT(*) AS N FROM master_replica_queue");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt("N"));
        rs.close();
    }
}
