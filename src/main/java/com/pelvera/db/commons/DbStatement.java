package com.pelvera.db.commons;

import sql.ParsedSql;

/**
 * A statement made by a {@link DbConnection}. A statement gives either query or executeQuery; each
 * of the two falls back on the other.
 */
public interface DbStatement {
    void close();

    Object execute(String sql);

    Object execute(ParsedSql sql);

    default Recordset executeQuery(String sql, int maxRows) {
        return query(sql, maxRows);
    }

    default Recordset query(String sql, int maxRows) {
        return executeQuery(sql, maxRows);
    }

    default Object executeSql(String sql) {
        return execute(sql);
    }

    default Object executeStatement(String sql) {
        return execute(sql);
    }

    /** Runs the statement and gives what execute gives (for an insert, the new row's id). */
    default Object executeWithResult(String sql) {
        return execute(sql);
    }

    default void setOption(int flags) {
        DbStatementDefaults.setOption(this, flags);
    }

    default void setTimeout(int timeout) {
        DbStatementDefaults.setTimeout(this, timeout);
    }
}
