/*
 * Reads the NDEF message from a tag that reader mode delivers. The tag is closed and reader mode
 * is stopped on every path. Only after a successful read does the node get the tag id as hex and
 * the message wrapped for scripts.
 */
package readers;

import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import com.pelvera.android.nfc.runtimeobjects.NdefMessageWrapper;

import activitysupport.ScreenController;

/**
 * Reads the NDEF message of a tag and runs the callback node with the tag id and the message (a
 * script NdefMessage object; null for an empty tag).
 */
public final class NdefReadCallback implements NfcAdapter.ReaderCallback {
    private final Context context;
    private final String callbackNode;

    public NdefReadCallback(Context context, String callbackNode) {
        this.context = context;
        this.callbackNode = callbackNode;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        final ScreenController screen = TagCallbacks.screenOf(context);
        final Ndef ndef = Ndef.get(tag);
        // A tag that does not expose NDEF is reported, and reader mode stays on for another tag.
        if (ndef == null) {
            TagCallbacks.reportError(screen, new IllegalArgumentException("Tag is not NDEF formatted"));
            return;
        }
        final NdefMessage message;
        try {
            ndef.connect();
            // This can return null for a tag that holds no message, which is handled below.
            message = ndef.getNdefMessage();
        } catch (Exception e) {
            // An error is reported to the screen, or printed when there is no screen, and the node
            // does not run.
            TagCallbacks.reportError(screen, e);
            return;
        } finally {
            try {
                ndef.close();
            } catch (Exception ignored) {
            }
            TagCallbacks.stopReaderMode(screen);
        }
        // A null message is passed as null and not as an empty wrapper, so the script must check
        // it.
        TagCallbacks.runNode(screen, callbackNode, TagCallbacks.toHex(tag.getId()),
                message == null ? null : new NdefMessageWrapper(message));
    }
}
