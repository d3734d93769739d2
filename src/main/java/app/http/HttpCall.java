/*
 * Runs one HTTP request described by its constructor arguments and hands the result to script
 * callbacks, as a Callable meant to run on an executor. call() picks one of the doX methods by
 * HTTP method. Each doX method opens a connection through openConnection, adds headers and TLS
 * settings, writes any body, then reads the reply through buildResponse. The mutable statusCode
 * and errorMessage fields carry the outcome from those methods and recordError on to logResponse
 * and the chosen callback. setFuture must be given the task's Future before call() reaches a
 * callback, because invokeCallbackAsync reads it to decide how the callback runs.
 */
package app.http;


import app.script.ScriptObjectUtils;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Base64;

import app.tls.CertificateUtils;
import app.tls.AllowAllHostnameVerifier;
import app.tls.ClientKeyManager;
import jsonapi.TrustAllManager;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.HttpRuntimeObject;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import util.JsonUtils;

import errors.ExceptionWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.typedarrays.NativeInt8Array;
import org.mozilla.javascript.NativeObject;

import activitysupport.ErrorReporter;
import activitysupport.ScreenController;
import activitysupport.AppContext;

public final class HttpCall implements Callable {

    /**
     * Application context, cast from whatever Context the caller passed; used for the user agent,
     * files path, error routing and the fragment manager.
     */
    public final AppContext app;
    /**
     * Value of the script global "self" taken at construction time, so callbacks later see the
     * self that was current when the request was created, not when the reply arrives.
     */
    public final IXoneObject selfObject;

    public final HttpMethod method;
    public final String url;
    public final String requestBody;
    public final JSONObject headers;

    public final boolean allowUnsafeCertificates;
    /**
     * Extra root certificates; when non-null, applyTls builds an SSL context from them and it may
     * not be combined with allowUnsafeCertificates.
     */
    public final Set rootCa;

    public final int connectTimeout;
    public final int readTimeout;

    public final PrivateKey clientKey;
    public final X509Certificate[] clientCertificates;

    public final File cacheDir;

    /**
     * Set from getResponseCode by each doX method, or to a 1001 to 1007 code by recordError when
     * nothing came back; 0 means no status is known yet.
     */
    public int statusCode;
    /**
     * Exception class name plus its message, written only by recordError and passed to the error
     * callback.
     */
    public String errorMessage;

    public final boolean binaryResponse;
    /**
     * True only when forceBinaryResponse was given; passed to MultipartPart, whereas
     * binaryResponse alone only decides whether the body is read as bytes.
     */
    public final boolean binaryFlag;
    public final String dumpDir;
    public final boolean debugLogging;

    public final Object successCallback;
    public final Object errorCallback;

    /**
     * Future of the executor task running this call; invokeCallbackAsync dereferences it, so it
     * must be set before any callback fires.
     */
    public Future future;

    public HttpCall(Context appContext,
                    HttpMethod method,
                    String url,
                    boolean allowUnsafeCertificates,
                    Set rootCa,
                    int connectTimeout,
                    int readTimeout,
                    String requestBody,
                    JSONObject headers,
                    JSONObject requestBodyJson,
                    PrivateKey clientKey,
                    X509Certificate[] clientCertificates,
                    Object successCallback,
                    Object errorCallback,
                    String dumpDir,
                    File cacheDir,
                    boolean binaryResponse,
                    boolean forceBinaryResponse,
                    boolean debugLogging) {
        this.app = (AppContext) appContext.getApplicationContext();
        this.selfObject = getJsSelf();

        this.method = method;
        this.url = url;
        this.allowUnsafeCertificates = allowUnsafeCertificates;
        this.rootCa = rootCa;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        // A JSON body takes precedence: when requestBodyJson is non-null its string form replaces
        // requestBody, and null in both leaves the body empty so no output stream is opened.
        this.requestBody = requestBodyJson != null ? requestBodyJson.toString() : requestBody;
        this.headers = headers;
        this.clientKey = clientKey;
        this.clientCertificates = clientCertificates;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.cacheDir = cacheDir;
        // Forcing binary sets both flags; otherwise binaryResponse is taken as given and
        // binaryFlag stays false.
        if (forceBinaryResponse) {
            this.binaryResponse = true;
            this.binaryFlag = true;
        } else {
            this.binaryResponse = binaryResponse;
            this.binaryFlag = false;
        }
        this.dumpDir = dumpDir;
        this.debugLogging = debugLogging;
    }

