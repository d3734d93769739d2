/*
 * Wraps a location fetch behind the shared DbConnection interface so callers can treat location
 * data like a data source. The constructor stores the application context and reads a timeout from
 * the connection string. downloadData starts a LocationFetcher and blocks the calling thread while
 * it polls for completion. Queries go through ClickHandler statements built around this
 * connection. Transaction, authentication, crypto and cancel calls are handed to ConnectionHelper,
 * while the write and ParsedSql methods return fixed values or throw.
 */
package com.jaltemex.db.impl.gps;

import parsing.ConnectionStringParser;

import android.content.ContentValues;
import android.content.Context;

import location.ClickHandler;
import location.LocationFetcher;

import com.pelvera.db.commons.ConnectionHelper;
import com.pelvera.db.commons.TokenData;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.DbStatement;

import activitysupport.ObjectHolder;

import sql.ParsedSql;

import utils.NumberUtils;

import java.util.List;
import java.util.Map;

public final class CGSGPSConnection implements DbConnection {

    private final Context context;
    private final int nTimeout;

    public CGSGPSConnection(Context context, String sConnectionString) {
        // Keeping the application context rather than the caller's means the connection never
        // holds a shorter-lived Context, such as an Activity, for as long as it lives.
        this.context = context.getApplicationContext();
        Map<String, String> mapParams = ConnectionStringParser.parse(sConnectionString);
        // 30 is the default handed to NumberUtils.toInt for the "timeout" key. downloadData does
        // not read this value, because its wait is fixed at 40 polls.
        this.nTimeout = NumberUtils.toInt(mapParams.get("timeout"), 30);
    }

    /**
     * Waits for the location fetcher to finish.
     *
     * @return Data collected by the fetcher, or null on timeout or interruption.
     */
    public List<Map<String, String>> downloadData() {
        // A new fetcher is made on each call, so no fetcher or result is shared between downloads.
        LocationFetcher locationFetcher = new LocationFetcher(this.context);
        locationFetcher.start();

        int nWaitCount = 0;
        // Polls every 500 ms for at most 40 rounds, which is 40 × 500 ms = 20 s. Thread.yield
        // after the sleep adds no extra wait.
        while (!locationFetcher.isFinished() && nWaitCount < 40) { // 20 seg
            try {
                Thread.sleep(500);
                Thread.yield();
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for callers further up. The fetcher is also interrupted so it does not
                // keep running with nobody waiting for it.
                Thread.currentThread().interrupt();
                locationFetcher.interrupt();
                return null;
            }
            nWaitCount++;
        }

        // The loop also stops at 40 when the fetcher finished during the last sleep. Checking
        // isFinished again lets that late result through instead of treating it as a timeout.
        if (nWaitCount >= 40 && !locationFetcher.isFinished()) {
            locationFetcher.interrupt();
            return null;
        }

        return locationFetcher.getResult();
    }

    @Override
    public long LastInsertedRowId() {
        return 0;
    }

    @Override
    public long LastRowsAffected() {
        return ConnectionHelper.lastRowsAffected(this);
    }

    @Override
    public boolean acceptsEmptyQueries() {
        return true;
    }

    @Override
    public boolean acceptsParsedSentences() {
        return ConnectionHelper.acceptsParsedSentences(this);
    }

    @Override
    public void beginTrans() {
        ConnectionHelper.beginTrans(this);
    }

    @Override
    public void cancelProcesses(int processId) {
        ConnectionHelper.cancelProcesses(this, processId);
    }

    @Override
    public void clearAuthenticationToken() {
        ConnectionHelper.clearAuthenticationToken(this);
    }

    @Override
    public void close() {
        // Closing only cancels process 0 through ConnectionHelper.
        cancelProcesses(0);
    }

    @Override
    public Object commit() {
        return ConnectionHelper.commit(this);
    }

    @Override
    public DbStatement createStatement() {
        return new ClickHandler(this);
    }

    @Override
    public String decryptBlock(String key, String value) {
        return ConnectionHelper.decryptBlock(this, key, value);
    }

    @Override
    public Object execute(String sql) {
        // Returns true for any sql without using the text.
        return true;
    }

    @Override
    public Recordset executeQuery(String sql) {
        // Builds a new ClickHandler for each query and passes 1000 as its second argument.
        return new ClickHandler(this).executeQuery(sql, 1000);
    }

    public int executeUpdate(String sql) {
        return 0;
    }

    @Override
    public int executeOperation(int type, String table, ContentValues contentValues, String where) {
        return 0;
    }

    public Map getCryptoData() {
        return ConnectionHelper.getCryptoData(this);
    }

    public int getTimeout() {
        return nTimeout;
    }

    @Override
    public TokenData getTokenFromAuth(String login, String password) {
        return ConnectionHelper.getTokenFromAuth(this, login, password);
    }

    public boolean isClosed() {
        return ConnectionHelper.isClosed(this);
    }

    @Override
    public boolean isCryptoSupported() {
        return ConnectionHelper.isCryptoSupported(this);
    }

    @Override
    public TokenData refreshAuthenticationToken() {
        return ConnectionHelper.refreshAuthenticationToken(this);
    }

    public boolean outerJoinsSupported() {
        return ConnectionHelper.outerJoinsSupported(this);
    }

    @Override
    public void rollback() {
        ConnectionHelper.rollback(this);
    }

    @Override
    public void setCryptoData(Map map) {
        ConnectionHelper.setCryptoData(this, map);
    }

    @Override
    public void setOnTokenExpiredCallback(Object callback) {
        ConnectionHelper.setOnTokenExpiredCallback(this, callback);
    }

    @Override
    public Object execute(ParsedSql parsedSql) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public int executeUpdate(ParsedSql parsedSql) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Object execute(ObjectHolder oh, int nLimit) {
        return null;
    }

    @Override
    public Recordset executeQuery(ParsedSql parsedQuery) {
        throw new UnsupportedOperationException("Not implemented");
    }
}
