package readers;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;

import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import activitysupport.AppContext;
import activitysupport.ScreenController;
import mifare.MifareKeys;

/**
 * What the NFC reader callbacks share: the screen to report to, running the callback node of its
 * data object with the result, hex conversion and MIFARE Classic sector authentication. The
 * reader mode that delivered the tag is turned off once the tag has been handled.
 */
final class TagCallbacks {
    private static final byte[][] DEFAULT_KEYS = {
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM
    };

    private TagCallbacks() {
    }

    /** The screen in front, or null when it is none. */
    static ScreenController screenOf(Context context) {
        final Object activity = ((AppContext) context.getApplicationContext()).getFragmentManager();
        return activity instanceof ScreenController ? (ScreenController) activity : null;
    }

    /** Runs the node of the screen's data object with the given values as its arguments. */
    static void runNode(ScreenController screen, String node, Object... values) {
        if (screen == null) {
            return;
        }
        try {
            final IXoneObject dataObject = screen.getDataObject();
            if (dataObject != null) {
                dataObject.ExecuteNode(node, values);
            }
        } catch (Exception e) {
            screen.showError(e);
        }
    }

    static void reportError(ScreenController screen, Exception e) {
        if (screen != null) {
            screen.showError(e);
        } else {
            e.printStackTrace();
        }
    }

    static void stopReaderMode(ScreenController screen) {
        if (!(screen instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) screen;
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            activity.runOnUiThread(() -> adapter.disableReaderMode(activity));
        }
    }

    static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Hex text (an even count of hex digits) becomes its bytes; any other text its UTF-8 bytes. The
     * result is cut or padded with zeros to length.
     */
    static byte[] toBytes(String data, int length) {
        byte[] bytes;
        if (data.length() > 0 && data.length() % 2 == 0 && data.matches("[0-9A-Fa-f]+")) {
            bytes = new byte[data.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
            }
        } else {
            bytes = data.getBytes(StandardCharsets.UTF_8);
        }
        return Arrays.copyOf(bytes, length);
    }

    /** Authenticates the sector with the file's keys, then with the well-known keys. */
    static void authenticate(MifareClassic tag, int sector, MifareKeys keys) throws IOException {
        if (keys != null) {
            final byte[] keyA = keys.getKeyA(sector);
            if (keyA != null && tag.authenticateSectorWithKeyA(sector, keyA)) {
                return;
            }
            final byte[] keyB = keys.getKeyB(sector);
            if (keyB != null && tag.authenticateSectorWithKeyB(sector, keyB)) {
                return;
            }
        }
        for (byte[] key : DEFAULT_KEYS) {
            if (tag.authenticateSectorWithKeyA(sector, key)) {
                return;
            }
        }
        throw new IOException("Cannot authenticate sector " + sector);
    }
}
