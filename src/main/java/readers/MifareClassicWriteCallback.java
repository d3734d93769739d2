/*
 * Writes MIFARE Classic blocks when a tag arrives. For each block it authenticates the sector and
 * writes the data entry at the same index, turned into 16 bytes by TagCallbacks.toBytes. The tag
 * is closed and reader mode is stopped on every path, but the callback node runs only when every
 * write succeeded.
 */
package readers;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import java.util.List;

import activitysupport.ScreenController;
import mifare.MifareKeys;
import utils.NumberUtils;
import utils.StringUtils;

/**
 * Writes each data entry to the block at the same place of the block list (hex or text, cut or
 * padded to 16 bytes; a block without data gets zeros), then runs the callback node with the tag
 * id.
 */
public final class MifareClassicWriteCallback implements NfcAdapter.ReaderCallback {
    private final ScreenController screen;
    private final String callbackNode;
    private final List<?> blocks;
    private final List<?> data;
    private final MifareKeys keys;

    public MifareClassicWriteCallback(ScreenController screen, String callbackNode, List<?> blocks, List<?> data, MifareKeys keys) {
        this.screen = screen;
        this.callbackNode = callbackNode;
        this.blocks = blocks;
        this.data = data;
        this.keys = keys;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        final MifareClassic mifare = MifareClassic.get(tag);
        if (mifare == null) {
            TagCallbacks.reportError(screen, new IllegalArgumentException("Tag is not MIFARE Classic"));
            return;
        }
        try {
            mifare.connect();
            // The block list decides how many writes happen. Data entries past its end are
            // ignored.
            for (int i = 0; i < blocks.size(); i++) {
                final int block = NumberUtils.toInt(blocks.get(i));
                // With blocks [4, 5] and data ["0A1B"], block 4 gets 0x0A 0x1B plus 14 zero bytes,
                // and block 5 gets 16 zero bytes.
                final String value = i < data.size() ? StringUtils.asString(data.get(i)) : "";
                TagCallbacks.authenticate(mifare, mifare.blockToSector(block), keys);
                // The text "ABCD" is valid hex, so it is written as the bytes 0xAB 0xCD and not as
                // the letters. Text longer than 16 bytes is cut.
                mifare.writeBlock(block, TagCallbacks.toBytes(value == null ? "" : value, MifareClassic.BLOCK_SIZE));
            }
        } catch (Exception e) {
            // Blocks written before the failure keep their new contents, because the writes are
            // not undone.
            TagCallbacks.reportError(screen, e);
            return;
        } finally {
            try {
                mifare.close();
            } catch (Exception ignored) {
            }
            TagCallbacks.stopReaderMode(screen);
        }
        TagCallbacks.runNode(screen, callbackNode, TagCallbacks.toHex(tag.getId()));
    }
}
