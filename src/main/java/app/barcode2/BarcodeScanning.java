package app.barcode2;

import common.ComponentRegistry;

import barcode.BarcodeScannerService;

import com.google.android.gms.common.internal.Preconditions;

/** Utility class to obtain a {@link BarcodeScanner}. */
public abstract class BarcodeScanning {

  /** Gets a {@link BarcodeScanner} without explicit options. */
  public static BarcodeScanner getClient() {
    // Looks up the BarcodeScannerService in the shared registry on every call; no scanner is
    // cached here.
    return ComponentRegistry.getInstance()
        .get(BarcodeScannerService.class)
        .newScanner();
  }

  /** Gets a {@link BarcodeScanner} with the given options. */
  public static BarcodeScanner getClientWith(BarcodeScannerOptions options) {
    // Null options fail here with this message, before the registry is consulted.
    Preconditions.checkNotNull(options, "You must provide a valid BarcodeScannerOptions.");

    return ComponentRegistry.getInstance()
        .get(BarcodeScannerService.class)
        .newScannerWithOptions(options);
  }
}
