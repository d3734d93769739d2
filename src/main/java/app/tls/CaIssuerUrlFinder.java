package app.tls;

import java.security.cert.X509Certificate;

/**
 * Finds the CA issuers URL in a certificate's Authority Information Access extension
 * (1.3.6.1.5.5.7.1.1), reading its DER encoding: SEQUENCE OF AccessDescription { accessMethod OID,
 * accessLocation GeneralName }, where the wanted method is id-ad-caIssuers (1.3.6.1.5.5.7.48.2)
 * and the location a uniformResourceIdentifier ([6] IA5String).
 */
public final class CaIssuerUrlFinder {
    private static final byte[] CA_ISSUERS_OID = {0x2b, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x02};

    private final X509Certificate certificate;

    public CaIssuerUrlFinder(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * The first http(s) CA issuers URL, or null when the certificate has none.
     */
    public String findUrl() {
        byte[] ext = certificate.getExtensionValue("1.3.6.1.5.5.7.1.1");
        if (ext == null) {
            return null;
        }
        try {
            // The extension value comes wrapped in an OCTET STRING.
            int[] outer = header(ext, 0);
            int[] seq = header(ext, outer[0]);
            int pos = seq[0];
            int end = seq[0] + seq[1];
            String found = null;
            while (pos < end) {
                int[] desc = header(ext, pos);
                int descEnd = desc[0] + desc[1];
                int[] oid = header(ext, desc[0]);
                boolean caIssuers = oid[1] == CA_ISSUERS_OID.length && regionEquals(ext, oid[0], CA_ISSUERS_OID);
                int locPos = oid[0] + oid[1];
                if (caIssuers && (ext[locPos] & 0xff) == 0x86) {
                    int[] loc = header(ext, locPos);
                    String url = new String(ext, loc[0], loc[1], "US-ASCII");
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        return url;
                    }
                    if (found == null) {
                        found = url;
                    }
                }
                pos = descEnd;
            }
            return found;
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns {start of content, content length} of the DER element at pos. */
    private static int[] header(byte[] data, int pos) {
        int lenByte = data[pos + 1] & 0xff;
        int start = pos + 2;
        int length;
        if (lenByte < 0x80) {
            length = lenByte;
        } else {
            int count = lenByte & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[start + i] & 0xff);
            }
            start += count;
        }
        return new int[]{start, length};
    }

    private static boolean regionEquals(byte[] data, int pos, byte[] expected) {
        for (int i = 0; i < expected.length; i++) {
            if (data[pos + i] != expected[i]) {
                return false;
            }
        }
        return true;
    }
}
