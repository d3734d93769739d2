package exif;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * The EXIF tags of an image file: read, set, and written back in one save.
 */
public class ExifAttributes {
    private final ExifInterface exif;

    public ExifAttributes(String path) throws IOException {
        exif = new ExifInterface(path);
    }

    public String getTag(String tag) {
        return exif.getAttribute(tag);
    }

    public void setTag(String tag, String value) {
        exif.setAttribute(tag, value);
    }

    public void save() throws IOException {
        exif.saveAttributes();
    }
}
