/*
 * Writes a fixed NDEF message to the first tag that reader mode delivers and reports the outcome
 * to script callbacks. It uses NdefWriteCallback.write, so the tag gets the same writable and
 * formattable handling. ScriptCallbacks.call runs the callback with self set to the object given
 * here, and it does nothing when that callback is null.
 */
package readers;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.pelvera.interfaces.IXoneObject;

import activitysupport.ScreenController;

/**
 * Writes the device provisioning message to the next tag, then calls onSuccess, or onFailure with
 * the error message. Reader mode is turned off afterwards.
 */
public final class MdmWriteCallback implements NfcAdapter.ReaderCallback {
    private final Activity activity;
    private final IXoneObject self;
    private final Object onSuccess;
    private final Object onFailure;
    private final NdefMessage message;

    public MdmWriteCallback(Activity activity, IXoneObject self, Object onSuccess, Object onFailure, NdefMessage message) {
        this.activity = activity;
        this.self = self;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.message = message;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Reader mode can only be stopped through a ScreenController that is also an Activity. Any
        // other activity leaves reader mode on.
        final ScreenController screen = activity instanceof ScreenController ? (ScreenController) activity : null;
        try {
            NdefWriteCallback.write(tag, message);
        } catch (Exception e) {
            // Reader mode is stopped before the failure callback runs, so the script sees the
            // reader already off.
            TagCallbacks.stopReaderMode(screen);
            final String sMessage = e.getMessage();
            // A null exception message is passed as an empty string, so the script always receives
            // text.
            ScriptCallbacks.call(self, onFailure, sMessage == null ? "" : sMessage);
            return;
        }
        TagCallbacks.stopReaderMode(screen);
        ScriptCallbacks.call(self, onSuccess);
    }
}
