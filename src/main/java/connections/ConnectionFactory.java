package connections;

import android.content.Context;

import app.dbcipher.DatabaseWrapper;
import com.jaltemex.db.impl.sqlite.SqliteConnection;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One SqliteConnection per database file, shared by everything in the process that opens that
 * file (the apps' connection data, the replicator, script objects). A connection string is
 * "sqlite:" followed by the file's path; a path that is not absolute names a database of the
 * host's database folder.
 */
public final class ConnectionFactory {
    private static final Map<String, SqliteConnection> connections = new HashMap<>();

    private ConnectionFactory() {
    }

    public static File getDatabaseFile(Context context, String connectionString) {
        String path = connectionString == null ? "" : connectionString.trim();
        if (path.regionMatches(true, 0, "sqlite:", 0, 7)) {
            path = path.substring(7);
        }
        File file = new File(path);
        return file.isAbsolute() ? file : context.getDatabasePath(path);
    }

    /** The open connection to the database of the connection string; opening fails if the file is missing. */
    public static SqliteConnection createConnection(Context context, String connectionString) {
        return getConnection(context, getDatabaseFile(context, connectionString));
    }

    /** Like createConnection, but null when the database file does not exist. */
    public static SqliteConnection openConnection(Context context, String connectionString) {
        File file = getDatabaseFile(context, connectionString);
        if (!file.isFile()) {
            return null;
        }
        return getConnection(context, file);
    }

    /** The file's shared connection, opened; each call counts one more user of it. */
    public static synchronized SqliteConnection getConnection(Context context, File file) {
        String key = file.getAbsolutePath();
        SqliteConnection connection = connections.get(key);
        if (connection == null) {
            connection = new SqliteConnection(context, file);
            connection.open();
            connections.put(key, connection);
        } else if (connection.isClosed()) {
            connection.open();
        } else {
            connection.incrementOpenInstanceCount();
        }
        return connection;
    }

    public static synchronized boolean hasConnection(File file) {
        return connections.containsKey(file.getAbsolutePath());
    }

    public static synchronized boolean isOpen(File file) {
        SqliteConnection connection = connections.get(file.getAbsolutePath());
        return connection != null && !connection.isClosed();
    }

    /** The database of the file's connection while it is open, else null. */
    public static synchronized DatabaseWrapper findOpenConnection(File file) {
        SqliteConnection connection = connections.get(file.getAbsolutePath());
        if (connection == null || connection.isClosed()) {
            return null;
        }
        return connection.getDatabase();
    }

    /** Closes the file's connection whatever its count of users, and forgets it. */
    public static synchronized void close(File file) {
        SqliteConnection connection = connections.remove(file.getAbsolutePath());
        if (connection != null) {
            connection.forceClose();
        }
    }
}
