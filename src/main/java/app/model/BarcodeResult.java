package app.model;

public final class BarcodeResult
{
    public final String text;

    public final String formatName;

    public BarcodeResult(barcodes.Barcode scanResult) {
        String textP = scanResult.getRawValue();
        // A null scan text is stored as an empty string.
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

    public final String toFormatName(barcodes.Barcode result) {
        // Numeric format codes reported by the scanner
        final int format = result.getFormat();

        // Each listed code is a single bit. A value with several bits set, or any unlisted value,
        // yields "unknown".
        switch (format) {
            case 1:
                return "code128";

            case 2:
                return "code39";

            case 4:
                return "code93";

            case 8:
                return "codabar";

            case 16:
                return "datamatrix";

            case 64:
                return "ean8";

            case 32:
                return "ean13";

            case 128:
                return "itf";

            case 256:
                return "qrcode";

            case 512:
                return "upca";

            case 1024:
                return "upce";

            case 2048:
                return "pdf417";

            case 4096:
                return "aztec";

            default:
                return "unknown";
        }
    }


}
