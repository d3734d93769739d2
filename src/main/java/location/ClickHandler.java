/*
 * Answers every query on a location connection by wrapping the connection's downloadData rows in a
 * ListRecordset; the SQL text and row limit are ignored, and query simply calls executeQuery. Both
 * execute forms throw, and close does nothing, so the statement holds no state beyond its
 * connection.
 */
package location;

import com.jaltemex.db.impl.gps.CGSGPSConnection;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.ListRecordset;
import com.pelvera.db.commons.Recordset;

import sql.ParsedSql;

import java.util.List;
import java.util.Map;

/**
 * Statement of a location connection: any query answers the current location as one row. Nothing
 * can be written.
 */
public class ClickHandler implements DbStatement {
    private final CGSGPSConnection connection;

    public ClickHandler(CGSGPSConnection connection) {
        this.connection = connection;
    }

    @Override
    public void close() {
    }

    @Override
    public Recordset executeQuery(String sql, int maxRows) {
        // Rows are fetched again on every call, as column-name to value maps, one map per row.
        List<Map<String, String>> rows = connection.downloadData();
        return new ListRecordset(rows);
    }

    @Override
    public Recordset query(String sql, int maxRows) {
        return executeQuery(sql, maxRows);
    }

    @Override
    public Object execute(String sql) {
        throw new UnsupportedOperationException("Location data is read only");
    }

    @Override
    public Object execute(ParsedSql sql) {
        throw new UnsupportedOperationException("Location data is read only");
    }
}
