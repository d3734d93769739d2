package app.barcode;

/**
 * Zoom suggestion settings of a barcode scanner; this scanner makes no zoom suggestions.
 */
public final class ViewLayoutSpec {
}
