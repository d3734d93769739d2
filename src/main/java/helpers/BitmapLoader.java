package helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Loads pictures scaled to the size they are shown at, and resizes, compresses and rotates picture
 * files. Pictures loaded by path are kept in a small memory cache.
 */
public final class BitmapLoader {

    /** Width and height of a picture. */
    public static final class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }
    }

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private BitmapLoader() {
    }

    // ---- decoding ----

    /** Reads only the picture's size (outWidth, outHeight). */
    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** The largest power of two that keeps the decoded picture at least as big as asked. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        final int width = options.outWidth;
        final int height = options.outHeight;
        if ((reqWidth > 0 && width > reqWidth) || (reqHeight > 0 && height > reqHeight)) {
            while ((reqWidth <= 0 || (width / (inSampleSize * 2)) >= reqWidth)
                    && (reqHeight <= 0 || (height / (inSampleSize * 2)) >= reqHeight)
                    && inSampleSize < 1024) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The picture scaled to the width and height given (0: free, keeping the proportions); with
     * exact false it is only subsampled, so it may stay somewhat larger. Null where it is no picture.
     */
    public static Bitmap decodeScaled(File file, int width, int height, boolean exact) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = decodeBounds(file.getAbsolutePath());
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = calculateInSampleSize(options, width, height);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
        if (bitmap == null || !exact || (width <= 0 && height <= 0)) {
            return bitmap;
        }
        Size size = fitSize(bitmap.getWidth(), bitmap.getHeight(), width, height);
        if (size.width == bitmap.getWidth() && size.height == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size.width, size.height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    public static Bitmap loadScaled(File file, int width, int height, boolean exact) {
        return decodeScaled(file, width, height, exact);
    }

    public static Bitmap loadScaledBitmap(File file, int width, int height, boolean exact) {
        return decodeScaled(file, width, height, exact);
    }

    /** The picture at the path, scaled as decodeScaled does, from the cache where it was loaded before. */
    public static Bitmap loadBitmap(String path, int width, int height, boolean exact) {
        if (path == null) {
            return null;
        }
        final String key = path + "|" + width + "|" + height + "|" + exact;
        Bitmap bitmap = cache.get(key);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        bitmap = decodeScaled(new File(path), width, height, exact);
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    public static Bitmap loadBitmap(String path) {
        return loadBitmap(path, 0, 0, false);
    }

    /** A drawable resource as a picture. */
    public static Bitmap loadBitmap(Context context, int resourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        if (bitmap == null) {
            Drawable drawable = context.getDrawable(resourceId);
            bitmap = drawable == null ? null : drawableToBitmap(drawable);
        }
        return bitmap;
    }

    /** The size of the picture file. */
    public static Size loadFile(File file) throws FileNotFoundException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(file == null ? "No file" : file.getAbsolutePath());
        }
        BitmapFactory.Options options = decodeBounds(file.getAbsolutePath());
        return new Size(options.outWidth, options.outHeight);
    }

    /** Whether the file holds a picture that can be decoded. */
    public static boolean isImage(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        BitmapFactory.Options options = decodeBounds(file.getAbsolutePath());
        return options.outWidth > 0 && options.outHeight > 0;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // ---- sizes ----

    /** The size that the width and height take to fit the box, keeping their proportions (0: free). */
    private static Size fitSize(int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0) {
            return new Size(Math.max(maxWidth, 0), Math.max(maxHeight, 0));
        }
        if (maxWidth > 0 && maxHeight > 0) {
            float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
            return new Size(Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)));
        }
        if (maxWidth > 0) {
            return new Size(maxWidth, Math.max(1, Math.round((float) height * maxWidth / width)));
        }
        if (maxHeight > 0) {
            return new Size(Math.max(1, Math.round((float) width * maxHeight / height)), maxHeight);
        }
        return new Size(width, height);
    }

    /** The size that the picture takes to fit the width and height given (0: free). */
    public static Size scaleToFit(Bitmap bitmap, int width, int height) {
        return fitSize(bitmap.getWidth(), bitmap.getHeight(), width, height);
    }

    // ---- writing ----

    /** JPEG unless the file name says PNG or WEBP. */
    public static Bitmap.CompressFormat getCompressFormat(File file) {
        String name = file == null ? "" : file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) {
            return Bitmap.CompressFormat.PNG;
        }
        if (name.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    private static void write(Bitmap bitmap, File target, int quality) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            if (!bitmap.compress(getCompressFormat(target), quality, out)) {
                throw new IOException("Cannot write picture " + target.getAbsolutePath());
            }
        }
    }

    private static Bitmap decode(File source) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("Cannot read picture " + source.getAbsolutePath());
        }
        return bitmap;
    }

    private static Bitmap decode(byte[] data) throws IOException {
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("Cannot read picture data");
        }
        return bitmap;
    }

    /** Writes the picture scaled to the box; returns its new size. */
    private static Size resizeBitmap(Bitmap source, File target, int width, int height, int quality) throws IOException {
        Size size = fitSize(source.getWidth(), source.getHeight(), width, height);
        Bitmap scaled = Bitmap.createScaledBitmap(source, size.width, size.height, true);
        try {
            write(scaled, target, quality);
        } finally {
            recycle(source, scaled);
        }
        return size;
    }

    /** Writes the picture scaled to fit the width and height, keeping its proportions. */
    public static Size resize(File source, File target, int width, int height, int quality) throws IOException {
        return resizeBitmap(decode(source), target, width, height, quality);
    }

    public static Size resizeToFit(File source, File target, int width, int height, int quality) throws IOException {
        return resize(source, target, width, height, quality);
    }

    public static Size resizeToFit(byte[] source, File target, int width, int height, int quality) throws IOException {
        return resizeBitmap(decode(source), target, width, height, quality);
    }

    /** Writes the picture scaled to the width; returns the height it got. */
    public static int resizeToWidth(File source, File target, int width, int quality) throws IOException {
        return resizeBitmap(decode(source), target, width, 0, quality).height;
    }

    public static int resizeToWidth(byte[] source, File target, int width, int quality) throws IOException {
        return resizeBitmap(decode(source), target, width, 0, quality).height;
    }

    /** Writes the picture scaled to the height; returns the width it got. */
    public static int resizeToHeight(File source, File target, int height, int quality) throws IOException {
        return resizeBitmap(decode(source), target, 0, height, quality).width;
    }

    public static int resizeToHeight(byte[] source, File target, int height, int quality) throws IOException {
        return resizeBitmap(decode(source), target, 0, height, quality).width;
    }

    /** Writes the picture as JPEG at the best quality that keeps it within maxBytes (down to 10). */
    public static void compressToMaxSize(File source, File target, long maxBytes) throws IOException {
        Bitmap bitmap = decode(source);
        try {
            byte[] data = null;
            for (int quality = 100; quality >= 10; quality -= 10) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer);
                data = buffer.toByteArray();
                if (data.length <= maxBytes) {
                    break;
                }
            }
            try (OutputStream out = new FileOutputStream(target)) {
                out.write(data);
            }
        } finally {
            recycle(bitmap);
        }
    }

    /** Turns the picture file by the given degrees, in place. */
    public static void rotate(File file, int degrees) throws IOException {
        Bitmap bitmap = decode(file);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try {
            write(rotated, file, 100);
        } finally {
            recycle(bitmap, rotated);
        }
    }

    // ---- memory ----

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Recycles the first picture when it is not the second, then the second. */
    public static void recycle(Bitmap first, Bitmap second) {
        if (first != second) {
            recycle(first);
        }
        recycle(second);
    }

    /** Empties the memory cache; with recycle true the cached pictures are freed too. */
    public static void clearCache(boolean recycle) {
        if (recycle) {
            for (Bitmap bitmap : cache.snapshot().values()) {
                recycle(bitmap);
            }
        }
        cache.evictAll();
    }
}
