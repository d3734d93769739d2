/*
 * Checks that the scanner manager exists only when the device reports Honeywell as its
 * manufacturer. It also checks that a barcode event reaching the manager is broadcast as a decode
 * intent. Claiming the scanner is tried and released first; with no hardware present, that step
 * fails quietly and must not block the broadcast.
 */
package com.pelvera.android.honeywell.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.honeywell.aidc.BarcodeReadEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/** On a Honeywell handheld each decoded barcode is broadcast to the app; elsewhere there is no scanner. */
@RunWith(RobolectricTestRunner.class)
public class HoneywellScannerManagerTest {

    @Test
    public void decodedBarcodeIsBroadcastEvenWhenTheScannerCannotBeClaimed() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's default build values are not a Honeywell device, so no manager is made.
        assertNull(HoneywellScannerManager.getInstance(app));

        ShadowBuild.setManufacturer("Honeywell");
        ShadowBuild.setModel("EDA50");
        HoneywellScannerManager manager = HoneywellScannerManager.getInstance(app);
        assertNotNull(manager);
        // Runs work that getInstance posted to the main thread before the scanner is claimed.
        shadowOf(Looper.getMainLooper()).idle();

        // No scanner hardware: claiming fails and is only logged.
        HoneywellScannerManager.reclaimIfNeeded(app, true);
        HoneywellScannerManager.reclaimIfNeeded(app, false);

        // The read event is passed straight to the manager, as the scanner library would deliver
        // it.
        manager.onBarcodeEvent(new BarcodeReadEvent(this, "8412345678905"));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Earlier broadcasts may precede it, so only the last one sent is checked.
        Intent decoded = sent.get(sent.size() - 1);
        assertEquals("android.intent.ACTION_DECODE_DATA", decoded.getAction());
        assertEquals("8412345678905", decoded.getStringExtra("barcode_string"));
    }
}
