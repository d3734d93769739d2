package statement;

import android.database.Cursor;

import app.dbcipher.DatabaseWrapper;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.Recordset;

import sql.ParsedSql;

/**
 * A statement on a {@link SqliteConnection}'s database. Inserts, updates and deletes record the new
 * row id and the changed row count on the connection for the calling thread.
 */
public final class SqliteStatement implements DbStatement {
    private final SqliteConnection connection;

    public SqliteStatement(SqliteConnection connection) {
        this.connection = connection;
    }

    private DatabaseWrapper database() {
        DatabaseWrapper database = connection.getDatabase();
        if (database == null || !database.isOpen()) {
            throw new DbException("Database is not open");
        }
        return database;
    }

    @Override
    public void close() {
    }

    @Override
    public Recordset query(String sql, int maxRows) {
        try {
            Cursor cursor = database().rawQuery(sql, null);
            return new SqliteRecordset(cursor);
        } catch (DbException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DbException(ex.getMessage() + " SQL: " + sql, ex);
        }
    }

    @Override
    public Recordset executeQuery(String sql, int maxRows) {
        return query(sql, maxRows);
    }

    /**
     * Runs a statement by its first word: a select gives a recordset, an insert the new row id,
     * an update or delete the changed row count, anything else TRUE.
     */
    @Override
    public Object execute(String sql) {
        String text = sql == null ? "" : sql.trim();
        String word = text.split("\\s+", 2)[0].toUpperCase(java.util.Locale.US);
        connection.setLastResults(-1L, -1L);
        try {
            switch (word) {
                case "SELECT":
                case "WITH":
                    return query(text, 100);
                case "INSERT":
                case "REPLACE": {
                    long rowId = database().executeInsert(text);
                    connection.setLastResults(rowId, rowId == -1L ? 0L : 1L);
                    return rowId;
                }
                case "UPDATE":
                case "DELETE": {
                    int count = database().executeUpdateDelete(text);
                    connection.setLastResults(-1L, count);
                    return count;
                }
                default:
                    database().execSql(text);
                    return Boolean.TRUE;
            }
        } catch (DbException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DbException(ex.getMessage() + " SQL: " + sql, ex);
        }
    }

    @Override
    public Object execute(ParsedSql sql) {
        return execute(sql.buildSql());
    }
}
