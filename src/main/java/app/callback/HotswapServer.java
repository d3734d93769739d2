/*
 * Runs a local HTTP or HTTPS server that accepts one hotswap WebSocket client at a time, serves an
 * SSL-setup confirmation page and a file-download endpoint limited to app folders under the app's
 * data directory, and also sends outgoing JSON POSTs and downloads through its own HttpClient.
 * start() checks the INTERNET permission, resolves the port and registers routes on the
 * RequestRouter in plain or TLS mode; the TLS context is built from a BKS keystore raw resource.
 * Each WebSocket open replaces the previous socket, sends a hello and restarts a thread that pings
 * every 10 seconds. Incoming messages are parsed as JSON and handed to HotswapCommandHandler, and
 * its replies go back over the socket. SSL, handshake and close errors become a notification on
 * one fixed id plus a message to the SetupActivity when one exists, and the webSocket and
 * pingThread fields are read by the ping thread while the WebSocket callbacks replace them.
 */
package app.callback;

import android.Manifest;
import activitysupport.AppContext;
import activitysupport.PortAllocator;
import activitysupport.RequestClient;

import android.app.NotificationChannel;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.bugreport.BugReporter;

import com.pelvera.android.hotswap.activities.SetupActivity;
import com.pelvera.android.hotswap.receivers.HotswapNotificationClickReceiver;
import com.pelvera.android.utils.Utils;

import app.webcommand.JsonCommand;

import app.debugger.DebugBridge;

import app.hotswap.HotswapDownloadListener;

import errors.ExceptionWrapper;

import app.exception.AppNotRunningException;
import app.exception.SilentException;
import app.exception.WrappedException;

import app.hotswap.HotswapCommandHandler;

import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.PostRequest;
import httpclient.QueryParameters;
import httpclient.ResponseHeaders;
import helpers.LoginHelper;
import app.http.DownloadRequest;

import transfer.DownloadResponse;
import httpserver.IncomingRequest;
import httpserver.OutgoingResponse;
import httpserver.RemoteConnection;
import httpserver.WebSocketChannel;
import httpserver.WebSocketConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import util.JsonUtils;

import app.exception.FrameworkException;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import app.permissions.PermissionsManager;

import com.google.android.gms.common.GoogleApiAvailability;

import debug.protocol.CloudStudioPriority;
import debug.protocol.DebugAction;
import debug.protocol.OpenResult;

import app.response.BaseResponse;
import app.response.ServerHelloResponse;

import routing.RequestRouter;

import app.settings.AppPreferences;
import app.settings.DrawableIds;
import app.settings.StringIds;
import app.settings.StyleIds;

import hostrules.ValueSet;
import socket.SecureSocket;

import app.tls.CachingTrustManager;
import app.tls.CertificateUtils;

import app.ui.ErrorDialogActivity;

/**
 * Doubles as the RequestClient: the overrides below cover start and stop, JSON POSTs, downloads
 * and port queries, next to the server-side route and socket handlers.
 */
public final class HotswapServer implements RequestClient {
    /**
     * Cast to android Context throughout, so the object passed to the constructor must also be a
     * Context or the casts throw ClassCastException.
     */
    public final AppContext context;
    public final RequestRouter router;
    public final HotswapCommandHandler implementation;
    public final HttpClient httpClient;
    /**
     * Set to true at the end of start() and back to false by stopServer().
     */
    public boolean running;
    /**
     * Filled by resolvePort() in start(); ensurePort() may replace it before the router starts
     * listening.
     */
    public int port;
    /**
     * The single current client; null when none is connected. Set in onWebSocketOpen and cleared
     * by closeWebSocket and onWebSocketError; send() uses it without a null check.
     */
    public WebSocketConnection webSocket;
    /**
     * Thread running runPingLoop for the current socket; replaced on every open and interrupted
     * and set to null when the socket goes away.
     */
    public Thread pingThread;
    // Whether the SSL setup page closes its browser window by itself
    public static final Boolean TRUE_FLAG = Boolean.TRUE;

    /**
     * Builds the command handler, router and HTTP client, then sets up the client side of TLS: an
     * SSL context from CertificateUtils and a single CachingTrustManager in place of the default
     * trust managers.
     */
    public HotswapServer(AppContext dependencies) {
        this.context = dependencies;
        this.implementation = new HotswapCommandHandler(dependencies);
        this.router = new RequestRouter();
        this.httpClient = new HttpClient();
        
        Context androidContext = (Context) dependencies;
        // This cast succeeds only when the AppContext is also an Android Context.
        SSLContext sslCtx = CertificateUtils.getSslContext(androidContext);
        LoginHelper clientConfig = this.httpClient.getLoginHelper();
        clientConfig.setSslContext(sslCtx);
        
        clientConfig.setTrustManagers(new TrustManager[] { 
            new CachingTrustManager(androidContext, false, true) 
        });
        
        // Each of the three rules maps a host name to a value set holding only that same name.
        this.httpClient.getRules().addRule("xone.cloud", new ValueSet(java.util.Collections.singleton("xone.cloud")));
        this.httpClient.getRules().addRule("jaltemex.es", new ValueSet(java.util.Collections.singleton("jaltemex.es")));
        this.httpClient.getRules().addRule("xonedev.cloud", new ValueSet(java.util.Collections.singleton("xonedev.cloud")));
    }

    /**
     * Throws on null rather than returning false; true only for an existing regular file, so a
     * directory gives false.
     */
    public static boolean isExistingFile(File f) {
        if (f == null) {
            throw new IllegalArgumentException("File argument cannot be null");
        }
        return f.exists() && f.isFile();
    }

