package com.pelvera.db.commons;

import android.content.ContentValues;

import activitysupport.ObjectHolder;

import sql.ParsedSql;

import java.util.Map;

/**
 * One open link to a data source (a SQLite file, a web service, a feed...). Connections that have
 * nothing of their own for a call pass it on to {@link ConnectionHelper}.
 */
public interface DbConnection {
    long LastInsertedRowId();

    long LastRowsAffected();

    boolean acceptsEmptyQueries();

    boolean acceptsParsedSentences();

    void beginTrans();

    void cancelProcesses(int processId);

    void clearAuthenticationToken();

    void close();

    Object commit();

    DbStatement createStatement();

    String decryptBlock(String key, String value);

    Object execute(String sql);

    Object execute(ParsedSql sql) throws Exception;

    Object execute(ObjectHolder objectHolder, int type);

    /**
     * 1 inserts, 2 deletes and 3 updates.
     */
    int executeOperation(int type, String table, ContentValues values, String where);

    Recordset executeQuery(String sql);

    Recordset executeQuery(ParsedSql sql) throws Exception;

    TokenData getTokenFromAuth(String login, String password);

    boolean isCryptoSupported();

    TokenData refreshAuthenticationToken();

    void rollback();

    void setCryptoData(Map<String, Object> cryptoData);

    void setOnTokenExpiredCallback(Object callback);

    default boolean isClosed() {
        return ConnectionHelper.isClosed(this);
    }

    default boolean outerJoinsSupported() {
        return ConnectionHelper.outerJoinsSupported(this);
    }

    default Map getCryptoData() {
        return ConnectionHelper.getCryptoData(this);
    }
}
