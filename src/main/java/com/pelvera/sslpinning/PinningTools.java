/*
 * Turns certificate files into hex pins and builds HTTPS connections that check servers against
 * such pins. getPinsFromCertificateFile checks the file and its extension, then loads the file's
 * certificates into an empty in-memory KeyStore through getKeyStoreFromCertificateFile under the
 * aliases "0", "1" and so on. It then hashes each certificate's public key with
 * getPinFromCertificate, which relies on bytesToHex. Such a pin array can be passed to
 * getPinnedHttpsURLConnection, which gives a TLS context a PinningTrustManager built from those
 * pins as its only trust manager.
 */
package com.pelvera.sslpinning;

import androidx.annotation.Keep;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.thoughtcrime.ssl.pinning.PinningTrustManager;

import errors.ExceptionWrapper;
import com.pelvera.android.utils.Utils;

@Keep
public class PinningTools
{
    final private static char[] HEX_CHARACTERS = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(final byte[] bytes)
    {
        // Each byte becomes two hex digits, so 3 bytes give 6 characters.
        char[] chars = new char[bytes.length * 2];
        int v;

        for (int i = 0; i < bytes.length; i++)
        {
            // The mask maps a negative byte into 0..255, for example -1 becomes 255 and gives
            // "FF"; without it the shift could produce an index outside the table.
            v = bytes[i] & 0xFF;
            chars[i * 2] = HEX_CHARACTERS[v >>> 4];
            chars[i * 2 + 1] = HEX_CHARACTERS[v & 0x0F];
        }

        return new String(chars);
    }

    public static int getKeyStoreFromCertificateFile(final File inputFile, final KeyStore keyStore) throws IOException, KeyStoreException, CertificateException
    {
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        // Serves both as the count returned and as the next alias, so aliases match file order.
        int nSize = 0;
        try
        {
            fis = new FileInputStream(inputFile);
            bis = new BufferedInputStream(fis);
            final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            Certificate cert;
            // Reads certificates back to back while the stream reports bytes left, so a file
            // holding several concatenated certificates yields one entry for each.
            while (bis.available() > 0)
            {
                cert = certificateFactory.generateCertificate(bis);
                keyStore.setCertificateEntry(String.valueOf(nSize++), cert);
            }
        }
        finally
        {
            // Runs on success and on failure, so both streams are closed even when parsing throws.
            Utils.closeAll(bis, fis);
        }

        return nSize;
    }

    public static String getPinFromCertificate(final Certificate certificate) throws NoSuchAlgorithmException
    {
        final MessageDigest messageDigest = MessageDigest.getInstance("SHA1");

        // Only the encoded public key is hashed, not the whole certificate, so a reissued
        // certificate with the same key keeps its pin; the 20-byte SHA-1 digest gives 40 uppercase
        // hex characters.
        return bytesToHex(messageDigest.digest(certificate.getPublicKey().getEncoded()));
    }

    public static HttpsURLConnection getPinnedHttpsURLConnection(String[] pins, URL url, Proxy proxy)
    {
        if(!"https".equals(url.getProtocol())) throw new IllegalArgumentException("Attempt to construct pinned non-https connection!");

        try
        {
            final PinningTrustManager tm[] = new PinningTrustManager[]{new PinningTrustManager(pins, 0L)};
            final SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source select the defaults, leaving server trust
            // to the pinning trust manager alone.
            context.init(null, tm, null);
            // The cast relies on the https check above; the connection is only configured here and
            // not yet connected.
            final HttpsURLConnection urlConnection = (HttpsURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
            urlConnection.setSSLSocketFactory(context.getSocketFactory());

            return urlConnection;
        }
        catch (NoSuchAlgorithmException | KeyManagementException e)
        {
            // Rethrows these checked errors through ExceptionWrapper.wrap, so the method declares
            // no checked exceptions.
            throw ExceptionWrapper.wrap(e);
        }
        catch (IOException e)
        {
            // An IOException from opening the connection reaches the caller unchanged, although
            // the method does not declare it.
            throw sneakyThrow(e);
        }
    }

    public static String[] getPinsFromCertificateFile(File certificateFile) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        // A missing path or a missing or non-regular file fails with SecurityException before any
        // reading starts.
        if(certificateFile == null) throw new SecurityException("Error, local certificate path for certificate pinning is empty. Aborting connection.");
        if(!certificateFile.exists() || !certificateFile.isFile()) throw new SecurityException("Error, local certificate for certificate pinning does not exist. Aborting connection.");

        String extension = Utils.getFileExtension(certificateFile);
        switch (extension)
        {
            case "der":
            case "cer":
            case "crt":
            case "pem":
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty keystore; setCertificateEntry needs an
                // initialized keystore.
                keyStore.load(null);
                int nSize = getKeyStoreFromCertificateFile(certificateFile, keyStore);
                String pins[] = new String[nSize];

                // The aliases are read back in the order they were written, so pins[i] belongs to
                // the i-th certificate in the file.
                for (int i = 0; i < nSize; i++)
                    pins[i] = getPinFromCertificate(keyStore.getCertificate(String.valueOf(i)));

                return pins;
            default:
                throw new SecurityException("Certificate file is not of a recognized type");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged; the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
