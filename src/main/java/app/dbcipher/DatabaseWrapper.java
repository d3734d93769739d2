package app.dbcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import java.io.Closeable;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One open SQLite database, built with {@link Builder}, with its extra files attached under their
 * aliases. Encrypted files need a SQLCipher engine, which this build does not have: a passphrase
 * is refused.
 */
public final class DatabaseWrapper implements Closeable {

    /**
     * Told when SQLite reports the file as corrupt.
     */
    public interface CorruptionCallback {
        void onCorruption(DatabaseWrapper database);
    }

    public static final class Builder {
        private File file;
        private String password;
        private boolean readOnly;
        /**
         * Starts true; build ignores it for a read-only open, as a read-only file cannot be
         * created.
         */
        private boolean createIfNeeded = true;
        private boolean noLocalizedCollators;
        private boolean enableWal;
        /**
         * Each key is written into the ATTACH statement as the alias exactly as given.
         */
        private Map attachedDatabases;
        private CorruptionCallback callback;

        public Builder setFile(File file) {
            this.file = file;
            return this;
        }

        public Builder setDatabaseFile(File file) {
            return setFile(file);
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        public Builder setCreateIfNeeded(boolean createIfNeeded) {
            this.createIfNeeded = createIfNeeded;
            return this;
        }

        public Builder setNoLocalizedCollators(boolean noLocalizedCollators) {
            this.noLocalizedCollators = noLocalizedCollators;
            return this;
        }

        public Builder setEnableWal(boolean enableWal) {
            this.enableWal = enableWal;
            return this;
        }

        public Builder setWriteAheadLoggingEnabled(boolean enableWal) {
            return setEnableWal(enableWal);
        }

        /**
         * Alias to database file (a File or a path).
         */
        public Builder setAttachedDatabases(Map attachedDatabases) {
            this.attachedDatabases = attachedDatabases;
            return this;
        }

        public Builder setCallback(CorruptionCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setOnCorruptionListener(CorruptionCallback callback) {
            return setCallback(callback);
        }

        public DatabaseWrapper build() {
            if (file == null) {
                throw new IllegalArgumentException("Empty database file");
            }
            // Any non-empty password fails before anything is opened, so no file is touched; null
            // or empty opens a plain database.
            if (!TextUtils.isEmpty(password)) {
                throw new UnsupportedOperationException("Encrypted databases are not available in this build");
            }
            // Example: read-write, createIfNeeded true and noLocalizedCollators true give
            // OPEN_READWRITE | CREATE_IF_NECESSARY | NO_LOCALIZED_COLLATORS.
            int flags = readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE;
            if (createIfNeeded && !readOnly) {
                flags |= SQLiteDatabase.CREATE_IF_NECESSARY;
            }
            if (noLocalizedCollators) {
                flags |= SQLiteDatabase.NO_LOCALIZED_COLLATORS;
            }
            // The wrapper exists before the open so the handler can hand this same object to the
            // callback; the callback is copied to a final local, so later changes to the builder
            // do not reach this database.
            final DatabaseWrapper wrapper = new DatabaseWrapper();
            final CorruptionCallback onCorruption = callback;
            // SQLite uses this handler when it finds corruption; with no callback set it does
            // nothing.
            DatabaseErrorHandler handler = db -> {
                if (onCorruption != null) {
                    onCorruption.onCorruption(wrapper);
                }
            };
            wrapper.database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, flags, handler);
            boolean attached = false;
            try {
                if (attachedDatabases != null) {
                    for (Object key : attachedDatabases.keySet()) {
                        Object value = attachedDatabases.get(key);
                        // The path goes in as a bind argument; a File gives its absolute path, any
                        // other value its string form.
                        String path = value instanceof File ? ((File) value).getAbsolutePath() : String.valueOf(value);
                        wrapper.database.execSQL("ATTACH DATABASE ? AS " + key, new Object[]{path});
                        // Stays false for a null or empty map, which leaves write-ahead logging
                        // allowed.
                        attached = true;
                    }
                }
            } catch (RuntimeException e) {
                // Closing on a failed attach keeps build from leaving an open connection behind;
                // attachments already made close with it.
                wrapper.database.close();
                throw e;
            }
            // SQLite keeps attachments on one connection only, so write-ahead logging (which uses
            // several) stays off when there are any.
            if (enableWal && !readOnly && !attached) {
                wrapper.database.enableWriteAheadLogging();
            }
            return wrapper;
        }
    }

