/*
 * Holds the settings for a barcode scanner: a bitmask of barcode formats, a flag for reporting all
 * potential barcodes, and an optional executor. The Builder collects formats and passes its fields
 * to the public constructor, which stores only its first three arguments. equals and hashCode work
 * on exactly those three fields, so two options built with the same formats, flag and executor are
 * equal and can stand in for each other as map keys.
 */
package app.barcode;

import java.util.concurrent.Executor;

import com.google.android.gms.common.internal.Objects;

public class BarcodeScannerOptions {

    public final int formats;
    public final boolean allPotentialBarcodes;
    public final Executor executor;

    public final int getFormats() {
        return formats;
    }

    public final ViewLayoutSpec getZoomSuggestionOptions() {
        return null;
    }

    public final Executor getExecutor() {
        return executor;
    }

    public final boolean getAllPotentialBarcodes() {
        return allPotentialBarcodes;
    }

    /**
     * A builder class to generate {@link BarcodeScannerOptions}.
     */
    public static class Builder {
        public int formats = 0;
        public boolean allPotentialBarcodes;
        public Executor executor;

        /**
         * Replaces any formats set before rather than adding to them. The first format becomes the
         * mask and each extra one is ORed in, so formats 1 and 4 give 5, and repeating a format
         * leaves the mask unchanged.
         */
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            if (moreFormats != null) {
                for (int i = 0; i < moreFormats.length; i++) {
                    formats |= moreFormats[i];
                }
            }
            return this;
        }

        public BarcodeScannerOptions build() {

            return new BarcodeScannerOptions(
                formats, allPotentialBarcodes, executor, null, null);
        }
    }

    public BarcodeScannerOptions(
            int formats,
            boolean allPotentialBarcodes,
            Executor executor,
            ViewLayoutSpec zoomSuggestionOptions,
        ExtraOptions extraOptions) {
        this.formats = formats;
        this.allPotentialBarcodes = allPotentialBarcodes;
        this.executor = executor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BarcodeScannerOptions)) {
            return false;
        }
        BarcodeScannerOptions other = (BarcodeScannerOptions) obj;
        return (formats == other.formats)
                && (allPotentialBarcodes == other.allPotentialBarcodes)
                && Objects.equal(executor, other.executor)
                && Objects.equal(null, null);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two methods
        // consistent.
        return Objects.hashCode(
                formats,
                allPotentialBarcodes,
                executor,
                null);
    }
}
