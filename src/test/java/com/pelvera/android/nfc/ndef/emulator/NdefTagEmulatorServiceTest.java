/*
 * Tests the NDEF tag emulation service by calling processCommandApdu directly. startFromScript
 * lets the NFC runtime start the service from script options, then replays the intent that was
 * sent into a built service. Each test selects the NDEF application and file in order and reads
 * with readBinary. The first test checks the length prefix and message body, and that deactivation
 * resets the selection. The second checks that a password-protected tag refuses reads until a
 * verify command carries the right password.
 */
package com.pelvera.android.nfc.ndef.emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A script starts NDEF tag emulation; the service then answers a reader's APDUs with the tag. */
@RunWith(RobolectricTestRunner.class)
public class NdefTagEmulatorServiceTest {
    /**
     * Fixed command and status byte arrays, compared byte for byte against the service's replies.
     */
    private static final byte[] SELECT_NDEF_APP = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07,
            (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01, 0x00};
    private static final byte[] SELECT_NDEF_FILE = {0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, (byte) 0xE1, 0x04};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};

    private NdefTagEmulatorService startFromScript(NativeObject options) {
        Application app = RuntimeEnvironment.getApplication();
        new XoneNFCRuntime(app, null).startNdefTagEmulation(options);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // The start intent holds the script's options, so the service is given that same intent in
        // its start command.
        return Robolectric.buildService(NdefTagEmulatorService.class, started).create().startCommand(0, 1).get();
    }

    private static byte[] readBinary(NdefTagEmulatorService service, int offset, int length) {
        // The offset is split into a high and a low byte, so offset 2 gives 0x00, 0x02. The length
        // is a single byte, so values above 255 would wrap.
        return service.processCommandApdu(new byte[]{0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) length}, null);
    }

    @Test
    public void readerSelectsTheNdefFileAndReadsTheScriptsMessage() throws Exception {
        NativeObject options = new NativeObject();
        options.put("ndefType", options, "text");
        options.put("ndefData", options, "hello");
        NdefTagEmulatorService service = startFromScript(options);

        // Nothing is served before the NDEF application is selected.
        assertArrayEquals(NOT_FOUND, service.processCommandApdu(SELECT_NDEF_FILE, null));
        assertArrayEquals(OK, service.processCommandApdu(SELECT_NDEF_APP, null));
        assertArrayEquals(OK, service.processCommandApdu(SELECT_NDEF_FILE, null));

        byte[] expected = new NdefMessage(NdefRecord.createTextRecord(null, "hello")).toByteArray();
        byte[] nlen = readBinary(service, 0, 2);
        // The file starts with the message length as two big-endian bytes; for example, bytes 0x00
        // and 0x0C give 12.
        assertEquals(expected.length, ((nlen[0] & 0xFF) << 8) | (nlen[1] & 0xFF));
        // A read returns the requested bytes followed by the two status bytes, which must be the
        // OK status.
        byte[] body = readBinary(service, 2, expected.length);
        assertArrayEquals(OK, Arrays.copyOfRange(body, expected.length, expected.length + 2));
        // Compared as parsed messages rather than raw bytes.
        assertEquals(new NdefMessage(expected), new NdefMessage(Arrays.copyOf(body, expected.length)));

        // A reader that goes away must select the application again.
        service.onDeactivated(NdefTagEmulatorService.DEACTIVATION_DESELECTED);
        assertArrayEquals(NOT_FOUND, readBinary(service, 0, 2));
    }

    @Test
    public void passwordProtectedTagIsReadOnlyAfterVerify() {
        NativeObject options = new NativeObject();
        options.put("ndefType", options, "uri");
        options.put("ndefData", options, "https://example.com");
        // A password is given as raw bytes, and the tag is set to stay active after it is read.
        options.put("oneShot", options, false);
        options.put("password", options, "secret".getBytes());
        NdefTagEmulatorService service = startFromScript(options);
        service.processCommandApdu(SELECT_NDEF_APP, null);
        service.processCommandApdu(SELECT_NDEF_FILE, null);

        // Before a successful verify, a read gets a refusal status instead of data.
        assertArrayEquals(new byte[]{0x69, (byte) 0x82}, readBinary(service, 0, 2));
        assertArrayEquals(new byte[]{0x63, 0x00}, service.processCommandApdu(new byte[]{0x00, 0x20, 0x00, 0x00, 0x00}, null));

        // A 5-byte header followed by 16 data bytes, with the length byte set to 16; the password
        // is written at the start of the data and the rest is zero.
        byte[] verify = new byte[5 + 16];
        verify[1] = 0x20;
        verify[4] = 0x10;
        System.arraycopy("wrong".getBytes(), 0, verify, 5, 5);
        assertArrayEquals(new byte[]{0x63, (byte) 0xC0}, service.processCommandApdu(verify, null));
        // The data field is zeroed first, so the 6-byte password is followed only by zeros.
        Arrays.fill(verify, 5, 21, (byte) 0);
        System.arraycopy("secret".getBytes(), 0, verify, 5, 6);
        assertArrayEquals(OK, service.processCommandApdu(verify, null));
        // After verify, a 2-byte read returns 2 data bytes plus 2 status bytes.
        assertEquals(4, readBinary(service, 0, 2).length);
    }
}
