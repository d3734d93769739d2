package pinning;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts a host only when one certificate of the chain it presents has a public key whose
 * SHA-256 hash (Base64, as the network security settings write pins) is among the pinned ones.
 */
public class HostPinRule implements HostnameVerifier {
    private final Set<String> sha256Hashes;
    private final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public HostPinRule(Set<String> sha256Hashes) {
        this.sha256Hashes = sha256Hashes;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            if (!hostnameVerifier.verify(hostname, session)) {
                return false;
            }
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Certificate certificate : session.getPeerCertificates()) {
                final byte[] hash = digest.digest(certificate.getPublicKey().getEncoded());
                if (sha256Hashes.contains(Base64.encodeToString(hash, Base64.NO_WRAP))) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