    /**
     * True only when every argument exists as a regular file, stopping at the first miss. A null
     * or empty array throws here, and a null element throws inside isExistingFile.
     */
    public static boolean allExistingFiles(File... files) {
        if (files == null || files.length == 0) {
            throw new IllegalArgumentException("File argument cannot be null");
        }
        for (File candidate : files) {
            if (!isExistingFile(candidate)) {
                return false;
            }
        }
        return true;
    }

    // Looks up "app_<name>" below baseDir, falling back to the lower-case name
    public static File findAppDir(File baseDir, String appName) throws IOException {
        // Both candidates are canonicalized, so ".." segments are resolved before the isDescendant
        // check. For example, appName "Demo" tries baseDir/app_Demo and then baseDir/app_demo,
        // while "/../../x" gives baseDir/app_/../../x, which resolves outside baseDir and is
        // rejected. Returns null when neither candidate exists inside baseDir.
        File idFolder = new File(baseDir, "app_" + appName).getCanonicalFile();
        if (!HotswapServer.isDescendant(baseDir, idFolder) || !idFolder.exists()) {
            idFolder = new File(baseDir, "app_" + appName.toLowerCase(Locale.US)).getCanonicalFile();
            if (!HotswapServer.isDescendant(baseDir, idFolder) || !idFolder.exists()) {
                return null;
            }
            return idFolder;
        }
        return idFolder;
    }

    /**
     * Sends the error to the setup activity's error handler when an instance exists; otherwise it
     * is only printed.
     */
    public static void reportError(Throwable ex) {
        ErrorDialogActivity activity = SetupActivity.getInstance();
        if (activity != null) {
            activity.handleError(ex);
        } else {
            ex.printStackTrace();
        }
    }

