package com.pelvera.db.commons;

/**
 * Rows returned by a query. A new recordset stands before its first row: call next() to reach it.
 * Value types: 0 long, 1 string, 2 double, 3 date. getValue counts columns from 1, getColumnName
 * from 0.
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

    default Object getValue(String fieldName, int type) {
        return getFieldValue(fieldName, type);
    }

    int getInt(String fieldName);

    default Object getField(String fieldName, int type) {
        return getFieldValue(fieldName, type);
    }

    /** The field read in the given type code, as text; null for a null field. */
    default String getStringValue(String fieldName, int type) {
        Object value = getFieldValue(fieldName, type);
        return value == null ? null : value.toString();
    }

    String getString(String fieldName);
}
