/*
 * Adapts an Android Cursor to the Recordset interface. It keeps end-of-data in atEnd from the
 * result of next and moveToPosition. Values are read by 1-based column number or by column name
 * and are converted by a type code, and getColumnTypes reports columns using the same codes. With
 * a null cursor, or after close, each Recordset method returns an empty default without touching
 * the cursor.
 */
package calendar;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import com.pelvera.db.commons.Recordset;

import java.util.Date;

public final class CalendarCursor implements Recordset {
    public Cursor cursor;
    /**
     * Stays false until a move fails, so isEof reports false for a fresh cursor before the first
     * next.
     */
    public boolean atEnd;

    public CalendarCursor(Cursor cur) {
        this.cursor = cur;
    }

    @Override
    public final boolean isEof() {
        if (this.cursor == null)
            return true;

        return atEnd;
    }

    @Override
    public final Object getValue(int column, int type) {
        int index;

        if (this.cursor == null)
        {
            return null;
        }
        
        // column numbers start at 1
        if (column > 0)
        {
            // For example, column 1 reads index 0; zero and negative values are used unchanged, so
            // 0 and 1 both read the first column.
            index = column-1;
        }
        else
        {
            index = column;
        }

        if (this.cursor.isNull(index))
            return null;

        // Blob columns come back as byte arrays whatever type is asked for, but only when the
        // cursor is an SQLiteCursor.
        if (this.cursor instanceof SQLiteCursor && ((SQLiteCursor)this.cursor).isBlob(index))
            return this.cursor.getBlob(index);

        // type: 0 long, 1 string, 2 double, 3 date
        switch (type) {
            case 0: return this.cursor.getLong(index);
            case 1: return this.cursor.getString(index);
            case 2: return this.cursor.getDouble(index);
            // The column is read as milliseconds since the epoch.
            case 3: return new Date(this.cursor.getLong(index));
            default: return null;
        }
    }

    @Override
    public final boolean moveToPosition(int row) {

        if (this.cursor == null)
            return false;

        boolean ret = this.cursor.moveToPosition(row);
        // A failed move marks the end and a successful one clears it, so isEof follows the latest
        // move.
        this.atEnd = !ret;
        return ret;
    }

    @Override
    public final void close() {
        if (this.cursor != null) {
            try {
                this.cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dropping the reference makes later calls return their empty defaults and makes a
            // second close do nothing.
            this.cursor = null;
        }
    }

    @Override
    public final Object getFieldValue(String fieldName, int type) {
        if (this.cursor == null)
            return null;

        int index = CalendarCursor.columnIndex(this.cursor, fieldName);

        // An unknown name gives index -1, which becomes a null value instead of a cursor read.
        if (index < 0)
            return null;

        if (cursor.isNull(index))
            return null;

        if (cursor instanceof SQLiteCursor && ((SQLiteCursor)cursor).isBlob(index))
            return cursor.getBlob(index);

        switch (type) {
            case 0: return this.cursor.getLong(index);
            case 1: return this.cursor.getString(index);
            case 2: return this.cursor.getDouble(index);
            case 3: return new Date(this.cursor.getLong(index));
            default: return null;
        }
    }

    @Override
    public final int[] getColumnTypes() {
        if (this.cursor == null)
            return new int[0];

        int count = this.cursor.getColumnCount();
        int[] types = new int[count];
        for (int column = 0; column < count; column++) {
            // integer and float columns are numeric, everything else is 1
            switch (this.cursor.getType(column)) {
                case Cursor.FIELD_TYPE_INTEGER:
                // These codes match the type argument of getValue and getFieldValue; null, string
                // and blob columns all get 1.
                case Cursor.FIELD_TYPE_FLOAT: types[column] = 0; break;
                default: types[column] = 1; break;
            }
        }
        return types;
    }

    @Override
    public final int getInt(String fieldName) {
        if (this.cursor == null)
            return 0;

        return this.cursor.getInt(columnIndex(this.cursor, fieldName));
    }

    @Override
    public final String getString(String fieldName) {
        if (this.cursor == null)
            return null;

        return this.cursor.getString(columnIndex(this.cursor, fieldName));
    }

    @Override
    public final int getColumnCount() {
        if (this.cursor == null)
            return 0;

        return this.cursor.getColumnCount();
    }

    @Override
    public final String getColumnName(int columnIndex) {
        if (this.cursor == null)
            return "";

        return columnNameOf(this.cursor, columnIndex);
    }

    @Override
    public final boolean next() {
        if (this.cursor == null)
            return false;

        boolean ret = this.cursor.moveToNext();
        this.atEnd = !ret;
        return ret;
    }

    public static int columnIndex(Cursor cur, String columnName) {
        return cur.getColumnIndex(columnName);
    }

    public final String columnNameOf(Cursor cursor, int position) {
        return cursor.getColumnName(position);
    }
}
