/*
 * Adapts an Android content provider to the framework's SQL connection interface. The connection
 * string's data source is parsed as the base content URI. GetNewConnection builds one
 * ProviderConnection over the application context's ContentResolver and keeps it in the inherited
 * connection field, so later calls reuse it. ProviderConnection serves as both connection and
 * statement: SQL text is parsed into a ParsedSql, then an insert, select, update or delete goes to
 * the resolver on the base URI with the table name appended as a path segment. The last insert's
 * row id and the last changed-row count are kept on that one object, which is how
 * RetrieveNumericKey and LastRowsAffected answer after a statement.
 */
package xone.runtime.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvera.db.commons.ConnectionHelper;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.TokenData;
import com.pelvera.interfaces.IXoneApp;

import java.util.Map;

import activitysupport.ObjectHolder;
import appsupport.ProxyConnectionData;
import calendar.CalendarCursor;
import parsing.ConnectionStringParser;
import sql.ParsedSql;

/**
 * Connection data of the content provider (progid cgscontent.provider): the connection string's
 * "data source" is the provider's content URI (content://authority), and each statement's table
 * is a path below it. Statements reach the provider through the ContentResolver: an insert gives
 * the new row's URI as text, an update or a delete the number of rows it changed, and a select the
 * provider's rows, with its WHERE as the selection and its ORDER BY as the sort order.
 */
public class CXoneContentProviderConnection extends ProxyConnectionData {
    public final Context context;

    public CXoneContentProviderConnection(Context context, String name, IXoneApp app) {
        super(name, app);
        // Holds the application context rather than the one passed in, so a long-kept connection
        // does not keep an activity or service context alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public DbConnection GetNewConnection(boolean noCache) {
        // Built on the first call only; noCache is not consulted, so every later call returns the
        // same ProviderConnection with its last-insert and row-count state.
        if (connection == null)
            connection = new ProviderConnection(context.getContentResolver(),
                    Uri.parse(ConnectionStringParser.parse(m_strConnString).get("data source")));
        return connection;
    }

    @Override
    public String getDbmsTag() {
        return "content";
    }

    @Override
    public boolean retrievesAutonumericKeys() {
        // True because an insert's answer URI carries the new id, which RetrieveNumericKey reads
        // back without running a query.
        return true;
    }

    /** The id of the row that the last insert made, from the URI that the provider answered. */
    @Override
    public long RetrieveNumericKey(String table, String idField, String condField, String flagValue) {
        // All four arguments are ignored. The answer is the id parsed from the most recent insert
        // through this connection, or -1 if no insert has run or the provider returned null.
        return GetNewConnection(false).LastInsertedRowId();
    }

    /** The connection and its statement in one: the resolver and the provider's URI. */
    private static final class ProviderConnection implements DbConnection, DbStatement {
        private final ContentResolver resolver;
        private final Uri base;
        private long rowsAffected;
        /**
         * -1 means no row id is known: nothing has been inserted yet, or the last insert got no
         * URI back.
         */
        private long lastInsertedId = -1L;

        ProviderConnection(ContentResolver resolver, Uri base) {
            this.resolver = resolver;
            this.base = base;
        }

        @Override
        public Object execute(ParsedSql sql) {
            // An empty or null WHERE becomes null, which the resolver takes as no selection, so
            // every row of the table's URI is matched.
            String where = TextUtils.isEmpty(sql.getWhere()) ? null : sql.getWhere();
            switch (sql.getStatementType()) {
                case ParsedSql.INSERT:
                    Uri row = insert(Uri.withAppendedPath(base, sql.getTableName()), ParsedSql.toContentValues(sql.getFields()));
                    // Callers get the new row's URI as text, or an empty string when the provider
                    // returned null.
                    return row == null ? "" : row.toString();
                case ParsedSql.SELECT:
                    String order = TextUtils.isEmpty(sql.getOrderClause()) ? null : sql.getOrderClause();
                    // A null projection asks for all columns. No selection arguments are passed,
                    // so the WHERE must carry its values in its own text. The cursor is wrapped in
                    // a CalendarCursor so executeQuery can return it as a Recordset.
                    return new CalendarCursor(resolver.query(Uri.withAppendedPath(base, sql.getTableName()), null, where, null, order));
                default:
                    // Update and delete go to executeOperation, which returns the changed-row
                    // count as an Integer; any other type throws IllegalArgumentException there.
                    return executeOperation(sql.getStatementType(), sql.getTableName(), ParsedSql.toContentValues(sql.getFields()), where);
            }
        }

