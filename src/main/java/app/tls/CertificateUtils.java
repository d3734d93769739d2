package app.tls;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import errors.ExceptionWrapper;

/**
 * TLS set-ups for the framework's HTTP connections: the system trust, trust limited to the
 * certificates in a file (pinning), and client keys from a key store.
 */
public final class CertificateUtils {
    private CertificateUtils() {
    }

    /**
     * The system's default TLS context.
     */
    public static SSLContext getSslContext(Context context) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            return sslContext;
        } catch (GeneralSecurityException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * A context trusting only the certificates that the file (or the files of the folder) holds, PEM
     * or DER; the system's trust when there are none.
     */
    public static SSLContext createSslContext(File certificateFile, X509Certificate... certificates) {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            int index = 0;
            if (certificateFile != null) {
                // A folder holds one or more certificate files; files that are no certificates are
                // skipped.
                File[] files = certificateFile.isDirectory() ? certificateFile.listFiles() : new File[]{certificateFile};
                for (File file : files == null ? new File[0] : files) {
                    if (!file.isFile()) {
                        continue;
                    }
                    try {
                        for (Certificate certificate : readCertificates(file)) {
                            trusted.setCertificateEntry("cert" + index++, certificate);
                        }
                    } catch (GeneralSecurityException ex) {
                        if (!certificateFile.isDirectory()) {
                            throw ex;
                        }
                    }
                }
            }
            if (certificates != null) {
                for (X509Certificate certificate : certificates) {
                    if (certificate != null) {
                        trusted.setCertificateEntry("cert" + index++, certificate);
                    }
                }
            }
            if (index == 0) {
                return getSslContext((Context) null);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (GeneralSecurityException | IOException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    private static Collection<? extends Certificate> readCertificates(File file) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(file)) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
    }

    /**
     * Sockets that trust only the certificates of this file.
     */
    public static SSLSocketFactory createSocketFactory(File certificateFile) {
        return createSslContext(certificateFile).getSocketFactory();
    }

    public static SSLSocketFactory createPinnedSocketFactory(File certificateFile) {
        return createSocketFactory(certificateFile);
    }

    /**
     * A key store file (the platform's default type, or PKCS12) without password.
     */
    public static KeyStore loadKeyStore(File file) {
        Exception last = null;
        for (String type : new String[]{KeyStore.getDefaultType(), "PKCS12"}) {
            try (InputStream in = new FileInputStream(file)) {
                KeyStore keyStore = KeyStore.getInstance(type);
                keyStore.load(in, new char[0]);
                return keyStore;
            } catch (GeneralSecurityException ex) {
                last = ex;
            } catch (IOException ex) {
                if (ex.getCause() instanceof GeneralSecurityException) {
                    last = (GeneralSecurityException) ex.getCause();
                    continue;
                }
                last = ex;
            }
        }
        throw ExceptionWrapper.wrap(last);
    }

    /**
     * Opens the URL; an https connection gets the given socket factory.
     */
    public static HttpURLConnection openConnection(SSLSocketFactory factory, URL url, Proxy proxy) {
        try {
            HttpURLConnection connection = (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
            if (factory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
            }
            return connection;
        } catch (IOException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    public static HttpURLConnection openPinnedConnection(SSLSocketFactory factory, URL url, Proxy proxy) {
        return openConnection(factory, url, proxy);
    }

    /**
     * Opens the URL presenting the key store's keys as client certificate.
     */
    public static HttpURLConnection openConnection(KeyStore keyStore, URL url, Proxy proxy) {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, new char[0]);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
            return openConnection(sslContext.getSocketFactory(), url, proxy);
        } catch (GeneralSecurityException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * Wraps a checked exception as unchecked, so the trust manager can throw it through.
     */
    public static RuntimeException propagate(Throwable e) {
        return ExceptionWrapper.wrap(e);
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static X509Certificate parseCertificate(byte[] data) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(data));
        } catch (GeneralSecurityException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * The certificate of the list that issued cert (its subject is cert's issuer and its key
     * verifies cert's signature), or null. A self-signed cert is not its own issuer here.
     */
    public static X509Certificate findIssuer(X509Certificate cert, java.util.List chain) {
        for (Object item : chain) {
            X509Certificate candidate = (X509Certificate) item;
            if (candidate.equals(cert) || !candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                continue;
            }
            try {
                cert.verify(candidate.getPublicKey());
                return candidate;
            } catch (Exception e) {
                // Not signed by this one.
            }
        }
        return null;
    }

    /**
     * Puts the chain in issuing order (each certificate followed by its issuer), starting from the
     * certificate that issues none of the others. Returns whether the order changed.
     */
    public static boolean isAutoIncrement(java.util.List chain) {
        if (chain.size() < 2) {
            return false;
        }
        java.util.List<X509Certificate> remaining = new java.util.ArrayList<X509Certificate>();
        for (Object item : chain) {
            remaining.add((X509Certificate) item);
        }
        X509Certificate leaf = null;
        for (X509Certificate candidate : remaining) {
            boolean issuesAnother = false;
            for (X509Certificate other : remaining) {
                if (other != candidate && findIssuer(other, java.util.Collections.singletonList(candidate)) != null) {
                    issuesAnother = true;
                    break;
                }
            }
            if (!issuesAnother) {
                leaf = candidate;
                break;
            }
        }
        if (leaf == null) {
            return false;
        }
        java.util.List<X509Certificate> ordered = new java.util.ArrayList<X509Certificate>();
        X509Certificate current = leaf;
        while (current != null && !ordered.contains(current)) {
            ordered.add(current);
            remaining.remove(current);
            current = findIssuer(current, remaining);
        }
        ordered.addAll(remaining);
        boolean changed = !ordered.equals(chain);
        if (changed) {
            chain.clear();
            chain.addAll(ordered);
        }
        return changed;
    }
}
