/*
 * Passes each call to the platform ExifInterface, while AndroidX's class reads and writes the file
 * with its own parser.
 */
package androidx.exifinterface.media;

import java.io.IOException;

/**
 * Stand-in for AndroidX's ExifInterface: the platform's EXIF reader and writer of a JPEG file,
 * plus resetOrientation.
 */
public class ExifInterface {
    public static final String TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION;
    public static final int ORIENTATION_UNDEFINED = 0;
    public static final int ORIENTATION_NORMAL = 1;
    public static final int ORIENTATION_ROTATE_90 = 6;
    public static final int ORIENTATION_ROTATE_180 = 3;
    public static final int ORIENTATION_ROTATE_270 = 8;

    private final android.media.ExifInterface exif;

    public ExifInterface(String path) throws IOException {
        exif = new android.media.ExifInterface(path);
    }

    public String getAttribute(String tag) {
        return exif.getAttribute(tag);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }

    public void setAttribute(String tag, String value) {
        exif.setAttribute(tag, value);
    }

    /** Marks the image as needing no rotation. */
    public void resetOrientation() {
        exif.setAttribute(TAG_ORIENTATION, String.valueOf(ORIENTATION_NORMAL));
    }

    public void saveAttributes() throws IOException {
        exif.saveAttributes();
    }
}