        @Override
        public int executeOperation(int type, String table, ContentValues values, String where) {
            Uri uri = Uri.withAppendedPath(base, table);
            switch (type) {
                case ParsedSql.INSERT:
                    insert(uri, values);
                    break;
                case ParsedSql.DELETE:
                    rowsAffected = resolver.delete(uri, where, null);
                    break;
                case ParsedSql.UPDATE:
                    rowsAffected = resolver.update(uri, values, where, null);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown SQL type " + type);
            }
            // Narrowed from long to int. For an insert, insert() has already set rowsAffected to 1
            // or 0.
            return (int) rowsAffected;
        }

        /** Inserts the row; the URI that the provider answers holds its id. */
        private Uri insert(Uri uri, ContentValues values) {
            Uri row = resolver.insert(uri, values);
            // A null answer counts as zero rows and resets the id to -1, so a refused insert does
            // not leave the previous insert's id to be read.
            rowsAffected = row == null ? 0 : 1;
            lastInsertedId = row == null ? -1L : ContentUris.parseId(row);
            return row;
        }

        @Override
        public Object execute(String sql) {
            // Parses with ROWID given to ParsedSql, then runs the result like an already parsed
            // statement.
            ParsedSql parsedSql = new ParsedSql("ROWID");
            parsedSql.parse(sql);
            return execute(parsedSql);
        }

        @Override
        public Recordset executeQuery(String sql) {
            // The cast holds for SELECT only. An insert yields a String and an update or delete an
            // Integer, so those statements throw ClassCastException here.
            return (Recordset) execute(sql);
        }

        @Override
        public Recordset executeQuery(String sql, int maxRows) {
            // maxRows is not passed on; the query runs exactly as executeQuery(String).
            return executeQuery(sql);
        }

        @Override
        public Recordset executeQuery(ParsedSql sql) {
            return (Recordset) execute(sql);
        }

        @Override
        public Object execute(ObjectHolder objectHolder, int type) {
            // Object-holder statements are refused; only SQL text or parsed SQL reaches the
            // provider.
            throw new UnsupportedOperationException("Content provider connections run SQL text only");
        }

        @Override
        public DbStatement createStatement() {
            // The connection is its own statement, so every statement shares rowsAffected and
            // lastInsertedId with the connection.
            return this;
        }

        @Override
        public long LastRowsAffected() {
            return rowsAffected;
        }

        @Override
        public boolean acceptsParsedSentences() {
            return true;
        }

        @Override
        public void close() {
        }

        @Override
        public long LastInsertedRowId() {
            return lastInsertedId;
        }

        @Override
        public boolean acceptsEmptyQueries() {
            // Empty-query handling, transactions, tokens and crypto all go to ConnectionHelper's
            // shared handling, with this connection passed in.
            return ConnectionHelper.acceptsEmptyQueries(this);
        }

        @Override
        public void beginTrans() {
            ConnectionHelper.beginTrans(this);
        }

        @Override
        public Object commit() {
            return ConnectionHelper.commit(this);
        }

        @Override
        public void rollback() {
            ConnectionHelper.rollback(this);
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
        public TokenData getTokenFromAuth(String login, String password) {
            return ConnectionHelper.getTokenFromAuth(this, login, password);
        }

        @Override
        public TokenData refreshAuthenticationToken() {
            return ConnectionHelper.refreshAuthenticationToken(this);
        }

        @Override
        public void setOnTokenExpiredCallback(Object callback) {
            ConnectionHelper.setOnTokenExpiredCallback(this, callback);
        }

        @Override
        public boolean isCryptoSupported() {
            return ConnectionHelper.isCryptoSupported(this);
        }

        @Override
        public String decryptBlock(String key, String value) {
            return ConnectionHelper.decryptBlock(this, key, value);
        }

        @Override
        public void setCryptoData(Map<String, Object> cryptoData) {
            ConnectionHelper.setCryptoData(this, cryptoData);
        }
    }
}
