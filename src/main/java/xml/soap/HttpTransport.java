/*
 * Sends a SOAP request as an HTTP POST and parses the reply into the same envelope object. The
 * URL, prefix text, proxy, credentials, key store and certificate material are fixed at
 * construction. The two timeouts are public mutable fields read on each call. execute first
 * serializes the whole envelope to a byte array, then opens the connection, applies TLS settings,
 * sets headers and timeouts, connects, writes the bytes and reads the status code. A reply whose
 * input stream cannot be opened becomes a wrapped exception carrying the status code and the error
 * body; otherwise the body is parsed and the envelope returned.
 */
package xml.soap;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import util.Base642;
import soap.SoapEnvelope;
import soap.SoapRequest;

import errors.ExceptionWrapper;

import app.tls.CertificateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class HttpTransport {
    public final String url;
    public final String header;
    public final Proxy proxy;
    /**
     * Both timeouts are in milliseconds; zero or negative leaves the connection's own default,
     * since execute applies only positive values.
     */
    public int connectTimeout = 0;
    public int readTimeout = 0;
    public final String username;
    public final String password;
    public final File keyStoreFile;
    public final File certificateFile;
    public final X509Certificate[] certificates;

    public HttpTransport(String url, String header, Proxy proxy, String username, String password, final File keyStoreFile,
                         final File certificateFile, X509Certificate... certificates) {
        this.url = url;
        // Normalized to empty so execute can write it ahead of the envelope without a null check.
        this.header = header == null ? "" : header;
        this.proxy = proxy;
        this.username = username;
        this.password = password;
        this.keyStoreFile = keyStoreFile;
        this.certificateFile = certificateFile;
        // Called with no trailing arguments, this is an empty array rather than null.
        this.certificates = certificates;
    }

    /**
     * Each call opens a new connection; headerElement may be null to send no header block, and a
     * null targetNamespace sends a quoted empty SOAPAction value.
     */
    public SoapEnvelope execute(String targetNamespace, SoapRequest request, SoapElement[] headerElement) {
        // Generamos el envelope
        String soapAction = targetNamespace == null ? "\"\"" : targetNamespace;

        SoapEnvelope envelope = new SoapEnvelope(SoapEnvelope.VER12);
        envelope.request = request;
        if (headerElement != null)
            envelope.headers = headerElement;


        InputStream is = null;
        OutputStream os = null;
        InputStream errorStream = null;
        byte[] dataToSend;
        HttpURLConnection connection = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {

            // Any prefix text goes first, so the body is prefix bytes, then the serialized
            // envelope, then a CRLF.
            bos.write(this.header.getBytes());

            XmlSerializer xws = new XmlSerializerImpl();
            xws.setOutput(bos, null);
            envelope.write(xws);
            xws.flush();
            bos.write('\r');
            bos.write('\n');
            bos.flush();
            // The body is fully buffered before any network work so Content-Length can be the
            // exact byte count.
            dataToSend = bos.toByteArray();
        } catch (IOException ioe) {
            throw ExceptionWrapper.wrap(ioe);
        } finally {
            Utils.closeSafely(bos);
        }

        try {
            URL targetUrl = new URL(this.url);

            // The cast assumes an http or https URL. Without a key store the URL's own handler
            // opens the connection, through the proxy when one is set.
            if (this.keyStoreFile == null) {
                connection = (HttpURLConnection) (proxy != null ? targetUrl.openConnection(proxy) : targetUrl.openConnection());
            } else {
                connection = CertificateUtils.openConnection(CertificateUtils.loadKeyStore(this.keyStoreFile), targetUrl, proxy);
            }

            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // Only HTTPS connections get the custom socket factory; plain HTTP skips the
            // certificate setup.
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                httpsConnection.setSSLSocketFactory(CertificateUtils.createSslContext(this.certificateFile, this.certificates).getSocketFactory());
            }

            // Headers, method and timeouts must all be set before connect(), because
            // HttpURLConnection rejects request-property changes once connected.
            connection.setRequestProperty("User-Agent", "kSOAP/2.0");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml");
            connection.setRequestProperty("Content-Length", String.valueOf(dataToSend.length));
            // Basic auth is sent when either credential is non-empty; e.g. user "u" and password
            // "p" give "Basic " plus the Base642 encoding of "u:p".
            if (!TextUtils.isEmpty(this.username) || !TextUtils.isEmpty(this.password))
                connection.setRequestProperty("Authorization", "Basic " + Base642.encode((username + ":" + password).getBytes()));
            connection.setRequestMethod("POST");

            if (connectTimeout > 0)
                connection.setConnectTimeout(connectTimeout);

            if (readTimeout > 0)
                connection.setReadTimeout(readTimeout);

            connection.connect();
            os = connection.getOutputStream();

            os.write(dataToSend, 0, dataToSend.length);
            os.flush();

            // getInputStream throws for error statuses such as 404 or 500, which routes control to
            // the error-stream branch.
            final int responseCode = connection.getResponseCode();
            IOException inputError = null;

            try {
                is = connection.getInputStream();
            } catch (IOException ioe1) {
                inputError = ioe1;
                // getErrorStream may return null when the server sent no body; the message then
                // carries only the status code.
                errorStream = connection.getErrorStream();
            }

            // No response body available: report the status code and the error body, if any
            if (inputError != null) {
                String errorString = null;

                if (errorStream != null)
                    errorString = Utils.readStreamWithCharset(errorStream, "UTF-8");

                StringBuilder message = new StringBuilder();
                message.append("HTTP status code ")
                        .append(responseCode);

                if (!TextUtils.isEmpty(errorString)) {
                    message.append("\n")
                            .append(errorString);
                }

                throw ExceptionWrapper.wrapWithMessage(message.toString(), inputError);
            }

            XmlPullParser parser = new XmlPullParserImpl();

            // Namespace processing must be on so the envelope parser sees namespace URIs rather
            // than raw prefixed names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect it from the stream.
            parser.setInput(is, null);

            // The response is read into the same envelope object that held the request.
            envelope.parse(parser);

            // De momento vamos a tratar las respuestas de la misma forma sea cual sea el código HTTP de vuelta.

            return envelope;
        } catch (IOException | XmlPullParserException e) {
            // execute declares no checked exceptions, so I/O and parse failures surface through
            // the wrapper.
            throw ExceptionWrapper.wrap(e);
        } finally {
            // Runs on every exit, including the status-code exception above.
            Utils.closeAllSafely(is, os, errorStream);
            Utils.disconnectSafely(connection);
        }
    }
}
