/*
 * Exposes an Android Cursor to Rhino scripts, which call the annotated methods to move through
 * rows and read columns by name. Each column getter resolves its first script argument through
 * getColumnIndex and then reads from the current row, so a move method must place the cursor on a
 * row first. The constructor passes the new wrapper to XOneJavascript.addFunctions.
 */
package com.pelvera.android.script.runtimeobjects;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import utils.NumberUtils;
import utils.StringUtils;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;

@ScriptAllowed
@Keep
public final class ScriptCursorWrapper extends BaseFunction {

    private final Cursor cursor;

    public ScriptCursorWrapper (Cursor cursor) {
        this.cursor = cursor;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Only the first argument is used as the column name. A name that converts to empty text is
     * rejected here, and a name the cursor does not know makes getColumnIndexOrThrow throw
     * IllegalArgumentException.
     */
    private int getColumnIndex (Object[] args) {

        String columnName = StringUtils.safeToString(args[0]);
        if (TextUtils.isEmpty(columnName)) {
            throw new IllegalArgumentException ("Empty column name");
        }

        return cursor.getColumnIndexOrThrow(columnName);
    }

    @ScriptAllowed
    public boolean close () {
        // Returns false only when the wrapper was built with a null cursor.
        if (null == cursor) return false;
        cursor.close();
        return true;
    }
    @ScriptAllowed
    public NativeArray getBlob(final Object... args) {
        final int columnIndex = getColumnIndex(args);
        final byte[] data = cursor.getBlob(columnIndex);
        // A null or zero-length blob becomes an empty array rather than null, so scripts can
        // always read its length.
        if ((data == null) || (data.length == 0)) return new NativeArray(0L);
        // Box each byte so the script engine sees a plain array of numbers
        Object[] oData = new Object[data.length];
        for (int i = 0; i < data.length; i++) {
            // Java bytes are signed, so a stored byte 0xFF reaches the script as -1, not 255.
            oData[i] = data[i];
        }
        return new NativeArray(oData);
    }

    @ScriptAllowed
    public NativeArray getColumnNames () {
        // One string element per column, in the cursor's column order.
        return new NativeArray(cursor.getColumnNames());
    }

    @ScriptAllowed
    public int getCount () {
        return cursor.getCount();
    }

    @ScriptAllowed
    public double getDouble (final Object... args) {
        final int columnIndex = getColumnIndex(args);
        return cursor.getDouble(columnIndex);
    }

    @ScriptAllowed
    public float getFloat (final Object... args) {
        final int columnIndex = getColumnIndex(args);
        return cursor.getFloat(columnIndex);
    }

    @ScriptAllowed
    public int getInteger (final Object... args) {
        final int columnIndex = getColumnIndex(args);
        return cursor.getInt(columnIndex);
    }

    @ScriptAllowed
    public long getLong (final Object... args) {
        final int columnIndex = getColumnIndex(args);
        return cursor.getLong(columnIndex);
    }

    @ScriptAllowed
    public short getShort (final Object... args) {
        final int columnIndex = getColumnIndex(args);
        return cursor.getShort(columnIndex);
    }

    @ScriptAllowed
    public String getString (final Object... args) {
        final int columnIndex = getColumnIndex(args);
        return cursor.getString(columnIndex);
    }

    @ScriptAllowed
    public boolean moveToFirst () {
        // Android returns false when the result set has no rows.
        return cursor.moveToFirst();
    }

    @ScriptAllowed
    public boolean moveToLast () {
        return cursor.moveToLast();
    }

    @ScriptAllowed
    public boolean moveToNext () {
        return cursor.moveToNext();
    }

    @ScriptAllowed
    public boolean moveToPosition (final Object... args) {
        // The position is zero-based, and the cursor returns false when it falls outside the
        // result set.
        final int position = NumberUtils.safeToInt(args[0]);
        return cursor.moveToPosition(position);
    }


    @ScriptAllowed
    public boolean moveToPrevious () {
        return cursor.moveToPrevious();
    }

}
