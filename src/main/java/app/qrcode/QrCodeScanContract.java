/*
 * Activity result contract that starts the QR scan screen with a device name and turns the
 * screen's reply into a QrCodeResult.
 */
package app.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.hotswap.activities.QrCodeScanActivity;

import activityresult.ResultContract;

import app.model.ScanPayload;

import intents.IntentExtras;

public final class QrCodeScanContract extends ResultContract {

    @Override
    public Intent toIntent(Context ctx, Object input) {
        // The generic input must be a String holding the device name; any other type throws
        // ClassCastException.
        return createIntent(ctx, (String) input);
    }

    public Intent createIntent(Context context, String input) {
        Intent intent = new Intent(context, QrCodeScanActivity.class);
        intent.putExtra("deviceName", input);
        return intent;
    }

    @Override
    public QrCodeResult parseResult(int resultCode, Intent intent) {
        // Any result code other than RESULT_OK, such as RESULT_CANCELED, marks the scan failed;
        // the payload is still read, with null passed as the default for a missing "qrCodeData"
        // extra.
        boolean failed = resultCode != Activity.RESULT_OK;
        ScanPayload scanPayload = (ScanPayload) IntentExtras.getExtra(intent, "qrCodeData", null);
        return new QrCodeResult(failed, scanPayload);
    }
}
