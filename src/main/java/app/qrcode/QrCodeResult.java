/*
 * Immutable result of a QR scan: a failure flag plus the scanned payload, which is filled in even
 * when the scan failed and may be null.
 */
package app.qrcode;

import app.model.ScanPayload;

public final class QrCodeResult {

    public final boolean failed;
    public final ScanPayload qrCodeData;

    public QrCodeResult(boolean failed, ScanPayload qrCodeData) {
        this.failed = failed;
        this.qrCodeData = qrCodeData;
    }

    public ScanPayload getQrCodeData() {
        return qrCodeData;
    }

    public boolean isFailed() {
        return failed;
    }
}
