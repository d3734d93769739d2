/*
 * Writes data entries to a MIFARE Ultralight tag when one arrives, one 4-byte page per entry. Each
 * page is built by TagCallbacks.toBytes. The tag is closed and reader mode is stopped on every
 * path, and the callback node runs only after all pages were written.
 */
package readers;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import java.util.List;

import activitysupport.ScreenController;
import utils.StringUtils;

/**
 * Writes the data entries to consecutive user pages from page 4 (hex or text, cut or padded to 4
 * bytes a page), then runs the callback node with the tag id.
 */
public final class MifareUltralightWriteCallback implements NfcAdapter.ReaderCallback {
    /**
     * Writing starts at this page, and entry i goes to page 4 + i.
     */
    private static final int FIRST_USER_PAGE = 4;

    private final ScreenController screen;
    private final String callbackNode;
    private final List<?> data;

    public MifareUltralightWriteCallback(ScreenController screen, String callbackNode, List<?> data) {
        this.screen = screen;
        this.callbackNode = callbackNode;
        this.data = data;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        final MifareUltralight ultralight = MifareUltralight.get(tag);
        if (ultralight == null) {
            TagCallbacks.reportError(screen, new IllegalArgumentException("Tag is not MIFARE Ultralight"));
            return;
        }
        try {
            ultralight.connect();
            // There is no upper page limit here, so the length of the data list alone decides the
            // last page. An empty list writes nothing, but the node still runs.
            for (int i = 0; i < data.size(); i++) {
                final String value = StringUtils.asString(data.get(i));
                // "HELLO" is not hex, so its UTF-8 bytes are cut to "HELL". "DEADBEEF" is
                // even-length hex, so it becomes exactly four bytes.
                ultralight.writePage(FIRST_USER_PAGE + i, TagCallbacks.toBytes(value == null ? "" : value, MifareUltralight.PAGE_SIZE));
            }
        } catch (Exception e) {
            // Pages already written keep their new contents after a failure.
            TagCallbacks.reportError(screen, e);
            return;
        } finally {
            try {
                ultralight.close();
            } catch (Exception ignored) {
            }
            TagCallbacks.stopReaderMode(screen);
        }
        TagCallbacks.runNode(screen, callbackNode, TagCallbacks.toHex(tag.getId()));
    }
}
