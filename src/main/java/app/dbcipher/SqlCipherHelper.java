package app.dbcipher;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Passphrases of encrypted database files, kept per file path in the app's private preferences.
 * This build has no SQLCipher engine: files without a stored passphrase open as plain SQLite, and
 * a file that needs a passphrase cannot be opened or encrypted.
 */
public final class SqlCipherHelper {
    private static final String PREFERENCES = "dbcipher_passphrases";
    private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    private SqlCipherHelper() {
    }

    public static String readStoredPassphrase(Context context, File databaseFile) {
        if (context == null || databaseFile == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(databaseFile.getAbsolutePath(), null);
    }

    /**
     * The passphrase to open this file with, or null for a plain file.
     */
    public static String getPassphrase(Context context, File databaseFile) {
        String passphrase = readStoredPassphrase(context, databaseFile);
        return TextUtils.isEmpty(passphrase) ? null : passphrase;
    }

    /**
     * True when the file starts with the plain SQLite header (an empty file counts as plain).
     */
    public static boolean isPlaintextDatabase(File databaseFile) {
        if (databaseFile == null || !databaseFile.isFile() || databaseFile.length() == 0) {
            return true;
        }
        byte[] header = new byte[SQLITE_HEADER.length];
        try (InputStream in = new FileInputStream(databaseFile)) {
            int read = in.read(header);
            return read == header.length && Arrays.equals(header, SQLITE_HEADER);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Turns a plain file into an encrypted one with this passphrase. Nothing to do without a
     * passphrase or when the file is already encrypted.
     */
    public static void encryptDatabase(File databaseFile, String passphrase) {
        if (TextUtils.isEmpty(passphrase) || !isPlaintextDatabase(databaseFile)) {
            return;
        }
        throw new UnsupportedOperationException("Database encryption is not available in this build");
    }
}
