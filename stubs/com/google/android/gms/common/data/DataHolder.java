// Stand-in for com.google.android.gms.common.data.DataHolder: rows of named columns passed in a parcel, with a status code; closed when no longer used.
package com.google.android.gms.common.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Closeable;

public final class DataHolder implements Parcelable, Closeable {

    private final String[] mColumns;
    private final Bundle[] mRows;
    private final int mStatusCode;
    private final Bundle mMetadata;
    private boolean mClosed;

    public DataHolder(String[] columns, Bundle[] rows, int statusCode, Bundle metadata) {
        mColumns = columns == null ? new String[0] : columns;
        mRows = rows == null ? new Bundle[0] : rows;
        mStatusCode = statusCode;
        mMetadata = metadata;
    }

    public int getCount() {
        return mClosed ? 0 : mRows.length;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Bundle getMetadata() {
        return mMetadata;
    }

    public boolean hasColumn(String column) {
        for (String c : mColumns) {
            if (c.equals(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * windowIndex is ignored and nothing is checked. A missing column gives null here, or 0 from
     * getInteger and getLong, and a closed holder still reads, where the library's DataHolder
     * throws.
     */
    public String getString(String column, int row, int windowIndex) {
        return mRows[row].getString(column);
    }

    public int getInteger(String column, int row, int windowIndex) {
        return mRows[row].getInt(column);
    }

    public long getLong(String column, int row, int windowIndex) {
        return mRows[row].getLong(column);
    }

    public byte[] getByteArray(String column, int row, int windowIndex) {
        return mRows[row].getByteArray(column);
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    @Override
    public synchronized void close() {
        mClosed = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(mColumns);
        dest.writeTypedArray(mRows, flags);
        dest.writeInt(mStatusCode);
        dest.writeBundle(mMetadata);
    }

    public static final Creator<DataHolder> CREATOR = new Creator<DataHolder>() {
        @Override
        public DataHolder createFromParcel(Parcel in) {
            String[] columns = in.createStringArray();
            Bundle[] rows = in.createTypedArray(Bundle.CREATOR);
            int status = in.readInt();
            Bundle metadata = in.readBundle(DataHolder.class.getClassLoader());
            return new DataHolder(columns, rows, status, metadata);
        }

        @Override
        public DataHolder[] newArray(int size) {
            return new DataHolder[size];
        }
    };
}
