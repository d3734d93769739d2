package app.barcode;

/**
 * Further scanner settings beyond formats and executor; none are used.
 */
public final class ExtraOptions {
}
