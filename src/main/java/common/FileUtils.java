package common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Paths and files of an app: its folder is <data dir>/app_<name>, and the files that its scripts
 * write live in that folder's "files" subfolder.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * base and relative joined, with "." and ".." segments resolved: "/a/b/" and "./c" give
     * "/a/b/c". An absolute path stays as it is.
     */
    public static String combinePath(final String base, final String relative) {
        if (relative == null) {
            return base;
        }
        if (base == null) {
            return relative;
        }
        return new File(base).toPath().resolve(relative).normalize().toString();
    }

    /**
     * Path of a file in the "files" folder of the named app.
     */
    public static String getFilesPath(final Context context, final String appName, final String relative) {
        final File filesDir = new File(new File(context.getApplicationInfo().dataDir, "app_" + appName), "files");
        return combinePath(filesDir.getAbsolutePath(), relative);
    }

    /** The "files" folder of the named app, where its scripts keep their files by default. */
    public static String getDefaultPath(final Context context, final String appName) {
        return getFilesPath(context, appName, "");
    }

    /** A new file name in the app's "files" folder, for a download that names none. */
    public static String getDefaultFileName(final Context context, final String appName, final String extension) {
        return getFilesPath(context, appName, "download_" + System.currentTimeMillis() + (extension == null ? "" : extension));
    }

    /**
     * True for an existing regular file.
     */
    public static boolean isValidFile(final File file) {
        return file != null && file.isFile();
    }

    /**
     * Writes into target (as PNG, or JPEG for a .jpg/.jpeg name) the images placed side by side,
     * in list order, top-aligned; the result is as high as the highest image.
     */
    public static void mergeImagesLeftToRight(final File target, final List<File> images) throws IOException {
        final List<Bitmap> bitmaps = new ArrayList<>();
        int width = 0;
        int height = 0;
        for (final File image : images) {
            final Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            if (bitmap == null) {
                throw new IOException("Cannot decode image " + image.getAbsolutePath());
            }
            bitmaps.add(bitmap);
            width += bitmap.getWidth();
            height = Math.max(height, bitmap.getHeight());
        }
        final Bitmap merged = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(merged);
        int left = 0;
        for (final Bitmap bitmap : bitmaps) {
            canvas.drawBitmap(bitmap, left, 0, null);
            left += bitmap.getWidth();
            bitmap.recycle();
        }
        final String name = target.getName().toLowerCase();
        final Bitmap.CompressFormat format = name.endsWith(".jpg") || name.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (OutputStream out = new FileOutputStream(target)) {
            merged.compress(format, 100, out);
        } finally {
            merged.recycle();
        }
    }
}
