/*
 * Sets up a single Honeywell AIDC barcode reader on supported devices and sends every decoded
 * barcode as a global broadcast carrying its text. getInstance checks the manufacturer, model and
 * API level, then starts reader creation asynchronously. The barcodeReader field stays null until
 * the AidcManager callback runs and applies the decoder properties. reclaimIfNeeded claims or
 * releases the reader; if it is called before the reader exists, it stores the request in
 * pendingClaim, and the callback acts on it once. Decoded scans reach onBarcodeEvent, which sends
 * the broadcast.
 */
package com.pelvera.android.honeywell.scanner;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;

import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.UnsupportedPropertyException;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.honeywell.aidc.BarcodeReader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@Keep
public final class HoneywellScannerManager implements BarcodeReader.BarcodeListener {
    /**
     * Action and extra key of the broadcast sent for each decoded barcode; a receiver filters on
     * the action and reads the text from this extra.
     */
    private static final String DECODE_DATA_ACTION = "android.intent.ACTION_DECODE_DATA";
    private static final String EXTRA_BARCODE_STRING = "barcode_string";

    /**
     * The single instance.
     */
    private static HoneywellScannerManager instance;

    /**
     * The context.
     */
    private final Context context;

    /**
     * The barcode reader.
     */
    private BarcodeReader barcodeReader;

    /**
     * Whether a claim was requested before the reader was ready.
     */
    private volatile boolean pendingClaim;

    /**
     * Instantiates a new honeywell scanner manager.
     *
     */
    private HoneywellScannerManager(Context context) {
        // The application context is kept so the static instance does not hold an activity alive;
        // it is also the context used for sendBroadcast.
        this.context = context.getApplicationContext();

        //instantiate barcode reader
        AidcManager.create(this.context, aidcManager -> {
            // This callback may run after the constructor has returned, so barcodeReader is null
            // until this assignment.
            barcodeReader = aidcManager.createBarcodeReader();
            barcodeReader.addBarcodeListener(this);

            try {
                // An unsupported property is only printed, and setup continues with the remaining
                // properties.
                barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
            } catch (UnsupportedPropertyException e) {
                e.printStackTrace();
            }

            barcodeReader.addTriggerListener(triggerStateChangeEvent -> {
            });

            // Enables the listed symbologies, caps Code 39 at 48 characters and turns off the
            // bad-read notification, all applied in one setProperties call.
            Map<String, Object> properties = new HashMap<>();
            properties.put("DEC_CODE128_ENABLED", true);
            properties.put("DEC_GS1_128_ENABLED", true);
            properties.put("DEC_QR_ENABLED", true);
            properties.put("DEC_CODE39_ENABLED", true);
            properties.put("DEC_DATAMATRIX_ENABLED", true);
            properties.put("DEC_UPCA_ENABLE", true);
            properties.put("DEC_EAN13_ENABLED", true);
            properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
            properties.put("DEC_AZTEC_ENABLED", true);
            properties.put("DEC_CODABAR_ENABLED", true);
            properties.put("DEC_I25_ENABLED", true);
            properties.put("DEC_PDF417_ENABLED", true);
            properties.put("DEC_CODE39_MAX_LENGTH", 48);
            properties.put("DEC_WINDOW_MODE", true);
            properties.put("NTF_BAD_READ_ENABLED", false);
            barcodeReader.setProperties(properties);

            // A claim requested while the reader was still null is carried out here once and then
            // cleared; a failed claim is only printed and leaves the reader unclaimed.
            if (pendingClaim) {
                pendingClaim = false;
                try {
                    barcodeReader.claim();
                } catch (ScannerUnavailableException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gets the single instance of HoneywellScannerManager.
     *
     * @return single instance of HoneywellScannerManager
     */
    @Keep
    public static HoneywellScannerManager getInstance(Context context) {
        // Returns null on unsupported devices, so callers must check the result; otherwise the
        // instance is created on the first call and reused, and later context arguments are
        // ignored.
        if (isHoneywellScannerNotPresent()) {
            return null;
        }

        if (instance != null) {
            return instance;
        }

        instance = new HoneywellScannerManager(context);
        return instance;
    }

    /**
     * Matches Build.MODEL against the given names by lowercasing both with Locale.US, so a model
     * of eda51 matches EDA51; blank entries are skipped and a blank model matches nothing.
     */
    private static boolean isCompatibleModel(String... compatibleModels) {
        String model = android.os.Build.MODEL;

        if (TextUtils.isEmpty(model)) {
            return false;
        }

        model = model.toLowerCase(Locale.US);

        for (String compatibleModel : compatibleModels) {
            if (!TextUtils.isEmpty(compatibleModel) && model.equals(compatibleModel.toLowerCase(Locale.US))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true, meaning unsupported, in four cases: manufacturer or model is blank; the
     * manufacturer matches neither accepted name, ignoring case; the model named below runs on API
     * 17; or the model is not in the allowed list.
     */
    private static boolean isHoneywellScannerNotPresent() {
        if (TextUtils.isEmpty(Build.MANUFACTURER)
                || TextUtils.isEmpty(Build.MODEL)) {
            return true;
        }

        if ((Build.MANUFACTURER.compareToIgnoreCase("Honeywell") != 0
                && Build.MANUFACTURER.compareToIgnoreCase("Foxconn International Holdings Limited") != 0)) {
            return true;
        }

        //CN51 NCU devices on API 17 are not supported
        if (Build.MODEL.equals("CN51 NCU")
                && (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1)) {

            return true;
        }

        return !isCompatibleModel("D75E", "CT50", "CN51 NCU", "EDA50", "EDA51", "EDA50-011", "ScanPal EDA50");
    }

    /**
     * If mustClaim is false the reader is released; if true it is claimed. Does nothing when there
     * is no supported device; with no reader yet, the reader set up later is claimed if asked.
     */
    @Keep
    public static void reclaimIfNeeded(Context context, boolean mustClaim) {
        final Context appContext = context.getApplicationContext();

        if(isHoneywellScannerNotPresent()) {
            return;
        }

        HoneywellScannerManager instance = HoneywellScannerManager.getInstance(appContext);

        if(instance == null) {
            return;
        }

        BarcodeReader barcodeReader = instance.getBarcodeReader();

        if(barcodeReader == null) {
            // With no reader yet, the latest request wins: true is claimed once creation finishes,
            // while a later false overwrites it so nothing is claimed.
            instance.pendingClaim = mustClaim;
            return;
        }

        // Release and claim failures are printed and not reported to the caller.
        if(!mustClaim) {
            safeRelease(instance);
            return;
        }

        try {
            barcodeReader.claim();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
        }
    }

    private static void safeRelease(HoneywellScannerManager instance) {
        BarcodeReader barcodeReader = instance.getBarcodeReader();

        if(barcodeReader == null) {
            return;
        }

        try {
            barcodeReader.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the barcode reader.
     *
     * @return the barcode reader
     */
    private BarcodeReader getBarcodeReader() {
        return barcodeReader;
    }

    @Override
    public void onBarcodeEvent(BarcodeReadEvent barcodeEvent) {
        String barcodeText = barcodeEvent.getBarcodeData();

        final Intent intent = new Intent(DECODE_DATA_ACTION);
        intent.putExtra(EXTRA_BARCODE_STRING, barcodeText);
        context.sendBroadcast(intent);
    }

    /**
     * Failed reads produce no broadcast.
     */
    @Override
    public void onFailureEvent(BarcodeFailureEvent failureEvent) {

    }
}
