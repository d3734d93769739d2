package util;

import java.util.Locale;

import apdu.ApduResponse;
import apdu.ErrorDetail;
import tlv.BerTlv;

/**
 * Byte and TLV helpers for the secure channel, and the messages that describe card errors.
 */
public final class CryptoUtils {
    private CryptoUtils() {
    }

    /** A copy, or null for null. */
    public static byte[] cloneArray(byte[] array) {
        return array == null ? null : array.clone();
    }

    /** The whole encoding (tag, length and value) of the TLV that starts the buffer. */
    public static byte[] extractTlv(byte[] data) {
        final BerTlv tlv = BerTlv.parse(data, 0);
        return tlv.getEncoded();
    }

    /** The TLV that starts the buffer, as a BerTlv. */
    public static Object parseTlv(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        return BerTlv.parse(data, 0);
    }

    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String describeResponse(ApduResponse response) {
        return String.format(Locale.US, "Card error, status word %04X", response.getSw());
    }

    public static String describeError(String message, ErrorDetail e) {
        return String.format(Locale.US, "%s (status word %04X)", message, e.getSw());
    }
}