    // Guards against path traversal: child must lie strictly inside parent
    public static boolean isDescendant(File parent, File child) {
        if (parent == null) {
            return false;
        }
        if (child == null) {
            return false;
        }
        try {
            File canonicalParent = parent.getCanonicalFile();
            File canonicalChild = child.getCanonicalFile();
            // Walking starts at the child's parent, so a child equal to the parent yields false.
            // Example: parent /data/app and child /data/app/a/b.txt check /data/app/a, then
            // /data/app, which matches and returns true. An IOException from canonicalization is
            // rethrown unchecked.
            File iterator = canonicalChild.getParentFile();
            while (iterator != null) {
                if (iterator.equals(canonicalParent)) {
                    return true;
                }
                iterator = iterator.getParentFile();
            }
            return false;
        }
        catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Hands the error and JSON to the callback's onError.
     */
    public static void invokeErrorCallback(RequestClient.ErrorCallback callback, Exception error, DownloadResponse response, JSONObject json) {
        callback.onError(error, json);
    }

    /**
     * With an error, prints it, shows it wrapped in the setup UI and stops there; otherwise merges
     * the payload and response JSON through the handler reached via dependencies.getServer(). An
     * exception thrown while merging is printed and not rethrown.
     */
    public static void handleResult(AppContext dependencies, Exception error, JSONObject payload, JSONObject requestShown) {
        try {
            if (error != null) {
                error.printStackTrace();
                SetupActivity.showException(new WrappedException(error), null);
                return;
            }
            dependencies.getServer().getImplementation().mergeJson(payload, requestShown);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same effect as invokeErrorCallback, through one more static step.
     */
    public static void dispatchCallback(RequestClient.ErrorCallback callback, Exception exception, DownloadResponse response, JSONObject json) {
        invokeErrorCallback(callback, exception, response, json);
    }

    /**
     * Static entry to handleResponse with the same argument order.
     */
    public static void forwardResponse(HotswapServer server, JSONObject payload, Exception error, DownloadResponse downloadResponse, JSONObject response) {
        server.handleResponse(payload, error, downloadResponse, response);
    }

    /**
     * Sleeps before each check, so the first ping goes out 10 seconds after the thread starts.
     * While there is no open socket, each cycle is skipped and the loop keeps running; only an
     * interrupt, which surfaces from sleep as InterruptedException, or another exception ends it.
     */
    public final void runPingLoop() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                TimeUnit.SECONDS.sleep(10L);
                // Reads the field into a local so the null and isOpen checks see the same object.
                WebSocketChannel ws = this.webSocket;
                if (ws == null) {
                    Utils.log("XOneHotswap", "No WebSocket instance yet. Skipping ping send cycle.");
                    continue;
                }
                if (!ws.isOpen()) {
                    Utils.log("XOneHotswap", "WebSocket not open yet. Skipping ping send cycle.");
                    continue;
                }
                Utils.log("XOneHotswap", "Pinging connected client...");
                // onPongReceived recognises this exact text to log a successful round trip.
                this.webSocket.sendPing("ServerPingMessage");
            }
        }
        catch (InterruptedException ignored) {
            Utils.log("XOneHotswap", "Thread was interrupted, most likely the connection was closed. Stopping periodic hotswap ping check.");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds {"command":"debug","action":"end"} and dispatches it as DebugAction.End to the debug
     * bridge, if the handler has one. onWebSocketError calls it, so a debug session is closed when
     * the client connection fails.
     */
    public final void sendDebugEnd() {
        JSONObject payload = new JSONObject();
        JsonUtils.putString(payload, "command", "debug");
        JsonUtils.putString(payload, "action", "end");
        DebugBridge bridge = this.getImplementation().getDebugHandler();
        if (bridge != null) {
            bridge.dispatch(payload, DebugAction.End);
        }
    }

    /**
     * Only SecureSocket connections can produce a host. Every failure returns "" rather than null,
     * so callers test the result with isEmpty.
     */
    public final String getRemoteHost(RemoteConnection connection) {
        if (connection == null) {
            return "";
        }
        if (connection instanceof SecureSocket) {
            InetSocketAddress address = ((SecureSocket) connection).getRemoteAddress();
            if (address == null) {
                return "";
            }
            InetAddress inet = address.getAddress();
            if (inet == null) {
                return "";
            }
            // InetAddress.toString() has the form "hostname/address"
            String rawAddress = inet.toString();
            if (!rawAddress.contains("/")) {
                return "";
            }
            String[] parts = rawAddress.split("/");
            if (parts.length < 2) {
                return "";
            }
            String host = parts[1];
            if (host == null) {
                return "";
            }
            return host;
        }
        return "";
    }

    /**
     * Starts from the engine's enabled suites and drops empty names, any name containing EXPORT,
     * and the two DHE-RSA AES-CBC-SHA suites. The HashSet removes duplicates but does not keep the
     * original order. If nothing is left, SilentException aborts startSecure before the router
     * listens.
     */
    public final String[] filterCipherSuites(SSLEngine engine) {
        String[] currentCipherSuites = engine.getEnabledCipherSuites();
        HashSet<String> accepted = new HashSet<String>();
        for (String suite : currentCipherSuites) {
            if (TextUtils.isEmpty(suite)) continue;
            if (suite.contains("EXPORT")) continue;
            if (suite.equals("TLS_DHE_RSA_WITH_AES_128_CBC_SHA")) continue;
            if (suite.equals("TLS_DHE_RSA_WITH_AES_256_CBC_SHA")) continue;
            accepted.add(suite);
        }
        if (accepted.isEmpty()) {
            throw new SilentException();
        }
        return accepted.toArray(new String[0]);
    }

    // Restricts the engine to the newest protocol version it supports
    public final String[] pickProtocols(SSLEngine engine) {
        // Only the engine's enabled protocols are considered, newest first. Example: enabled
        // [TLSv1, TLSv1.2] returns [TLSv1.2]. If none of the four names is present, the full
        // enabled list is returned unchanged.
        String[] supported = engine.getEnabledProtocols();
        List<String> protocolList = Arrays.asList(supported);
        if (protocolList.contains("TLSv1.3")) {
            return new String[] { "TLSv1.3" };
        }
        if (protocolList.contains("TLSv1.2")) {
            return new String[] { "TLSv1.2" };
        }
        if (protocolList.contains("TLSv1.1")) {
            return new String[] { "TLSv1.1" };
        }
        if (protocolList.contains("TLSv1")) {
            return new String[] { "TLSv1" };
        }
        return supported;
    }

    /**
     * Zips only when both the -shm and -wal companions exist next to the database; otherwise the
     * database file itself is returned. Example: main.db with main.db-shm and main.db-wal beside
     * it produces cacheDir/main.db.zip holding all three.
     */
    public final File zipDatabaseFiles(File dbFile) throws IOException {
        File cacheFolder = this.context.getCacheDir();
        File sourceFolder = dbFile.getParentFile();
        String dbName = dbFile.getName();
        File zipTarget = new File(cacheFolder, dbName + ".zip");
        File shmFile = new File(sourceFolder, dbName + "-shm");
        File walFile = new File(sourceFolder, dbName + "-wal");
        if (!HotswapServer.allExistingFiles(shmFile, walFile)) {
            return dbFile;
        }
        ArrayList<File> filesToZip = new ArrayList<File>();
        filesToZip.add(dbFile);
        if (shmFile.exists() && shmFile.isFile()) {
            filesToZip.add(shmFile);
        }
        if (walFile.exists() && walFile.isFile()) {
            filesToZip.add(walFile);
        }
        Utils.zipFilesOnly(zipTarget, filesToZip);
        return zipTarget;
    }

    @Override
    public HotswapCommandHandler getImplementation() {
        return this.implementation;
    }

    /**
     * The same characters load the keystore and unlock its keys in createSslContext, and each call
     * returns a new array.
     */
    public final char[] getKeystorePassword() {
        return "RBmUt\u20acH\u00a1s?CL9dwuCKZeVh^bN8uO>B23d\u00a1Aa^F9=8~d3K!i1>4Uxl7cv3y0IiOg1q\u00a1\u00a1$OViOQkbsxVPW2lXKU$VQSWx53Q$fiB4190=yZJ!v7pqDZjUT0ks6tu~y48\u00acZaYmh#Lfjg5NQjM^9HTNI^CY8zB!^?sgyj5XD70pg87stt\u00a1gW\u00a12S6cmM>L!hU=2h4tGxygq2$n~2N8Z5>\u00a1z17$xB<WlWtrPU\u20acn<onSvb\u20ac5R=LX>F<>>WO27@XC2nT1mL1"
                .toCharArray();
    }

    /**
     * A stored port of -1 means none is configured. In that case PortAllocator picks one, with
     * 8443 as the default.
     */
    public final int resolvePort() {
        int preferred = AppPreferences.getPort((Context) this.context);
        if (preferred != -1) {
            return preferred;
        }
        return this.findFreePort(8443);
    }

    /**
     * Uses id 1001, the same id showNotification posts under, so this removes the server's
     * notification. Throws when the system returns no NotificationManager.
     */
    public final void cancelNotification() {
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            throw new NullPointerException("nm == null");
        }
        manager.cancel(1001);
    }

    /**
     * A result of 0 is ConnectionResult.SUCCESS, meaning Google Play services is installed and
     * usable.
     */
    public final boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable((Context) this.context) == 0;
    }

