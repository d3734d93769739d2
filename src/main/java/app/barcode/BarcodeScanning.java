package app.barcode;

import com.google.mlkit.common.sdkinternal.MlKitContext;



import com.google.android.gms.common.internal.Preconditions;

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
    Preconditions.checkNotNull(options, "You must provide a valid BarcodeScannerOptions.");
    return MlKitContext.getInstance().get(BarcodeScannerFactory.class).create(options);
  }

}
