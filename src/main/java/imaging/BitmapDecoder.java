/*
 * Turns an encoded image stream into a Bitmap. BitmapFactory returns null for data it cannot
 * decode, and that null becomes an IllegalArgumentException here.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes encoded image data into a bitmap.
 */
public final class BitmapDecoder {
    private BitmapDecoder() {
    }

    public static Bitmap decode(InputStream in) {
        final Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
            throw new IllegalArgumentException("Image data cannot be decoded");
        }
        return bitmap;
    }
}
