/*
 * Routes every statement and query through a single proxy connection that is built lazily and
 * reused. Each execute and query method falls back to GetNewConnection when handed a null
 * DbConnection. GetNewConnection creates the connection from the owner and connection string on
 * first use and returns the same object afterwards. Terminate closes it and clears the field, so
 * the next call builds a fresh one. The SQL dialect hooks return their input or fixed values and
 * do no rewriting of their own.
 */
package appsupport;

import com.jaltemex.db.impl.http.CGSProxyConnection;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;

import activitysupport.ObjectHolder;
import sql.ParsedSql;

/**
 * Connection data of the HTTP proxy provider (cgsproxy.cproxy, and any remote provider that has
 * no client of its own): its statements and queries go through one CGSProxyConnection to the
 * data source of the connection string, made when first needed.
 */
public class ProxyConnectionData extends XoneConnectionData {
    /**
     * Shared by every call on this object. The noCache argument has no effect on whether it is
     * reused.
     */
    public DbConnection connection;

    public ProxyConnectionData(String name, IXoneApp app) {
        super(name, app);
    }

    @Override
    public DbConnection GetNewConnection(boolean noCache) {
        // Not synchronised: two threads making the first call at the same time can each create a
        // connection.
        if (connection == null)
            connection = new CGSProxyConnection(m_owner, m_strConnString);
        return connection;
    }

    @Override
    public Object ExecuteParsedSql(DbConnection db, ParsedSql sql, boolean replicated) throws Exception {
        if (db == null)
            db = GetNewConnection(false);
        // A parsed statement is sent as is when the connection accepts one; otherwise its
        // flattened SQL string is sent.
        if (db.acceptsParsedSentences())
            return db.execute(sql);
        return db.execute(sql.getSqlString());
    }

    @Override
    public Object ExecuteSqlString(DbConnection db, String sql, boolean replicated) {
        if (db == null)
            db = GetNewConnection(false);
        return db.execute(sql);
    }

    @Override
    public Recordset CreateRecordset(DbConnection db, ObjectHolder holder, int maxRows) {
        if (db == null)
            db = GetNewConnection(false);
        // The connection's result is cast directly, so it must be a Recordset.
        return (Recordset) db.execute(holder, maxRows);
    }

    @Override
    public Recordset CreateRecordset(DbConnection db, ParsedSql sql) throws Exception {
        if (db == null)
            db = GetNewConnection(false);
        if (db.acceptsParsedSentences())
            return db.executeQuery(sql);
        return db.executeQuery(sql.getSqlString());
    }

    @Override
    public Recordset CreateRecordset(DbConnection db, String query) {
        if (db == null)
            db = GetNewConnection(false);
        return db.executeQuery(query);
    }

    @Override
    public String EscapeString(String value) {
        // Strings pass through unescaped and field names unquoted, so any quoting is left to what
        // builds the SQL.
        return value;
    }

    @Override
    public String GenerateRowId(String prefix) {
        // No local row IDs are generated; callers get null.
        return null;
    }

    @Override
    public String QuoteFieldName(String fieldName) {
        return fieldName;
    }

    @Override
    public String ReplaceCustomOper(DataCollectionInterface collection, String sql, String operator) {
        return sql;
    }

    @Override
    public String getDbmsTag() {
        return "proxy";
    }

    @Override
    public boolean HasEscapeChars() {
        return false;
    }

    @Override
    public boolean IsOuterJoinSupported() {
        return false;
    }

    @Override
    public boolean acceptsEmptyQueries() {
        // Asking these capabilities creates the connection if it does not exist yet.
        return GetNewConnection(false).acceptsEmptyQueries();
    }

    @Override
    public boolean acceptsParsedSentences() {
        return GetNewConnection(false).acceptsParsedSentences();
    }

    @Override
    public boolean isUniqueRowID(String tableName, String rowId) {
        // Every row ID counts as unique, since nothing checks it here.
        return true;
    }

    @Override
    public boolean retrievesAutonumericKeys() {
        return false;
    }

    @Override
    public long RetrieveNumericKey(String table, String idField, String condField, String flagValue) throws Exception {
        // Numeric key retrieval always fails with an exception.
        throw new Exception("Unsupported feature.");
    }

    @Override
    public void Terminate() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                // A failing close is only printed; the field is still cleared below, so later
                // calls reconnect.
                e.printStackTrace();
            }
        }
        connection = null;
    }
}
