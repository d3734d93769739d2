/*
 * Turns a scanner barcode result into an immutable pair of raw text and a lowercase format name.
 * The constructor reads both values from the scanned object once, and the getter only returns the
 * stored text.
 */
package app.model;

public final class BarcodeResult
{
    public final String text;

    public final String formatName;

    public BarcodeResult(barcodes.Barcode scanResult) {
        String textP = scanResult.getRawValue();
        // A null raw value becomes the empty string, so text is never null after construction.
        this.text = textP == null ? "" : textP;
        this.formatName = this.toFormatName(scanResult);
    }

    /**
     * Text getter.
     * @return the text.
     */
    public String getText() {
        return this.text;
    }

    /**
     * Maps the scanner's numeric format code to a fixed lowercase name through a switch. Any code
     * not listed falls to "unknown" instead of failing. It reads no fields, so it is safe to call
     * from the constructor before formatName is set.
     */
    public final String toFormatName(barcodes.Barcode result) {
        // Numeric format codes reported by the scanner
        final int format = result.getFormat();

        switch (format) {
            case barcodes.Barcode.FORMAT_CODE_128:
                return "code128";

            case barcodes.Barcode.FORMAT_CODE_39:
                return "code39";

            case barcodes.Barcode.FORMAT_CODE_93:
                return "code93";

            case barcodes.Barcode.FORMAT_CODABAR:
                return "codabar";

            case barcodes.Barcode.FORMAT_DATA_MATRIX:
                return "datamatrix";

            case barcodes.Barcode.FORMAT_EAN_8:
                return "ean8";

            case barcodes.Barcode.FORMAT_EAN_13:
                return "ean13";

            case barcodes.Barcode.FORMAT_ITF:
                return "itf";

            case barcodes.Barcode.FORMAT_QR_CODE:
                return "qrcode";

            case barcodes.Barcode.FORMAT_UPC_A:
                return "upca";

            case barcodes.Barcode.FORMAT_UPC_E:
                return "upce";

            case barcodes.Barcode.FORMAT_PDF417:
                return "pdf417";

            case barcodes.Barcode.FORMAT_AZTEC:
                return "aztec";

            default:
                return "unknown";
        }
    }


}
