package images;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * One camera frame handed to a barcode scanner: its size, rotation and the luminance (Y) plane,
 * from a media image or from NV21/YV12 preview bytes (both start with the Y plane).
 */
public final class InputImage {
    private final byte[] luminance;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees, int format) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        if (format != ImageFormat.NV21 && format != ImageFormat.YV12) {
            throw new IllegalArgumentException("Only NV21 and YV12 are supported, not " + format);
        }
        if (bytes.length < width * height) {
            throw new IllegalArgumentException("Image data is shorter than its size");
        }
        return new InputImage(bytes, width, height, rotationDegrees, format);
    }

    /** The Y plane of a YUV_420_888 image, copied row by row without the row padding. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final Image.Plane plane = image.getPlanes()[0];
        final ByteBuffer buffer = plane.getBuffer();
        final int rowStride = plane.getRowStride();
        final int pixelStride = plane.getPixelStride();
        final byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luminance[y * width + x] = buffer.get(y * rowStride + x * pixelStride);
            }
        }
        return new InputImage(luminance, width, height, rotationDegrees, ImageFormat.YUV_420_888);
    }

    /** The frame's luminance plane, width * height bytes first. */
    public byte[] getLuminance() {
        return luminance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getFormat() {
        return format;
    }
}
