package app.data2;

import android.content.Context;

import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;

import activitysupport.ObjectHolder;
import sql.ParsedSql;

/**
 * Connection data of a remote provider whose client class the app names by its progid (a
 * calendar link, a JSON or SOA broker, ...): the class, a DbConnection, is loaded by name and
 * made when first needed, with the constructor (Context, connection string),
 * (IXoneApp, connection string) or (connection string, Context, app name, app path) that it has.
 */
public class DebugConnection extends XoneConnectionData {
    public final String className;
    public final Context context;
    public DbConnection connection;

    public DebugConnection(String className, String name, IXoneApp app, Context context) {
        super(name, app);
        this.className = className;
        this.context = context;
    }

    @Override
    public DbConnection GetNewConnection(boolean noCache) {
        if (connection == null) {
            try {
                Class<?> cls = Class.forName(className);
                try {
                    connection = (DbConnection) cls.getConstructor(Context.class, String.class).newInstance(context, m_strConnString);
                } catch (NoSuchMethodException e) {
                    try {
                        connection = (DbConnection) cls.getConstructor(IXoneApp.class, String.class).newInstance(m_owner, m_strConnString);
                    } catch (NoSuchMethodException e2) {
                        // The JSON, SOA and XML-RPC clients: (connection string, context, app name, app path).
                        connection = (DbConnection) cls.getConstructor(String.class, Context.class, String.class, String.class)
                                .newInstance(m_strConnString, context, m_owner.getApplicationName(), m_owner.getAppPath());
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create connection class " + className, e);
            }
        }
        return connection;
    }

    @Override
    public Object ExecuteParsedSql(DbConnection db, ParsedSql sql, boolean replicated) throws Exception {
        if (db == null)
            db = GetNewConnection(false);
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
        return value;
    }

    @Override
    public String GenerateRowId(String prefix) {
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
        return "remote";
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
        return GetNewConnection(false).acceptsEmptyQueries();
    }

    @Override
    public boolean acceptsParsedSentences() {
        return GetNewConnection(false).acceptsParsedSentences();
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
    public long RetrieveNumericKey(String table, String idField, String condField, String flagValue) throws Exception {
        throw new Exception("Unsupported feature.");
    }

    @Override
    public void Terminate() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connection = null;
    }
}
