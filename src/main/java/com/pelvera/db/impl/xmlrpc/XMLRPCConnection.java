/*
 * Connects the database layer to an XML-RPC service. The constructor parses the connection string
 * into the URL, timeout, layout flags, levels and method name, and the getters expose those
 * settings. Queries and statements get a fresh XmlRpcDatabase bound to this connection. While a
 * transaction is open, execute instead routes through one shared statement, with a counter so that
 * nested beginTrans/commit pairs reach the server only at the outermost level. download runs work
 * on a lazily created thread pool with a timeout, cancelProcesses cancels that work, and close
 * shuts the pool down. Most capability and authentication queries are delegated to
 * ConnectionHelper.
 */
package com.pelvera.db.impl.xmlrpc;

import parsing.ConnectionStringParser;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.db.commons.ConnectionHelper;
import com.pelvera.db.commons.TokenData;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IXoneObject;

import threading.NamedThreadFactory;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.xmlrpc.XmlRpcDatabase;

import activitysupport.ObjectHolder;

import sql.ParsedSql;

@Keep
public final class XMLRPCConnection implements DbConnection {

    private final Context context;
    private final String sMethodName;
    /**
     * Shared statement used once a transaction has begun; beginTrans or execute creates it lazily,
     * and commit and rollback keep it for reuse.
     */
    private XmlRpcDatabase rpcStatement;
    /**
     * Bits: 1 data arrange, 2 data column, 4 data contents, 8 data onelevel, 16 data rowarray;
     * e.g. only "data column=true" and "data rowarray=true" give 18.
     */
    private int nFlags;
    private final int nDataInLevel;
    private final int nDataRowInLevel;
    private final String[] sLevelList;
    private String sUrlAddress;
    /**
     * Nesting depth of beginTrans calls; only the transition from 0 starts a server transaction.
     */
    private int nTransCounter;
    /**
     * Set by beginTrans and cleared only by rollback, so after commit later executes still go
     * through rpcStatement.
     */
    private boolean bStartTrans;
    private ExecutorService executor;
    /**
     * Holds weak references to futures created by download so cancelProcesses can reach them; the
     * copy-on-write list lets download add entries while cancelProcesses iterates.
     */
    private final List<WeakReference<Future<Object>>> lstTasks = new CopyOnWriteArrayList<>();
    /**
     * Seconds that download waits for a result; 60 when the connection string has no "timeout".
     */
    private final int nTimeout;

    @Keep
    public XMLRPCConnection(String connectionString, Context context, String userName, String password) {

        this.context = context;

        Map map = ConnectionStringParser.parse(connectionString);

        // The assignment happens inside the test, and a missing key yields "". One trailing "?" is
        // removed, so a data source ending in "service?" ends in "service".
        if (!TextUtils.isEmpty(sUrlAddress = StringUtils.getString(map.get("data source"), ""))) {
            sUrlAddress = sUrlAddress.trim();
            if (sUrlAddress.endsWith("?")) {
                sUrlAddress = sUrlAddress.substring(0, sUrlAddress.length() - 1);
            }
        }

        nTimeout = NumberUtils.toInt(map.get("timeout"), 60);
        // Data layout options are kept as bit flags
        nFlags |= Boolean.parseBoolean((String) map.get("data arrange")) ? 1 : 0;
        // parseBoolean is true only for "true" ignoring case, and a missing key gives null, which
        // parses as false, so absent options leave their bit clear.
        nFlags |= Boolean.parseBoolean((String) map.get("data column")) ? 2 : 0;
        nFlags |= Boolean.parseBoolean((String) map.get("data contents")) ? 4 : 0;

        // Defaults to 0 when "data level" is absent or not numeric.
        nDataInLevel = NumberUtils.toInt(map.get("data level"), 0);

        nFlags |= Boolean.parseBoolean((String) map.get("data rowarray")) ? 16 : 0;

        // Defaults to -1 when "data rowlevel" is absent.
        nDataRowInLevel = NumberUtils.toInt(map.get("data rowlevel"), -1);

        nFlags |= Boolean.parseBoolean((String) map.get("data onelevel")) ? 8 : 0;

        // Split on commas without trimming, so "a, b" yields "a" and " b"; an empty value leaves
        // the list null.
        String levelList = StringUtils.getString(map.get("data level list"), "");
        if (!TextUtils.isEmpty(levelList))
            sLevelList = levelList.split(",");
        else
            sLevelList = null;

        // Null when the connection string has no "methodname" key.
        sMethodName = (String) map.get("methodname");

    }

    @Override
    public void close() {
        // Only the download pool is shut down; shutdownNow interrupts running downloads, and a
        // later download builds a new pool. Transaction state is left as is.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public long LastInsertedRowId() {
        return ConnectionHelper.lastInsertedRowId(this);
    }

    @Override
    public long LastRowsAffected() {
        return ConnectionHelper.lastRowsAffected(this);
    }

    @Override
    public boolean acceptsEmptyQueries() {
        return ConnectionHelper.acceptsEmptyQueries(this);
    }

    @Override
    public void beginTrans() {
        bStartTrans = true;

        if (rpcStatement == null)
            this.rpcStatement = new XmlRpcDatabase(this);

        if (nTransCounter == 0)
            rpcStatement.beginTrans();

        nTransCounter++;
    }

