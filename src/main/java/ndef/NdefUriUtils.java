package ndef;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Helpers for reading NDEF record payloads: the URI identifier codes of the NFC Forum URI record
 * type, text decoding and URI normalisation.
 */
public final class NdefUriUtils {
    /** Prefix for each URI identifier code, by code (NFC Forum URI RTD). */
    public static final String[] uriPrefixes = new String[]{
            "",
            "http://www.",
            "https://www.",
            "http://",
            "https://",
            "tel:",
            "mailto:",
            "ftp://anonymous:anonymous@",
            "ftp://ftp.",
            "ftps://",
            "sftp://",
            "smb://",
            "nfs://",
            "ftp://",
            "dav://",
            "news:",
            "telnet://",
            "imap:",
            "rtsp://",
            "urn:",
            "pop:",
            "sip:",
            "sips:",
            "tftp:",
            "btspp://",
            "btl2cap://",
            "btgoep://",
            "tcpobex://",
            "irdaobex://",
            "file://",
            "urn:epc:id:",
            "urn:epc:tag:",
            "urn:epc:pat:",
            "urn:epc:raw:",
            "urn:epc:",
            "urn:nfc:",
    };

    private NdefUriUtils() {
    }

    public static String toUtf8String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The scheme in lower case, as Uri.normalizeScheme gives it. */
    public static Uri normalizeUri(Uri uri) {
        return uri.normalizeScheme();
    }

    /** The external type name in lower case, as Android dispatches it. */
    public static String externalTypeName(byte[] type) {
        return toUtf8String(type).toLowerCase(Locale.ROOT);
    }

    public static String languageCode(byte[] payload, int offset, int length) {
        return new String(payload, offset, length, StandardCharsets.US_ASCII);
    }

    public static String decodeText(byte[] payload, int offset, int length) {
        return new String(payload, offset, length, StandardCharsets.UTF_8);
    }

    public static String decodeUtf16Text(byte[] payload, int offset, int length) {
        return new String(payload, offset, length, StandardCharsets.UTF_16);
    }
}