    /**
     * Converts URL-connection headers into a Rhino object: a missing or empty list or a single
     * empty value becomes "", one value becomes a string, and two or more become a JS array, e.g.
     * Set-Cookie with values a and b becomes ["a","b"].
     */
    public static NativeObject headersToJs(Map<String, List<String>> httpHeaders) {
        final NativeObject jsHeaders = new NativeObject();
        for (final Map.Entry<String, List<String>> httpHeader : httpHeaders.entrySet()) {
            final String headerKey = httpHeader.getKey();
            final List<String> headerValues = httpHeader.getValue();

            // HttpURLConnection reports the status line under a null key; skipping empty keys
            // keeps it out of the JS headers.
            if (TextUtils.isEmpty(headerKey)) {
                continue;
            }

            if (headerValues == null || headerValues.isEmpty()) {
                ScriptObjectUtils.putString(jsHeaders, headerKey, "");

            } else if (headerValues.size() == 1) {
                final String headerValue = headerValues.get(0);
                if (TextUtils.isEmpty(headerValue)) {
                    ScriptObjectUtils.putString(jsHeaders, headerKey, "");
                } else {
                    ScriptObjectUtils.putString(jsHeaders, headerKey, headerValue);
                }

            } else {
                final int lengthHeader = headerValues.size();
                final NativeArray jsArray = new NativeArray(lengthHeader);
                for (int i = 0; i < lengthHeader; i += 1) {
                    ScriptableObject.putProperty(jsArray, i, headerValues.get(i));
                }
                ScriptObjectUtils.putObject(jsHeaders, headerKey, jsArray);
            }
        }

        return jsHeaders;
    }

