/*
 * Holds the settings of a feed source read from a connection string and serves them through the
 * shared DbConnection interface. The constructor stores the app name and execution path it is
 * given, derives a cleaned URL, and reads a cache flag and cache timeout. Getters expose all of
 * these. Statements and queries are ViewLayoutSpec objects built around this connection.
 * Transaction, authentication, crypto and cancel calls go to ConnectionHelper, the string-based
 * write methods return fixed values, and the ParsedSql overloads throw
 * UnsupportedOperationException.
 */
package com.jaltemex.db.impl.rss;

import parsing.ConnectionStringParser;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.Keep;

import com.pelvera.db.commons.ConnectionHelper;
import com.pelvera.db.commons.TokenData;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.Recordset;

import feed.ViewLayoutSpec;

import activitysupport.ObjectHolder;

import sql.ParsedSql;

import utils.NumberUtils;
import utils.StringUtils;

import java.util.Map;

public final class CGSRSSConnection implements DbConnection {
    private final String sAppName;
    private final String sExecutionPath;
    private final String sUrlAddress;
    private final boolean bCache;
    private final int nCacheTimeout;

    @Keep
    public CGSRSSConnection(String sDatasource, Context ctx, String sAppName, String sExecutionPath) {
        this.sAppName = sAppName;
        this.sExecutionPath = sExecutionPath;

        Map<String, String> mapParams = ConnectionStringParser.parse(sDatasource);

        // Never null, because getUrlAddress gives "" when the map or the "data source" key is
        // missing.
        sUrlAddress = getUrlAddress(mapParams);

        // Caching stays off unless "cache" converts to true. The cache timeout falls back to 30
        // through NumberUtils.toInt.
        bCache = StringUtils.toBoolean(mapParams.get("cache"), false);
        nCacheTimeout = NumberUtils.toInt(mapParams.get("cache-timeout"), 30);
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
        // Unlike the literal true returned by acceptsEmptyQueries in the other connections in this
        // document, this answer comes from ConnectionHelper.
        return ConnectionHelper.acceptsEmptyQueries(this);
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
        cancelProcesses(0);
    }

    @Override
    public Object commit() {
        return ConnectionHelper.commit(this);
    }

    @Override
    public DbStatement createStatement() {
        return new ViewLayoutSpec(this);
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
        // Builds a new ViewLayoutSpec for each query and passes 1000 as its second argument.
        return new ViewLayoutSpec(this).executeQuery(sql, 1000);
    }

    public int executeUpdate(String sql) {
        return 0;
    }

    @Override
    public int executeOperation(int type, String table, ContentValues contentValues, String where) {
        return 0;
    }

    public String getAppName() {
        return sAppName;
    }

    public int getCacheTimeout() {
        return nCacheTimeout;
    }

    public Map getCryptoData() {
        return ConnectionHelper.getCryptoData(this);
    }

    public String getExecutionPath() {
        return sExecutionPath;
    }

    @Override
    public TokenData getTokenFromAuth(String login, String password) {
        return ConnectionHelper.getTokenFromAuth(this, login, password);
    }

    public String getUrlAddress() {
        return sUrlAddress;
    }

    public boolean getUseCache() {
        return bCache;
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


    private static String getUrlAddress(Map<String, String> mapParams) {
        if (mapParams == null)
            return "";

        String sUrlAddress = mapParams.get("data source");
        if (sUrlAddress == null)
            return "";

        // Strip a trailing "?" from the address
        if (sUrlAddress.endsWith("?")) {
            sUrlAddress = sUrlAddress.substring(0, sUrlAddress.length() - 1);
        }

        return sUrlAddress.trim();
    }

    @Override
    public Object execute(ParsedSql parsedSql) {
        // Only the plain-string overloads work here. The ParsedSql ones throw.
        throw new UnsupportedOperationException();
    }

    public int executeUpdate(ParsedSql parsedSql) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object execute(ObjectHolder oh, int nLimit) {
        return null;
    }

    @Override
    public Recordset executeQuery(ParsedSql parsedQuery) {
        throw new UnsupportedOperationException();
    }
}
