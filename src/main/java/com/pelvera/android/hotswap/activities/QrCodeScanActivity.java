/*
 * Shows a camera preview, decodes QR codes from analyzed frames and returns the first one found as
 * the activity result. onCreate binds a CameraX controller to the activity lifecycle, keeps only
 * the latest frame and runs the analyzer on a single named background thread. Frames given to
 * analyzeFrame pass through processFrame and decodeBarcode. A successful decode sets RESULT_OK
 * with a ScanPayload under qrCodeData and finishes, while back press cancels. Setup errors and
 * unexpected frame errors show an error dialog whose button closes the activity, and onDestroy
 * unregisters the close receiver and stops the analysis thread.
 */
package com.pelvera.android.hotswap.activities;

import app.model.BarcodeResult;
import app.model.ScanPayload;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Image;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.view.PreviewView;

import app.exception.UnspecifiedException;
import app.permissions.PermissionsManager;
import app.qrcode.QrCodeCloseReceiver;
import res.LayoutIds;
import app.barcode.BarcodeScanner;
import app.barcode.BarcodeScannerOptions;
import app.barcode.BarcodeScanning;
import barcodes.Barcode;
import images.InputImage;
import app.settings.StringIds;
import app.settings.ViewIds;
import app.ui.CameraSurfaceBridge;
import app.ui.ErrorDialogActivity;

import com.pelvera.android.utils.Utils;

import androidx.camera.view.LifecycleCameraController;

import threading.NamedThreadFactory;

import intents.IntentExtras;

import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QrCodeScanActivity extends ErrorDialogActivity {
    public ExecutorService executor;
    public final QrCodeCloseReceiver closeReceiver = new QrCodeCloseReceiver(this);

    /**
     * Does nothing once the activity is destroyed; otherwise it closes the dialog and ends the
     * activity.
     */
    private void onErrorDialogClick(DialogInterface dialog, int id) {
        if (isDestroyedCompat()) {
            return;
        }

        dialog.dismiss();
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.qrCodeScanActivity);

        // Any exception during setup goes to the error dialog, so the steps after it, such as
        // registering the close receiver, may not run.
        try {
            final PreviewView scanner = (PreviewView) findViewById(ViewIds.previewView);
            LifecycleCameraController cameraController = new LifecycleCameraController(this);
            cameraController.bindToLifecycle(this);
            // KEEP_ONLY_LATEST drops frames that arrive while one is still being decoded, so no
            // backlog builds up.
            cameraController.setImageAnalysisBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
            cameraController.setImageAnalysisAnalyzer(getScanExecutor(), new CameraSurfaceBridge(this));

            scanner.setController(cameraController);

            final Intent intent = getIntent();

            // Defaults to an empty string, which selects the generic prompt instead of the
            // device-specific one.
            final String deviceName = IntentExtras.getStringExtra(intent, "deviceName", "");

            final Toast toast = Toast.makeText(this, !TextUtils.isEmpty(deviceName) ? getString(StringIds.scanPromptForDevice, deviceName) : getString(StringIds.scanPrompt), Toast.LENGTH_LONG);
            toast.show();

            final androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcast = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext());

            // Registered with the local broadcast manager, so only in-app broadcasts with this
            // action reach closeReceiver; it is unregistered in onDestroy.
            IntentFilter intentFilter = new IntentFilter("qrcode_scan_activity_close");
            localBroadcast.registerReceiver(closeReceiver, intentFilter);
        } catch (Exception e) {
            showErrorDialog(e, this::onErrorDialogClick);
        }
    }

    private ExecutorService getScanExecutor() {
        // Creates a new single-thread executor if none exists or the previous one was shut down,
        // so frames are analyzed one at a time.
        if(executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("HotswapQrCodeScanThread"));
        }

        return executor;
    }

    @Override
    public void onDestroy() {
        // Unregistering is wrapped so that a failure here cannot skip the executor shutdown or
        // super.onDestroy.
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts the analysis thread, which can end a blocked Tasks.await;
            // decodeBarcode then returns null.
            executor.shutdownNow();
        }

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        try {
            // Rechecked on every focus change, so if the permission is not granted when the screen
            // regains focus, the activity ends.
            if (!PermissionsManager.isGrantedIfNeeded(this, "android.permission.CAMERA")) {
                finish();
            }
        } catch (Exception e) {
            showErrorDialog(e, this::onErrorDialogClick);
        }
    }

    /**
     * Builds a QR-only scanner client for this frame, blocks the calling thread until detection
     * completes and returns only the first code; Tasks.await must not be called on the main
     * thread.
     */
    public final BarcodeResult decodeBarcode(ImageProxy imageProxy) {
        BarcodeScanner scanner = null;

        try {
            final Image mediaImage = imageProxy.getImage();

            // A null image, an empty result, a null first code and any exception all give null,
            // which means no code in this frame.
            if (mediaImage == null) {
                return null;
            }

            // Passes the frame's rotation so the detector reads the image in its displayed
            // orientation.
            final InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

            final BarcodeScannerOptions.Builder optionsBuilder = new BarcodeScannerOptions.Builder();
            optionsBuilder.setBarcodeFormats(Barcode.FORMAT_QR_CODE);
            scanner = BarcodeScanning.getClient(optionsBuilder.build());

            List codes = (List) Tasks.await(scanner.process(image));

            if (codes.isEmpty()) {
                return null;
            }

            final Barcode firstCode = (Barcode) codes.get(0);

            if (firstCode == null) {
                return null;
            }

            return new BarcodeResult(firstCode);
        } catch (Exception e) {
            return null;
        } finally {
            // The client is created per frame, so it is closed here on every path, including the
            // early returns.
            if (scanner != null) {
                try {
                    scanner.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entry point for analyzed camera frames.
     */
    public static void analyzeFrame(QrCodeScanActivity activity, ImageProxy imageProxy) {
        activity.processFrame(imageProxy);
    }

    /**
     * Frames arriving after destroy are dropped, but the finally block still closes them.
     */
    private void processFrame(ImageProxy imageProxy) {
        // Errors are handled by type: UnspecifiedException shows a toast and scanning goes on,
        // ArrayIndexOutOfBoundsException is only logged and the frame skipped, and anything else
        // opens the error dialog.
        try {
            if (isDestroyedCompat()) {
                return;
            }

            final BarcodeResult result = decodeBarcode(imageProxy);

            if (result == null) {
                return;
            }

            final String barcodeText = result.getText();

            final ScanPayload payload = new ScanPayload(barcodeText);
            final Intent resultIntent = new Intent();
            resultIntent.putExtra("qrCodeData", payload);
            setResult(Activity.RESULT_OK, resultIntent);

            finish();
        } catch (UnspecifiedException e) {
            Utils.showToastOnUiThread(this, StringIds.scanFailedMessage);
        } catch (ArrayIndexOutOfBoundsException e) {
            Utils.logMessage("XOneHotswap", "Error while scanning camera preview frame for QRCodes. Device probably has a faulty API or camera driver");
        } catch (Exception e) {
            showErrorDialog(e, this::onErrorDialogClick);
        } finally {
            try {
                // Each frame must be closed before CameraX delivers the next one to the analyzer.
                imageProxy.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
