/*
 * Runs device-facing script objects through ScriptHarness and checks their effects on
 * Robolectric's shadows. A WearableConnection sends to the local node, and its onDataReceived must
 * get both an object and a text message back. systemSettings.logAnalyticsEvent must write a log
 * entry. XOneNFC's ID-card reader, with IsoDep shadowed by IdCard, must send its first command to
 * the card and end with an error code. Script callbacks store their results in declared globals
 * that the test reads with waitFor.
 */
package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Script objects that talk to devices around the phone: a paired wearable, the analytics service and an ID card over NFC. */
@RunWith(RobolectricTestRunner.class)
public class ScriptDeviceObjectsTest {
    /**
     * The exact command IdCard accepts; the NFC test also expects it to be the first command the
     * reader sends.
     */
    private static final byte[] SELECT_ICAO = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

    /** An ID card in the field: it holds the ICAO application and answers each other command as not found. */
    @Implements(IsoDep.class)
    public static class IdCard extends ShadowIsoDep {
        /**
         * Static and shared by all IdCard instances so the test can see what the shadow received.
         * The shown code only ever adds to it.
         */
        static final List<byte[]> received = new ArrayList<>();

        @Implementation
        @Override
        protected byte[] transceive(byte[] command) {
            // Every command is recorded before it is answered, so the list keeps the order in
            // which commands were sent.
            received.add(command);
            return Arrays.equals(command, SELECT_ICAO) ? new byte[]{(byte) 0x90, 0x00} : new byte[]{0x6A, (byte) 0x82};
        }
    }

    private ScriptHarness h;

    @Before
    public void loadDemoApp() throws Exception {
        h = new ScriptHarness();
    }

    @Test
    public void wearableMessagesSentByAScriptReachItsDataCallbackAsObjectAndAsText() throws Exception {
        // The local node's id is fetched from the wearable API so that send targets this same
        // device and the message loops back.
        String localNode = Wearable.getNodeClient(h.app).getLocalNode().getResult().getId();
        h.declareGlobal("recibido");
        h.declareGlobal("reloj");
        // setCallbacks comes before send so replies reach onDataReceived, which writes nodeId
        // followed by either the text or the pedido field.
        h.run("reloj = createObject('WearableConnection');"
                + " reloj.setCallbacks({ onNodeFound: function(n) {}, onNodeDiscoveryFailed: function(e) {},"
                + " onDataReceived: function(m) { recibido = m.nodeId + ':' + (typeof m.data == 'string' ? m.data : m.data.pedido); } });"
                + " reloj.send('" + localNode + "', { pedido: 42 });");
        assertEquals(localNode + ":42", h.waitFor("recibido"));
        // Reset to null so waitFor waits for the second message instead of returning the first
        // result.
        h.run("recibido = null; reloj.send('" + localNode + "', 'hola');");
        assertEquals(localNode + ":hola", h.waitFor("recibido"));
    }

    @Test
    public void analyticsEventIsLoggedWithItsParametersButNotItsTag() {
        assertEquals(Boolean.TRUE, h.run("systemSettings.logAnalyticsEvent({ eventTag: 'compra', producto: 'cafe' });"));
        // The first entry under the FirebaseAnalytics tag must start with the event name after
        // "event", include producto=cafe and leave out the eventTag key.
        String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(logged, logged.startsWith("event compra ") && logged.contains("producto=cafe") && !logged.contains("eventTag"));
    }

    @Test
    @Config(shadows = IdCard.class)
    public void idCardReadingSelectsTheIcaoApplicationAndReportsTheMissingSecureChannel() throws Exception {
        // The NFC feature, hardware and an enabled adapter are all set up so that the reader can
        // switch the adapter into reader mode.
        shadowOf(h.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(h.app);
        shadowOf(adapter).setEnabled(true);
        h.openEditForm("Clientes", 0);
        h.declareGlobal("avance");
        h.declareGlobal("lectura");
        h.run("createObject('XOneNFC').enableDnieReader({ canNumber: '012345',"
                + " onProgressUpdated: function(texto, valor) { avance = texto + ' ' + valor; },"
                + " onDnieRead: function(datos) { lectura = 'leido'; },"
                + " onDnieReadError: function(mensaje, codigo) { lectura = codigo; } });");
        assertTrue(shadowOf(adapter).isInReaderMode());

        // A tag that offers only ISO_DEP, so the reader gets the IsoDep that IdCard shadows.
        Tag card = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 1, 0L, null);
        shadowOf(adapter).dispatchTagDiscovered(card);

        // Progress must report "Card found" with value 0. The read must then end through
        // onDnieReadError with code 1000, and the first command sent must be the ICAO select.
        assertEquals("Card found 0", h.waitFor("avance"));
        assertEquals(1000, ((Number) h.waitFor("lectura")).intValue());
        assertArrayEquals(SELECT_ICAO, IdCard.received.get(0));
        // Disabling the reader must take the adapter back out of reader mode.
        h.run("createObject('XOneNFC').disableDnieReader();");
        assertFalse(shadowOf(adapter).isInReaderMode());
    }
}
