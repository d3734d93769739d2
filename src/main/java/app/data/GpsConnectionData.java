/*
 * Connects the XoneConnectionData contract to a GPS source through a single CGSGPSConnection. The
 * connection is built lazily from the stored connection string and reused for queries and
 * commands. The object-name, quoting, escaping and SQL-preparation hooks return their input
 * unchanged, and numeric-key generation is not supported. The shared connection field is filled by
 * GetNewConnection, by the two capability checks and by either CreateRecordset overload that
 * receives a non-null connection. Terminate closes that field and clears it, so the next call
 * builds a fresh connection.
 */
package app.data;

import android.content.Context;

import com.jaltemex.db.impl.gps.CGSGPSConnection;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;

import activitysupport.ObjectHolder;
import sql.ParsedSql;

public class GpsConnectionData extends XoneConnectionData {

    public final Context context;
    public DbConnection connection;

    public GpsConnectionData(Context context, String connectionString, IXoneApp app) {

        super(connectionString,
                app);
        // Stores the application context, which lives as long as the process, so the connection
        // built later does not keep a short-lived caller context.
        this.context = context.getApplicationContext();
    }

    @Override
    public void Terminate() {
        if (connection != null)
        {
            try {
                connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared even when close throws, so the next use creates a new connection instead of
        // reusing a broken one.
        connection = null;
    }

    @Override
    public String getDbmsTag() {
        return "gps";
    }

    @Override
    public boolean acceptsParsedSentences() {
        if (connection == null) {
            // The connection is opened here so the answer comes from the driver itself; a failed
            // open is only logged, and the check then returns false.
            try {
                connection = GetNewConnection(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return connection != null && connection.acceptsParsedSentences();
    }

    @Override
    public boolean acceptsEmptyQueries() {
        if (connection == null) {
            try {
                connection = GetNewConnection(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return connection != null && connection.acceptsEmptyQueries();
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
    public long RetrieveNumericKey(String table, String idField, String condField, String flagValue) {
        throw new UnsupportedOperationException("Not implemented");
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
    public String DevelopObjectValue(Object value, boolean quote) {
        return null;
    }

    @Override
    public DbConnection GetNewConnection(boolean noCache) {
        // The noCache flag is not read. Once a connection is built, the same one is returned until
        // Terminate clears the field.
        if (connection == null)
            connection = new CGSGPSConnection(context, m_strConnString);
        return connection;
    }

    @Override
    public Recordset CreateRecordset(DbConnection dbConnection, String query) {
        // A passed connection replaces the stored one, so later calls made without a connection
        // reuse it.
        if (dbConnection != null)
            connection = dbConnection;
        if (connection == null)
            connection = new CGSGPSConnection(context, m_strConnString);
        return connection.createStatement().executeQuery(query, 10);
    }

    @Override
    public Object ExecuteSqlString(DbConnection dbConnection, String sql, boolean replicated) {
        // Unlike CreateRecordset, this uses a passed connection for this call only and does not
        // store it.
        if (dbConnection == null)
            dbConnection = GetNewConnection(true);
        return dbConnection.execute(sql);
    }

    /**
     * Sends the parsed statement when the driver accepts parsed sentences, otherwise its plain SQL
     * text. The int argument is not read.
     */
    public Recordset CreateRecordset(DbConnection dbConnection, ParsedSql parsedSql, int i) throws Exception {
        if (dbConnection != null)
            connection = dbConnection;
        if (connection == null)
            connection = new CGSGPSConnection(context, m_strConnString);
        if (acceptsParsedSentences())
            return connection.executeQuery(parsedSql);
        return connection.executeQuery(parsedSql.getSqlString());
    }

    @Override
    public Recordset CreateRecordset(DbConnection dbConnection, ParsedSql parsedSql) throws Exception {
        // Passes 1 as the third argument, which the overload ignores.
        return CreateRecordset(dbConnection, parsedSql, 1);
    }

    @Override
    public Recordset CreateRecordset(DbConnection dbConnection, ObjectHolder holder, int maxRows) {
        return null;
    }

    @Override
    public Object ExecuteParsedSql(DbConnection dbConnection, ParsedSql parsedSql, boolean replicated) throws Exception {
        if (dbConnection == null)
            dbConnection = GetNewConnection(true);
        // The capability is read from the stored connection, creating it if needed, even when a
        // different dbConnection was passed in.
        if (acceptsParsedSentences())
            return dbConnection.execute(parsedSql);
        return dbConnection.execute(parsedSql.getSqlString());
    }
}