    /**
     * Builds PEM text from the DER bytes: Base64 without wrapping, cut into 64-character lines
     * between BEGIN and END markers; a 130-character encoding gives lines of 64, 64 and 2.
     */
    public static String toPem(X509Certificate x509Certificate) {
        try {
            final String certEnc = Base64.encodeToString(x509Certificate.getEncoded(), Base64.NO_WRAP);
            final StringBuilder builder = new StringBuilder();

            builder.append("-----BEGIN CERTIFICATE-----");

            final ArrayList<String> lines = new ArrayList<>();
            int i = 0;
            int length = certEnc.length();

            while (i < length) {
                final int endIndex = i + 64;
                lines.add(certEnc.substring(i, Math.min(endIndex, length)));
                // Step past the end may overshoot length; Math.min above keeps the last substring
                // inside the string.
                i = endIndex;
            }

            for (String next : lines) {
                builder.append("\n").append(next);
            }

            builder.append("\n-----END CERTIFICATE-----");

            return builder.toString();
        } catch (CertificateEncodingException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Static entry to invokeCallbackSafe so callback errors are reported instead of thrown.
     */
    public static Void invokeQuietly(HttpCall http, Object callback, Object[] params) {
        return http.invokeCallbackSafe(callback, params);
    }

    /**
     * Copies every key of the JSON headers onto the request; because the doX methods set
     * Content-Type first, a header given here with the same name replaces it.
     */
    public static void applyHeaders(HttpURLConnection conn, JSONObject httpHeaders) {
        if (httpHeaders == null) {
            return;
        }

        final Iterator<String> keys = httpHeaders.keys();
        while (keys.hasNext()) {
            final String k = keys.next();
            conn.setRequestProperty(k, JsonUtils.getString(httpHeaders, k));
        }
    }

    /**
     * Tags sockets opened by this thread for TrafficStats; a failure is only printed so the
     * request still goes ahead.
     */
    public static void tagTraffic() {
        try {
            TrafficStats.setThreadStatsTag(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the server's error body as text, or "" when there is no connection, no error stream,
     * a non-text result or any failure while reading; wrapError uses it as the exception message.
     */
    public static String readErrorBody(HttpURLConnection conn) {
        if (conn == null) {
            return "";
        }

        InputStream stream = null;
        try {
            stream = conn.getErrorStream();
            if (stream == null) {
                return "";
            }

            final Object data = readStream(stream, false);
            if (!(data instanceof CharSequence)) {
                return "";
            }

            return data.toString();
        } catch (Exception e) {
            return "";
        } finally {
            Utils.closeQuietly(stream);
        }
    }

    /**
     * Reads the whole stream into memory in 8192-byte chunks and returns either the raw bytes or a
     * String decoded with the platform default charset; an IOException is rethrown wrapped.
     */
    public static Object readStream(InputStream inputStream, boolean byteArray) {
        try {
            final byte[] buffer = new byte[8192];
            final ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
            int r;

            while (-1 != (r = inputStream.read(buffer))) {
                bytesOutput.write(buffer, 0, r);
            }

            final byte[] stringContent = bytesOutput.toByteArray();
            if (byteArray) {
                return stringContent;
            } else {
                return new String(stringContent);
            }
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Builds a TLS socket factory whose only key manager presents the given client certificate
     * chain and key; trust managers and random source are left to the platform defaults.
     */
    public static SSLSocketFactory createSslFactory(PrivateKey clientKey, X509Certificate[] certChain) {
        try {
            final SSLContext sslCtx = SSLContext.getInstance("TLS");
            sslCtx.init(new KeyManager[]{new ClientKeyManager(certChain, clientKey)}, null, null);

            return sslCtx.getSocketFactory();
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public Object call() {
        tagTraffic();
        logRequest();

        MultipartPart response = null;
        try {
            switch (method) {
                case POST:
                response = doPost();
                break;
                case GET:
                response = doGet();
                break;
                case PUT:
                response = doPut();
                break;
                case DELETE:
                response = doDelete();
                break;
                case PATCH:
                response = doPatch();
                break;
                default:
                throw new IllegalArgumentException("Unknown HTTP method " + method);
            }
        } catch (Exception e) {
            // recordError rethrows when there is no error callback, so in that case the exception
            // leaves call() and the callbacks below are skipped.
            recordError(e);
        }

        try {
            logResponse(response);

            // A null response means the request failed, so the error callback receives statusCode
            // and errorMessage; otherwise the success callback gets value, JS headers and status.
            if (response != null) {
                final Object rawValue = response.getValue();
                final NativeObject headers = headersToJs(response.getHeaders());

                invokeCallbackAsync(successCallback, rawValue, headers, statusCode);
                return rawValue;
            } else {
                invokeCallbackAsync(errorCallback, statusCode, errorMessage);
                return "";
            }
        } catch (Exception e) {
            reportError(e);
            return "";
        }
    }

    /**
     * Replaces the socket factory for HTTPS only: custom roots take precedence, otherwise
     * allowUnsafeCertificates installs TrustAllManager and AllowAllHostnameVerifier. Because it
     * runs after openConnection, a factory set here replaces the one openConnection installed,
     * including the client-key one.
     */
    public final void applyTls(HttpURLConnection con) {
        if (!(con instanceof HttpsURLConnection)) {
            return;
        }

        if (allowUnsafeCertificates && rootCa != null) {
            // The two options conflict, so the request fails before any factory is touched.
            throw new IllegalArgumentException("Arguments allowUnsafeCertificates and rootCa cannot be used together");
        }

        SSLSocketFactory sslSocketFactory;
        try {
            if (rootCa != null) {
                final X509Certificate[] arr = (X509Certificate[]) rootCa.toArray(new X509Certificate[0]);
                final SSLContext ctx = CertificateUtils.createSslContext(cacheDir, arr);
                sslSocketFactory = ctx.getSocketFactory();
                ((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);

            } else if (allowUnsafeCertificates) {
                final SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustAllManager[] {new TrustAllManager()}, new SecureRandom());

                sslSocketFactory = ctx.getSocketFactory();
                ((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);
                ((HttpsURLConnection) con).setHostnameVerifier(new AllowAllHostnameVerifier());
            }
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * When dumpDir is set and the connection is HTTPS, writes each server certificate as PEM to
     * dumpDir, named by chain index and subject, e.g. "0_CN=host.crt". It must run after the
     * handshake, which buildResponse ensures by calling it once the status code has been read.
     */
    public final void dumpCertificates(HttpURLConnection con) {
        if (TextUtils.isEmpty(dumpDir)) {
            return;
        }

        if (!(con instanceof HttpsURLConnection)) {
            return;
        }

        final File outDir = new File(dumpDir);
        // The folder is created on demand; failure to create it aborts the request with an
        // exception.
        if (!outDir.exists() && !outDir.mkdirs()) {
            throw ExceptionWrapper.create("Error while creating output folder directory " + outDir.getAbsolutePath());
        }

        try {
            final Certificate[] chain = ((HttpsURLConnection) con).getServerCertificates();
            for (int iCert = 0; iCert < chain.length; iCert += 1) {
                final Certificate cert = chain[iCert];

                if (cert == null) {
                    throw new IllegalArgumentException("Null certificate found in chain position " + iCert + " while dumping connection certificates");

                } else if (!(cert instanceof X509Certificate)) {
                    throw new IllegalArgumentException("Certificate found in chain position " + iCert + " that is not an instance of X509Certificate while dumping connection certificates");
                }

                final X509Certificate x509Cert = (X509Certificate) cert;
                final String pemText = toPem(x509Cert);
                final String filename = iCert + "_" + x509Cert.getSubjectX500Principal().getName() + ".crt";

                Utils.writeText(new File(outDir, filename), false, "UTF-8", pemText);
            }

        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Opens and configures a connection for the given verb: client-certificate auth when both key
     * and chain are present, output enabled for every verb but GET, timeouts, user agent and fixed
     * Content-Language and Cache-Control headers.
     */
    public final HttpURLConnection openConnection(HttpMethod httpVerb) {
        try {
            URL theUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) theUrl.openConnection();
            if (clientKey != null && clientCertificates != null) {
                final SSLSocketFactory sslSocketFactory = createSslFactory(clientKey, clientCertificates);
                if (!(conn instanceof HttpsURLConnection)) {
                    // Client-certificate auth is only meaningful over TLS, so a plain http URL
                    // with a key and chain fails here.
                    throw new IllegalStateException("Certificate authentication is enabled, but connection is not secure");
                }
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }

            conn.setRequestMethod(httpVerb.toString());

            if (httpVerb != HttpMethod.GET) {
                conn.setDoOutput(true);
            }

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            Utils.setUserAgent((Context) app, conn);
            conn.setRequestProperty("Content-Language", "es");
            conn.setRequestProperty("Cache-Control", "no-cache");

            conn.setDefaultUseCaches(false);

            // Without client auth, HTTPS connections get the default context built from cacheDir;
            // applyTls may replace it later.
            if (conn instanceof HttpsURLConnection && (clientKey == null || clientCertificates == null)) {
                final SSLContext sslCtx = CertificateUtils.createSslContext(cacheDir);
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslCtx.getSocketFactory());
            }

            return conn;
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Stores a readable message and, when an error callback exists, a statusCode for it.
     * Subclasses are tested before their parents: SSLHandshakeException before SSLException and
     * FileNotFoundException before IOException, else the broader code would win. A server reply of
     * 404 throws FileNotFoundException from getInputStream but statusCode is already 404, so the
     * early return keeps 404 rather than 1005.
     */
    public final void recordError(Exception e) {
        e.printStackTrace();

        errorMessage = e.getClass().getSimpleName();
        if (!TextUtils.isEmpty(e.getMessage())) {
            errorMessage += ": " + e.getMessage();
        }

        if (errorCallback == null) {
            // No error callback to inform, so the failure is rethrown to the caller of call().
            throw ExceptionWrapper.wrap(e);

        } else {
            // Keep a status code already received from the server
            if (statusCode != 0) {
                return;
            }

            if (e instanceof SocketTimeoutException) {
                statusCode = 1002;
            } else if (e instanceof ConnectException) {
                statusCode = 1003;
            } else if (e instanceof SSLHandshakeException) {
                statusCode = 1004;
            } else if (e instanceof SSLException) {
                statusCode = 1004;
            } else if (e instanceof FileNotFoundException) {
                statusCode = 1005;
            } else if (e instanceof IOException) {
                statusCode = 1006;
            } else if (e instanceof SecurityException) {
                statusCode = 1007;
            } else {
                statusCode = 1001;
            }
        }
    }

    /**
     * Directory passed to MultipartPart; null when there is no application context or its files
     * path is empty.
     */
    public final File getFilesDir() {
        if (app == null) {
            return null;
        }

        final String filesPath = app.getFilesPath();
        if (TextUtils.isEmpty(filesPath)) {
            return null;
        }

        return new File(filesPath);
    }

    /**
     * Reads "self" from the global script scope, returning null when there is no scope or the
     * value is not an IXoneObject.
     */
    public final IXoneObject getJsSelf() {
        final ScriptableObject jsSelfScope = XOneJavascript.getGlobalScope();
        if (jsSelfScope == null) {
            return null;
        }

        final Object selfObj = jsSelfScope.get("self");
        if (selfObj instanceof IXoneObject) {
            return (IXoneObject) selfObj;
        }

        return null;
    }

    /**
     * Routes an error to the screen controller when the fragment manager is one, else to the
     * request manager, else to the stack trace.
     */
    public void reportError(Exception e) {
        if (e == null) {
            return;
        }

        final androidx.fragment.app.FragmentActivity manager = app.getFragmentManager();
        if (manager instanceof ScreenController) {
            ((ScreenController) manager).handleError(e);
        } else {
            final ErrorReporter requestManager = app.getRequestManager();
            if (requestManager != null) {
                requestManager.showError(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always throws; the RuntimeException return type lets callers write "throw wrapError(...)".
     * The server's error body, when any, becomes the message, e.g. a 500 with body "bad id" throws
     * with "bad id". A null conn, when openConnection itself failed, leaves only the wrapped
     * exception.
     */
    public final RuntimeException wrapError(HttpURLConnection conn, Exception e) {
        final String errorMessage = readErrorBody(conn);
        if (!TextUtils.isEmpty(errorMessage)) {
            throw ExceptionWrapper.wrapWithMessage(errorMessage, e);
        }

        throw ExceptionWrapper.wrap(e);
    }

    public final void invokeCallbackAsync(Object callback, Object... params) {
        if (callback == null) {
            return;
        }

        // While the task is still running, the callback is queued through ExecutorTaskWrapper;
        // once the future is done it runs on the current thread.
        if (!future.isDone()) {
            new ExecutorTaskWrapper(this, callback, params).runSeriallyAsyncTask();
        } else {
            invokeCallback(callback, params);
        }
    }

    /**
     * Functions with a parent scope run with that scope's "self" swapped to selfObject and
     * restored in the finally block, even if the callback throws; other callables run unchanged.
     */
    public final void invokeCallback(Object callback, Object... params) {
        if (!(callback instanceof Function)) {
            XOneJavascript.callObject(callback, params);

        } else {
            final Scriptable scope = ((Function) callback).getParentScope();
            if (scope == null) {
                XOneJavascript.callObject(callback, params);

            } else {
                final Object originalSelf = ScriptableObject.getProperty(scope, "self");
                ScriptableObject.putProperty(scope, "self", selfObject);

                try {
                    XOneJavascript.callObject(callback, params);
                } finally {
                    ScriptableObject.putProperty(scope, "self", originalSelf);
                }
            }
        }
    }

    /**
     * Swallows callback failures by reporting them, so one broken callback cannot break the
     * caller; always returns null for the Void type.
     */
    public final Void invokeCallbackSafe(Object callback, Object[] params) {
        try {
            invokeCallback(callback, params);
        } catch (Exception e) {
            reportError(e);
        }

        return null;
    }

    /**
     * With debug logging on, logs URL, method and request body as one message before the request
     * is sent.
     */
    public final void logRequest() {
        if (!debugLogging) {
            return;
        }

        final StringBuilder builder = new StringBuilder();
        builder.append("New HTTP call.");
        if (!TextUtils.isEmpty(url)) {
            builder.append("\nURL: ").append(url);
        }
        if (method != null) {
            builder.append("\nMethod: ").append(method);
        }

        if (!TextUtils.isEmpty(requestBody)) {
            builder.append("\nRequest body: ").append(requestBody);
        }

        HttpRuntimeObject.DebugLog(builder);
    }

    /**
     * With debug logging on, logs status, error and response; byte buffers are shown only by
     * length, and a header with several values is joined with ", ", e.g. "Vary: Accept, Origin".
     */
    public final void logResponse(MultipartPart response) {
        if (!debugLogging) {
            return;
        }

        final StringBuilder builder = new StringBuilder();
        builder.append("HTTP call response received.");
        builder.append("\nHTTP status code: ").append(statusCode);

        if (!TextUtils.isEmpty(errorMessage)) {
            builder.append("\nError: ").append(errorMessage);
        }

        if (response != null) {
            final Object value = response.getValueOrEmpty();
            if (value instanceof CharSequence) {
                final String stringValue = value.toString();
                if (!TextUtils.isEmpty(stringValue)) {
                    builder.append("\nResponse: ").append(stringValue);
                } else {
                    builder.append("\nResponse: [empty]");
                }

            } else if (value instanceof NativeInt8Array) {
                builder.append("\nResponse: [byte buffer, length: ").append(((NativeInt8Array) value).size()).append("]");

            } else {
                if (value != null) {
                    builder.append("\nResponse: ").append(value);
                }
            }

            final Map<String, List<String>> headers = response.getHeaders();
            if (headers != null && !headers.isEmpty()) {
                builder.append("\nHTTP call response headers: ");

                for (final Map.Entry<String, List<String>> header : headers.entrySet()) {
                    final String headerKey = header.getKey();
                    final List<String> headerValues = header.getValue();

                    builder.append("\n");
                    if (!TextUtils.isEmpty(headerKey)) {
                        builder.append(headerKey).append(": ");
                    }

                    if (headerValues != null && !headerValues.isEmpty()) {
                        int len = headerValues.size();
                        for (int i = 0; i < len; i += 1) {
                            builder.append(headerValues.get(i));
                            if (i != len - 1) {
                                builder.append(", ");
                            }
                        }
                    }
                }
            }
        }

        HttpRuntimeObject.DebugLog(builder);
    }

    /**
     * Reads the body, then returns a MultipartPart only for statusCode 200 to 299; any other
     * status throws with the body text, or "Unknown error response" when it is neither text nor
     * bytes. statusCode must be set before this call.
     */
    public final MultipartPart buildResponse(HttpURLConnection conn, InputStream responseStream) {
        dumpCertificates(conn);
        
        final Object responseContent = readStream(responseStream, binaryResponse);
        final Map<String, List<String>> headerFields = conn.getHeaderFields();

        if (statusCode >= 200 && statusCode <= 299) {
            return new MultipartPart(getFilesDir(), responseContent, headerFields, binaryFlag);

        } else {
            if (responseContent instanceof CharSequence) {
                throw ExceptionWrapper.create(responseContent.toString());

            } else if (responseContent instanceof byte[]) {
                throw ExceptionWrapper.create(new String((byte[]) responseContent));

            } else {
                throw ExceptionWrapper.create("Unknown error response");
            }
        }
    }

    /**
     * DELETE, PATCH, POST and PUT share one pattern: default headers, caller headers, TLS, body,
     * then status and body read. Cleanup in finally runs on both success and failure.
     */
    public final MultipartPart doDelete() {
        HttpURLConnection conn = null;
        OutputStream opStream = null;
        InputStream ipStream = null;
        OutputStreamWriter output = null;

        try {
            conn = openConnection(HttpMethod.DELETE);

            // With no body only a text/plain Content-Type is set and nothing is written; with a
            // body, Content-Length counts the bytes in the platform default charset so it matches
            // what the writer sends, e.g. "a=é" gives 4 in UTF-8.
            if (requestBody == null) {
                conn.setRequestProperty("Content-Type", "text/plain");
                applyHeaders(conn, headers);
                // TLS setup must come before getOutputStream, which connects and makes later
                // socket-factory changes impossible.
                applyTls(conn);

            } else {
                conn.setRequestProperty("Content-Length", String.valueOf(requestBody.getBytes().length));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                applyHeaders(conn, headers);
                applyTls(conn);

                opStream = conn.getOutputStream();
                output = new OutputStreamWriter(opStream);
                output.write(requestBody);

                output.flush();
            }

            conn.setDefaultUseCaches(false);

            // Status is read before getInputStream because getInputStream throws for error
            // statuses, and recordError then relies on statusCode already holding the server's
            // value.
            statusCode = conn.getResponseCode();

            ipStream = conn.getInputStream();

            return buildResponse(conn, ipStream);
        } catch (Exception e) {
            throw wrapError(conn, e);
        } finally {
            Utils.disconnectQuietly(conn);
            Utils.closeStreams(ipStream, opStream, output);
        }
    }

    /**
     * GET sends no body; openConnection leaves doOutput off for it, so only headers and TLS are
     * applied before reading the reply.
     */
    public final MultipartPart doGet() {
        HttpURLConnection conn = null;
        InputStream ipStream = null;

        try {
            conn = openConnection(HttpMethod.GET);
            applyHeaders(conn, headers);
            applyTls(conn);

            statusCode = conn.getResponseCode();

            ipStream = conn.getInputStream();

            return buildResponse(conn, ipStream);
        } catch (Exception e) {
            throw wrapError(conn, e);
        } finally {
            Utils.disconnectQuietly(conn);
            Utils.closeQuietly(ipStream);
        }
    }

    public final MultipartPart doPatch() {
        HttpURLConnection conn = null;
        OutputStream opStream = null;
        InputStream ipStream = null;
        OutputStreamWriter output = null;

        try {
            conn = openConnection(HttpMethod.PATCH);

            // Same body rules as doDelete: no body means text/plain with nothing written,
            // otherwise form-urlencoded with a byte-counted Content-Length.
            if (requestBody == null) {
                conn.setRequestProperty("Content-Type", "text/plain");
                applyHeaders(conn, headers);
                applyTls(conn);

            } else {
                conn.setRequestProperty("Content-Length", String.valueOf(requestBody.getBytes().length));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                applyHeaders(conn, headers);
                applyTls(conn);

                opStream = conn.getOutputStream();
                output = new OutputStreamWriter(opStream);
                output.write(requestBody);

                output.flush();
            }

            conn.setDefaultUseCaches(false);

            statusCode = conn.getResponseCode();

            ipStream = conn.getInputStream();

            return buildResponse(conn, ipStream);
        } catch (Exception e) {
            throw wrapError(conn, e);
        } finally {
            Utils.disconnectQuietly(conn);
            Utils.closeStreams(ipStream, opStream, output);
        }
    }

    public final MultipartPart doPost() {
        HttpURLConnection conn = null;
        OutputStream opStream = null;
        InputStream ipStream = null;
        OutputStreamWriter output = null;

        try {
            conn = openConnection(HttpMethod.POST);

            // Same body rules as doDelete; unlike the other verbs this path does not repeat
            // setDefaultUseCaches, which openConnection already set.
            if (requestBody == null) {
                conn.setRequestProperty("Content-Type", "text/plain");
                applyHeaders(conn, headers);
                applyTls(conn);

            } else {
                conn.setRequestProperty("Content-Length", String.valueOf(requestBody.getBytes().length));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                applyHeaders(conn, headers);
                applyTls(conn);

                opStream = conn.getOutputStream();
                output = new OutputStreamWriter(opStream);
                output.write(requestBody);
                output.flush();
            }

            statusCode = conn.getResponseCode();

            ipStream = conn.getInputStream();

            return buildResponse(conn, ipStream);
        } catch (Exception e) {
            throw wrapError(conn, e);
        } finally {
            Utils.disconnectQuietly(conn);
            Utils.closeStreams(ipStream, opStream, output);
        }
    }

    public final MultipartPart doPut() {
        HttpURLConnection conn = null;
        OutputStream opStream = null;
        InputStream ipStream = null;
        OutputStreamWriter output = null;

        try {
            conn = openConnection(HttpMethod.PUT);

            // Same body rules as doDelete: TLS before the output stream, then status read before
            // the input stream.
            if (requestBody == null) {
                conn.setRequestProperty("Content-Type", "text/plain");
                applyHeaders(conn, headers);
                applyTls(conn);

            } else {
                conn.setRequestProperty("Content-Length", String.valueOf(requestBody.getBytes().length));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                applyHeaders(conn, headers);
                applyTls(conn);

                opStream = conn.getOutputStream();
                output = new OutputStreamWriter(opStream);
                output.write(requestBody);
                output.flush();
            }

            conn.setDefaultUseCaches(false);

            statusCode = conn.getResponseCode();
            ipStream = conn.getInputStream();

            return buildResponse(conn, ipStream);
        } catch (Exception e) {
            throw wrapError(conn, e);
        } finally {
            Utils.disconnectQuietly(conn);
            Utils.closeStreams(ipStream, opStream, output);
        }
    }

    /**
     * Must be called with the executor's Future before call() reaches invokeCallbackAsync, which
     * dereferences it.
     */
    public void setFuture(Future future) {
        this.future = future;
    }
}