    /**
     * Reorders the arguments into handleResult's order: error first, then payload, then response.
     */
    public final void handleResponse(JSONObject payload, Exception error, DownloadResponse downloadResponse, JSONObject response) {
        HotswapServer.handleResult(this.context, error, payload, response);
    }

    /**
     * Both HTTP routes share handleRequest, which switches on the request path. ensurePort runs
     * before listen because it can change this.port. Unlike startSecure, this mode installs a
     * remote-close handler and no TLS error handlers.
     */
    public RequestClient startPlain() {
        this.router.addWebSocketRoute("/hotswap", (connection, request) -> this.onWebSocketOpen(connection, request));
        this.router.addRoute("/ssl_setup", (request, response) -> this.handleRequest(request, response));
        this.router.addRoute("/file_download", (request, response) -> this.handleRequest(request, response));
        this.ensurePort();
        this.router.setRemoteCloseHandler(connection -> this.handleRemoteClose(connection));
        this.router.listen(this.port);
        return this;
    }

    /**
     * Order matters: the keystore and SSL context come first, so a missing "operator" certificate
     * fails before any route is registered or any port is bound.
     */
    public RequestClient startSecure() {
        SSLContext sslContext = this.createSslContext(this.loadKeyStore());
        this.router.setSslErrorHandler((error, connection) -> this.handleSslError(error, connection));
        this.router.setHandshakeErrorHandler(error -> this.handleHandshakeError(error));
        this.router.addWebSocketRoute("/hotswap", (connection, request) -> this.onWebSocketOpen(connection, request));
        this.router.addRoute("/ssl_setup", (request, response) -> this.handleRequest(request, response));
        this.router.addRoute("/file_download", (request, response) -> this.handleRequest(request, response));
        // The engine is created only to read its enabled suites and protocols; the filtered lists
        // are then passed to the router.
        SSLEngine activeEngine = sslContext.createSSLEngine();
        String[] cipherSuites = this.filterCipherSuites(activeEngine);
        String[] protocols = this.pickProtocols(activeEngine);
        this.ensurePort();
        this.router.listenSecure(this.port, sslContext, cipherSuites, protocols);
        return this;
    }

