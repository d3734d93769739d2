package helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Copies the content behind a Uri (shared into the app, or on the clipboard) into a folder of the
 * app, and reads a Uri's query names.
 */
public final class UriFileCopier {
    private UriFileCopier() {
    }

    public static Set<String> getQueryParameterNames(final Uri uri) {
        return uri.getQueryParameterNames();
    }

    /**
     * Copies the content into folder and returns the new file, or null for a null Uri. With
     * keepName the file keeps the content's display name; otherwise it gets a random one. prefix,
     * when given, goes before the name.
     */
    public static File copyToFile(final Context context, final Uri uri, final File folder, final boolean keepName, final String prefix) {
        if (uri == null) {
            return null;
        }
        String name = keepName ? getDisplayName(context, uri) : null;
        if (name != null) {
            name = new File(name).getName();
        }
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            name = UUID.randomUUID().toString();
        }
        if (prefix != null) {
            name = prefix + name;
        }
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException("Cannot create folder " + folder.getAbsolutePath());
        }
        final File target = new File(folder, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            Utils.copyStream(in, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return target;
    }

    /**
     * Like copyToFile, giving the new file's path.
     */
    public static String copyToFolder(final Context context, final Uri uri, final File folder, final boolean keepName, final String prefix) {
        final File file = copyToFile(context, uri, folder, keepName, prefix);
        return file == null ? null : file.getAbsolutePath();
    }

    private static String getDisplayName(final Context context, final Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).getName();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return uri.getLastPathSegment();
    }
}
