package org.thoughtcrime.ssl.pinning;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the certificate pinning library's PinningTrustManager: the chain must be trusted by
 * the system trust store and one of its certificates must have a public key whose SHA-1 (hex) is
 * one of the pins. Before enforceUntilTimestampMillis (0 = always) a pin mismatch is enforced too.
 */
public class PinningTrustManager implements X509TrustManager {
    private final String[] pins;
    private final long enforceUntilTimestampMillis;
    private final X509TrustManager systemTrustManager;

    public PinningTrustManager(String[] pins, long enforceUntilTimestampMillis) {
        this.pins = pins == null ? new String[0] : pins;
        this.enforceUntilTimestampMillis = enforceUntilTimestampMillis;
        // The stub looks up the platform's default trust manager itself, while the library's
        // constructor is handed a SystemKeyStore to check the chain against.
        this.systemTrustManager = systemTrustManager();
    }

    private static X509TrustManager systemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates not supported!");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (systemTrustManager == null) {
            throw new CertificateException("No system trust manager");
        }
        systemTrustManager.checkServerTrusted(chain, authType);
        if (enforceUntilTimestampMillis != 0 && System.currentTimeMillis() > enforceUntilTimestampMillis) {
            return;
        }
        for (X509Certificate certificate : chain) {
            if (isValidPin(certificate)) {
                return;
            }
        }
        throw new CertificateException("No valid pins found in chain!");
    }

    private boolean isValidPin(X509Certificate certificate) throws CertificateException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA1").digest(certificate.getPublicKey().getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            for (String pin : pins) {
                if (pin != null && pin.equalsIgnoreCase(hex.toString())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
