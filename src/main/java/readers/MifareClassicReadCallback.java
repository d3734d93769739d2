/*
 * Reads MIFARE Classic blocks when reader mode delivers a tag. Before each block it authenticates
 * that block's sector through TagCallbacks.authenticate, which tries the given keys and then the
 * well-known ones. It then collects the block as hex. The tag is closed and reader mode is stopped
 * in every case, but the callback node runs only when every block was read.
 */
package readers;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import java.util.ArrayList;
import java.util.List;

import activitysupport.ScreenController;
import mifare.MifareKeys;
import utils.NumberUtils;

/**
 * Reads the listed blocks of a MIFARE Classic tag and runs the callback node with the tag id and
 * the blocks' contents as hex, in the order listed.
 */
public final class MifareClassicReadCallback implements NfcAdapter.ReaderCallback {
    private final Context context;
    private final String callbackNode;
    private final List<?> blocks;
    private final MifareKeys keys;

    public MifareClassicReadCallback(Context context, String callbackNode, List<?> blocks, MifareKeys keys) {
        this.context = context;
        this.callbackNode = callbackNode;
        this.blocks = blocks;
        this.keys = keys;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        final ScreenController screen = TagCallbacks.screenOf(context);
        final MifareClassic mifare = MifareClassic.get(tag);
        // A tag without the MIFARE Classic technology is reported, and reader mode is left on, so
        // another tag can still be presented.
        if (mifare == null) {
            TagCallbacks.reportError(screen, new IllegalArgumentException("Tag is not MIFARE Classic"));
            return;
        }
        final List<String> data = new ArrayList<>();
        try {
            mifare.connect();
            for (Object oBlock : blocks) {
                // Entries go through NumberUtils.toInt, so the block numbers may arrive as numbers
                // or as strings.
                final int block = NumberUtils.toInt(oBlock);
                // Authentication is repeated for each block, even when consecutive blocks share a
                // sector. For example, blocks 4 and 5 both map to sector 1.
                TagCallbacks.authenticate(mifare, mifare.blockToSector(block), keys);
                data.add(TagCallbacks.toHex(mifare.readBlock(block)));
            }
        } catch (Exception e) {
            // A failure on any block discards the blocks already read, and the node does not run.
            TagCallbacks.reportError(screen, e);
            return;
        } finally {
            try {
                mifare.close();
            } catch (Exception ignored) {
            }
            TagCallbacks.stopReaderMode(screen);
        }
        // The node runs after the finally block, so the tag is already closed and reader mode is
        // already off.
        TagCallbacks.runNode(screen, callbackNode, TagCallbacks.toHex(tag.getId()), data.toArray());
    }
}
