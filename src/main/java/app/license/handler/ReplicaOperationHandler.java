/*
 * Keeps one queue handler per database name, each owning an SQLite file whose iqueue table stores
 * received operations tagged with their application name. process appends a batch's records in
 * read order, getOperations reads them back as OperationQueueItem objects by ascending ID, and
 * deleteOperation or clearAll remove them. All instance methods synchronize on the handler, so
 * queueing, reading and deleting on one handler do not interleave.
 */
package app.license.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.license.ReplicaLog;
import app.license.RplService;
import app.table.MapCodec;
import app.table.Record;
import app.table.RecordTable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import operationqueue.OperationQueueItem;

/**
 * The input queue of one replicated database: operations received from the server wait in it
 * (rplqueue_&lt;database&gt;.db, table iqueue) until the batch thread has applied them.
 */
public final class ReplicaOperationHandler {
    /**
     * Guarded by the class lock of getInstance; entries are never removed, so each handler and its
     * open database live as long as the process.
     */
    private static final Map<String, ReplicaOperationHandler> instances = new HashMap<String, ReplicaOperationHandler>();

    public final SQLiteDatabase database;

    public ReplicaOperationHandler(Context context, String name) {
        // Only the last path segment of name is kept, so "/data/x/sales.db" gives the file
        // rplqueue_sales.db in the app's database directory.
        final File file = context.getDatabasePath("rplqueue_" + new File(name).getName());
        final File parent = file.getParentFile();
        // openOrCreateDatabase needs the directory to exist, so it is created first.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS iqueue (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, APPNAME TEXT, OPERID TEXT, SQL TEXT, MAP BLOB, DEVICE INTEGER, LINEID INTEGER, RECORDID INTEGER)");
    }

    public static synchronized ReplicaOperationHandler getInstance(Context context, String name) {
        ReplicaOperationHandler handler = instances.get(name);
        if (handler == null) {
            // The application context is stored instead of the caller's, so a cached handler keeps
            // no activity alive.
            handler = new ReplicaOperationHandler(context.getApplicationContext(), name);
            instances.put(name, handler);
        }
        return handler;
    }

    /** Queues every operation of the batch for the application; returns how many. */
    public synchronized int process(RplService service, RecordTable batch, String appName, int logLevel) {
        int count = 0;
        Record record;
        // Reads until the batch returns null; an empty batch queues nothing and returns 0.
        while ((record = batch.readNextRecord()) != null) {
            final ContentValues values = new ContentValues();
            values.put("APPNAME", appName);
            values.put("OPERID", record.getOperationText());
            values.put("SQL", record.getValue());
            values.put("MAP", MapCodec.toBytes(record.getProperties()));
            // DEVICE holds 1 when the record is an end record, 0 otherwise; getOperations turns it
            // back into a boolean.
            values.put("DEVICE", record.isEnd() ? 1 : 0);
            values.put("LINEID", record.getEndValue());
            values.put("RECORDID", record.getRowId());
            // Each insert stands alone: if one throws, the rows inserted before it stay queued.
            database.insertOrThrow("iqueue", null, values);
            if (logLevel > 0) {
                ReplicaLog.logDebug(" *** RPL IN: queued operation " + record.getOperationText());
            }
            count++;
        }
        return count;
    }

    /** The queued operations of the application, oldest first. */
    public synchronized List<OperationQueueItem> getOperations(String appName) {
        final List<OperationQueueItem> items = new ArrayList<OperationQueueItem>();
        // ID is AUTOINCREMENT, so ordering by it returns operations in the order process inserted
        // them.
        final Cursor cursor = database.rawQuery("SELECT ID, OPERID, SQL, MAP, DEVICE, LINEID, RECORDID FROM iqueue WHERE APPNAME=? ORDER BY ID", new String[]{appName});
        try {
            while (cursor.moveToNext()) {
                // A null MAP column becomes an empty map rather than null.
                final byte[] map = cursor.getBlob(3);
                items.add(new OperationQueueItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        map == null ? new HashMap<String, String>() : MapCodec.parseMap(map),
                        cursor.getInt(4) != 0, cursor.getInt(5), cursor.getInt(6)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * id is the ID column value as text; an unknown id deletes nothing.
     */
    public synchronized void deleteOperation(String id) {
        database.delete("iqueue", "ID=?", new String[]{id});
    }

    public synchronized void clearAll() {
        // Removes the rows of every application, not only one.
        database.delete("iqueue", null, null);
    }
}
