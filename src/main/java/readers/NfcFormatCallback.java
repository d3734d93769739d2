/*
 * Prepares a tag for NDEF with an empty message when reader mode delivers it. A non-empty locking
 * password switches to read-only formatting. Errors go to the screen, or are printed when there is
 * no screen. Reader mode is stopped in every case, and no callback node runs.
 */
package readers;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NdefFormatable;

import activitysupport.ScreenController;

/**
 * Formats a tag for NDEF with an empty message; with a locking password the tag is also made
 * read-only. Errors go to the screen.
 */
public final class NfcFormatCallback implements NfcAdapter.ReaderCallback {
    private final ScreenController screen;
    private final String lockingPassword;

    public NfcFormatCallback(ScreenController screen, String lockingPassword) {
        this.screen = screen;
        this.lockingPassword = lockingPassword;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        final NdefFormatable formatable = NdefFormatable.get(tag);
        try {
            // The throw sends this case through the same report and finally path as a failed
            // format.
            if (formatable == null) {
                throw new IllegalArgumentException("Tag cannot be NDEF formatted");
            }
            formatable.connect();
            // Only whether the password is null or empty is checked here. Its text is not passed
            // to the tag.
            if (lockingPassword == null || lockingPassword.isEmpty()) {
                formatable.format(null);
            } else {
                // This formatting is permanent, and the tag cannot be written afterwards.
                formatable.formatReadOnly(null);
            }
        } catch (Exception e) {
            TagCallbacks.reportError(screen, e);
        } finally {
            try {
                // The null check is needed because the finally block also runs for tags that have
                // no NdefFormatable.
                if (formatable != null) {
                    formatable.close();
                }
            } catch (Exception ignored) {
            }
            TagCallbacks.stopReaderMode(screen);
        }
    }
}