    /**
     * Left null by the private constructor until build assigns the opened database.
     */
    private SQLiteDatabase database;

    private DatabaseWrapper() {
    }

    /**
     * Wraps a database opened elsewhere.
     */
    public DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return database;
    }

    public String getPath() {
        return database.getPath();
    }

    public boolean isOpen() {
        // Unlike the other methods, this one is safe to call before the database is set or after
        // it is closed.
        return database != null && database.isOpen();
    }

    public boolean isReadOnly() {
        return database.isReadOnly();
    }

    @Override
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    /**
     * execSql and execSQL do the same thing; both names pass to SQLiteDatabase.execSQL.
     */
    public void execSql(String sql) {
        database.execSQL(sql);
    }

    public void execSql(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    /**
     * Runs one insert and returns the new row id (-1 when no row was inserted).
     */
    public long executeInsert(String sql) {
        // The statement is compiled on each call and closed in finally even when execution throws;
        // there are no bind arguments, so all values must be in the SQL text.
        android.database.sqlite.SQLiteStatement statement = database.compileStatement(sql);
        try {
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    /**
     * Runs one update or delete and returns the number of rows it changed.
     */
    public int executeUpdateDelete(String sql) {
        android.database.sqlite.SQLiteStatement statement = database.compileStatement(sql);
        try {
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor queryWithLimit(String table, String[] columns, String selection, String[] selectionArgs,
                                 String groupBy, String having, String orderBy, String limit) {
        // The limit is SQL text, such as "10" or "5,10" for an offset and a count.
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Returns -1 when the insert fails, while insertOrThrow raises the SQLException instead.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return database.insertOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    /**
     * Reads SQLite's user_version, which is 0 for a new file; DatabaseHelper relies on that to
     * choose onCreate.
     */
    public int getVersion() {
        return database.getVersion();
    }

    public void setVersion(int version) {
        database.setVersion(version);
    }

    public boolean isDatabaseIntegrityOk() {
        return database.isDatabaseIntegrityOk();
    }

    /**
     * Alias to file path of every attached database, "main" first.
     */
    public Map<String, String> getAttachedDbs() {
        // A LinkedHashMap keeps SQLite's order; a null list gives an empty map rather than null.
        Map<String, String> map = new LinkedHashMap<>();
        List<Pair<String, String>> list = database.getAttachedDbs();
        if (list != null) {
            for (Pair<String, String> pair : list) {
                map.put(pair.first, pair.second);
            }
        }
        return map;
    }

    public void setLocale(Locale locale) {
        database.setLocale(locale);
    }

    public void setMaxSqlCacheSize(int cacheSize) {
        database.setMaxSqlCacheSize(cacheSize);
    }

    public void setForeignKeyConstraintsEnabled(boolean enabled) {
        database.setForeignKeyConstraintsEnabled(enabled);
    }

    /**
     * Returns false when the database cannot switch to the log, as with a read-only or in-memory
     * database.
     */
    public boolean enableWriteAheadLogging() {
        return database.enableWriteAheadLogging();
    }

    public void disableWriteAheadLogging() {
        database.disableWriteAheadLogging();
    }

    public boolean isWriteAheadLoggingEnabled() {
        return database.isWriteAheadLoggingEnabled();
    }

    /**
     * Moves the write-ahead log into the database file.
     */
    public boolean walCheckpoint() {
        Cursor cursor = database.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
        try {
            // The first column is 1 when the checkpoint was blocked (busy), 0 when it ran.
            return cursor.moveToFirst() && cursor.getInt(0) == 0;
        } finally {
            cursor.close();
        }
    }
}
