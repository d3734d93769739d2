/*
 * Wraps an Android Cursor as a Recordset. next and moveToPosition move the cursor and record in
 * atEnd whether the move failed, and isEof combines that flag with the cursor's own position.
 * getValue and getFieldValue both resolve a column index and pass it to read, which maps type
 * codes 0 to long, 1 to string, 2 to double and 3 to date, and returns blobs as byte arrays
 * whatever the code. After close the cursor is null, and every accessor then returns false, zero,
 * empty or null.
 */
package statement;

import android.database.Cursor;

import com.pelvera.db.commons.Recordset;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Rows of a SQLite query. Dates are read from text (yyyy-MM-dd with an optional time) or from epoch
 * milliseconds.
 */
public final class SqliteRecordset implements Recordset {
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
    };

    private Cursor cursor;
    private boolean atEnd;

    public SqliteRecordset(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public boolean next() {
        if (cursor == null) {
            return false;
        }
        boolean ret = cursor.moveToNext();
        // A failed move also sets atEnd, so isEof stays true after moveToPosition to an
        // out-of-range row until a later move succeeds.
        atEnd = !ret;
        return ret;
    }

    @Override
    public boolean isEof() {
        return cursor == null || atEnd || cursor.isAfterLast();
    }

    @Override
    public boolean moveToPosition(int row) {
        if (cursor == null) {
            return false;
        }
        boolean ret = cursor.moveToPosition(row);
        atEnd = !ret;
        return ret;
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public int getColumnCount() {
        return cursor == null ? 0 : cursor.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return cursor == null ? "" : cursor.getColumnName(columnIndex);
    }

    /**
     * Integer columns of the current row are read as long (0), float columns as double (2), the others as string (1).
     */
    @Override
    public int[] getColumnTypes() {
        if (cursor == null) {
            return new int[0];
        }
        int[] types = new int[cursor.getColumnCount()];
        // Before the first row or past the last there is no row to inspect, so every column is
        // reported as string (1).
        boolean onRow = !cursor.isBeforeFirst() && !cursor.isAfterLast();
        for (int i = 0; i < types.length; i++) {
            int type = onRow ? cursor.getType(i) : Cursor.FIELD_TYPE_STRING;
            types[i] = type == Cursor.FIELD_TYPE_INTEGER ? 0 : type == Cursor.FIELD_TYPE_FLOAT ? 2 : 1;
        }
        return types;
    }

    @Override
    public Object getValue(int column, int type) {
        if (cursor == null) {
            return null;
        }
        // Positive column numbers count from 1, so getValue(1, 1) reads cursor column 0; a column
        // of 0 is also read as cursor column 0.
        return read(column > 0 ? column - 1 : column, type);
    }

    @Override
    public Object getFieldValue(String fieldName, int type) {
        if (cursor == null) {
            return null;
        }
        int index = cursor.getColumnIndex(fieldName);
        // An unknown field name gives index -1, which returns null instead of reading.
        return index < 0 ? null : read(index, type);
    }

    private Object read(int index, int type) {
        if (cursor.isNull(index)) {
            return null;
        }
        if (cursor.getType(index) == Cursor.FIELD_TYPE_BLOB) {
            return cursor.getBlob(index);
        }
        switch (type) {
            case 0:
                // A float column asked for as long is truncated, so 2.9 gives 2.
                return cursor.getType(index) == Cursor.FIELD_TYPE_FLOAT ? (long) cursor.getDouble(index) : cursor.getLong(index);
            case 1:
                return cursor.getString(index);
            case 2:
                return cursor.getDouble(index);
            case 3:
                return readDate(index);
            default:
                return null;
        }
    }

    private Date readDate(int index) {
        int columnType = cursor.getType(index);
        if (columnType == Cursor.FIELD_TYPE_INTEGER || columnType == Cursor.FIELD_TYPE_FLOAT) {
            // Numbers are taken as epoch milliseconds; getLong drops any fraction.
            return new Date(cursor.getLong(index));
        }
        String text = cursor.getString(index).trim();
        // Formats run from longest to shortest, and non-lenient parsing rejects out-of-range
        // fields. A value with hours and minutes but no seconds fails the first three formats and
        // matches the fourth.
        for (String format : DATE_FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setLenient(false);
                return parser.parse(text);
            } catch (ParseException ignored) {
                // next format
            }
        }
        // Text that matches none of the formats gives null.
        return null;
    }

    @Override
    public int getInt(String fieldName) {
        return cursor == null ? 0 : cursor.getInt(cursor.getColumnIndex(fieldName));
    }

    @Override
    public String getString(String fieldName) {
        return cursor == null ? null : cursor.getString(cursor.getColumnIndex(fieldName));
    }
}