    @Override
    public void cancelProcesses(int nProcess) {
        // Every tracked download is cancelled, whatever nProcess is; references whose futures were
        // already collected are skipped.
        for (WeakReference<Future<Object>> wrTask : lstTasks) {
            if (wrTask == null)
                continue;
            Future<Object> future = wrTask.get();
            if (future != null)
                future.cancel(true);
        }

        lstTasks.clear();
    }

    @Override
    public void clearAuthenticationToken() {
        ConnectionHelper.clearAuthenticationToken(this);
    }

    @Override
    public Object commit() {
        // Returns the server commit result only when the counter reaches zero or below; inner
        // commits return null.
        nTransCounter--;

        if ((nTransCounter <= 0) && (rpcStatement != null))
            return rpcStatement.commit();

        return null;
    }

    @Override
    public DbStatement createStatement() {
        return new XmlRpcDatabase(this);
    }

    @Override
    public String decryptBlock(String cryptMode, String inputData) {
        return ConnectionHelper.decryptBlock(this, cryptMode, inputData);
    }

    // Runs the task on the download pool and waits up to the configured timeout
    public Object download(Callable<Object> callable) {
        // The cached pool is created on first use and after close.
        if (executor == null)
            executor = Executors.newCachedThreadPool(new NamedThreadFactory("XmlRpcDownloadThread"));

        Future<Object> future = executor.submit(callable);

        // The future is held weakly, so a finished download can be collected while its reference
        // stays in the list until cancelProcesses clears it.
        lstTasks.add(new WeakReference<>(future));

        try {
            // Blocks the caller for up to nTimeout seconds. A timeout or a task failure is
            // rethrown wrapped, and a timed-out task is not cancelled here.
            return future.get(nTimeout, TimeUnit.SECONDS);
        } catch (CancellationException e) {
            return null;
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public Object execute(String sql) {
        // Wraps the text so that it takes the transaction-aware path of execute(ParsedSql).
        ParsedSql parsedSql = new ParsedSql("ROWID");
        parsedSql.setSentence(sql);
        return execute(parsedSql);
    }

    public int executeUpdate(String sql) {
        return 0;
    }

    public int executeUpdate(ParsedSql parsedSql) {
        return 0;
    }

    @Override
    public Recordset executeQuery(String sql) {
        // Always uses a new statement, not the transaction statement, and passes a fixed 1000.
        return new XmlRpcDatabase(this).executeQuery(sql, 1000);
    }

    @Override
    public Recordset executeQuery(ParsedSql parsedSql) {
        return new XmlRpcDatabase(this).executeQuery(parsedSql);
    }

    @Override
    public int executeOperation(int operation, String table, ContentValues values, String where) {
        return 0;
    }

    @Override
    public Object execute(ParsedSql parsedSql) {
        // Outside a transaction each call gets its own statement; inside one, all calls share
        // rpcStatement.
        if (!bStartTrans)
            return new XmlRpcDatabase(this).execute(parsedSql);

        if (rpcStatement == null)
            this.rpcStatement = new XmlRpcDatabase(this);

        return rpcStatement.execute(parsedSql);
    }

    @Override
    public Object execute(ObjectHolder objectHolder, int operationType) {

        // Only IXoneObject items are executed, and operationType is not consulted; any other item
        // returns null.
        Object oItem = objectHolder.getObject();

        if (oItem instanceof IXoneObject)
            return new XmlRpcDatabase(this).execute((IXoneObject) oItem);

        return null;
    }

    public boolean isClosed() {
        return ConnectionHelper.isClosed(this);
    }

    @Override
    public boolean isCryptoSupported() {
        return ConnectionHelper.isCryptoSupported(this);
    }

    @Override
    public boolean acceptsParsedSentences() {
        return true;
    }

    public boolean outerJoinsSupported() {
        return ConnectionHelper.outerJoinsSupported(this);
    }

    @Override
    public TokenData refreshAuthenticationToken() {
        return ConnectionHelper.refreshAuthenticationToken(this);
    }

    @Override
    public void rollback() {

        // Resets nesting and the transaction flag even if no statement exists, so the next execute
        // runs outside a transaction.
        if (rpcStatement != null)
            rpcStatement.rollback();

        nTransCounter = 0;
        bStartTrans = false;
    }

    @Override
    public void setCryptoData(Map cryptoData) {
        ConnectionHelper.setCryptoData(this, cryptoData);
    }

    @Override
    public void setOnTokenExpiredCallback(Object callback) {
        ConnectionHelper.setOnTokenExpiredCallback(this, callback);
    }

    public Context getContext() {
        return context;
    }

    public Map getCryptoData() {
        return ConnectionHelper.getCryptoData(this);
    }

    public int getDataInLevel() {
        return nDataInLevel;
    }

    public int getDataRowInLevel() {
        return nDataRowInLevel;
    }

    public int getFlags() {
        return nFlags;
    }

    /**
     * Returns the array itself, or null when no level list was configured.
     */
    public String[] getLevelList() {
        return sLevelList;
    }

    public String getMethodName() {
        return sMethodName;
    }

    @Override
    public TokenData getTokenFromAuth(String auth, String tokenGuid) {
        return ConnectionHelper.getTokenFromAuth(this, auth, tokenGuid);
    }

    public String getUrlAddress() {
        return sUrlAddress;
    }
}
