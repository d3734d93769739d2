/*
 * Holds a barcode's format, text and bytes as given; the display value is the raw text, and the
 * value type depends only on whether that text is null. Each format constant from 1 to 4096 is a
 * single bit, so formats can be ORed into a mask, for example FORMAT_EAN_13 | FORMAT_EAN_8 = 96.
 * Zero stands for all formats and -1 for unknown.
 */
package barcodes;

/**
 * One barcode found in an image: its format (one of the FORMAT_ flags), its text and its bytes.
 */
public class Barcode {
    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEXT = 7;

    private final int format;
    private final String rawValue;
    private final byte[] rawBytes;

    public Barcode(int format, String rawValue, byte[] rawBytes) {
        this.format = format;
        this.rawValue = rawValue;
        this.rawBytes = rawBytes;
    }

    public int getFormat() {
        return format;
    }

    public String getRawValue() {
        return rawValue;
    }

    /**
     * Returns the raw text unchanged, so display and raw values always match.
     */
    public String getDisplayValue() {
        return rawValue;
    }

    /**
     * Returns the array held by this object, not a copy.
     */
    public byte[] getRawBytes() {
        return rawBytes;
    }

    /**
     * A null raw value gives TYPE_UNKNOWN; any other value, even an empty one, gives TYPE_TEXT.
     */
    public int getValueType() {
        return rawValue == null ? TYPE_UNKNOWN : TYPE_TEXT;
    }
}
