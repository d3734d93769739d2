package ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.text.TextUtils;

/**
 * Builds one-record NDEF messages for writing or emulating a tag.
 */
public final class NdefMessageFactory {
    private NdefMessageFactory() {
    }

    /**
     * A URI record, followed by an Android application record when a package name is given.
     */
    public static NdefMessage createUri(String packageName, String uri) {
        final NdefRecord uriRecord = NdefRecord.createUri(uri);
        if (TextUtils.isEmpty(packageName)) {
            return new NdefMessage(uriRecord);
        }
        return new NdefMessage(uriRecord, NdefRecord.createApplicationRecord(packageName));
    }

    /** A text record in the default locale's language, UTF-8. */
    public static NdefMessage createText(String text) {
        return new NdefMessage(NdefRecord.createTextRecord(null, text));
    }
}
