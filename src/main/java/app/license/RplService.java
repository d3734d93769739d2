/*
 * Runs one application's two-way replication between a local SQLite database and a server, with
 * one shared RplService per application name. replicate drives each cycle: it sends device
 * inventory, drains master_replica_queue to the server in batches through sendMultipleRecords,
 * then receives server operations. Received operations arrive either in blocks handed to
 * ReplicaOperationHandler and a BatchSyncThread, or one at a time through receiveSingle and
 * executeIncoming. References between tables travel as ROWIDs: buildMappings turns outgoing values
 * into ROWIDs, and resolveMappings turns incoming ROWIDs back, asking the server for history when
 * a referenced row is missing locally. The session ID bytes, historyStatus, suspended and
 * batchRunning are state shared across these methods, and getInstance runs initialize before
 * handing an instance out.
 */
package app.license;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Pair;

import app.license.command.ReplicaCommand;
import connections.ConnectionFactory;
import app.license.error.ReplicatorException;
import data.ReplicaFileType;
import app.license.handler.ReplicaOperationHandler;
import app.license.mapping.FieldMapping;
import app.license.mapping.MappingSource;
import app.license.mapping.TableMapping;
import app.license.operation.ReplicaOperation;
import app.table.LittleEndianInputStream;
import app.table.Record;
import app.table.RecordHeader;
import app.table.RecordTable;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.Recordset;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import errors.ExceptionWrapper;

import utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RplService {
    /**
     * Descriptor this service replicates for; it supplies the session ID bytes, hosts, log level,
     * feature flags and the transferData call that every server command here goes through.
     */
    public final AppDescriptor session;
    public final Context context;

    /**
     * Set true at the top of each replicate attempt and back to false only when replicate
     * finishes; isRunning reports it.
     */
    public boolean running;
    /**
     * Cleared before each received operation and after a history request; setLastError stores the
     * failed SQL here and the message in lastErrorDetail.
     */
    public String lastError = "";
    public String lastErrorDetail = "";
    /**
     * "sqlite:" followed by the session connection string, set in initialize; every method that
     * opens a connection passes it to ConnectionFactory.
     */
    public String databaseUrl = "";
    /**
     * Stored by replicate; addBatteryInfo reads it, so sendInventory relies on replicate having
     * set it first.
     */
    public MappingSource mappingSource;

    /**
     * While true, waitIfSuspended blocks in 200 ms steps; resolveMappings holds it true for the
     * span of a history request.
     */
    public volatile boolean suspended;
    /**
     * Returned by waitIfSuspended after any suspension; receiveCycle clears it, and a true value
     * ends receiveBlock's loop.
     */
    public volatile boolean stopped;
    /**
     * Lifetime totals read by loadCounters; saveCounters writes these plus the session counts
     * without changing these fields, so saving several times in one run does not count twice.
     */
    public int txTotal;
    public int rxTotal;
    /**
     * 0 means the receive is healthy, -1 a failure that makes receiveCycle clear the input queue,
     * -2 a history request that makes receiveCycle repeat; volatile so a write on one thread is
     * seen by the others.
     */
    public volatile int historyStatus;
    /**
     * Set by startBatchProcessing; receiveCycle and receiveBlock sleep in 100 ms steps until it
     * turns false.
     */
    public volatile boolean batchRunning;
    /**
     * These four are reset to -1 or empty at the start of each receiveCycle and sent as lid,
     * ldmid, ldoid and loid in the confirmation when historyStatus is -2.
     */
    public int lastRid;
    public int lastDmid;
    public String lastDoid;
    public String lastLoid;
    /**
     * Operations sent and applied during the current replicate call; replicate resets them,
     * sendMultipleRecords and executeIncoming raise them.
     */
    public int sentCount;
    public int receivedCount;
    /**
     * Set by executeIncoming when an update targets a ROWID missing locally; receiveSingle then
     * requests that row's history instead of failing, and requestHistoric clears it.
     */
    public boolean pendingHistory;
    /**
     * Key column name given to each outgoing Record; sendMultipleRecords sets it to "ROWID" before
     * reading the queue.
     */
    public String rowIdColumn;
    /**
     * Built by openDatabase; resolveMappings and buildMappings look up per-table field mappings in
     * it.
     */
    public TableMappingCache tableMappings;
    /**
     * Lower-case names of tables changed by received operations, each listed once; replicate
     * clears it at its start and broadcasts it at its end.
     */
    public final ArrayList<String> notifiedTables = new ArrayList<String>();

    /**
     * True when master_replica_fields lists at least one field; gates file queuing for sent and
     * received operations.
     */
    public boolean replicated;

    /** Instances by application name. */
    public static final Map instances =
            new ConcurrentHashMap<String, Pair<AppDescriptor, RplService>>();
    /**
     * Host list from the session, refreshed on each attempt; a null list ends replicate with an
     * error.
     */
    public String[] serverKeys;
    /**
     * Copied from session.isSupportBatch in initialize; receiveOperations uses it to choose block
     * receiving over single-operation receiving.
     */
    public boolean batchModeEnabled = true;
    /**
     * Lower-case "table.field" names read from master_replica_fields, for example "orders.photo";
     * a column whose name matches holds a file name that queueFiles queues.
     */
    public final List<String> replicatedFields = new ArrayList();

    /**
     * Only stores references; the mappings and field list stay empty until initialize runs.
     */
    public RplService(AppDescriptor session) {
        this.session = session;
        this.context = session.getContext();
    }

    /** Create instance. */
    public static synchronized RplService getInstance(AppDescriptor session) throws FileNotFoundException {
        // Instances are keyed by application name, and the whole method is synchronized on the
        // class, so two threads cannot build two services for the same name.
        String key = session.getAppName();
        Pair<AppDescriptor, RplService> pair =
                (Pair<AppDescriptor, RplService>) instances.get(key);

        if (pair == null) {
            RplService rpl = new RplService(session);
            // initialize runs before the put, so when it throws, nothing is stored and the next
            // call tries again.
            rpl.initialize();
            instances.put(key, new Pair<AppDescriptor, RplService>(session, rpl));
            return rpl;
        }

        // Reuse needs the very same descriptor object (reference comparison); a different
        // descriptor with the same name drops the old entry, and the recursive call then takes the
        // pair == null branch and builds a fresh service.
        if (session == pair.first) {
            return pair.second;
        } else {
            instances.remove(key);
            return getInstance(session);
        }
    }

    /** Get timestamp for send in format: "MM/dd/yyyy HH:mm:ss" */
    public static String quotedDate() {
        // Month first, 24-hour clock and US locale so digits and separators do not depend on the
        // device locale; the result is wrapped in double quotes for use as the INVENTARYDATE
        // value.
        SimpleDateFormat timeFmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        Date d = new Date();
        return "\"" + timeFmt.format(d) + "\"";
    }

    /** Return current time. */
    public static String nowTimestamp() {
        // Day first, unlike quotedDate; this is the "ts" field put on most commands sent from this
        // class.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
    }

    /** Set parameters in command and send it to server. */
    public static ReplicaCommand sendCommand(ReplicaCommand cmd, AppDescriptor session) {
        // Any exception while encoding or transferring is printed and turns into a null result, so
        // callers treat null as no reply.
        ReplicaCommand result = null;
        try {
            cmd.setField("ts", nowTimestamp());
            cmd.setSession(session.getSessionId());
            result = session.transferData(cmd.encode(session));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** LOG. */
    public static void log(CharSequence text) {
        Utils.logInfo("DataReplicator", text);
    }

    /** Close a database connection. */
    public static void closeStatement(DbConnection con) {
        // Null is ignored and close failures are only logged, so this can run in finally blocks
        // without hiding the original exception.
        if (con == null)
            return;
        try {
            con.close();
        } catch (Exception e) {
            ReplicaLog.logThrowable(e);
        }
    }

    /** Close a recordset. */
    public static void closeResult(Recordset record) {
        if (record == null)
            return;
        try {
            record.close();
        } catch (Exception e) {
            ReplicaLog.logThrowable(e);
        }
    }

    /** Generate random HEX string. */
    public static String randomHex(int size) {
        // Each UUID yields 32 hex digits once its dashes are removed; for size 50 a second UUID is
        // appended, giving 64 digits cut to the first 50 and upper-cased. Size 0 gives an empty
        // string, and a negative size makes substring throw.
        StringBuilder command = new StringBuilder();
        {
            UUID result = UUID.randomUUID();
            String text = result.toString();
            text = text.replaceAll("-","");
            command.append(text);
        }

        while (command.length() < size) {
            UUID result = UUID.randomUUID();
            String text = result.toString().replace("-", "");
            command.append(text);
        }
        final String text = command.substring(0, size).toUpperCase(Locale.US);
        return text;
    }

    /** Agregar el parametro "framework version" al mensaje de inventario. **/
    public final String frameworkVersion() {
        // Builds a double-quoted text holding the framework name followed by its version, used as
        // the inventory FRAMEWORKVERSION value.
        StringBuilder appName = new StringBuilder();
        appName.append('"');
        ReplicaDbUtils.appendFrameworkName(context, appName);
        ReplicaDbUtils.appendFrameworkVersion(context, appName);
        appName.append('"');
        return appName.toString();
    }

    /** Read counters.*/
    public void loadCounters(Context context, String iqueueName) {
        try {
            // The preference file name ends in the queue name, the same name saveCounters writes
            // to; missing keys read as 0, and on an exception the previous totals stay.
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "com.pelvera.replicator.shared." + iqueueName, Context.MODE_PRIVATE);
            txTotal = sharedPref.getInt("tx", 0);
            rxTotal = sharedPref.getInt("rx", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Load the table mappings from the database. */
    public final boolean openDatabase() {
        // Returns false when no connection opens or building the cache throws; the connection is
        // closed in finally either way.
        SqliteConnection con = ConnectionFactory.openConnection(context, databaseUrl);
        if (con == null)
            return false;

        try {
            tableMappings = new TableMappingCache(con);
        } catch (Exception e) {
            ReplicaLog.logThrowable(e);
            return false;
        } finally {
            closeStatement(con);
        }

        return true;
    }

    /** Clear the session key */
    public void clearSessionKey() {
        // Zeroes the bytes of the array the session returns; hasSessionKey counts an array with no
        // non-zero byte as no session, so isLoggedOn turns false afterwards.
        byte[] key = session.getSessionId();
        try {
            Arrays.fill(key, (byte) 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initial checks.
     * @throws FileNotFoundException
     */
    public final void initialize() throws FileNotFoundException {

        // fill env variables.
        databaseUrl = "sqlite:" + session.getConnString();
        // The file check uses the raw connection string without the "sqlite:" prefix, so a missing
        // database fails with FileNotFoundException before any connection is opened.
        String name = session.getConnString();
        final File dbFile = new File(name);
        if(!dbFile.exists()) throw new FileNotFoundException(" *** RPL: database not found ");
        if (session.getLogLevel() > 0)
            ReplicaLog.logDebug(" *** RPL: Initializing RL. ***");

        // Table mappings must load before anything else; a failure becomes a ReplicatorException.
        boolean rv = openDatabase();
        if (!rv)
            throw new ReplicatorException(" *** RPL: Cannot initialize RL. ***");

        if (session.getLogLevel() > 0)
            ReplicaLog.logDebug(" *** RPL: RL initialization done. ***");

        // A second connection is opened just to read the list of fields that hold file names.
        SqliteConnection con = ConnectionFactory.openConnection(context, databaseUrl);
        if (con == null) {
            StringBuilder msg = new StringBuilder("*** RPL: Error initializing database. ***");

            if (!TextUtils.isEmpty(databaseUrl)) {
                msg.append("\nCannot initialize connection to database ");
                msg.append(databaseUrl);
            } else
                msg.append("\nEmpty database parameter");
            throw new ReplicatorException(msg.toString());
        }

        batchModeEnabled = session.isSupportBatch();

        Recordset recordset = null;
        try {
            recordset =
                    con.executeQuery("SELECT * FROM master_replica_fields");
            // Cleared first so a repeated call does not keep stale names; rows "Orders","Photo"
            // and "orders","PHOTO" both become "orders.photo" and are stored once.
            replicatedFields.clear();

            while (recordset.next()) {
                final String tbl = ReplicaDbUtils.getString(recordset, "TBL").toLowerCase();
                final String fld = ReplicaDbUtils.getString(recordset, "FLD").toLowerCase();
                final String fullname = tbl + "." + fld;
                if (!replicatedFields.contains(fullname)) {
                    replicatedFields.add(fullname);
                }
            }

            replicated = !replicatedFields.isEmpty();

        } finally {
            // The recordset is closed before its connection; the finally also runs when the query
            // throws, and that exception then reaches getInstance.
            closeResult(recordset);
            closeStatement(con);
        }

    }

    /** Comprobar que existe una sesion activa.*/
    public final boolean isLoggedOn() {
        return hasSessionKey();
    }

    /** Check if instance is running. */
    public boolean isRunning() {
        return running;
    }

    /**
     * Return true if current cycle is just session provisioning.
     *
     */
    public final boolean isSecureProvisioning(String replicatorSource) {
        // Only the exact text "replicator-source-secure-provisioning" counts; null or empty
        // returns false.
        if (TextUtils.isEmpty(replicatorSource))
            return false;
        return replicatorSource.compareTo("replicator-source-secure-provisioning") == 0;
    }

    /** Check if session ID key is available. */
    public boolean hasSessionKey() {
        // Returns true at the first non-zero byte; an empty array returns false.
        byte[] key = session.getSessionId();
        for (byte b : key)
            if (b != 0)
                return true;
        return false;
    }

    /** Close session. */
    public final void logoff() {
        // The key is cleared before session.reset, and failures are printed without stopping the
        // logoff.
        try {
            clearSessionKey();
            session.reset();
            ReplicaLog.logError(" *** RPL Oper: Logoff *** ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Apply incoming operation to local database.
     * @param oper Source operation.
     * @param operSrvId Operation ID on server.
     * @param mapData Mapping data.
     *
     * @return true if success, false otherwise.
     */
    public boolean applyOperation(ReplicaOperation oper, String operSrvId,
                                  Map mapData, int loop) {
        // Delegates straight to executeIncoming, only reordering the arguments.
        return executeIncoming(oper, mapData, operSrvId, loop);
    }

    /** Clear input queue. */
    public final void clearQueue() {
        // Discards everything held by the handler for this database; receiveCycle calls it after a
        // cycle ends with historyStatus -1.
        ReplicaOperationHandler.getInstance(context, session.getDatabaseName()).clearAll();
    }

    /** Requests history for record rid at table tbl limit to oid. Returns the server result code. */
    public int requestHistoric(String rid, String tbl, String oid, int level) {
        // Sends command 12 with row, table, server operation ID and level as "dmidpr", and returns
        // the server result code, where 0 is success. 182 stands for no reply or an exception, and
        // an exception also clears the session key. resolveMappings passes loop + 1 and
        // receiveSingle passes 1.
        int rv = 0;

        try {
            if (session.getLogLevel() > 0)
                ReplicaLog.logDebug(" *** RPL IN: requesting historic od record: "
                        + rid + " Tbl: " + tbl);

            if (session.getLogLevel() > 4)
                ReplicaLog.logDebug(" *** RPL IN: Current SID: " + ReplicaDbUtils.toHex(session.getSessionId()) + " appname: " + session.getAppName());

            ReplicaCommand cmd = new ReplicaCommand();
            cmd.setCommand(12);
            cmd.setField("rid", rid);
            cmd.setField("tbl", tbl);
            cmd.setField("oid", oid);
            cmd.setField("dmidpr", String.valueOf(level));
            cmd.setField("ts", nowTimestamp());
            cmd.setSession(session.getSessionId());
            byte[] data = cmd.encode(session);

            ReplicaCommand retCmd = session.transferData(data);

            // Cleared once the transfer returns, whether or not a reply came, so receiveSingle
            // does not request the same history again.
            pendingHistory = false;

            if (retCmd == null)
                return 182;

            if (retCmd.getResultCode() != 0)
                ReplicaLog.logDebug(retCmd.getMessage());
            rv = retCmd.getResultCode();

        } catch (Exception e) {
            e.printStackTrace();
            clearSessionKey();
            rv = 182;
        }
        return rv;
    }

    /**
     * Resolve the map and return true to continue normal operation.
     *
     */
    public final boolean resolveMappings(ReplicaOperation operation,
                                         Map mapData, String operSrvId, int loop) {
        // Incoming counterpart of buildMappings: each mapData value is a ROWID in the referenced
        // table, or a marker, and each field is rewritten into the value stored in that referenced
        // row.
        int opid = operation.getOperationType();

        // only inserts (1) and updates (3) are mapped
        if (opid != 1 && opid != 3)
            return true;

        // A table without a mapping has nothing to resolve, so the operation proceeds unchanged.
        TableMapping map =
                tableMappings.getMapping(operation.getTableName());
        if (map == null)
            return true;
        // One connection serves every field and is closed on each return path.
        SqliteConnection con = ConnectionFactory.openConnection(context, databaseUrl);
        Recordset rs = null;
        try {
            for (Object body : mapData.entrySet()) {
                Map.Entry pairs = (Map.Entry) body;
                String field = (String) pairs.getKey();
                // A null value means an entry without a ROWID; the NullPointerException is caught
                // below and reported as "SQL Error.".
                String mapId = (String) mapData.get(field);
                if (mapId == null)
                    throw new NullPointerException("RplService.resolveMappings(): Error, cannot obtain ROWID");
                // "##DELETED##" means the referenced row was gone on the sending side, so the
                // field becomes NULL; "##NOMAP##" means no ROWID was found there, so the value
                // stays.
                if (mapId.equals("##DELETED##")) {
                    operation.setValue(field, "NULL");
                    continue;
                }
                if (mapId.equals("##NOMAP##"))
                    continue;

                String select = null;
                if (map.hasField(field)) {
                    String fieldName = map.getColumn(field);
                    if (!StringUtils.isBlank(fieldName)) {

                        // Builds a condition text "column=value", taking the value from the
                        // operation or, for an update lacking it, from the current local row, with
                        // "NULL" when blank or missing. For example column TYPE with value 2 gives
                        // "TYPE=2", and getRemoteTable(field, "TYPE=2") decides whether a
                        // conditional mapping applies.
                        StringBuilder sql = new StringBuilder(fieldName).append("=");
                        if (opid == 1) {
                            if (operation.hasValue(field))
                                sql.append(operation.getValue(map.getColumn(field)));
                            else
                                sql.append("NULL");
                        } else {
                            if (operation.hasValue(field))
                                sql.append(operation.getValue(field));
                            else {
                                // rs is closed right after reading, so the later lookups on this
                                // connection reuse the variable.
                                rs = con.executeQuery(String.format("SELECT %s AS __CND__ FROM %s WHERE ROWID='%s'",
                                        map.getColumn(field), operation.getTableName(),
                                        mapId));
                                if (rs.next()) {
                                    String text = ReplicaDbUtils.getString(rs, "__CND__");
                                    if (StringUtils.isBlank(text))
                                        sql.append("NULL");
                                    else
                                        sql.append(text);
                                } else
                                    sql.append("NULL");
                                rs.close();
                            }
                        }

                        if (!StringUtils.isBlank(map.getRemoteTable(field, sql.toString())))
                            select = String.format("SELECT %s AS ID FROM %s WHERE ROWID='%s'",
                                    map.getSelectColumn(field, sql.toString()),
                                    map.getRemoteTable(field, sql.toString()), mapId);
                    }
                }

                // a conditional mapping leaves the received value as it is
                if (!StringUtils.isBlank(select))
                    continue;

                // An unconditional mapping needs a remote table; without one the error is logged
                // and reported, and the whole operation is refused.
                if (StringUtils.isBlank(map.getRemoteTable(field))) {
                    ReplicaLog.logError(String.format("MAPERR: No hay mapeo para el campo %s en el cliente.", field));
                    sendError("Mapping Error for field " + field, "");
                    closeStatement(con);
                    return false;
                }

                // Example: field CLIENT_ID with mapId "17", remote table CLIENTS and a blank
                // remote column gives "SELECT ID AS ID FROM CLIENTS WHERE ROWID='17'"; a row with
                // ID 42 sets CLIENT_ID to StringUtils.sanitize of "42" and the loop moves on.
                String fieldName = map.getRemoteColumn(field);
                if (StringUtils.isBlank(fieldName))
                    fieldName = "ID";
                String sql = String.format("SELECT %s AS ID FROM %s WHERE ROWID='%s'", fieldName,
                        map.getRemoteTable(field),
                        mapId);
                rs = con.executeQuery(sql);
                if (rs.next()) {
                    String remoteColumn = map.getRemoteColumn(field);
                    if (StringUtils.isBlank(remoteColumn))
                        remoteColumn = "ID";
                    operation.setValue(field, StringUtils.sanitize(
                            ReplicaDbUtils.getStringValue(rs, remoteColumn)));
                    closeResult(rs);
                    continue;
                }

                // The referenced row is missing locally, so history is requested; suspended holds
                // callers of waitIfSuspended meanwhile, and historyStatus -1 stands unless a
                // result below changes it.
                ReplicaLog.logError(" *** RPL IN: Need history. ***");

                suspended = true;
                historyStatus = -1;

                int hret = requestHistoric(mapId, map.getRemoteTable(field), operSrvId,
                        loop + 1);
                // Codes other than 0 and 219 are failures; 233 also clears the session key.
                if (hret != 0 && hret != 219) {
                    if (hret == 233)
                        clearSessionKey();

                    suspended = false;
                    ReplicaLog.logError(" *** RPL IN: Error requesting history. ***");
                    closeResult(rs);
                    closeStatement(con);
                    return false;
                }

                suspended = false;

                lastErrorDetail = "";
                lastError = "";

                // 219 means the server cannot supply the history: the field becomes NULL, the
                // status returns to 0, a report is sent, and the method returns true at once so
                // the operation still executes.
                if (hret == 219) {
                    historyStatus = 0;
                    operation.setValue(field, "NULL");
                    sendError("No history can resolve in server for mapping. Continue to next", sql);
                    closeResult(rs);
                    closeStatement(con);
                    return true;
                }

                // Result 0 means history was requested: -2 makes executeIncoming skip its error
                // report and receiveCycle repeat the cycle, and false keeps this operation from
                // running now.
                historyStatus = -2;
                closeResult(rs);
                closeStatement(con);
                return false;
            }
        } catch (Exception e) {
            // Any exception closes both resources, reports "SQL Error." with the exception
            // summary, and refuses the operation.
            closeResult(rs);
            closeStatement(con);
            sendError("SQL Error.", Utils.getExceptionSummary(e));

            return false;
        }
        closeStatement(con);
        return true;
    }

    /** Start batch  process. */
    public final void startBatchProcessing() {
        // The flag is set before the thread starts, so the polling loops in receiveCycle and
        // receiveBlock cannot see false between this call and the thread starting.
        batchRunning = true;

        if (session.getLogLevel() > 1)
            ReplicaLog.logDebug(" *** RPL REC: Starting batch processing operation");

        // create batch processing thread
        final BatchSyncThread dbThread = new BatchSyncThread(this);
        dbThread.start();
    }

    /** Main. Returns true if success, false if some error occurs. */
    public boolean replicate(MappingSource mappingSource, String replicatorSource) {

        // mappingSource is stored for addBatteryInfo, and the table list is cleared so the final
        // broadcast names only this run's tables.
        this.mappingSource = mappingSource;
        notifiedTables.clear();

        // load counters.
        loadCounters(context, session.getAppName());
        sentCount = 0;
        receivedCount = 0;

        boolean done = false;
        int retryCount = 0;
        boolean error;
        // Each pass is one attempt. An exception caught below sets error and reaches the retry
        // check, allowing up to three retries, so four attempts in all; the break statements
        // inside the try leave this loop at once, so missing hosts, a logon error or a send or
        // receive failure are not retried.
        while (true) {
            if (done) {
                error = false;
                break;
            }
            if (session.getLogLevel() > 0)
                ReplicaLog.logDebug(" *** RPL: starting main ");

            running = true;

            if (session.getLogLevel() > 0)
                ReplicaLog.logDebug(" *** RPL: start database connection ");

            try {
                // No network counts as success without retry; only the logon status "radio off" is
                // recorded.
                boolean existsNetwork = ReplicaDbUtils.isNetworkAvailable(context);
                if (existsNetwork) {
                    serverKeys = session.getHosts();
                    ReplicaLog.updateWidgetFromResource(context, StringResourceIds.eighthStringId);
                    if (serverKeys == null) {
                        ReplicaLog.logDebug(" *** RPL: " + context.getString(StringResourceIds.secondStringId));
                        ReplicaLog.updateWidgetFromResource(context, StringResourceIds.secondStringId);
                        error = true;
                        break;
                    }

                    if (!isLoggedOn()) {
                        // When not logged on, it is an error only if the descriptor is not empty;
                        // with an empty descriptor the attempt carries on, and both the send and
                        // the receive blocks are skipped because isLoggedOn is still false.
                        error = !session.isEmpty();
                        if (error) {
                            // Log-On error
                            DatabaseFilesHelper.updateLogonStatus(context, "logon error", session.getAppName());
                            break;
                        }
                    } else {
                        error = false;
                    }

                    DatabaseFilesHelper.updateLogonStatus(context, session.getAppName());

                    // if loged on.
                    if (isLoggedOn()) {
                        // send inventory info until it is sent (goes until logout)
                        if (!sendInventory() && !isLoggedOn()) {
                            error = !session.isEmpty();
                            if (error)
                                break;

                        }

                        // A send failure logs off and ends the run without retry.
                        if (!sendMultipleRecords()) {
                            ReplicaLog.logError(" *** RPL: Send failed. *** ");
                            ReplicaLog.updateWidgetWithError(context, new ReplicatorException("Ha fallado el env\u00edo."));
                            DatabaseFilesHelper.updateStatus(context, "send", "Send failed.", session.getAppName());
                            logoff();
                            error = true;
                            // Send Fail error
                            break;
                        }

                        // Save Local Counters
                        saveCounters(context, session.getAppName());
                        ReplicaLog.updateWidgetFromResource(context, StringResourceIds.seventhStringId);
                    }

                    // receive cycle
                    if (isLoggedOn()) {

                        // Provisioning cycles skip receiving but still save counters.
                        if (isSecureProvisioning(replicatorSource)) {
                            ReplicaLog.logInfo(" *** RPL IN: Skipping replica in because of secure provisioning cycle. ***");
                        } else {
                            if (!receiveOperations(session.getAppName())) {
                                ReplicaLog.logError(" *** RPL IN: Error receiving operations. ***");
                                DatabaseFilesHelper.updateStatus(context, "receive", "Error receiving operations.",
                                        session.getAppName());
                                logoff();
                                error = true;
                                // Receive Fail error
                                break;
                            }
                        }

                        // If loged on then Save Local Counters
                        saveCounters(context, session.getAppName());
                    }
                } else {
                    // no network available
                    ReplicaLog.logError(" *** RPL MAIN: Error connecting. Radio Off. Wifi Off ***");
                    DatabaseFilesHelper.updateLogonStatus(context, "radio off", session.getAppName());
                    error = false;
                }
            } catch (Exception e) {
                ReplicaLog.logThrowable(e);
                error = true;
            }

            if (session.getLogLevel() > 0)
                ReplicaLog.logDebug(" *** RPL: close database connections");

            if (session.getLogLevel() > 0)
                ReplicaLog.logDebug(" *** RPL: main proc completed. ");

            // if the returning value is OK, exit. if not, re-try.
            if (error && retryCount < 3) {
                retryCount++;
                continue;
            }
            done = true;
        }

        // A successful run records the last successful sync time; either way the widget shows a
        // final status.
        if (!error) {
            // get LastSyncOK
            DatabaseFilesHelper.updateLastSyncOk(context, session.getAppName());
            ReplicaLog.updateWidgetFromResource(context, StringResourceIds.fourthStringId);
        } else {
            ReplicaLog.updateWidgetFromResource(context, StringResourceIds.fifthStringId);
        }

        // The session is dropped after every run, successful or not, unless the descriptor asks to
        // keep it.
        if (!session.isKeepSession())
            logoff();

        // sent broadcast with notified tables.
        if (!notifiedTables.isEmpty()) {
            // Sent only when some received operation changed a table. The intent is limited to
            // this package and carries the table list, the first eight characters of the database
            // name and the application name.
            Intent i = new Intent();
            i.setAction("com.pelvera.replicator.replicaok");
            String packageName = context.getPackageName();
            i.setPackage(packageName);
            i.putExtra("sourcePackageName", packageName);
            i.putStringArrayListExtra("tables", notifiedTables);
            i.putExtra("database", session.getDatabaseName().substring(0, 8));
            i.putExtra("appname", session.getAppName());
            context.sendBroadcast(i);
        }

        running = false;
        return !error;
    }

    /** Send error code. */
    public void sendError(String message, String sql) {
        // Sends command 2 with "err" and, when given, "sql"; a null reply or a non-zero result
        // clears the session key, so a failed report also ends the session and later isLoggedOn
        // checks return false.
        try {
            log(" *** RPL: sending error to server: " + message);
            ReplicaCommand cmd = new ReplicaCommand();
            cmd.setCommand(2);
            cmd.setField("err", message);
            if (!TextUtils.isEmpty(sql))
                cmd.setField("sql", sql);

            ReplicaCommand retCmd = sendCommand(cmd, session);

            // CheckErrors

            if (retCmd == null) {
                clearSessionKey();
            } else if (retCmd.getResultCode() != 0) {
                clearSessionKey();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Send error message for exception. */
    public void sendException(Throwable e) {
        // Null is accepted; the summary from Utils.getExceptionSummary is sent with no SQL
        // attached.
        if (e != null)
            e.printStackTrace();
        String summary = Utils.getExceptionSummary(e);
        sendError(summary, null);
    }

    /** Store error data. */
    public final void setLastError(String text, String xml) {
        lastError = text;
        lastErrorDetail = xml;
    }

    /** Save counters.*/
    public void saveCounters(Context context, String iqueueName) {
        // Writes lifetime totals "tx"/"rx" and this run's "txsession"/"rxsession" with apply,
        // which writes asynchronously. With txTotal 100 and sentCount 25, tx is 125 and txsession
        // 25; a later save after 5 more sends writes 130, not 155.
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("com.pelvera.replicator.shared."
                    + iqueueName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // calculate tx.
            int tx = txTotal + sentCount;
            if (tx == Integer.MAX_VALUE)
                tx = sentCount;

            // calculate rx.
            int rx = rxTotal + receivedCount;
            if (rx == Integer.MAX_VALUE)
                rx = receivedCount;

            editor.putInt("tx", tx);
            editor.putInt("rx", rx);

            editor.putInt("txsession", sentCount);
            editor.putInt("rxsession", receivedCount);

            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** Query for the next queue ID after the given one. */
    public final String nextQueueQuery(int id) {
        // Ascending cursor over the queue: with IDs 5 and 9 present, id 0 finds 5 and id 5 finds
        // 9.
        return "SELECT MIN(ID) AS ID FROM master_replica_queue WHERE ID >" + id;
    }


    public final boolean deleteQueueUpTo(SqliteConnection con, int rid) {
        // Removes every row with ID up to and including rid, so confirming ID 9 also removes 5 and
        // any older rows.
        StringBuilder deleteCommand = new StringBuilder("DELETE FROM master_replica_queue WHERE ID")
                .append(" <=").append(rid);

        try {
            con.execute(deleteCommand.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Get next queue operation. Result 202 means the queue is empty, 220 an error. */
    public final Record getNextOperation(SqliteConnection con, int lastId) {
        // Result 202 means nothing after lastId and 220 an error with detail set; otherwise the
        // result keeps its initial value, and sendMultipleRecords treats 0 as a record ready to
        // send.
        Record aux = new Record(rowIdColumn);
        Recordset rs = null;
        try {
            try {
                String sql = nextQueueQuery(lastId);
                rs = con.executeQuery(sql);

                if (!rs.next()) {
                    closeResult(rs);
                    aux.setResult(202);
                    return aux;
                }
                int ret = ReplicaDbUtils.getInt(rs, "ID");
                // An ID of 0 is handled like no row at all, as an empty queue.
                if (ret == 0) {
                    closeResult(rs);
                    aux.setResult(202);
                    return aux;
                }
                aux.setId(ret);
                rs.close();
                rs = null;

                // The batch index holds the queue ID for now; sendMultipleRecords replaces it with
                // the record's position in the batch.
                aux.setBatchIndex(aux.getId());

                sql = "SELECT * FROM master_replica_queue WHERE ID=" + aux.getId();

                rs = con.executeQuery(sql);
                if (!rs.next()) {
                    closeResult(rs);
                    aux.setResult(220);
                    return aux;
                }

                aux.setSql(ReplicaDbUtils.getString(rs, "SQL"));

                String operId = ReplicaDbUtils.getString(rs, "OPERID");
                // A blank OPERID is replaced with a fresh 50-digit hex ID, and a blank TIMESTAMP
                // with the current time in ReplicaDbUtils.timestampFormat.
                if (TextUtils.isEmpty(operId)) {
                    aux.setOperId(randomHex(50));
                } else {
                    aux.setOperId(operId);
                }

                String timeStamp = ReplicaDbUtils.getString(rs, "TIMESTAMP");
                if (TextUtils.isEmpty(timeStamp)) {
                    final Calendar instance = Calendar.getInstance();
                    final Date time = instance.getTime();

                    aux.setTimestamp(ReplicaDbUtils.timestampFormat.format(time));
                } else {
                    aux.setTimestamp(timeStamp);
                }

                rs.close();
            } catch (Exception e) {
                e.printStackTrace();
                closeResult(rs);
                closeStatement(con);
                aux.setResult(220);
                aux.setErrorDetail(Utils.getExceptionSummary(e));
                return aux;
            }

            // The mapped values are turned into a ROWID map and, when file fields exist, queued as
            // outgoing files; an exception here, such as one rethrown by buildMappings or
            // queueFiles, reaches the outer catch and becomes result 220.
            ReplicaOperation ops = aux.getReplicaOperation();

            aux.setMap(buildMappings(con, ops));

            if (replicated)
                queueFiles(context, ops, ReplicaFileType.Out);

            return aux;
        } catch (Exception e) {
            e.printStackTrace();
            closeResult(rs);
            String summary = Utils.getExceptionSummary(e);
            aux.setResult(220);
            aux.setErrorDetail(summary);
            ReplicaLog.logException(" *** RPL: GetNextOperation() error", e);
            return aux;
        }
    }

    /** Send a multiple record of output queue.
     *  Return true if all success, false otherwise.
     */
    public final boolean sendMultipleRecords() {
        SqliteConnection con = null;
        try {

            // Set before any Record is built, since getNextOperation hands this name to each one.
            rowIdColumn = "ROWID";

            // A batch size of 0 or less never enters the inner loop, so the batch stays empty and
            // the method returns true without sending.
            int maxRec = session.getBatchSize();

            con = ConnectionFactory.openConnection(context, databaseUrl);

            // The cursor moves past every operation put in a batch, so the next batch continues
            // after it even before any row is deleted.
            int lastID = 0;

            while (true) {

                RecordTable batch = new RecordTable(2, rowIdColumn, session);
                RecordHeader header = batch.getHeader();
                header.setType(0);

                batch.setEncoded(false);

                int s = 0;
                // Example with queue IDs 1, 2, 3 and batch size 2: the first batch takes 1 and 2;
                // the second takes 3, then gets 202 with s = 1 and breaks to send; in the third,
                // 202 with s = 0 falls through to the index count until the batch index exceeds 3,
                // the batch is empty, and the method returns true.
                while (s < maxRec) {
                    Record opr = getNextOperation(con, lastID);
                    // A read error is reported to the server with its detail, and the whole send
                    // fails.
                    if (opr.getResult() == 220) {
                        sendError(opr.getErrorDetail(), "");
                        return false;
                    }
                    if (opr.getResult() == 202) {
                        if (s > 0) {
                            break;
                        } else {
                            if (opr.getResult() == 0) {
                                if (session.getLogLevel() > 0)
                                    ReplicaLog.logDebug(" *** RPL OUT: No more operations to send");
                                return true;
                            }
                        }
                    }

                    // A ready record joins the batch with its position as batch index, and the
                    // cursor moves to its queue ID.
                    if (opr.getResult() == 0) {
                        lastID = opr.getId();
                        opr.setBatchIndex(s);
                        if (session.getLogLevel() > 0)
                            ReplicaLog.logDebug("*** RPL BATCH: Add operation: " + opr.getSql());

                        batch.addRecord(opr);
                        s++;
                        continue;
                    }

                    // Results 100, 202 and 211 are tolerated, and each one bumps the batch index;
                    // once the index exceeds 3 filling stops, and 211 with an empty batch fails
                    // the send.
                    boolean checkResult = opr.getResult() == 100
                            || opr.getResult() == 202
                            || opr.getResult() == 211;

                    if (!checkResult)
                        return false;

                    batch.setIndex(batch.getIndex() + 1);

                    if (batch.getIndex() > 3) {
                        if (batch.getHeader().getSize() == 0 && opr.getResult() == 211)
                            return false;
                        break;
                    }

                }

                // An empty batch means nothing was left to send.
                if (batch.getHeader().getSize() == 0) {
                    return true;
                }

                byte[] data = batch.toBytes();

                ReplicaCommand cmd = new ReplicaCommand();
                // Command 46 carries the serialized batch; its timestamp uses
                // ReplicaDbUtils.timestampFormat rather than nowTimestamp.
                cmd.setCommand(46);
                cmd.setSession(session.getSessionId());
                cmd.setField("ts", ReplicaDbUtils.timestampFormat.format(Calendar.getInstance().getTime()));
                if (session.getLogLevel() > 0)
                    ReplicaLog.logDebug("*** RPL BATCH: sending.");
                cmd.setBytes("data", data);

                ReplicaCommand retCmd = session.transferData(cmd.encode(session));

                if (retCmd == null)
                    return false;

                // A non-zero result logs off as well as failing.
                if (retCmd.getResultCode() != 0) {
                    ReplicaLog.logError(retCmd.getMessage());
                    logoff();
                    return false;
                }

                // loid is the OPERID of the last operation the server accepted; a blank value is
                // fatal because the queue cannot be trimmed without it.
                String loid = retCmd.getField("loid");
                if (StringUtils.isBlank(loid)) {
                    ReplicaLog.logError("Error, server did not respond with the last OPERID received. Possible version mismatch between server and client.");
                    return false;
                }

                if (session.getLogLevel() > 0)
                    ReplicaLog.logDebug("*** RPL BATCH: Send OK.");

                // Maps loid to a local queue ID and deletes everything up to it. If a batch held 1
                // to 3 and the server confirms row 2, rows 1 and 2 go, while row 3 stays queued
                // for a later run because the cursor is already past it.
                Recordset recordset = con.executeQuery("SELECT ID FROM master_replica_queue WHERE OPERID='" + loid + "'");
                if (recordset.next()) {
                    int lid = ReplicaDbUtils.getInt(recordset, "ID");
                    recordset.close();
                    if (lid > 0) {
                        if (!deleteQueueUpTo(con, lid)) {
                            ReplicaLog.logError("Error while completing send operation.");
                            return false;
                        }
                    } else {
                        ReplicaLog.logError("The ID of the last operation sent by server is not correct.");
                        return false;
                    }
                } else {
                    ReplicaLog.logError("Error sending data block to server. No operations with confirmed OPERID were found.");
                    recordset.close();
                    return false;
                }

                if (session.getLogLevel() > 0)
                    ReplicaLog.logDebug("*** RPL BATCH: Last Send OperID: " + loid);

                // Counters are saved after each confirmed batch, not only at the end of the run.
                sentCount += batch.getHeader().getSize();
                saveCounters(context, session.getAppName());

                if (session.getLogLevel() > 0)
                    ReplicaLog.logDebug("*** RPL: Block sent correctly.");
            }
        } catch (Exception e) {
            // Any exception fails the send; the finally closes the connection on every return,
            // including those inside the loops.
            ReplicaLog.logException(" *** RPL OUT SendMultipleRecords, error while trying to complete send operation", e);
            return false;
        } finally {
            closeStatement(con);
        }
    }

    /** Add battery and temperature to map. */
    public final void addBatteryInfo(Map map) {
        // BATTERY
        map.put("BATTERY", String.valueOf(mappingSource.getBatteryLevel()));
        // TEMPERATURE
        map.put("TEMPERATURE", String.valueOf(mappingSource.getBatteryTemperature() / 10));
    }

    /**
     * Queue a file for sending or receiving.
     *
     */
    public final void queueFile(Context context, String fileName, ReplicaFileType direction) {

        // Incoming files respect isDisableReplicaFilesIn and outgoing ones
        // isDisableReplicaFilesOut; any other direction is queued without a check.
        switch (direction) {
            case In:
                if (session.isDisableReplicaFilesIn()) {
                    ReplicaLog.logDebug(" *** RPL: Not inserting download file queue row " + fileName
                            + " because files replica in is disabled by license.ini");
                    return;
                }
                break;
            case Out:
                if (session.isDisableReplicaFilesOut()) {
                    ReplicaLog.logDebug(" *** RPL: Not inserting send file queue row " + fileName
                            + " because files replica out is disabled by license.ini");
                    return;
                }
                break;
            default:
                break;
        }

        DatabaseFilesHelper.addFileToQueue(context, fileName, direction, session);
    }

    /** Add available and used memory to map. */
    public final void addMemoryInfo(Context context, Map map) {
        // The service comes from the application context; getActivityManager throws when it is
        // unavailable.
        final ActivityManager activityManager = getActivityManager(context.getApplicationContext());

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);

        // Sums private dirty, PSS and shared dirty, each times 1000: 2000, 5000 and 1000 give
        // 8,000,000. MEMTOTAL receives availMem.
        final long memoryUsed = memoryInfo.getTotalPrivateDirty() * 1000L +
                memoryInfo.getTotalPss() * 1000L
                + memoryInfo.getTotalSharedDirty() * 1000L;

        // MEMTOTAL
        map.put("MEMTOTAL", String.valueOf(mi.availMem));
        // MEMUSED
        map.put("MEMUSED", String.valueOf(memoryUsed));
    }

    /**
     * Returns the handler's result, or -1 on any exception; receiveBlock treats a negative value
     * as failure.
     */
    public final int applyBatch(RecordTable batch, String iqueueName) {
        try {
            return ReplicaOperationHandler.getInstance(context, session.getDatabaseName())
                    .process(this, batch, iqueueName, session.getLogLevel());
        } catch (Exception e) {
            ReplicaLog.logThrowable(e);
            return -1;
        }
    }

    /** Add SDCard storage space info to map. */
    public final void addStorageInfo(Map map) {
        // restat refreshes the figures before reading. With 1000 blocks of 4096 bytes and 250
        // available, SDTOTAL is 4,096,000 and SDUSED 3,072,000; the products are computed in long.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        statFs.restat(Environment.getExternalStorageDirectory().getAbsolutePath());

        // get total size.
        long blocks = statFs.getBlockCount();
        long sz = blocks * statFs.getBlockSize();
        long total = sz;

        // get free size.
        blocks = statFs.getAvailableBlocks();
        sz = blocks * statFs.getBlockSize();
        long free = sz;

        // SDTOTAL
        map.put("SDTOTAL", String.valueOf(total));
        // SDUSED
        map.put("SDUSED", String.valueOf(total - free));
    }

    /**
     * Build the map for the operation.
     *
     */
    public Map buildMappings(SqliteConnection con, ReplicaOperation ops) {
        // Outgoing counterpart of resolveMappings: for each mapped field it finds the ROWID of the
        // referenced row, and returns an empty map for a table without a mapping.
        Map map = new Hashtable();

        Recordset rs = null;
        try {
            TableMapping tmap = tableMappings.getMapping(ops.getTableName());
            if (tmap == null)
                return map;
            Set fields = tmap.getFieldMappings().keySet();
            for (Object fieldKey : fields) {
                String field = (String) fieldKey;
                FieldMapping mapItem = (FieldMapping) tmap.getFieldMappings().get(field);
                // Only fields the operation carries with a non-blank value other than "NULL" are
                // mapped; a mapped field without a FieldMapping throws.
                if (!ops.hasValue(field))
                    continue;
                String value = ops.getValue(field);
                if (StringUtils.isBlank(value) || value.equals("NULL"))
                    continue;
                if (mapItem == null)
                    throw new NullPointerException("RplService.buildMappings(): Error, mapitem == null");

                String select = null;
                // A conditional remote mapping builds "remoteField=value", and when getRemoteTable
                // accepts that condition the lookup goes to the table and column it selects.
                if (mapItem.hasRemote() && !StringUtils.isBlank(mapItem.getRemoteField())) {
                    final StringBuilder builder = new StringBuilder().append(mapItem.getRemoteField()).append("=");
                    if (ops.getOperationType() == 1) {
                        if (ops.hasValue(field))
                            builder.append(ops.getValue(mapItem.getRemoteField()));
                        else
                            builder.append("NULL");
                    } else {
                        if (ops.hasValue(field))
                            builder.append(ops.getValue(field));
                        else {
                            rs = con.executeQuery(String.format("SELECT %s AS __CND__ FROM %s WHERE ROWID='%s'",
                                    tmap.getColumn(field), ops.getTableName(), ops.getRowId()));
                            if (rs.next()) {
                                String text = ReplicaDbUtils.getString(rs, "__CND__");
                                if (StringUtils.isBlank(text))
                                    builder.append("NULL");
                                else
                                    builder.append(text);
                            } else
                                builder.append("NULL");
                            rs.close();
                        }
                    }
                    if (!StringUtils.isBlank(tmap.getRemoteTable(field, builder.toString())))
                        select = String.format("SELECT ROWID FROM %s WHERE %s=%s",
                                tmap.getRemoteTable(field, builder.toString()),
                                tmap.getSelectColumn(field, builder.toString()), ops.getValue(field));
                }
                // Default lookup: CLIENT_ID 42 with remote table CLIENTS and column ID gives
                // "SELECT ROWID FROM CLIENTS WHERE ID=42"; the value is inserted as it stands.
                if (StringUtils.isBlank(select))
                    select = String.format("SELECT ROWID FROM %s WHERE %s=%s", tmap.getRemoteTable(field),
                            tmap.getRemoteColumn(field), ops.getValue(field));
                rs = con.executeQuery(select);
                // No row gives "##DELETED##", a blank ROWID gives "##NOMAP##", otherwise the ROWID
                // itself; these are the markers resolveMappings handles.
                if (!rs.next())
                    map.put(field, "##DELETED##");
                else {
                    String rowId = ReplicaDbUtils.getString(rs, "ROWID");
                    if (StringUtils.isBlank(rowId))
                        map.put(field, "##NOMAP##");
                    else
                        map.put(field, rowId);
                }
                rs.close();
            }
        } catch (Exception e) {
            // The exception is rethrown wrapped, and getNextOperation turns it into result 220.
            e.printStackTrace();
            closeResult(rs);
            throw ExceptionWrapper.wrap(e);
        }
        return map;
    }

    /**
     * Queue files that should be uploaded or downloaded.
     *
     */
    public void queueFiles(Context context, ReplicaOperation operation, ReplicaFileType direction) {
        try {

            // Nothing to do when no file fields are configured.
            if (replicatedFields.isEmpty())
                return;

            final String tableName = operation.getTableName().toLowerCase();

            // Each column is checked as lower-case "table.column": table Orders with column Photo
            // gives "orders.photo", and the column's value is taken as the file name.
            for (String column : (Set<String>) operation.getValues().keySet()) {
                final StringBuilder buff = new StringBuilder(tableName).append(".").append(column.toLowerCase());

                if (replicatedFields.contains(buff.toString())) {
                    // replicated file.
                    String fileName = operation.getValue(column);
                    queueFile(context, fileName, direction);
                }

            }
        } catch (Exception e) {
            // A failure is reported to the server and rethrown unless the session skips file
            // failures; a rethrow makes getNextOperation return 220 or receiveSingle fail.
            sendException(e);
            if (!session.isSkipFileReplicaOnFailure())
                throw ExceptionWrapper.wrap(e);
        }
    }

    /** Wait while suspended; returns true if stopped. */
    public boolean waitIfSuspended() throws InterruptedException {
        // Polls every 200 ms with no timeout, then reports stopped; receiveBlock ends its loop
        // when this returns true.
        if (suspended)
            while (suspended)
                Thread.sleep(200);

        return stopped;
    }

    /**
     * Check if given row exist in local database.
     *
     */
    public final boolean rowIdExists(String rowId, String tableName) {
        Recordset rs = null;
        SqliteConnection con = null;
        try {
            // Each call opens its own connection; a missing connection throws, and executeIncoming
            // reports any exception from here.
            con = ConnectionFactory.openConnection(context, databaseUrl);
            if (con == null)
                throw new NullPointerException("RplService.checkIfRowIdExists(): Error, cannot obtain database connection to file " + databaseUrl);

            String sql = "SELECT ID FROM " + tableName + " WHERE ROWID='" + rowId + "'";
            rs = con.executeQuery(sql);
            return rs.next();
        } finally {
            closeResult(rs);
            closeStatement(con);
        }
    }

    /** Send client DB inventory info. */
    public final boolean sendInventory() {
        boolean bRet = false;
        try {
            // Text values such as OS, OSVERSION, FRAMEWORKVERSION and INVENTARYDATE are wrapped in
            // double quotes, while numeric ones are plain.
            Map<String, String> map = new Hashtable<String, String>();

            // OS
            String os = "\"" + Build.VERSION.RELEASE + "\"";

            // Device info
            String deviceInfo = Utils.getDeviceInfo(context, true);
            map.put("OS", "\"Android\"");

            // OSVERSION
            map.put("OSVERSION", os);

            // Device info
            map.put("DEVICEINFO", deviceInfo);

            if (Utils.isRooted(context))
                map.put("ISDEVICEROOTED", "1");
            else
                map.put("ISDEVICEROOTED", "0");

            // ISTASKKILLERINSTALLED is "0" when the app ignores battery optimizations and "1"
            // otherwise.
            if (Utils.isIgnoringBatteryOptimizations2(context))
                map.put("ISTASKKILLERINSTALLED", "0");
            else
                map.put("ISTASKKILLERINSTALLED", "1");

            map.put("FRAMEWORKVERSION", frameworkVersion());

            // add headers.
            map.put("INVENTARYDATE", quotedDate());

            addBatteryInfo(map);
            addMemoryInfo(context, map);
            addStorageInfo(map);

            ReplicaCommand inventaryCmd = new ReplicaCommand();

            // Command 42 carries the whole map under "plist".
            inventaryCmd.setCommand(42);
            inventaryCmd.setMap("plist", map);
            inventaryCmd.setField("ts", nowTimestamp());
            inventaryCmd.setSession(session.getSessionId());
            byte[] data = inventaryCmd.encode(session);

            ReplicaCommand retCmd = session.transferData(data);

            if (retCmd == null) {
                ReplicaLog.logDebug(" *** RPL: Inventary not sent, retCmd == null");
                return false;
            }

            // Only result 0 returns true; 233 logs off, which makes replicate stop, and any other
            // code just returns false.
            switch (retCmd.getResultCode()) {
                case 0:
                    ReplicaLog.logDebug(" *** RPL: Inventary sent");
                    bRet = true;
                    break;

                case 233:
                    ReplicaLog.logDebug(" *** RPL: Inventary not sent, RPLR_NO_SESSION");
                    logoff();
                    break;

                default:
                    ReplicaLog.logDebug(" *** RPL: Inventary not sent, return status code "
                            + retCmd.getResultCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bRet;

    }

    /** Receive operations.
     * @throws InterruptedException
     */
    public boolean receiveOperations(String iqueueName) throws InterruptedException {
        boolean bRet = false;

        // In batch mode receiveCycle repeats while it returns 2, after a history request, and only
        // a final 1 counts as success; otherwise operations are received one at a time.
        if (batchModeEnabled) {
            int r;
            // 2 repeats the cycle, 1 means success
            for (r = 2; r == 2; )

                // receive from 0..many
                r = receiveCycle(iqueueName, session.isReplicaSync());

            bRet = r == 1;
        } else
            bRet = receiveSingle();

        return bRet;
    }

    /** Receive PK operations in blocks and apply. */
    public boolean receiveBlock(String iqueueName, ReplicaCommand retCmd,
                                boolean synchronous) {

        // retCmd is the server's reply to an earlier request, command 30 at first. Each pass
        // handles one block, applies it and confirms it, and the reply to the confirmation is the
        // next block.
        if (session.getLogLevel() > 0)
            ReplicaLog.logDebug(" *** RPL IN BLOCK: starting to receive operations");

        boolean error = false;

        if (retCmd == null) {
            ReplicaLog.logDebug(" *** RPL IN BLOCK: retCmd is null.");
            return false;
        }

        try {
            // Also waits out any suspension before each block; the loop ends when waitIfSuspended
            // reports stopped.
            while (!waitIfSuspended()) {
                lastErrorDetail = "";
                lastError = "";

                if (retCmd == null) {
                    historyStatus = -1;
                    ReplicaLog.logError(" *** RPL IN: Error in doReplicaInBlock(), retCmd == null");
                    return false;
                }

                // 202 means no more blocks and returns true; 233 and any other non-zero code log
                // off and fail.
                if (retCmd.getResultCode() == 202) {
                    if (session.getLogLevel() > 0)
                        ReplicaLog.logDebug(" *** RPL IN: no records to receive");
                    return true;
                }
                if (retCmd.getResultCode() == 233) {
                    ReplicaLog.logDebug(" *** RPL IN: invalid session");
                    logoff();
                    return false;
                }
                if (retCmd.getResultCode() != 0) {
                    // if return is not success
                    ReplicaLog.logError(retCmd.getMessage());
                    logoff();
                    return false;
                }

                byte[] data = retCmd.getBytes("data");
                if (data == null) {
                    ReplicaLog.logError("*** RPL IN ERROR: Data empty.");
                    logoff();
                    return false;
                }
                // The block is read as a little-endian record table with ROWID as the key column.
                RecordTable batch = new RecordTable(2, "ROWID", session);
                InputStream is = new ByteArrayInputStream(data);
                batch.readFrom(new LittleEndianInputStream(is));
                RecordHeader header = batch.getHeader();
                if (session.getLogLevel() > 0)
                    ReplicaLog.logDebug(" *** RPL IN: Batch Operations: " + header.getSize());

                // An empty block ends the loop, and the result then depends on historyStatus.
                if (header.getSize() == 0)
                    break;

                // A negative handler result, or a historyStatus moved away from 0, stops without
                // confirming the block.
                if (applyBatch(batch, iqueueName) < 0 || historyStatus != 0)
                    return false;

                if (!batchRunning)
                    startBatchProcessing();

                // The block's start and end keys, numeric and text, are echoed back in the
                // confirmation.
                String lid = String.valueOf(batch.getKeyStart());
                String ldmid = String.valueOf(batch.getKeyEnd());
                String loid = batch.getKeyEndText();
                String ldoid = batch.getKeyStartText();

                if (waitIfSuspended())
                    break;

                // In synchronous mode the worker must finish this block before it is confirmed,
                // and a failure status fails the receive.
                if (synchronous) {
                    while (batchRunning)
                        Thread.sleep(100);

                    if (historyStatus == -1)
                        return false;
                }

                // Command 31 confirms the block's key range and, with "nxt" set to 1, asks for the
                // next one; a null reply ends the next pass with historyStatus -1.
                if (historyStatus == 0) {
                    // confirm.
                    ReplicaCommand cmd = new ReplicaCommand();
                    cmd.setCommand(31);
                    cmd.setField("ts", nowTimestamp());
                    cmd.setSession(session.getSessionId());

                    cmd.setField("ldmid", ldmid);
                    cmd.setField("lid", lid);
                    cmd.setField("ldoid", ldoid);
                    cmd.setField("loid", loid);
                    cmd.setField("nxt", "1");

                    if (session.getLogLevel() > 4)
                        ReplicaLog.logDebug(" *** RPL IN: Current SID: " + ReplicaDbUtils.toHex(session.getSessionId()) + " sAppName: " + iqueueName);

                    byte[] cmdData = cmd.encode(session);
                    retCmd = session.transferData(cmdData);
                    if (retCmd != null)
                        if (retCmd.getResultCode() != 0)
                            if(!TextUtils.isEmpty(retCmd.getMessage()))
                                ReplicaLog.logDebug(retCmd.getMessage());
                } else if (historyStatus == -2) {

                    // After a history request the confirmation uses the stored last IDs instead of
                    // this block's range.
                    if (session.getLogLevel() > 0)
                        ReplicaLog.logDebug(" *** RPL IN: Confirm historic to SID: " + ReplicaDbUtils.toHex(session.getSessionId()) + " sAppName: " + iqueueName);

                    // confirm.
                    ReplicaCommand cmd = new ReplicaCommand();
                    cmd.setCommand(31);
                    cmd.setField("ts", nowTimestamp());
                    cmd.setSession(session.getSessionId());
                    cmd.setField("ldmid", String.valueOf(lastDmid));
                    cmd.setField("lid", String.valueOf(lastRid));
                    cmd.setField("ldoid", lastDoid);
                    cmd.setField("loid", lastLoid);
                    cmd.setField("nxt", "1");
                    byte[] cmdData = cmd.encode(session);
                    retCmd = session.transferData(cmdData);
                    if (retCmd != null)
                        if (retCmd.getResultCode() != 0)
                            if(!TextUtils.isEmpty(retCmd.getMessage()))
                                ReplicaLog.logDebug(retCmd.getMessage());
                }
                error = false;
            }
        } catch (Exception e) {
            // An exception marks the cycle as failed, so receiveCycle clears the input queue.
            historyStatus = -1;
            ReplicaLog.logException(" *** RPL IN: Error in doReplicaInBlock()", e);
            ReplicaLog.updateWidgetWithError(context, e);
            return false;
        }
        // True only when the status is still 0; error stays false here, so every other status
        // returns false.
        return historyStatus == 0 ? true : error;

    }

    /** Run one receive cycle. Returns 1 on success, 0 on failure and 2 to repeat the cycle.
     * @throws InterruptedException
     */
    public int receiveCycle(String iqueueName, boolean synchronous) throws InterruptedException {

        // All shared receive state is reset at the start of every cycle.
        historyStatus = 0;// success ;
        batchRunning = false;
        suspended = false;
        stopped = false;
        lastRid = -1;
        lastDmid = -1;
        lastDoid = "";
        lastLoid = "";

        // In asynchronous mode the worker starts before any block arrives.
        if (!synchronous)
            startBatchProcessing();

        // Without a session key no request is made and the cycle fails.
        if (!session.hasSessionId()) {
            ReplicaLog.logError(" *** RPL IN: Session Error -> Empty session key. ***");
            return 0;
        }

        ReplicaCommand cmd = new ReplicaCommand();
        // Command 30 asks for the first block.
        cmd.setCommand(30);
        cmd.setField("ts", nowTimestamp());
        cmd.setSession(session.getSessionId());

        if (session.getLogLevel() > 4)
            ReplicaLog.logDebug(" *** RPL IN: Current SID: " + ReplicaDbUtils.toHex(session.getSessionId()) + " appname: " + iqueueName);

        byte[] data = cmd.encode(session);
        ReplicaCommand retCmd = session.transferData(data);

        boolean error;

        // A null reply skips receiveBlock, and the cycle returns 0 after the wait below.
        if (retCmd == null)
            error = false;
        else
            error = true;

        if (error) {
            error = receiveBlock(iqueueName, retCmd, session.isReplicaSync());
        }

        // When no worker was started and the status is still 0, one starts now, so the wait below
        // follows a worker run.
        if (!batchRunning && historyStatus == 0)
            startBatchProcessing();

        // Blocks until the worker clears batchRunning.
        while (batchRunning)
            Thread.sleep(100);

        // -1 discards the input queue and fails the cycle.
        if (historyStatus == -1) {
            // cycle completed; Clear or repond operations.
            ReplicaLog.logError(" *** RPL IN: Clean iqueue by error. ***");
            clearQueue();
            return 0;
        }

        // -2 resets the status, pauses one second and returns 2 so receiveOperations runs another
        // cycle.
        if (historyStatus == -2) {
            // confirm history, continue cycle.
            historyStatus = 0;

            ReplicaLog.logError(" *** RPL IN: repeat cycle by historic error. ***");
            Thread.sleep(1000);
            return 2;
        }

        // A successful block whose session key was cleared meanwhile still counts as failure.
        if (error && !session.hasSessionId()) {
            ReplicaLog.logError(" *** RPL IN Block: Session Error -> Empty session key. ***");
            return 0;
        }

        return error ? 1 : 0;
    }

    /** Receive PK operations one by one and apply. */
    public final boolean receiveSingle() {

        // Command 9 asks for the next operation; after one is applied, command 11 sends its oid
        // and rid to confirm it and ask for the next; 202 ends the loop with true.
        Map mapData = null;
        ReplicaOperation oper = null;
        // 9 requests an operation, 11 confirms the previous one and requests the next
        int commandId = 9;
        String operSrvId = "";

        if (session.getLogLevel() > 0)
            ReplicaLog.logDebug(" *** RPL IN: starting to receive operations (single) ***");

        try {

            ReplicaCommand retCmd;
            ReplicaCommand cmd;
            while (true) {
                lastErrorDetail = "";
                lastError = "";

                cmd = new ReplicaCommand();
                cmd.setCommand(commandId);
                cmd.setField("ts", nowTimestamp());

                // oper is set here because command 11 is only chosen after an operation was
                // applied.
                if (commandId == 11) {
                    cmd.setField("oid", operSrvId);
                    cmd.setField("rid", oper.getRowId());
                }

                cmd.setSession(session.getSessionId());

                byte[] cmdData = cmd.encode(session);
                retCmd = session.transferData(cmdData);

                if (retCmd == null) {
                    ReplicaLog.logError(" *** RPL IN: No data return.");
                    logoff();
                    return false;
                }

                if (retCmd.getResultCode() == 202)
                    break;

                if (retCmd.getResultCode() == 233) {
                    ReplicaLog.logError(" *** RPL IN: invalid session");
                    logoff();
                    return false;
                }

                if (retCmd.getResultCode() != 0) {
                    ReplicaLog.logError(retCmd.getMessage() + "\r\n" + retCmd.getField("error"));
                    logoff();
                    return false;
                }

                // An operation needs its server ID, its SQL and a map; if any is missing the
                // receive fails without logging off.
                operSrvId = retCmd.getField("oid");
                if (StringUtils.isBlank(operSrvId)) {
                    ReplicaLog.logError(" *** RPL IN: Missing OperID. *** ");
                    return false;
                }

                String recordSQL = retCmd.getField("sql");
                if (StringUtils.isBlank(recordSQL)) {
                    ReplicaLog.logError(" *** RPL IN: Missing SQL operation. *** ");
                    return false;
                }

                if (retCmd.getBytes("map") == null) {
                    ReplicaLog.logError(" *** RPL IN: Missing MAP for operation. *** ");
                    return false;
                }

                mapData = retCmd.getMap("map");

                oper = new ReplicaOperation("ROWID");
                // parse returns -1 for SQL it cannot read.
                int rv = oper.parse(recordSQL);

                if (-1 == rv) {
                    ReplicaLog.logError(" *** RPL IN: Syntax error in operation. ***");
                    return false;
                }

                // When the failure came from an update on a missing row, history for that row is
                // requested with level 1, and command 9 is sent next, so this operation is never
                // confirmed.
                if (!applyOperation(oper, operSrvId, mapData, 0)) {
                    if (pendingHistory) {
                        pendingHistory = false;
                        rv = requestHistoric(oper.getRowId(),
                                oper.getTableName(), operSrvId, 1);

                        if (0 != rv) {
                            ReplicaLog.logError(" *** RPL IN: Error requesting history. ***");
                            return false;
                        }
                        lastErrorDetail = "";
                        lastError = "";
                        commandId = 9;
                        continue;
                    } else {
                        ReplicaLog.logError(" *** RPL IN: Error processing received operation. ***");
                        return false;
                    }
                }

                if (replicated)
                    queueFiles(context, oper, ReplicaFileType.In);
                // Counters are saved and the widget updated whenever receivedCount is a multiple
                // of 10.
                if (receivedCount % 10 == 0) {
                    saveCounters(context, session.getAppName());
                    ReplicaLog.updateWidgetFromResource(context, StringResourceIds.thirdStringId);
                }
                // The next request confirms this operation.
                commandId = 11;
            }
        } catch (Exception e) {
            ReplicaLog.logException(" *** RPL IN: Error in doReplicaInSingle()", e);
            return false;
        }
        return true;
    }

    /**
     * Execute the operation. Return true if success, false if some error occurs.
     *
     */
    public final boolean executeIncoming(ReplicaOperation operation, Map mapData, String operSrvId, int loop) {

        String text = null;
        String sql = null;

        // test if ROWID exists.

        boolean rowIdExists;
        String rowId;
        try {
            // Checks whether the row exists, adjusts the operation type, resolves mappings, then
            // executes through ContentValues or raw SQL and records the table for the broadcast.
            if (session.getLogLevel() > 0)
                ReplicaLog.logDebug(" *** RPL GET ROWID: Table name: " + operation.getTableName() + "\r\n" + "SQL:" + operation.getSql());

            // get row id.
            rowId = operation.getRowId();

            // try to know if row id exist.
            rowIdExists = rowIdExists(rowId, operation.getTableName());
        } catch (Exception e) {
            // A failure while checking the ROWID is reported with table and SQL, and marks the
            // cycle as failed.
            String summary = "Error while trying to get ROWID." + "\n" + "Table name: "
                    + operation.getTableName() + "\n" + "SQL:" + operation.getSql()
                    + "\n" + Utils.getExceptionSummary(e);
            ReplicaLog.logException(summary, e);
            sendError("Error try to get ROWID.", summary);
            historyStatus = -1;
            return false;
        }

        int operationType = operation.getOperationType();

        // See if we should still execute the operation (1 = insert, 2 = delete, 3 = update).
        switch (operationType) {
            // An insert for a row that already exists becomes an update: the ROWID column leaves
            // the values and a WHERE on it is added, so inserting ROWID 'AB12' twice updates WHERE
            // ROWID='AB12'.
            case 1:
                if (rowIdExists) {
                    operation.setOperationType(3);

                    operation.getValues().remove(operation.getRowIdColumn());
                    operation.appendWhere(" WHERE " + operation.getRowIdColumn()
                            + "='" + rowId + "'");
                    operationType = 3;
                }

                break;
            // Deleting a row that is not there counts as success; a warning goes to the server
            // only when the session asks for warnings.
            case 2:
                // exits with no error if we can't delete.
                if (!rowIdExists) {
                    if (session.isSendWarning())
                        sendError("ROWID Not exist in DELETE OPERATION.",
                                "Table Name: " + operation.getTableName()
                                        + "   ROWID: " + rowId);
                    return true;
                }
                break;
            case 3:
                // An update of a missing row sets pendingHistory and fails without an error report
                // or a status change, so receiveSingle can request history.
                if (!rowIdExists) {
                    pendingHistory = true;
                    return false;
                }
                break;
        }

        // delete unused ID column.
        operation.getValues().remove("ID");

        // if map exit, try resolving.
        if (!mapData.isEmpty())
            if (!resolveMappings(operation, mapData, operSrvId, loop)) {
                // A history request (-2) is only logged, while other mapping failures are
                // reported; the operation is skipped in both cases.
                if (historyStatus == -2){
                    ReplicaLog.logInfo("No mappings found, historic requested");
                }
                else {
                    sendError("Error Resolve Mappings","");
                }
                return false;
            }

        // The SQL text is taken after mapping, so resolved values appear in it.
        sql = operation.getSqlText();

        try {
            // get incoming operation.

            String tableName = operation.getTableName();
            // A null result means the operation holds formulas, and the raw SQL text is executed
            // instead.
            ContentValues values = ReplicaOperation.toContentValues(operation.getValues());
            String whereArgs = null;

            SqliteConnection conn = null;

            int rv = 1;

            if (values != null) {
                // If I don't have formulas then I use values
                whereArgs = ReplicaOperation.buildStatement(operation.getFormulas());

                if (session.getLogLevel() > 0)
                    ReplicaLog.logDebug(" *** RPL SQL: No formula or functions. Using Content Values.");
            } else {
                // I have formulas, don't use values
                // rather use the full SQL ...
                if (session.getLogLevel() > 0)
                    ReplicaLog.logDebug(" *** RPL SQL: SQL contain formulas or functions. Using direct SQL.");
            }

            try {
                // A dedicated connection is opened per operation and closed on both the success
                // and failure paths.
                conn = ConnectionFactory.openConnection(context, databaseUrl);
                if (conn == null)
                    throw new NullPointerException("RplService.executeSqlIn(): Error opening database connection to database file " + databaseUrl);
                if (values == null)
                    rv = conn.executeUpdate(sql);
                else
                    rv = conn.executeOperation(operationType, tableName, values, whereArgs);
                conn.close();

                // Zero affected rows counts as a failure, and receivedCount rises only on success.
                if (rv == 0)
                    throw new Exception("No records affected after command execution.");
                receivedCount++;
            } catch (Exception e) {
                // The failure is reported with its SQL, and the cycle is marked failed.
                if (conn != null)
                    conn.close();
                text = Utils.getExceptionSummary(e);
                ReplicaLog.logError(" *** RPL IN: operation failed: " + text + "\nSQL:" + sql);
                sendError("SQL error: " + text, sql);
                historyStatus = -1;

                return false;
            }

            if (session.getLogLevel() > 0)
                ReplicaLog.logDebug(" *** RPL IN: operation success: " + sql);

            // notify about executed operation.
            //
            // check if "replica ok" should be notified.
            if (!session.isDisableReplicaOk()) {

                // add executed table to list of notified tables.
                text = operation.getTableName();
                // Table names are stored lower-case and only once.
                if (!StringUtils.isBlank(text)) {
                    text = text.toLowerCase();
                    if (!notifiedTables.contains(text))
                        notifiedTables.add(operation.getTableName().toLowerCase());
                }
            } else {
                ReplicaLog.logInfo(" *** RPL IN: Not notifying framework, replica-ok node execution is disabled");
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            text = e.getMessage();
            if (TextUtils.isEmpty(text))
                text = Utils.getExceptionSummary(e);
            setLastError(sql, text);
            ReplicaLog.logError(" *** RPL IN: operation failed: " + sql);
            sendError("SQL error: " + text, sql);
            historyStatus = -1;
            return false;
        }
    }

    public final ActivityManager getActivityManager(Context context) {
        // A null service fails the instanceof test and also ends in the NullPointerException.
        Object activityManager = context.getSystemService(Context.ACTIVITY_SERVICE);

        if (!(activityManager instanceof ActivityManager))
            throw new NullPointerException("Cannot obtain ActivityManager service");
        return (ActivityManager) activityManager;
    }

    public AppDescriptor getSession() {
        return session;
    }

    public Context getContext() {
        return context;
    }
}
