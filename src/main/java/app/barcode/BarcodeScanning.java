package app.barcode;

import f6.ModelOptions;

import l6.BarcodeScannerFactory;

import r3.Checks;

/**
 * The main entry point for accessing the barcode scanning APIs. You can get an instance by calling
 * {@link #getClient(BarcodeScannerOptions)}.
 */
public abstract class BarcodeScanning {

  /**
   * Gets a {@link BarcodeScanner} instance for the given {@link BarcodeScannerOptions}.
   */
  public static BarcodeScanner getClient(BarcodeScannerOptions options) {
    // The options are checked for null before the factory lookup, so the factory never receives
    // null.
    Checks.checkNotNull(options, "You must provide a valid BarcodeScannerOptions.");
    return ((BarcodeScannerFactory) ModelOptions.getInstance().get(BarcodeScannerFactory.class)).create(options);
  }

}
