/*
 * Reads 16 bytes from a MIFARE Ultralight tag, starting at a fixed page, when reader mode delivers
 * it. The tag is closed and reader mode is stopped whether or not the read works. The node then
 * gets the tag id and the bytes, both as hex.
 */
package readers;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import activitysupport.ScreenController;

/**
 * Reads four pages (16 bytes) of a MIFARE Ultralight tag from the page index and runs the callback
 * node with the tag id and the bytes as hex.
 */
public final class MifareUltralightReadCallback implements NfcAdapter.ReaderCallback {
    private final Context context;
    private final String callbackNode;
    /**
     * This is the first page of the read. For example, 4 reads pages 4 to 7.
     */
    private final int pageIndex;

    public MifareUltralightReadCallback(Context context, String callbackNode, int pageIndex) {
        this.context = context;
        this.callbackNode = callbackNode;
        this.pageIndex = pageIndex;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        final ScreenController screen = TagCallbacks.screenOf(context);
        final MifareUltralight ultralight = MifareUltralight.get(tag);
        // A tag of another technology is reported, and reader mode stays on.
        if (ultralight == null) {
            TagCallbacks.reportError(screen, new IllegalArgumentException("Tag is not MIFARE Ultralight"));
            return;
        }
        final byte[] pages;
        try {
            ultralight.connect();
            // A single readPages call returns all four pages, so no loop is needed.
            pages = ultralight.readPages(pageIndex);
        } catch (Exception e) {
            TagCallbacks.reportError(screen, e);
            return;
        } finally {
            try {
                ultralight.close();
            } catch (Exception ignored) {
            }
            TagCallbacks.stopReaderMode(screen);
        }
        // The pages are known to be set here because every failure path returns before this line.
        TagCallbacks.runNode(screen, callbackNode, TagCallbacks.toHex(tag.getId()), TagCallbacks.toHex(pages));
    }
}
