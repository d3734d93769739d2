/*
 * Reports a table's column names and its counts of columns and rows.
 */
package activitysupport;

public interface TableSchema {
    int getColumnCount();

    String[] getColumnNames();

    int getRowCount();

    boolean isEmpty();
}
