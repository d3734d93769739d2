package certificates;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The root certificate of the ID card's certificate chain, read from the resource
 * /certificates/dnie_root.crt (DER or PEM) that the deployment supplies.
 */
public final class DnieRootCertificate {
    public static final String RESOURCE = "/certificates/dnie_root.crt";

    private DnieRootCertificate() {
    }

    public static X509Certificate getCertificate() throws CertificateException {
        try (InputStream in = DnieRootCertificate.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new CertificateException("Root certificate resource " + RESOURCE + " not found");
            }
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (java.io.IOException e) {
            throw new CertificateException(e);
        }
    }
}
