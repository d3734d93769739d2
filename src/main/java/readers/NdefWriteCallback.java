/*
 * Writes one NDEF text record to a tag and, on success, runs the callback node with the tag id.
 * The static write method is also used by MdmWriteCallback. It writes to tags that already expose
 * NDEF and formats tags that can only be formatted. Reader mode is stopped on every path.
 */
package readers;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import activitysupport.ScreenController;

/**
 * Writes the text as one text record (the tag is formatted first when it is only formattable),
 * then runs the callback node with the tag id.
 */
public final class NdefWriteCallback implements NfcAdapter.ReaderCallback {
    private final ScreenController screen;
    private final String callbackNode;
    private final String text;

    public NdefWriteCallback(ScreenController screen, String callbackNode, String text) {
        this.screen = screen;
        this.callbackNode = callbackNode;
        this.text = text;
    }

    /**
     * Ndef is tried before NdefFormatable, so a tag that is already formatted is written without
     * being formatted again. Any failure is thrown for the caller to report.
     */
    static void write(Tag tag, NdefMessage message) throws Exception {
        final Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {
                ndef.connect();
                // The check happens after connect, and a read-only tag fails here before any
                // write.
                if (!ndef.isWritable()) {
                    throw new IllegalStateException("Tag is read-only");
                }
                ndef.writeNdefMessage(message);
            } finally {
                // The connection is closed even when the write throws. Close errors are not
                // caught, so they reach the caller.
                ndef.close();
            }
            return;
        }
        final NdefFormatable formatable = NdefFormatable.get(tag);
        if (formatable == null) {
            throw new IllegalArgumentException("Tag does not support NDEF");
        }
        try {
            formatable.connect();
            // Formatting writes the message at the same time, so this path needs no separate
            // write.
            formatable.format(message);
        } finally {
            formatable.close();
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        try {
            // A null text becomes an empty text record. The null language lets Android use the
            // device locale's language.
            write(tag, new NdefMessage(NdefRecord.createTextRecord(null, text == null ? "" : text)));
        } catch (Exception e) {
            TagCallbacks.reportError(screen, e);
            return;
        } finally {
            // Reader mode is stopped on both paths, before the node runs or the error is already
            // reported.
            TagCallbacks.stopReaderMode(screen);
        }
        TagCallbacks.runNode(screen, callbackNode, TagCallbacks.toHex(tag.getId()));
    }
}
