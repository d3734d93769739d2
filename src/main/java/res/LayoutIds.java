package res;

import com.pelvera.android.framework.R;

/**
 * Layouts of the hotswap screens.
 */
public abstract class LayoutIds {
    /** The QR code scanner: a full-screen camera preview (id qr_preview_view). */
    public static int qrCodeScanActivity = R.layout.qr_code_scan_activity;
}
