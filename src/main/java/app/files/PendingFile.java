package app.files;

import android.database.Cursor;

import data.ReplicaFileType;

import java.io.File;

/**
 * One row of the replica files queue (master_replica_files): the file, its direction and its
 * transfer state, read from the row the cursor is on.
 */
public final class PendingFile {
    public final int id;
    public final String fileName;
    public final int status;
    public final ReplicaFileType direction;
    public final String license;
    public final String appName;

    public PendingFile(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
        this.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FILENAME"));
        this.status = cursor.getInt(cursor.getColumnIndexOrThrow("STATUS"));
        this.direction = cursor.getInt(cursor.getColumnIndexOrThrow("REPLICATYPE")) == ReplicaFileType.Out.getValue()
                ? ReplicaFileType.Out : ReplicaFileType.In;
        this.license = cursor.getString(cursor.getColumnIndexOrThrow("LICENSE"));
        this.appName = cursor.getString(cursor.getColumnIndexOrThrow("APPNAME"));
    }

    public File getFile() {
        return new File(fileName);
    }

    public ReplicaFileType getDirection() {
        return direction;
    }

    public int getStatus() {
        return status;
    }
}
