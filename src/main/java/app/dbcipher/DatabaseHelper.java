/*
 * Keeps one DatabaseWrapper for one file and brings its schema to the version given to the
 * constructor. getWritableDatabase hands back the held database while it is open; otherwise it
 * builds a new one, compares the stored version, runs one of onCreate, onDowngrade or onUpgrade
 * inside a transaction, stores the new version and finally calls onOpen. Subclasses must supply
 * onCreate and onUpgrade; every public method locks on the helper.
 */
package app.dbcipher;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Opens one database file through {@link DatabaseWrapper} on first use and keeps its schema at the
 * given version: onCreate for a new file, onUpgrade or onDowngrade when the stored version differs,
 * all in one transaction.
 */
public abstract class DatabaseHelper {
    private final File file;
    private final int version;
    private DatabaseWrapper database;
    private boolean writeAheadLogging;

    public DatabaseHelper(Context context, String name, int version) {
        this(context, context.getDatabasePath(name), version);
    }

    public DatabaseHelper(Context context, File file, int version) {
        // A new file reports version 0, so a target of 0 could not be told apart from a file that
        // was never created.
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.file = file;
        this.version = version;
    }

    /**
     * Takes effect when the database is next opened.
     */
    public synchronized void setWriteAheadLoggingEnabled(boolean enabled) {
        writeAheadLogging = enabled;
    }

    public synchronized DatabaseWrapper getWritableDatabase() {
        if (database != null && database.isOpen()) {
            return database;
        }
        // The file cannot be created in a directory that does not exist yet, so missing parents
        // are made first.
        final File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        final DatabaseWrapper db = new DatabaseWrapper.Builder().setFile(file).setEnableWal(writeAheadLogging).build();
        boolean opened = false;
        try {
            final int current = db.getVersion();
            if (current != version) {
                db.beginTransaction();
                try {
                    // Stored version 0 means a new file: with a target of 3, onCreate runs alone
                    // and no upgrade steps from 0 are run.
                    if (current == 0) {
                        onCreate(db);
                    } else if (current > version) {
                        onDowngrade(db, current, version);
                    } else {
                        onUpgrade(db, current, version);
                    }
                    // The version is stamped inside the transaction, so a callback that throws
                    // rolls back its changes and the old version together.
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
            opened = true;
        } finally {
            // When any callback throws, the new connection is closed and the exception goes on;
            // the held database is left as it was, so the next call tries again.
            if (!opened) {
                db.close();
            }
        }
        database = db;
        return db;
    }

    public synchronized DatabaseWrapper getReadableDatabase() {
        // Returns the same read-write connection; no separate read-only open is made.
        return getWritableDatabase();
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        // Cleared so the next get opens again and repeats the version check.
        database = null;
    }

    public abstract void onCreate(DatabaseWrapper db);

    public abstract void onUpgrade(DatabaseWrapper db, int oldVersion, int newVersion);

    public void onDowngrade(DatabaseWrapper db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(DatabaseWrapper db) {
    }
}
