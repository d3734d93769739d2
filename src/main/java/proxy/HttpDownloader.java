/*
 * Performs a single HTTP request on a background thread and keeps the response body or the failure
 * for other threads to read. The constructor fixes the whole request, and start() runs it once.
 * Callers poll isFinished and then read getResult or getError. When the call has finished, exactly
 * one of the two is non-null: the body on success, the exception on any failure, HTTP errors
 * included. The connection comes either from the pinning helper or from the plain URL.
 */
package proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.tls.CertificateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Makes one HTTP call on its own thread. Parameters go in the query string of a GET and in the
 * body of any other method; user and password, when given, as basic authentication. With
 * certificate pinning and a local certificate file, only that certificate is trusted.
 */
public class HttpDownloader extends Thread {
    private final Context context;
    private final String url;
    private final String method;
    private final String params;
    private final String userName;
    private final String password;
    private final boolean pinning;
    private final boolean useLocalCertificate;
    private final File certificateFile;
    /**
     * These three are volatile because run() writes them on this thread while other threads poll
     * them. finished is written last, in the finally block, so a caller that sees it true also
     * sees result or error.
     */
    private volatile boolean finished;
    private volatile byte[] result;
    private volatile Exception error;

    public HttpDownloader(Context context, String url, String method, String params, String userName,
                          String password, boolean pinning, boolean useLocalCertificate, File certificateFile) {
        super("HttpDownloader");
        this.context = context;
        this.url = url;
        // A null or empty method becomes GET, and any other is upper-cased, so "post" becomes
        // "POST" and the GET checks in run() match it.
        this.method = TextUtils.isEmpty(method) ? "GET" : method.toUpperCase(java.util.Locale.US);
        this.params = params;
        this.userName = userName;
        this.password = password;
        this.pinning = pinning;
        this.useLocalCertificate = useLocalCertificate;
        this.certificateFile = certificateFile;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            boolean get = "GET".equals(method);
            String target = url;
            if (get && !TextUtils.isEmpty(params)) {
                target = url + (url.contains("?") ? "&" : "?") + params;
            }
            URL urlObj = new URL(target);
            // The pinned factory is used only when all three are set. Otherwise the platform's
            // default trust applies.
            if (pinning && useLocalCertificate && certificateFile != null) {
                connection = CertificateUtils.openPinnedConnection(CertificateUtils.createPinnedSocketFactory(certificateFile), urlObj, null);
            } else {
                connection = (HttpURLConnection) urlObj.openConnection();
            }
            connection.setRequestMethod(method);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (!TextUtils.isEmpty(userName)) {
                // A null password still sends the header, with credentials "user:".
                String credentials = userName + ":" + (password == null ? "" : password);
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            // Non-GET params go in the body as a form, so they are never also put in the URL.
            if (!get && !TextUtils.isEmpty(params)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For status 400 or higher the body comes from the error stream, which can be null. In
            // that case nothing is read and the body stays empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) >= 0) {
                        bos.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            }
            // The error body is read and then dropped, so result stays null and only the exception
            // is kept.
            if (status >= 400) {
                throw new java.io.IOException("HTTP error " + status + " from " + url);
            }
            result = bos.toByteArray();
        } catch (Exception ex) {
            error = ex;
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // This is set on every path, success or exception, so a poller never waits forever
            // once run() has returned.
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The body of the answer, or null when the call failed.
     */
    public byte[] getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }
}
