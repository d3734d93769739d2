/*
 * Wraps one code read by either of two decoders into one shape, plain text plus a lower-case type
 * name, so callers need not know which decoder read it. Each constructor copies the text and maps
 * the decoder's own format value through the matching formatName overload. The two overloads give
 * the same name for the same kind of code.
 */
package scanning;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import barcodes.Barcode;

/**
 * One code read from a camera frame, by ML Kit (Barcode) or ZXing (Result): its text and its type,
 * named as the camera view's code-type attribute names them ("qrcode", "ean13", ...; "" when
 * unknown).
 */
public final class ScanResult {

    public final String text;
    public final String format;

    public ScanResult(Barcode barcode) {
        this.text = barcode.getRawValue();
        // getFormat() gives an int constant, so the int overload applies; any value not listed in
        // its switch becomes "".
        this.format = formatName(barcode.getFormat());
    }

    public ScanResult(Result result) {
        this.text = result.getText();
        this.format = formatName(result.getBarcodeFormat());
    }

    public String getText() {
        return text;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Keep both overloads in step: a name added to only one would make the same code report
     * different types depending on which decoder read it.
     */
    public static String formatName(int format) {
        switch (format) {
            case Barcode.FORMAT_CODE_128: return "code128";
            case Barcode.FORMAT_CODE_39: return "code39";
            case Barcode.FORMAT_CODE_93: return "code93";
            case Barcode.FORMAT_CODABAR: return "codabar";
            case Barcode.FORMAT_DATA_MATRIX: return "datamatrix";
            case Barcode.FORMAT_EAN_13: return "ean13";
            case Barcode.FORMAT_EAN_8: return "ean8";
            case Barcode.FORMAT_ITF: return "interleaved2of5";
            case Barcode.FORMAT_QR_CODE: return "qrcode";
            case Barcode.FORMAT_UPC_A: return "upca";
            case Barcode.FORMAT_UPC_E: return "upce";
            case Barcode.FORMAT_PDF417: return "pdf417";
            case Barcode.FORMAT_AZTEC: return "aztec";
            default: return "";
        }
    }

    public static String formatName(BarcodeFormat format) {
        // A Result can carry no format, and a switch on a null enum throws NullPointerException,
        // so null is turned into "" first.
        if (format == null)
            return "";

        switch (format) {
            case CODE_128: return "code128";
            case CODE_39: return "code39";
            case CODE_93: return "code93";
            case CODABAR: return "codabar";
            case DATA_MATRIX: return "datamatrix";
            case EAN_13: return "ean13";
            case EAN_8: return "ean8";
            case ITF: return "interleaved2of5";
            case QR_CODE: return "qrcode";
            case UPC_A: return "upca";
            case UPC_E: return "upce";
            case PDF_417: return "pdf417";
            case AZTEC: return "aztec";
            default: return "";
        }
    }
}
