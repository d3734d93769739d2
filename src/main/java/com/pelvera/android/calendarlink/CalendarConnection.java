/*
 * Each SQL call builds a fresh CalendarDatabase on this connection, and that object reaches the
 * provider through getContentResolver. The execute methods record the row count of integer results
 * for LastRowsAffected. executeOperation skips SQL and applies inserts, deletes and updates
 * directly to CalendarContract's Events table. The authentication and crypto methods do nothing or
 * return null, false or their input.
 */
package com.pelvera.android.calendarlink;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;

import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.TokenData;

import java.util.Map;

import activitysupport.ObjectHolder;
import calendar.CalendarDatabase;
import sql.ParsedSql;

/**
 * The "calendarlink" connection of an app: its SQL reads and writes the events of the device's
 * calendar provider, through CalendarDatabase statements. There are no transactions, tokens or
 * encryption.
 */
public final class CalendarConnection implements DbConnection {
    public final Context context;
    public final String connectionString;
    /**
     * Updated only by the execute methods; queries and executeOperation leave it as it was.
     */
    private long lastRowsAffected;

    public CalendarConnection(Context context, String connectionString) {
        this.context = context;
        this.connectionString = connectionString;
    }

    public ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    @Override
    public DbStatement createStatement() {
        // A new statement for each call; the statements share nothing except this connection.
        return new CalendarDatabase(this);
    }

    @Override
    public Object execute(String sql) {
        return count(new CalendarDatabase(this).executeSql(sql));
    }

    @Override
    public Object execute(ParsedSql sql) {
        return count(new CalendarDatabase(this).execute(sql));
    }

    private Object count(Object result) {
        // A result that is not an Integer, such as a Recordset, counts as 0 rows.
        lastRowsAffected = result instanceof Integer ? (Integer) result : 0;
        return result;
    }

    @Override
    public Object execute(ObjectHolder objectHolder, int type) {
        // Object-based execution is refused, so callers must pass SQL text or ParsedSql.
        throw new UnsupportedOperationException("Calendar connections run SQL text only");
    }

    @Override
    public int executeOperation(int type, String table, ContentValues values, String where) {
        ContentResolver resolver = getContentResolver();
        switch (type) {
            case 1:
                // Type 1 reports 1 row when the provider returns a URI for the new event and 0
                // when it returns null.
                return resolver.insert(CalendarContract.Events.CONTENT_URI, values) == null ? 0 : 1;
            case 2:
                // Types 2 and 3 return the provider's count of affected rows; the where text goes
                // with no selection arguments.
                return resolver.delete(CalendarContract.Events.CONTENT_URI, where, null);
            case 3:
                return resolver.update(CalendarContract.Events.CONTENT_URI, values, where, null);
            default:
                throw new IllegalArgumentException("Unknown operation " + type);
        }
    }

    @Override
    public Recordset executeQuery(String sql) {
        return new CalendarDatabase(this).execute(sql);
    }

    @Override
    public Recordset executeQuery(ParsedSql sql) {
        // The cast expects the parsed statement to be a query that yields a Recordset.
        return (Recordset) new CalendarDatabase(this).execute(sql);
    }

    @Override
    public long LastInsertedRowId() {
        // Always 0: inserts through this connection report no row id.
        return 0;
    }

    @Override
    public long LastRowsAffected() {
        return lastRowsAffected;
    }

    @Override
    public boolean acceptsEmptyQueries() {
        return false;
    }

    @Override
    public boolean acceptsParsedSentences() {
        return true;
    }

    @Override
    public void beginTrans() {
    }

    @Override
    public Object commit() {
        return null;
    }

    @Override
    public void rollback() {
    }

    @Override
    public void cancelProcesses(int processId) {
    }

    @Override
    public void close() {
    }

    @Override
    public void clearAuthenticationToken() {
    }

    @Override
    public String decryptBlock(String key, String value) {
        // Returns the value exactly as given.
        return value;
    }

    @Override
    public TokenData getTokenFromAuth(String login, String password) {
        return null;
    }

    @Override
    public TokenData refreshAuthenticationToken() {
        return null;
    }

    @Override
    public boolean isCryptoSupported() {
        return false;
    }

    @Override
    public void setCryptoData(Map<String, Object> cryptoData) {
    }

    @Override
    public void setOnTokenExpiredCallback(Object callback) {
    }
}
