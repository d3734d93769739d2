package emulation;

import android.content.Context;
import android.util.Base64;

import com.pelvera.android.nfc.ndef.emulator.NdefTagEmulatorService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * One emulated NFC Forum Type 4 tag: its capability container, its NDEF file (two length bytes,
 * then the message) of at most size bytes, the read and write rights and an optional password of
 * up to 16 bytes. It travels to NdefTagEmulatorService as the string that toString gives and
 * parse reads back.
 */
public final class JsArray {
    private static final int CC_LENGTH = 15;
    private static final int MAX_APDU_DATA = 0xFF;

    private final int size;
    private final byte[] password;
    private final boolean readAllowed;
    private final boolean writeAllowed;
    private final boolean oneShot;
    private byte[] ndefFile;
    private boolean verified;

    JsArray(int size, byte[] password, boolean readAllowed, boolean writeAllowed, boolean oneShot, byte[] ndefMessage) {
        this.size = size;
        this.password = password == null ? new byte[0] : password;
        this.readAllowed = readAllowed;
        this.writeAllowed = writeAllowed;
        this.oneShot = oneShot;
        final byte[] message = ndefMessage == null ? new byte[0] : ndefMessage;
        if (message.length + 2 > size) {
            throw new IllegalArgumentException("NDEF message of " + message.length + " bytes does not fit a tag of " + size + " bytes");
        }
        ndefFile = new byte[message.length + 2];
        ndefFile[0] = (byte) (message.length >> 8);
        ndefFile[1] = (byte) message.length;
        System.arraycopy(message, 0, ndefFile, 2, message.length);
    }

    public void start(Context context) {
        NdefTagEmulatorService.startEmulation(context, this);
    }

    public boolean isPasswordProtected() {
        return password.length > 0;
    }

    public boolean checkPassword(byte[] candidate) {
        verified = Arrays.equals(Arrays.copyOf(password, 16), candidate);
        return verified;
    }

    public boolean isReadable() {
        return readAllowed && (!isPasswordProtected() || verified);
    }

    public boolean isWritable() {
        return writeAllowed && (!isPasswordProtected() || verified);
    }

    public boolean shouldStopOnDeactivation() {
        return oneShot;
    }

    /** The NDEF message now in the NDEF file, as its length bytes give it. */
    public byte[] getNdefMessage() {
        final int length = ((ndefFile[0] & 0xFF) << 8) | (ndefFile[1] & 0xFF);
        return Arrays.copyOfRange(ndefFile, 2, Math.min(2 + length, ndefFile.length));
    }

    private byte[] capabilityContainer() {
        return new byte[]{
                0x00, CC_LENGTH,
                0x20,
                0x00, (byte) MAX_APDU_DATA,
                0x00, (byte) MAX_APDU_DATA,
                0x04, 0x06,
                (byte) 0xE1, 0x04,
                (byte) (size >> 8), (byte) size,
                (byte) (readAllowed ? 0x00 : 0xFF),
                (byte) (writeAllowed ? 0x00 : 0xFF)
        };
    }

    /**
     * Up to length bytes of the file from offset, followed by the success status word. A length of
     * 0 (Le 00) asks for as many bytes as fit one answer.
     */
    public byte[] read(ViewLayoutSpec file, int offset, int length) {
        final byte[] content = file == ViewLayoutSpec.CC ? capabilityContainer() : ndefFile;
        int wanted = length & 0xFF;
        if (wanted == 0) {
            wanted = MAX_APDU_DATA;
        }
        if (offset > content.length) {
            return ContentNodeLookup.SW_FAILURE;
        }
        final int count = Math.min(wanted, content.length - offset);
        final byte[] response = new byte[count + 2];
        System.arraycopy(content, offset, response, 0, count);
        System.arraycopy(ContentNodeLookup.SW_SUCCESS, 0, response, count, 2);
        return response;
    }

    /** Writes data into the NDEF file at offset, growing it up to the tag size. */
    public void write(ViewLayoutSpec file, byte[] data, int offset) {
        if (file != ViewLayoutSpec.NDEF) {
            throw new IllegalArgumentException("Only the NDEF file is writable");
        }
        final int end = offset + data.length;
        if (end > size) {
            throw new IllegalArgumentException("Write past the end of the tag");
        }
        if (end > ndefFile.length) {
            ndefFile = Arrays.copyOf(ndefFile, end);
        }
        System.arraycopy(data, 0, ndefFile, offset, data.length);
    }

    @Override
    public String toString() {
        try {
            final JSONObject json = new JSONObject();
            json.put("size", size);
            json.put("password", Base64.encodeToString(password, Base64.NO_WRAP));
            json.put("readAllowed", readAllowed);
            json.put("writeAllowed", writeAllowed);
            json.put("oneShot", oneShot);
            json.put("ndef", Base64.encodeToString(getNdefMessage(), Base64.NO_WRAP));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null when the string is empty or is no tag. */
    public static JsArray parse(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            final JSONObject json = new JSONObject(s);
            return new JsArray(json.getInt("size"),
                    Base64.decode(json.getString("password"), Base64.NO_WRAP),
                    json.getBoolean("readAllowed"),
                    json.getBoolean("writeAllowed"),
                    json.getBoolean("oneShot"),
                    Base64.decode(json.getString("ndef"), Base64.NO_WRAP));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
