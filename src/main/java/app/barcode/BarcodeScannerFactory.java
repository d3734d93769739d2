package app.barcode;

/**
 * Makes the barcode scanners that BarcodeScanning hands out.
 */
public class BarcodeScannerFactory {
    public BarcodeScanner create(BarcodeScannerOptions options) {
        return new ZxingBarcodeScanner(options);
    }
}
