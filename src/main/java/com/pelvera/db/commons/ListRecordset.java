/*
 * Serves rows held in memory through the Recordset cursor. The constructor collects the column
 * names from all rows once. A position field moves from -1, before the first row, to the row
 * count, past the end. Values are looked up in the current row by exact key, then without regard
 * to case, and converted by type code.
 */
package com.pelvera.db.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Rows held in memory, each a map from column name to value, for connections that fetch whole
 * answers (web services, feeds, the location). Columns are the keys of all rows, in the order they
 * first appear.
 */
public class ListRecordset implements Recordset {
    private final List<? extends Map<String, ?>> rows;
    private final List<String> columns;
    /**
     * -1 is before the first row and rows.size() is past the end. Only positions between the two
     * read a row.
     */
    private int position = -1;

    public ListRecordset(List<? extends Map<String, ?>> rows) {
        // A null list becomes an empty one. A given list is stored by reference.
        this.rows = rows == null ? new ArrayList<Map<String, ?>>() : rows;
        Set<String> names = new LinkedHashSet<>();
        for (Map<String, ?> row : this.rows) {
            // The LinkedHashSet drops duplicates and keeps first-seen order, so rows {a, b} and
            // {b, c} give columns a, b, c.
            names.addAll(row.keySet());
        }
        columns = new ArrayList<>(names);
    }

    public int getRowCount() {
        return rows.size();
    }

    @Override
    public boolean next() {
        // The position stops at the row count. With 2 rows, next goes -1→0 (true), 0→1 (true), 1→2
        // (false), and later calls stay at 2 and return false.
        if (position < rows.size()) {
            position++;
        }
        return position < rows.size();
    }

    @Override
    public boolean isEof() {
        return position >= rows.size();
    }

    @Override
    public boolean moveToPosition(int row) {
        // An out-of-range row parks the cursor past the end, so isEof turns true and reads give
        // null.
        if (row < 0 || row >= rows.size()) {
            position = rows.size();
            return false;
        }
        position = row;
        return true;
    }

    @Override
    public void close() {
        // Close only moves the cursor past the end. The rows are kept, and moveToPosition can
        // reach them again.
        position = rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int columnIndex) {
        // An index out of range gives "" instead of throwing.
        return columnIndex >= 0 && columnIndex < columns.size() ? columns.get(columnIndex) : "";
    }

    @Override
    public int[] getColumnTypes() {
        int[] types = new int[columns.size()];
        for (int i = 0; i < types.length; i++) {
            Object value = current(columns.get(i));
            // Codes come from the current row's values: 0 for a Number, 1 for anything else,
            // including a null or missing value. Before next() is called, every column reads as 1.
            types[i] = value instanceof Number ? 0 : 1;
        }
        return types;
    }

    /**
     * Tries the exact key first. If that is missing, it takes the first key in the map's iteration
     * order that equals the name ignoring case.
     */
    private Object current(String name) {
        if (position < 0 || position >= rows.size() || name == null) {
            return null;
        }
        Map<String, ?> row = rows.get(position);
        if (row.containsKey(name)) {
            return row.get(name);
        }
        for (Map.Entry<String, ?> entry : row.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public Object getValue(int column, int type) {
        // Columns count from 1, but 0 also maps to index 0, so getValue(0, t) and getValue(1, t)
        // both read the first column.
        int index = column > 0 ? column - 1 : column;
        return index >= 0 && index < columns.size() ? convert(current(columns.get(index)), type) : null;
    }

    @Override
    public Object getFieldValue(String fieldName, int type) {
        return convert(current(fieldName), type);
    }

    /**
     * Type codes: 0 long, 1 string, 2 double, 3 date (text as yyyy-MM-dd[ HH:mm:ss] or epoch
     * milliseconds).
     */
    private static Object convert(Object value, int type) {
        // Null stays null whatever type is asked for.
        if (value == null) {
            return null;
        }
        switch (type) {
            case 0:
                return utils.NumberUtils.toLong(value);
            case 1:
                return value.toString();
            case 2:
                return utils.NumberUtils.toDouble(value);
            case 3:
                if (value instanceof Date) {
                    return value;
                }
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                // The formats are tried in order, with a new formatter for each attempt. parse
                // reads from the start of the text, so the date-only pattern also accepts text
                // that carries more after the date.
                for (String format : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
                    try {
                        return new SimpleDateFormat(format, Locale.US).parse(value.toString());
                    } catch (ParseException ignored) {
                        // next format
                    }
                }
                // When no pattern parses, the result is null rather than an exception.
                return null;
            default:
                // An unknown type code returns the value unconverted.
                return value;
        }
    }

    @Override
    public int getInt(String fieldName) {
        // A missing or null field goes to toInt with 0 as its fallback.
        return utils.NumberUtils.toInt(current(fieldName), 0);
    }

    @Override
    public String getString(String fieldName) {
        Object value = current(fieldName);
        return value == null ? null : value.toString();
    }
}
