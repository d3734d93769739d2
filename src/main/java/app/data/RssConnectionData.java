/*
 * Connects the XoneConnectionData contract to an RSS source through a single CGSRSSConnection. The
 * connection is built from the connection string and the owning app's name and path, then reused.
 * The name, quoting, escaping and SQL-preparation hooks return their input unchanged, and row-id
 * and numeric-key generation are not offered. When no connection is passed, each query and execute
 * method falls back to GetNewConnection. Unlike the GPS adapter, this class never stores a
 * passed-in connection in its field. Terminate closes the field and clears it.
 */
package app.data;

import android.content.Context;

import com.jaltemex.db.impl.rss.CGSRSSConnection;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;

import activitysupport.ObjectHolder;
import sql.ParsedSql;

public class RssConnectionData extends XoneConnectionData {

    public final Context context;
    public CGSRSSConnection connection;

    public RssConnectionData(String connectionString, IXoneApp xoneApp, Context context) {

        super(connectionString,
                xoneApp);
        // Keeps the context exactly as given, not its application context.
        this.context = context;
    }

    @Override
    public void Terminate() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared only when a connection existed. A close that throws is logged and the field
            // is still cleared.
            connection = null;
        }
    }

    @Override
    public String getDbmsTag() {
        return "rss";
    }

    @Override
    public boolean acceptsParsedSentences() {
        // An existing connection answers directly. Otherwise GetNewConnection creates one and
        // fills the field as a side effect, so later checks take this first branch.
        if (connection != null)
            return connection.acceptsParsedSentences();
        DbConnection curConn = null;
        try {
            curConn = GetNewConnection(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return curConn != null && curConn.acceptsParsedSentences();
    }

    @Override
    public boolean acceptsEmptyQueries() {
        if (connection != null)
            return connection.acceptsEmptyQueries();
        DbConnection curConn = null;
        try {
            curConn = GetNewConnection(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return curConn != null && curConn.acceptsEmptyQueries();
    }

    @Override
    public String FixObjectName(String objectName) {
        return objectName;
    }

    @Override
    public String QuoteFieldName(String fieldName) {
        return fieldName;
    }

    @Override
    public String ReplaceCustomOper(DataCollectionInterface coll, String sql, String operator) {
        return sql;
    }

    @Override
    public String GenerateRowId(String prefix) {
        return null;
    }

    @Override
    public String PrepareSqlString(String sql, boolean alterSql, boolean utfRequired) {
        return sql;
    }

    @Override
    public String EscapeString(String value) {
        return value;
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
    public long RetrieveNumericKey(String table, String idField, String condField, String flagValue) throws Exception {
        // Throws a checked Exception, so callers must catch it or declare it.
        throw new Exception("Unsupported feature.");
    }

    @Override
    public boolean isUniqueRowID(String tableName, String rowId) {
        return true;
    }

    @Override
    public boolean retrievesAutonumericKeys() {
        return false;
    }

    @Override
    public DbConnection GetNewConnection(boolean noCache) {
        // The noCache flag is not read. The app name and path are taken from m_owner only when the
        // connection is first created.
        if (connection == null)
            connection = new CGSRSSConnection(m_strConnString, context, m_owner.getApplicationName(), m_owner.getAppPath());
        return connection;
    }

    @Override
    public Recordset CreateRecordset(DbConnection dbConnection, String query) {
        // The false argument makes no difference, because GetNewConnection ignores its flag.
        if (dbConnection == null)
            dbConnection = GetNewConnection(false);
        return dbConnection.createStatement().executeQuery(query, 10);
    }

    @Override
    public Object ExecuteSqlString(DbConnection dbConnection, String sql, boolean replicated) {
        if (dbConnection == null)
            dbConnection = GetNewConnection(false);
        return dbConnection.execute(sql);
    }

    public Recordset CreateRecordset(DbConnection dbConnection, ParsedSql parsedSql, int i) throws Exception {
        if (dbConnection == null)
            dbConnection = GetNewConnection(false);
        // The capability comes from the stored connection, which can differ from a dbConnection
        // passed by the caller.
        if (acceptsParsedSentences())
            return dbConnection.executeQuery(parsedSql);
        return dbConnection.executeQuery(parsedSql.getSqlString());
    }

    @Override
    public Recordset CreateRecordset(DbConnection dbConnection, ParsedSql parsedSql) throws Exception {
        return CreateRecordset(dbConnection, parsedSql, 1);
    }

    @Override
    public Recordset CreateRecordset(DbConnection dbConnection, ObjectHolder holder, int maxRows) {
        if (dbConnection == null)
            dbConnection = GetNewConnection(false);
        // The result of execute is cast to Recordset; any other return type would raise
        // ClassCastException.
        return (Recordset) dbConnection.execute(holder, maxRows);
    }

    @Override
    public Object ExecuteParsedSql(DbConnection dbConnection, ParsedSql parsedSql, boolean replicated) throws Exception {
        if (dbConnection == null)
            dbConnection = GetNewConnection(false);
        if (acceptsParsedSentences())
            return dbConnection.execute(parsedSql);
        return dbConnection.execute(parsedSql.getSqlString());
    }
}
