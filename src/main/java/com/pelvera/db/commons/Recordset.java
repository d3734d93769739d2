package com.pelvera.db.commons;

/**
 * Rows returned by a query. A new recordset stands before its first row: call next() to reach it.
 * Column types are those of android.database.Cursor (0 null, 1 integer, 2 float, 3 string, 4 blob).
 */
public interface Recordset {
    boolean next();

    boolean isEof();

    boolean moveToPosition(int row);

    void close();

    int getColumnCount();

    String getColumnName(int columnIndex);

    int[] getColumnTypes();

    Object getValue(int column, int type);

    Object getFieldValue(String fieldName, int type);

    int getInt(String fieldName);

    String getString(String fieldName);
}