    /**
     * Key and trust managers both come from the same keystore, and the keys are unlocked with
     * getKeystorePassword. The keystore must hold a certificate under the alias "operator", or a
     * NullPointerException is thrown. A TLSv1.3 context is tried first and the generic "TLS"
     * context is the fallback. The listed checked exceptions are rethrown unchecked, and the
     * NullPointerException passes through uncaught.
     */
    public final SSLContext createSslContext(KeyStore keyStore) {
        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, this.getKeystorePassword());
            trustManagerFactory.init(keyStore);
            Certificate operatorCert = keyStore.containsAlias("operator") ? keyStore.getCertificate("operator") : null;
            if (operatorCert != null) {
                SSLContext sslContext;
                try {
                    sslContext = SSLContext.getInstance("TLSv1.3");
                }
                catch (NoSuchAlgorithmException notFound) {
                    Utils.log("XOneHotswap", "TLSv1.3 provider not found. Retrying with TLS.");
                    try {
                        sslContext = SSLContext.getInstance("TLS");
                    }
                    catch (NoSuchAlgorithmException alternateFailure) {
                        throw ExceptionWrapper.wrap(alternateFailure);
                    }
                }
                sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
                return sslContext;
            }
            NullPointerException ex = new NullPointerException("Error, cannot find SSL certificate for hotswap server");
            throw ex;
        }
        catch (KeyStoreException | KeyManagementException | NoSuchAlgorithmException | UnrecoverableKeyException checkedException) {
            throw ExceptionWrapper.wrap(checkedException);
        }
    }

    /**
     * Reads a BKS keystore from the raw resource StyleIds.styleIdMain. The finally block closes
     * the stream on success and on failure, and load errors are rethrown unchecked.
     */
    public final KeyStore loadKeyStore() {
        Resources resources = this.context.getResources();
        InputStream stream = null;
        try {
            stream = resources.openRawResource(StyleIds.styleIdMain);
            KeyStore bks = KeyStore.getInstance("BKS");
            bks.load(stream, this.getKeystorePassword());
            return bks;
        }
        catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException checkedException) {
            throw ExceptionWrapper.wrap(checkedException);
        }
        finally {
            Utils.closeQuietly(stream);
        }
    }

    /**
     * Matches the message text for the two alerts sent when a client rejects the server
     * certificate. In that case it posts a high-priority notification and opens the setup
     * activity; other errors are only printed. A null exception is ignored.
     */
    public final void handleHandshakeError(Exception exception) {
        if (exception == null) {
            return;
        }
        String error = Utils.getErrorMessage(exception);
        if (error.contains("ALERT_UNKNOWN_CA") || error.contains("SSLV3_ALERT_BAD_CERTIFICATE")) {
            Utils.log("XOneHotswap", "SSL certificate is not yet trusted by client browser");
            this.showNotification(CloudStudioPriority.CloudStudioHighPriority, StringIds.sslCertificateNotTrusted, new Object[0]);
            SetupActivity.launch((Context) this.context);
        } else {
            exception.printStackTrace();
        }
    }

    /**
     * Checks run in order, and the first match wins. An empty message is only printed. A missing
     * server certificate picks its text based on Google Play services availability, then notifies
     * at low priority and opens setup. A TLS header parse failure notifies, naming the remote host
     * when one is known. An untrusted certificate is shown in the setup activity if it is in the
     * foreground, otherwise as a high-priority notification, and setup is opened in both cases.
     */
    public final void handleSslError(Exception error, RemoteConnection connection) {
        if (error == null) {
            return;
        }
        try {
            String msg = Utils.getErrorMessage(error);
            if (TextUtils.isEmpty(msg)) {
                error.printStackTrace();
            } else if (msg.contains("NO SERVER CERTIFICATE FOUND")) {
                int notId;
                if (this.isPlayServicesAvailable()) {
                    notId = StringIds.sslErrorUnknown;
                    Utils.log("XOneHotswap", "Unknown SSL error");
                } else {
                    notId = StringIds.sslErrorPlayServicesUnavailable;
                    Utils.log("XOneHotswap", "SSL error, Google Play Services is not yet available");
                }
                this.showNotification(CloudStudioPriority.CloudStudioLowPriority, notId, new Object[0]);
                SetupActivity.launch((Context) this.context);
            } else if (msg.contains("Unable to parse TLS packet header")) {
                String connectionHost = this.getRemoteHost(connection);
                if (!TextUtils.isEmpty(connectionHost)) {
                    this.showNotification(CloudStudioPriority.CloudStudioLowPriority, StringIds.tlsHeaderErrorFromHost, connectionHost);
                } else {
                    this.showNotification(CloudStudioPriority.CloudStudioLowPriority, StringIds.tlsHeaderError, new Object[0]);
                }
            } else if (msg.contains("ALERT_UNKNOWN_CA") || msg.contains("SSLV3_ALERT_BAD_CERTIFICATE")) {
                Utils.log("XOneHotswap", "SSL certificate is not yet trusted by client browser");
                SetupActivity setupActivity = SetupActivity.getInstance();
                if (setupActivity != null && setupActivity.isInForeground()) {
                    setupActivity.showResult(StringIds.sslCertificateNotTrusted, OpenResult.Failure);
                } else {
                    this.showNotification(CloudStudioPriority.CloudStudioHighPriority, StringIds.sslCertificateNotTrusted, new Object[0]);
                }
                SetupActivity.launch((Context) this.context);
            } else {
                error.printStackTrace();
            }
        }
        catch (Exception ex) {
            // Failures while handling the error go to reportError, so this handler does not throw.
            HotswapServer.reportError(ex);
        }
    }

    /**
     * An empty path gets the not-found page. Exceptions in either branch, such as IOException from
     * canonicalization or zipping, produce the internal-error page with a bug report.
     */
    public final void handleRequest(IncomingRequest request, OutgoingResponse response) {
        String path = request.getPath();
        if (TextUtils.isEmpty(path)) {
            this.renderNotFound(response);
            return;
        }
        try {
            switch (path) {
                case "/ssl_setup": {
                    // The SSL page closes itself, because its script condition is filled with
                    // TRUE_FLAG; the insecure page only offers the close button. Both branches
                    // clear the notification and forward the message to the setup activity after
                    // the page is sent.
                    boolean sslEnabled = AppPreferences.isSslEnabled((Context) this.context);
                    if (sslEnabled) {
                        String message = this.context.getString(StringIds.sslConnectionCompleted);
                        String closeLabel = this.context.getString(StringIds.closeWindow);
                        String template = "<!DOCTYPE html>\n<html>\n    <head>\n        <meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n    </head>\n    <body>\n        <script>\n            function exit() {\n                window.close();\n            }\n            if (##WINDOW_AUTOCLOSE##) {\n                exit();\n            }\n        </script>\n        <h2>##SSL_CONNECTION_COMPLETED_SUCCESFULLY##</h2>\n        <button type=\"button\" onclick=\"exit();\">##CLOSE_WINDOW##</button>\n    </body>\n</html>";
                        // Boolean.TRUE.toString() is "true", so the script's condition becomes if
                        // (true) and exit() runs on load.
                        String html = template.replace("##SSL_CONNECTION_COMPLETED_SUCCESFULLY##", message).replace("##CLOSE_WINDOW##", closeLabel).replace("##WINDOW_AUTOCLOSE##", TRUE_FLAG.toString());
                        response.sendHtml(html);
                        this.cancelNotification();
                        this.notifyActivity(message);
                        break;
                    }
                    String message = this.context.getString(StringIds.insecureConnectionCompleted);
                    String closeLabel = this.context.getString(StringIds.closeWindow);
                    String template = "<!DOCTYPE html>\n<html>\n    <head>\n        <meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n    </head>\n    <body>\n        <script>\n            function exit() {\n                window.close();\n            }\n        </script>\n        <h2>##INSECURE_CONNECTION_COMPLETED_SUCCESFULLY##</h2>\n        <button type=\"button\" onclick=\"exit();\">##CLOSE_WINDOW##</button>\n    </body>\n</html>";
                    String html = template.replace("##INSECURE_CONNECTION_COMPLETED_SUCCESFULLY##", message).replace("##CLOSE_WINDOW##", closeLabel);
                    response.sendHtml(html);
                    this.cancelNotification();
                    this.notifyActivity(message);
                    break;
                }
                case "/file_download": {
                    QueryParameters params = request.getQueryParams();
                    ResponseHeaders responseHeaders = response.getHeaders();
                    String requestedApp = params.getParameter("appName");
                    String requestedFile = params.getParameter("file");
                    // Both the appName and file query parameters are required; a missing one looks
                    // the same to the client as a missing file.
                    if (TextUtils.isEmpty(requestedApp) || TextUtils.isEmpty(requestedFile)) {
                        this.renderNotFound(response);
                        break;
                    }
                    String dataDir = this.context.getApplicationInfo().dataDir;
                    File rootDir = new File(dataDir).getCanonicalFile();
                    File appFolder = HotswapServer.findAppDir(rootDir, requestedApp);
                    if (appFolder == null) {
                        this.renderNotFound(response);
                        break;
                    }
                    // The file parameter may contain subfolders. The canonical path must stay
                    // inside appFolder, so "databases/main.db" is served, while "../app_other/x"
                    // resolves outside and gets the not-found page.
                    File targetFile = new File(appFolder, requestedFile).getCanonicalFile();
                    if (!HotswapServer.isDescendant(appFolder, targetFile) || !targetFile.exists() || !targetFile.isFile()) {
                        this.renderNotFound(response);
                        break;
                    }
                    // Databases are sent zipped together with their -shm/-wal companions
                    if (targetFile.getName().endsWith(".db")) {
                        // May return the original file unchanged when the -shm/-wal companions are
                        // not both present.
                        targetFile = this.zipDatabaseFiles(targetFile);
                    }
                    // The header uses the final file's name, so a zipped database downloads as,
                    // for example, main.db.zip.
                    responseHeaders.setHeader("Content-Disposition", "attachment; filename=\"" + targetFile.getName() + "\"");
                    response.sendFile(targetFile);
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.renderInternalError(response, ex);
        }
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Notifies with the client's host when one is known, then pauses and closes the connection. A
     * null connection still gets the generic notification.
     */
    public final void handleRemoteClose(RemoteConnection connection) {
        String clientHost = this.getRemoteHost(connection);
        if (!TextUtils.isEmpty(clientHost)) {
            this.showNotification(CloudStudioPriority.CloudStudioLowPriority, StringIds.connectionClosedFromHost, clientHost);
        } else {
            this.showNotification(CloudStudioPriority.CloudStudioLowPriority, StringIds.connectionClosed, new Object[0]);
        }
        if (connection != null) {
            connection.pause();
            connection.close();
        }
    }

    @Override
    public void sendRequest(String url, JSONObject payload, RequestClient.ErrorCallback callback) {
        HttpRequest request = new PostRequest(Uri.parse(url));
        request.setJsonBody(payload);
        this.httpClient.execute(request, new RequestCallback(callback));
    }

    /**
     * Echoes the received text back as a pong, but only while the socket is open. A null or empty
     * message becomes "", and send failures are printed rather than thrown.
     */
    public final void onPingReceived(String message) {
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        Utils.log("XOneHotswap", "onPingReceived(): " + message);
        try {
            WebSocketChannel ws = this.webSocket;
            if (ws != null && ws.isOpen()) {
                this.webSocket.sendPong(message);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isBusy() {
        // True while a client socket exists and is open.
        WebSocketChannel ws = this.webSocket;
        return ws != null && ws.isOpen();
    }

    public final void onPongReceived(String message) {
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        // A match with the text sent by runPingLoop means the pong answers this server's own ping.
        if (message.compareTo("ServerPingMessage") == 0) {
            Utils.log("XOneHotswap", "Pong received OK.");
        } else {
            Utils.log("XOneHotswap", "onPongReceived(): " + message);
        }
    }

    @Override
    public int getQueueSize() {
        int config = AppPreferences.getPort((Context) this.context);
        if (config == -1) {
            return this.port;
        }
        return config;
    }

    /**
     * Stops the ping thread, drops the socket reference so isBusy reports false, ends any debug
     * session, then shows the error in the setup UI.
     */
    public final void onWebSocketError(Exception error) {
        this.stopPingThread();
        this.webSocket = null;
        this.sendDebugEnd();
        SetupActivity.showException(error, null);
    }

    @Override
    public Future upload(List chunks, Uri endpoint, File payload, File responseFile, long totalSize) throws IOException {
        DownloadRequest uploadRequest = new DownloadRequest(endpoint);
        if (payload.isDirectory()) {
            Utils.deleteRecursively(payload);
        }
        HotswapDownloadListener listener = new HotswapDownloadListener(chunks, responseFile, payload, totalSize);
        return this.httpClient.download(uploadRequest, payload, listener);
    }

    public final void onWebSocketOpen(WebSocketConnection connection, IncomingRequest handshake) {
        // Closing the previous socket first also stops its ping thread, so only the newest client
        // is kept.
        this.closeWebSocket();
        this.cancelNotification();
        this.webSocket = connection;
        connection.setErrorHandler(error -> this.onWebSocketError(error));
        connection.setMessageHandler(message -> this.onWebSocketMessage(message));
        connection.setPingHandler(message -> this.onPingReceived(message));
        connection.setPongHandler(message -> this.onPongReceived(message));
        // If the hello cannot be sent, the socket is closed and the whole server stops, and no
        // ping thread is started.
        try {
            this.send(new ServerHelloResponse());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.closeWebSocket();
            this.stopServer();
            return;
        }
        this.restartPingThread();
    }

    public final void onWebSocketMessage(String message) {
        try {
            // Each message must be a JSON object. The handler's fetchSettings turns it into an
            // optional reply, and only a non-null reply is sent back.
            JSONObject payload = this.parseJson(message);
            BaseResponse response = this.getImplementation().fetchSettings(payload);
            if (response != null) {
            	this.send(response);
            }
        }
        catch (Exception ex) {
            // AppNotRunningException is shown as a plain message; any other failure, including
            // malformed JSON, is printed and its text forwarded to the setup activity.
            if (ex instanceof AppNotRunningException) {
                Utils.log("XOneHotswap", "App is not running, cannot execute hotswap command");
                SetupActivity.showMessage(StringIds.appNotRunning);
                return;
            }
            ex.printStackTrace();
            this.notifyActivity(Utils.getErrorMessage(ex));
        }
    }

    @Override
    public int findFreePort(int defaultPort) {
        // Delegates to PortAllocator, passing this client, with defaultPort as the fallback
        // candidate.
        return PortAllocator.allocatePort(this, defaultPort);
    }

    public final void notifyActivity(String errorMessage) {
        // Empty text is ignored, and when no setup activity exists nothing is shown.
        if (TextUtils.isEmpty(errorMessage)) {
            return;
        }
        SetupActivity setupActivity = SetupActivity.getInstance();
        if (setupActivity != null) {
            setupActivity.showError(new FrameworkException(errorMessage, null));
        }
    }

    @Override
    public boolean isSecure() {
        return this.running;
    }

    public HotswapServer send(JsonCommand data) {
        try {
            // Throws NullPointerException when no socket is connected; JSONException from
            // serialization is rethrown unchecked.
            String json = data.toJsonString();
            this.webSocket.sendCommand(json);
            return this;
        }
        catch (JSONException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    @Override
    public boolean isPortFree(int port) {
        // Delegates the availability check to PortAllocator.
        return PortAllocator.isPortAvailable(this, port);
    }

    public final void renderInternalError(OutgoingResponse response, Throwable throwable) {
        if (response == null) {
            return;
        }
        if (throwable == null) {
            return;
        }
        // Nothing is sent when either argument is null.
        BugReporter bugReporter = new BugReporter((Context) this.context, throwable);
        String headline = this.context.getString(StringIds.internalServerError);
        // The report text is HTML-encoded before newlines become <br/>; reversing the order would
        // escape the inserted tags as well.
        String errorText = TextUtils.htmlEncode(bugReporter.buildFullText().toString()).replace("\n", "<br/>");
        String closeLabel = this.context.getString(StringIds.closeWindow);
        String template = "<!DOCTYPE html>\n<html>\n    <head>\n        <meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n    </head>\n    <body>\n        <script>\n            function exit() {\n                window.close();\n            }\n        </script>\n        <h2>##INTERNAL_SERVER_ERROR##</h2>\n        <p>##ERROR_TEXT##</p>\n        <button type=\"button\" onclick=\"exit();\">##CLOSE_WINDOW##</button>\n    </body>\n</html>";
        String html = template.replace("##INTERNAL_SERVER_ERROR##", headline).replace("##ERROR_TEXT##", errorText).replace("##CLOSE_WINDOW##", closeLabel);
        response.sendHtml(html);
    }

    public final void renderNotFound(OutgoingResponse response) {
        // Every rejection in handleRequest ends here, so bad names, paths outside the app folder
        // and missing files all get the same page.
        String pageTitle = this.context.getString(StringIds.fileNotFound);
        String closeText = this.context.getString(StringIds.closeWindow);
        String template = "<!DOCTYPE html>\n<html>\n    <head>\n        <meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\">\n    </head>\n    <body>\n        <script>\n            function exit() {\n                window.close();\n            }\n        </script>\n        <h2>##FILE_NOT_FOUND##</h2>\n        <button type=\"button\" onclick=\"exit();\">##CLOSE_WINDOW##</button>\n    </body>\n</html>";
        String html = template.replace("##FILE_NOT_FOUND##", pageTitle).replace("##CLOSE_WINDOW##", closeText);
        response.sendHtml(html);
    }

    @Override
    public Future submit(JSONObject payload, String endpoint) {
        Uri endpointUri = Uri.parse(endpoint);
        HttpRequest request = new PostRequest(endpointUri);
        // The timeout is 20000 ms (20 seconds). The JsonCallback receives this server and the
        // original payload.
        request.setTimeout(20000);
        request.setJsonBody(payload);
        return this.httpClient.execute(request, new JsonCallback(this, payload));
    }

    @Override
    public HotswapServer withSuccessHandler(JsonCommand data) {
        try {
            this.send(data);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    @Override
    public HotswapServer withErrorHandler(JsonCommand data) {
        return this.withSuccessHandler(data);
    }

    @Override
    public void dispatch(BaseResponse response) {
        this.withSuccessHandler(response);
    }

    @Override
    public int getActiveCount() {
        return this.getPort();
    }

    public final void showNotification(CloudStudioPriority priority, int messageId, Object ... args) {
        Resources resources = this.context.getResources();
        // The message is formatted with args, such as the remote host for the "from host" strings,
        // and is mirrored to the setup activity before posting.
        String notifyMsg = resources.getString(messageId, args);
        this.notifyActivity(notifyMsg);
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            throw new NullPointerException("nm == null");
        }
        // On API 26 and later, both channels are created if missing. The notification's channel id
        // is priority.toString(), so the priority chooses between the low channel (no badge) and
        // the high channel (lights, vibration, default notification sound).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CloudStudioPriority lowPriority = CloudStudioPriority.CloudStudioLowPriority;
            if (manager.getNotificationChannel(lowPriority.toString()) == null) {
                NotificationChannel lowChannel = new NotificationChannel(lowPriority.toString(), this.context.getString(StringIds.lowPriorityChannelName), NotificationManager.IMPORTANCE_LOW);
                lowChannel.setShowBadge(false);
                manager.createNotificationChannel(lowChannel);
            }
            CloudStudioPriority highPriority = CloudStudioPriority.CloudStudioHighPriority;
            if (manager.getNotificationChannel(highPriority.toString()) == null) {
                NotificationChannel highChannel = new NotificationChannel(highPriority.toString(), this.context.getString(StringIds.highPriorityChannelName), NotificationManager.IMPORTANCE_HIGH);
                highChannel.enableLights(true);
                highChannel.enableVibration(true);
                highChannel.setLightColor(Color.RED);
                AudioAttributes.Builder audioBuilder = new AudioAttributes.Builder();
                audioBuilder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
                audioBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                AudioAttributes audioAttributes = audioBuilder.build();
                highChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
                manager.createNotificationChannel(highChannel);
            }
        }
        // Tapping the notification broadcasts to HotswapNotificationClickReceiver with id 1001.
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        Intent broadcastIntent = new Intent((Context) this.context, HotswapNotificationClickReceiver.class);
        broadcastIntent.putExtra("id", 1001);
        PendingIntent contentIntent = PendingIntent.getBroadcast((Context) this.context, 0, broadcastIntent, Utils.getPendingIntentFlags(true, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationCompat.Builder notification = new NotificationCompat.Builder((Context) this.context, priority.toString());
        notification.setVisibility(Notification.VISIBILITY_PRIVATE);
        // The fixed id 1001 makes each call replace the previous notification instead of adding
        // another.
        manager.notify(1001,
                notification.setOngoing(false).setSmallIcon(DrawableIds.notificationIcon).setContentTitle(notifyMsg)
                .setContentText(resources.getString(StringIds.notificationText))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notifyMsg))
                .setTicker(notifyMsg).setPriority(NotificationCompat.PRIORITY_MAX).setLights(Color.RED, 1000, 1000).setContentIntent(contentIntent)
                .setCategory(null).build());
    }

    @Override
    public HotswapServer start() {
        // Without INTERNET permission a toast is shown and the method returns with running still
        // false and no port bound.
        boolean internetGranted = PermissionsManager.isPermissionGranted((Context) this.context, Manifest.permission.INTERNET);
        if (!internetGranted) {
            String permissionText = this.context.getString(StringIds.internetPermissionMissing);
            Utils.showToastSimple((Context) this.context, permissionText);
            return this;
        }
        this.port = this.resolvePort();
        // The SSL preference picks TLS or plain mode; handleRequest reads the same preference to
        // choose which confirmation page to show.
        boolean useSecure = AppPreferences.isSslEnabled((Context) this.context);
        if (useSecure) {
            this.startSecure();
        } else {
            this.startPlain();
        }
        this.running = true;
        return this;
    }

    /**
     * Interrupting the old thread wakes its sleep with InterruptedException and ends its loop, so
     * one ping thread remains per connected socket.
     */
    public final void restartPingThread() {
        Thread current = this.pingThread;
        if (current != null && !current.isInterrupted()) {
            this.pingThread.interrupt();
        }
        this.pingThread = new Thread(() -> this.runPingLoop(), "WebSocketPingThread");
        this.pingThread.start();
    }

    @Override
    public HotswapServer stop() {
        this.stopServer();
        return this;
    }

    /**
     * Returns at once when no thread exists; otherwise interrupts it and clears the field so a
     * later restart creates a fresh thread.
     */
    public final void stopPingThread() {
        Thread current = this.pingThread;
        if (current == null) {
            return;
        }
        if (!current.isInterrupted()) {
            this.pingThread.interrupt();
        }
        this.pingThread = null;
    }

    public final JSONObject parseJson(String payload) throws JSONException {
        // Round-trips the text through bytes in the platform default charset before parsing.
        // JSONException is thrown when the result is not a JSON object.
        byte[] bytes = payload.getBytes();
        String fromBytes = new String(bytes);
        return new JSONObject(fromBytes);
    }

    public HotswapServer stopServer() {
        // Stops the router and marks the server as not running; the current webSocket is not
        // closed here.
        this.router.stop(true);
        this.running = false;
        return this;
    }

    public HotswapServer closeWebSocket() {
        // The ping thread is stopped before the socket is closed. Without a socket this does
        // nothing.
        if (this.webSocket != null) {
            this.stopPingThread();
            this.webSocket.close();
            this.webSocket = null;
        }
        return this;
    }

    // Switches to a free port when the configured one is already taken
    public final void ensurePort() {
        int configuredPort = AppPreferences.getPort((Context) this.context);
        // Acts only when a port is configured; with -1 the port from resolvePort is kept. Example:
        // configured 8443 is taken and the allocator returns 8444, so the preference is saved as
        // 8444, a toast shows both numbers, and this.port becomes 8444.
        if (configuredPort != -1 && !this.isPortFree(configuredPort)) {
            int replacementPort = this.findFreePort(8443);
            AppPreferences.setPort((Context) this.context, replacementPort);
            String warning = this.context.getString(StringIds.portChanged, configuredPort, replacementPort);
            Utils.showToastSimple((Context) this.context, warning);
            this.port = replacementPort;
        }
    }
}
