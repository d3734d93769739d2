/*
 * Static helpers for script objects: argument checks that throw IllegalArgumentException naming
 * the calling function, conversions of values and throwables, choosing a bitmap format from a file
 * extension, closing resources quietly, and reading a certificate's OCSP responder URI by walking
 * its DER encoding with BerTlv. No state is shared beyond the two constant identifiers.
 */
package utils;

import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.File;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;

import tlv.BerTlv;

/**
 * Argument checks, conversions and certificate helpers for the script objects of the ID card
 * reader.
 */
public final class Utils {
    /** id-ad-ocsp, 1.3.6.1.5.5.7.48.1, as DER object identifier content. */
    private static final byte[] OID_OCSP = {0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01};
    /**
     * Dotted form that getExtensionValue expects, unlike the byte form of OID_OCSP used to compare
     * parsed contents.
     */
    private static final String OID_AUTHORITY_INFO_ACCESS = "1.3.6.1.5.5.7.1.1";

    private Utils() {
    }

    public static void checkArgumentsNotNull(String functionName, Object[] args) {
        if (args == null) {
            throw new IllegalArgumentException(functionName + "(): Arguments cannot be null");
        }
    }

    public static void checkArgumentCount(String functionName, Object[] args, int count) {
        // A null array fails the check too, even when count is 0.
        if (args == null || args.length != count) {
            throw new IllegalArgumentException(functionName + "(): Expected " + count + " argument(s)");
        }
    }

    public static String toStringOrDefault(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    /**
     * Runtime exceptions pass through unwrapped; checked ones become the cause of a new
     * RuntimeException.
     */
    public static RuntimeException toRuntimeException(Throwable e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    /** PNG or WEBP by the file's extension, JPEG otherwise. */
    public static Bitmap.CompressFormat getCompressFormat(File file) {
        // Locale.US keeps lowercasing independent of the device locale, so "PHOTO.PNG" still ends
        // with ".png".
        final String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".png")) {
            return Bitmap.CompressFormat.PNG;
        }
        if (name.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    public static void closeSafely(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            // A failing close is swallowed so the remaining closeables are still closed.
            try {
                closeable.close();
            } catch (Exception ignored) {
                // nothing left to do
            }
        }
    }

    /**
     * The OCSP responder of the certificate, from its authority information access extension, or
     * null when it names none.
     */
    public static URI getOcspUri(X509Certificate certificate) {
        final byte[] extension = certificate.getExtensionValue(OID_AUTHORITY_INFO_ACCESS);
        if (extension == null) {
            return null;
        }
        // OCTET STRING { SEQUENCE OF AccessDescription { OID, [6] IA5String uri } }
        final byte[] sequence = (byte[]) BerTlv.parse(extension, 0).getValue();
        final byte[] descriptions = (byte[]) BerTlv.parse(sequence, 0).getValue();
        int offset = 0;
        while (offset < descriptions.length) {
            final BerTlv description = BerTlv.parse(descriptions, offset);
            // Steps by the whole encoded length, tag and length bytes included, to reach the next
            // AccessDescription.
            offset += description.getEncoded().length;
            final byte[] content = (byte[]) description.getValue();
            final BerTlv oid = BerTlv.parse(content, 0);
            final BerTlv location = BerTlv.parse(content, oid.getEncoded().length);
            // The mask is needed because bytes are signed: tag 0x86 reads as -122 without it; it
            // is context tag 6, the URI form of GeneralName.
            if (Arrays.equals((byte[]) oid.getValue(), OID_OCSP) && (location.getTag()[0] & 0xFF) == 0x86) {
                return URI.create(new String((byte[]) location.getValue(), java.nio.charset.StandardCharsets.US_ASCII));
            }
        }
        return null;
    }
}
