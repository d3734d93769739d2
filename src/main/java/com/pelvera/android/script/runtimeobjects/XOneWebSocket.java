/*
 * Exposes a WebSocket object to Rhino scripts that either connects to a URL as a client or listens
 * on a local port as a plain or TLS server. Calling the object from a script builds a new instance
 * whose constructor copies the options into script properties, loads any extra CA certificates,
 * optionally installs a TLS context on the shared HttpClient's login helper, and then starts one
 * of the three modes. Client completion and server connections both end up storing a
 * WebSocketClient in wsClient and hooking its string and close events. Those events are forwarded
 * to whatever functions the script currently holds in the onopen, onmessage, onclose and onerror
 * properties. send and close act on that stored client and on the server.
 */
package com.pelvera.android.script.runtimeobjects;

import app.http.HttpClient;

import helpers.LoginHelper;

import buffers.FrameData;

import websocket.FrameHeader;
import websocket.HandshakeInfo;
import websocket.HandshakeRequest;
import websocket.WebSocketClient;

import server.WebSocketServer;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;
import app.tls.CachingTrustManager;

import activitysupport.AppContext;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import utils.StringUtils;

import errors.ExceptionWrapper;
import helpers.ReflectionUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Web Socket wrapper for the script to communicate with web servers.
 */
@Keep
public final class XOneWebSocket extends BaseFunction implements IRuntimeObject
{
    /**
     * Used both as the log tag and as the value returned by getName.
     */
    private static final String TAG = "WebSocket";
    /**
     * Application context, not the caller's; it is cast to AppContext for file lookup, queried for
     * the Wi-Fi service and handed to the trust manager.
     */
    private final Context context;
    /**
     * Set when the client handshake completes or on each incoming server connection; a later
     * connection replaces the earlier one, and send and close act only on the current one.
     */
    private WebSocketClient wsClient;
    /**
     * Created lazily by listenInsecure or listenSecure; it stays null in client mode.
     */
    private WebSocketServer wsServer;

    // Extra CA certificates loaded from the files given in the script options.
    private X509Certificate[] allExtraCas;

    /**
     * Builds the bare function object with no options, so nothing connects or listens; configured
     * instances come from call, which uses the two-argument constructor.
     */
    public XOneWebSocket(Context context)
    {
        this.context = context.getApplicationContext();
    }

    /**
     * Works only if the application context is an AppContext, otherwise the cast throws
     * ClassCastException.
     */
    private AppContext getApp()
    {
        return (AppContext) context;
    }

    /**
     * Filters the engine's enabled suites, dropping empty names, any name containing EXPORT and
     * two DHE-RSA CBC suites, and throws UnsupportedOperationException if none survive.
     * listenSecure passes the result to startSecure.
     */
    private String[] getApprovedCipherSuites(SSLEngine engine)
    {
        String[] enabledCipherSuites = engine.getEnabledCipherSuites();
        Set<String> approvedCipherSuites = new HashSet<>();

        for (String enabledCipherSuite : enabledCipherSuites)
        {
            // Skip cipher suites that are not secure enough.
            if (TextUtils.isEmpty(enabledCipherSuite) ||
                enabledCipherSuite.contains("EXPORT") ||
                enabledCipherSuite.equals("TLS_DHE_RSA_WITH_AES_128_CBC_SHA") ||
                enabledCipherSuite.equals("TLS_DHE_RSA_WITH_AES_256_CBC_SHA"))
            {
                continue;
            }
            approvedCipherSuites.add(enabledCipherSuite);
        }

        if (approvedCipherSuites.isEmpty())
        {
            throw new UnsupportedOperationException("No secure cipher suite found");
        }

        // Because the suites pass through a HashSet, duplicates collapse and the engine's ordering
        // is not kept.
        return approvedCipherSuites.toArray(new String[0]);
    }

    /**
     * Picks only the newest of TLSv1.3, TLSv1.2, TLSv1.1 and TLSv1, so enabled {TLSv1.2, TLSv1.3}
     * yields {TLSv1.3}. If none of these four names is enabled, the engine's whole list is
     * returned unchanged.
     */
    private String[] getApprovedProtocols(SSLEngine engine)
    {
        String[] enabledProtocols = engine.getEnabledProtocols();
        List<String> listEnabledProtocols = Arrays.asList(enabledProtocols);

        // Find the best protocol available.
        if (listEnabledProtocols.contains("TLSv1.3"))
        {
            return new String[] { "TLSv1.3" };
        }

        if (listEnabledProtocols.contains("TLSv1.2"))
        {
            return new String[] { "TLSv1.2" };
        }

        if (listEnabledProtocols.contains("TLSv1.1"))
        {
            return new String[] { "TLSv1.1" };
        }

        if (listEnabledProtocols.contains("TLSv1"))
        {
            return new String[] { "TLSv1" };
        }

        return enabledProtocols;
    }

    /**
     * Resolves a script-given name through Utils.getFileFromPaths using the app's user agent and
     * files path. It rejects a missing path or a directory with IllegalArgumentException, and is
     * used for both CA files and the server key store.
     */
    private File getCertificateFile(String certificate)
    {
        AppContext app = getApp();

        File fullCertificateFilePath = Utils.getFileFromPaths(
            app.getUserAgent(), app.getAppFilesPath(), certificate, false, 5);

        if (!fullCertificateFilePath.exists())
        {
            throw new IllegalArgumentException("WebSocket(): Error, certificate file " +
                fullCertificateFilePath.getAbsolutePath() + " does not exist");
        }

        if (!fullCertificateFilePath.isFile())
        {
            throw new IllegalArgumentException("WebSocket(): Error, " +
                fullCertificateFilePath.getAbsolutePath() + " is not a certificate file");
        }

        return fullCertificateFilePath;
    }

    /**
     * generateCertificate reads a single certificate from the stream. Checked errors are rethrown
     * through ExceptionWrapper, and the finally block closes both streams on success and on
     * failure.
     */
    private static X509Certificate getCertificateFromFile(File certificate)
    {
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try
        {
            fis = new FileInputStream(certificate);
            bis = new BufferedInputStream(fis);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            return (X509Certificate) cf.generateCertificate(bis);
        }
        catch (FileNotFoundException | CertificateException e)
        {
            throw ExceptionWrapper.wrap(e);
        }
        finally
        {
            Utils.closeStreams(bis, fis);
        }
    }

    /**
     * Turns a Throwable into the script error object; for example IOException("reset") becomes
     * {name: "Error", type: "IOException", message: "reset"}. A null message becomes "", and a
     * null throwable returns null, so a clean close reaches onclose with a null argument.
     */
    private NativeObject getErrorObject(Throwable ex)
    {
        if (ex == null)
        {
            return null;
        }

        String errorType = ex.getClass().getSimpleName();
        String errorMessage = ex.getMessage();

        if (errorMessage == null)
        {
            errorMessage = "";
        }

        NativeObject obj = new NativeObject();
        ScriptableObject.putProperty(obj, "name", "Error");
        ScriptableObject.putProperty(obj, "type", errorType);
        ScriptableObject.putProperty(obj, "message", errorMessage);

        return obj;
    }

    /**
     * Tries sources in order: the Wi-Fi station address, then for an active hotspot an interface
     * scan, the DHCP server address and a fixed gateway, then any non-loopback IPv4 interface, and
     * finally "". The listen methods publish the result as the ipAddress property.
     */
    private String getIpAddress()
    {
        WifiManager wifiManager = (WifiManager) Utils.getSystemServiceOf(context, Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo == null)
        {
            // No connection information available.
            return "";
        }

        // Zero means the Wi-Fi station has no address, which is also the case while the device
        // itself acts as a hotspot.
        int ipInt = wifiInfo.getIpAddress();

        if (ipInt != 0)
        {
            // In case of being in a normal situation use the simplest solution.
            return intToStringAddress(ipInt);
        }

        if (isWifiApEnabled(wifiManager))
        {
            // In case of being a Wifi hotspot some special code is required.
            String hotspotIpAddr = getWifiHotspotIpAddress();

            if (!TextUtils.isEmpty(hotspotIpAddr))
            {
                return hotspotIpAddr;
            }

            String hotspotIpAddrAlternative = getWifiHotspotIpAddressAlternative(wifiManager);

            if (!TextUtils.isEmpty(hotspotIpAddrAlternative))
            {
                return hotspotIpAddrAlternative;
            }
            else
            {
                // Fall back to the usual hotspot gateway address.
                return "192.168.43.1";
            }
        }

        // Covers cases such as mobile data or wired links where Wi-Fi reports no address.
        String ipAddrFromInterfaces = getIpAddressFromNetworkInterfaces();
        if (!TextUtils.isEmpty(ipAddrFromInterfaces))
        {
            return ipAddrFromInterfaces;
        }

        return "";
    }

    /**
     * Returns the first non-loopback IPv4 address in enumeration order, whichever interface it
     * belongs to; a SocketException while listing interfaces gives "".
     */
    private String getIpAddressFromNetworkInterfaces()
    {
        Enumeration<NetworkInterface> ns;

        try
        {
            ns = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException e)
        {
            e.printStackTrace();
            return "";
        }

        while (ns.hasMoreElements())
        {
            NetworkInterface n = ns.nextElement();
            Enumeration<InetAddress> addresses = n.getInetAddresses();

            while (addresses.hasMoreElements())
            {
                InetAddress address = addresses.nextElement();

                if (address instanceof Inet4Address && !address.isLoopbackAddress())
                {
                    String hostAddress = address.getHostAddress();

                    if (!TextUtils.isEmpty(hostAddress))
                    {
                        return hostAddress;
                    }
                }
            }
        }

        return "";
    }

    /**
     * Creates a new SSL context, preferring TLSv1.3.
     * @return A new, not yet initialized SSLContext instance
     */
    private static SSLContext getNewSslContext()
    {
        SSLContext result;
        try
        {
            // The context is returned uninitialized; setSecureCertificate calls init on it with
            // the trust managers.
            result = SSLContext.getInstance("TLSv1.3");
        }
        catch (NoSuchAlgorithmException e1)
        {
            // TLSv1.3 not found, try using just TLS.
            Utils.logMessage(TAG, "TLSv1.3 provider not found. Retrying with TLS.");

            try
            {
                result = SSLContext.getInstance("TLS");
            }
            catch (NoSuchAlgorithmException e2)
            {
                throw ExceptionWrapper.wrap(e2);
            }
        }

        return result;
    }

    /**
     * The callback getters read the property each time an event fires, so a script can assign or
     * replace onclose, onerror, onmessage or onopen after construction.
     */
    private Object getOnCloseCallback()
    {
        return ScriptableObject.getProperty(this, "onclose");
    }

    private Object getOnErrorCallback()
    {
        return ScriptableObject.getProperty(this, "onerror");
    }

    private Object getOnMessageCallback()
    {
        return ScriptableObject.getProperty(this, "onmessage");
    }

    private Object getOnOpenCallback()
    {
        return ScriptableObject.getProperty(this, "onopen");
    }

    /**
     * Accepts either a URL string or an options object as the first argument. Option keys in camel
     * case (onOpen, onMessage, ...) are stored under the lowercase property names the callback
     * getters read.
     */
    private void getParameters(Object[] params)
    {
        // Get WebSocket address and options.
        Object addressOptionsObj = (params != null && params.length > 0) ? params[0] : null;

        // Every option is copied whether or not the script supplied it; the typed getters below
        // decide what counts as set.
        if (addressOptionsObj instanceof NativeObject)
        {
            // Address and parameters are combined together as one object.
            NativeObject jsAddressOptions = (NativeObject) addressOptionsObj;
            ScriptableObject.putProperty(this, "url", jsAddressOptions.get("url"));
            ScriptableObject.putProperty(this, "protocol", jsAddressOptions.get("protocol"));
            ScriptableObject.putProperty(this, "certificate", jsAddressOptions.get("certificate"));
            ScriptableObject.putProperty(this, "onopen", jsAddressOptions.get("onOpen"));
            ScriptableObject.putProperty(this, "onmessage", jsAddressOptions.get("onMessage"));
            ScriptableObject.putProperty(this, "onclose", jsAddressOptions.get("onClose"));
            ScriptableObject.putProperty(this, "onerror", jsAddressOptions.get("onError"));
            ScriptableObject.putProperty(this, "verifyWithSystemTrustManagers", jsAddressOptions.get("verifyWithSystemTrustManagers"));

            ScriptableObject.putProperty(this, "port", jsAddressOptions.get("port"));
            ScriptableObject.putProperty(this, "path", jsAddressOptions.get("path"));

            ScriptableObject.putProperty(this, "listenInsecure", jsAddressOptions.get("listenInsecure"));
            ScriptableObject.putProperty(this, "listenSecure", jsAddressOptions.get("listenSecure"));

            ScriptableObject.putProperty(this, "keyStore", jsAddressOptions.get("keyStore"));
        }
        else if (addressOptionsObj instanceof CharSequence)
        {
            // Only the URL is given as the first parameter, without options.
            String url = addressOptionsObj.toString();

            if (TextUtils.isEmpty(url))
            {
                throw new IllegalArgumentException("WebSocket URL argument cannot be empty");
            }

            ScriptableObject.putProperty(this, "url", url);
        }
        else if (addressOptionsObj == null)
        {
            throw new IllegalArgumentException("WebSocket options argument cannot be null");
        }
        else
        {
            throw new IllegalArgumentException("Unknown options argument of type " + addressOptionsObj.getClass().getSimpleName());
        }

        // A URL is required only in client mode; listen mode works from port and path instead.
        boolean listenMode = isListenInsecure() || isListenSecure();
        String url = getUrl();

        if (!listenMode && TextUtils.isEmpty(url))
        {
            throw new IllegalArgumentException("WebSocket(): URL argument cannot be empty is client mode");
        }

        // Build a list of all extra certificates to use.
        List<X509Certificate> allExtraCasList = new ArrayList<>();

        // Certificates passed as option (string or array of strings).
        Object certificateFilePaths = ScriptableObject.getProperty(this, "certificate");
        // A string names one CA file and an array names several, loaded in array order; any other
        // value adds nothing and leaves an empty array.
        if (certificateFilePaths instanceof CharSequence)
        {
            // Add certificate just once.
            allExtraCasList.add(getCertificateFromFile(getCertificateFile(certificateFilePaths.toString())));
        }
        else if (certificateFilePaths instanceof NativeArray)
        {
            // Add certificates in the same order as instructed.
            for (String filePath : ScriptConverters.toList((NativeArray) certificateFilePaths, String.class))
            {
                allExtraCasList.add(getCertificateFromFile(getCertificateFile(filePath)));
            }
        }

        // After this line allExtraCas is non-null, and empty when no certificate option was given.
        allExtraCas = allExtraCasList.toArray(new X509Certificate[0]);
    }

    /**
     * Route key passed to addConnectHandler; it is "" when the option is missing or not a string.
     */
    private String getPath()
    {
        Object pathObj = ScriptableObject.getProperty(this, "path");

        return (pathObj instanceof CharSequence) ? pathObj.toString() : "";
    }

    /**
     * Returns 0 when the option is missing or not a number and rejects zero or negative numbers;
     * intValue truncates fractions, so 8080.9 becomes 8080.
     */
    private int getPort()
    {
        Object portObj = ScriptableObject.getProperty(this, "port");
        int result = 0;

        if (portObj instanceof Number)
        {
            int port = ((Number) portObj).intValue();

            if (port <= 0)
            {
                throw new IllegalArgumentException("WebSocket(): Invalid port number " + port);
            }

            result = port;
        }

        return result;
    }

    /**
     * Null when unset; passed as is to HttpClient.connectWebSocket in client mode.
     */
    private String getProtocol()
    {
        Object protocolObj = ScriptableObject.getProperty(this, "protocol");

        return (protocolObj instanceof CharSequence) ? protocolObj.toString() : null;
    }

    /**
     * Tries each protocol name in the given order and returns the first context the platform
     * provides. An empty list or an empty name fails at once, and if every name is unknown the
     * last NoSuchAlgorithmException is rethrown wrapped.
     */
    private SSLContext getServerSslContext(String... protocols)
    {
        if (protocols == null || protocols.length == 0)
        {
            throw ExceptionWrapper.wrap(new NoSuchAlgorithmException("Empty TLS versions argument"));
        }

        NoSuchAlgorithmException e = null;

        for (String protocol : protocols)
        {
            if (TextUtils.isEmpty(protocol))
            {
                throw ExceptionWrapper.wrap(new NoSuchAlgorithmException("Empty TLS version argument"));
            }

            try
            {
                SSLContext instance = SSLContext.getInstance(protocol);

                if (instance != null)
                {
                    return instance;
                }
            }
            catch (NoSuchAlgorithmException ex)
            {
                e = ex;
            }
        }

        if (e != null)
        {
            throw ExceptionWrapper.wrap(e);
        }

        throw new IllegalArgumentException("Dead code");
    }

    private String getUrl()
    {
        Object urlObj = ScriptableObject.getProperty(this, "url");

        return (urlObj instanceof CharSequence) ? urlObj.toString().trim() : "";
    }

    /**
     * Skips loopback, virtual, down and point-to-point interfaces and those without a hardware
     * address, then returns the first 4-byte (IPv4) address found; enumeration errors give "" or
     * skip that interface.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private String getWifiHotspotIpAddress()
    {
        Enumeration<NetworkInterface> ifAll;
        try
        {
            ifAll = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException ignore)
        {
            return "";
        }

        while (ifAll.hasMoreElements())
        {
            NetworkInterface iface = ifAll.nextElement();

            try
            {
                if (iface.isLoopback() ||
                    iface.isVirtual() ||
                    !iface.isUp() ||
                    iface.isPointToPoint() ||
                    iface.getHardwareAddress() == null)
                {
                    continue;
                }
            }
            catch (SocketException ignore)
            {
                continue;
            }

            Enumeration<InetAddress> inetAddresses = iface.getInetAddresses();

            while (inetAddresses.hasMoreElements())
            {
                InetAddress inetAddress = inetAddresses.nextElement();

                if (inetAddress.getAddress().length != 4)
                {
                    continue;
                }

                String hostAddress = inetAddress.getHostAddress();

                if (!TextUtils.isEmpty(hostAddress))
                {
                    return hostAddress;
                }
            }
        }

        return "";
    }

    /**
     * The DHCP server address uses the same int layout as the Wi-Fi address, so it goes through
     * the same conversion; zero gives "".
     */
    private String getWifiHotspotIpAddressAlternative(WifiManager wifiManager)
    {
        int serverAddress = wifiManager.getDhcpInfo().serverAddress;

        if (serverAddress == 0)
        {
            // No DHCP server address available.
            return "";
        }

        return intToStringAddress(serverAddress);
    }

    private String intToStringAddress(int serverAddress)
    {
        byte[] bytes = new byte[]{(byte) (serverAddress >>> 24), (byte) (serverAddress >>> 16), (byte) (serverAddress >>> 8), (byte) serverAddress};

        reverse(bytes);

        String hostAddress;
        try
        {
            hostAddress = InetAddress.getByAddress(bytes).getHostAddress();

            if (!TextUtils.isEmpty(hostAddress))
            {
                return hostAddress;
            }

            return "";
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A null callback is skipped, and a null argument array becomes a single null argument. Any
     * exception from the script function is printed and swallowed, so it does not propagate into
     * the caller that reported the event.
     */
    private static void invokeCallback(Object callback, Object... params)
    {
        if (callback == null)
        {
            // Callback is invalid, do not run it.
            return;
        }

        try
        {
            if (params == null)
            {
                XOneJavascript.callObject(callback, new Object[] { null });
            }
            else
            {
                XOneJavascript.callObject(callback, params);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only a Boolean true enables this mode; strings such as "true" or numbers count as false.
     */
    private boolean isListenInsecure()
    {
        Object isListenInsecureObj = ScriptableObject.getProperty(this, "listenInsecure");

        return (isListenInsecureObj instanceof Boolean) ? (Boolean) isListenInsecureObj : false;
    }

    /**
     * Same rule as isListenInsecure; when both flags are true, the constructor's order makes the
     * insecure listener win.
     */
    private boolean isListenSecure()
    {
        Object isListenSecureObj = ScriptableObject.getProperty(this, "listenSecure");

        return (isListenSecureObj instanceof Boolean) ? (Boolean) isListenSecureObj : false;
    }

    /**
     * The method is invoked by name through ReflectionUtils; any result that is not a Boolean true
     * is treated as false.
     */
    private boolean isWifiApEnabled(WifiManager wifiManager)
    {
        Object ret = ReflectionUtils.invokeMethod(wifiManager, "isWifiApEnabled");

        return ret instanceof Boolean ? (Boolean) ret :
            boolean.class.isInstance(ret) && (Boolean) ret;
    }

    /**
     * Handlers are registered before listen so a connection arriving right after listening already
     * finds them. Only connect and not-HTTP handlers are set here; handshake and data error
     * handlers are added only in the secure variant.
     */
    private void listenInsecure() {
        int port = getPort();
        String path = getPath();

        if (wsServer == null) {
            wsServer = new WebSocketServer();
        }

        // Add support for wrapper lambda.
        XOneWebSocket webSocket = this;
        wsServer.addConnectHandler(path, (socket, request) -> webSocket.onWebSocketConnected(socket, request));

        // Declare the error handler when a request is received but it is not HTTP.
        wsServer.setNotHttpHandler(request -> webSocket.onWebSocketNotHttpError(request));

        // Start listening to the port and look for connections.
        wsServer.listen(port);
        // ipAddress is published only after listen returns, so scripts read it once the server is
        // up.
        ScriptableObject.putProperty(this, "ipAddress", getIpAddress());
    }

    /**
     * Loads a BKS key store named by keyStore.file with keyStore.password, checks that
     * keyStore.keyAlias exists and builds a TLS context from it. It then registers handlers and
     * starts the secure server. All checked security and I/O errors leave through
     * ExceptionWrapper.
     */
    private void listenSecure()
    {
        try
        {
            int port = getPort();
            String path = getPath();

            NativeObject keyStoreObj = (NativeObject) ScriptableObject.getProperty(this, "keyStore");

            String fileName = ScriptObjectUtils.getString(keyStoreObj, "file", null);
            String keyStorePassword = ScriptObjectUtils.getString(keyStoreObj, "password", null);
            String certificateAlias = ScriptObjectUtils.getString(keyStoreObj, "keyAlias", null);

            if (TextUtils.isEmpty(fileName))
            {
                throw new IllegalArgumentException("Empty key store file path");
            }

            // The key store path is resolved and validated the same way as CA files.
            File keyStoreFile = getCertificateFile(fileName);

            // Server TLS context, newest available protocol first.
            SSLContext sslContext = getServerSslContext("TLSv1.3", "TLSv1.2", "TLSv1.1", "TLS");

            // The server key store is expected in BKS format.
            KeyStore serverKeyStore = KeyStore.getInstance("BKS");
            // The same password unlocks the store here and its keys in kmf.init below.
            char[] keyStorePasswordChars = keyStorePassword.toCharArray();
            FileInputStream serverKeyStoreStream = new FileInputStream(keyStoreFile);

            try
            {
                serverKeyStore.load(serverKeyStoreStream, keyStorePasswordChars);
            }
            finally
            {
                // The stream is closed whether or not load succeeds, including on a wrong
                // password.
                Utils.closeQuietly(serverKeyStoreStream);
            }

            // The alias is only checked for presence; a missing alias fails with a
            // NullPointerException carrying a message, before any server is created.
            Certificate cert = serverKeyStore.containsAlias(certificateAlias) ? serverKeyStore.getCertificate(certificateAlias) : null;

            if (cert == null)
            {
                throw new NullPointerException("Error, cannot find SSL certificate for websocket server");
            }

            // X.509 key manager and the default trust manager algorithm.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            kmf.init(serverKeyStore, keyStorePasswordChars);
            // Trust managers come from the same key store as the server key.
            tmf.init(serverKeyStore);
            // A null SecureRandom lets the context use the platform default.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            if (wsServer == null)
            {
                wsServer = new WebSocketServer();
            }

            // Allows callbacks on lambdas.
            XOneWebSocket webSocket = this;
            wsServer.setHandshakeErrorHandler((e, request) -> webSocket.onHandshakeError(e, request));
            wsServer.setDataErrorHandler(e -> webSocket.onDataErrorCallback(e));
            wsServer.addConnectHandler(path, (socket, request) -> webSocket.onWebSocketConnected(socket, request));
            wsServer.setNotHttpHandler(request -> webSocket.onWebSocketNotHttpError(request));

            // This engine is only inspected to read the context's enabled suites and protocols; it
            // is not used for traffic.
            SSLEngine sslEngine = sslContext.createSSLEngine();
            String[] approvedCipherSuites = getApprovedCipherSuites(sslEngine);
            String[] approvedProtocols = getApprovedProtocols(sslEngine);
            wsServer.startSecure(port, sslContext, approvedCipherSuites, approvedProtocols);
            ScriptableObject.putProperty(this, "ipAddress", getIpAddress());
        }
        catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException | UnrecoverableKeyException |
               CertificateException | IOException e)
        {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Data errors and handshake errors both reach onerror as an error object; the request is not
     * passed to the script.
     */
    private void onDataErrorCallback(Exception ex)
    {
        invokeCallback(getOnErrorCallback(), getErrorObject(ex));
    }

    private void onHandshakeError(Exception ex, HandshakeRequest request)
    {
        invokeCallback(getOnErrorCallback(), getErrorObject(ex));
    }

    /**
     * Receives null on a normal close, which getErrorObject turns into a null argument for
     * onclose.
     */
    private void onWebSocketClosed(Exception ex)
    {
        invokeCallback(getOnCloseCallback(), getErrorObject(ex));
    }

    /**
     * Called once the client handshake finishes. On failure only onerror fires and wsClient is
     * left unchanged; on success the client is stored and its handlers are attached before onopen,
     * so messages the script sends from onopen can already be answered.
     */
    private void onWebSocketCompleted(Exception e, WebSocketClient client)
    {
        if (e != null)
        {
            e.printStackTrace();
            invokeCallback(getOnErrorCallback(), getErrorObject(e));
        }
        else
        {
            wsClient = client;

            // Add support for wrapper lambda.
            XOneWebSocket webSocket = this;
            wsClient.setStringHandler(s -> webSocket.onWebSocketStringAvailable(s));
            wsClient.setDataHandler((header, data) -> webSocket.onWebSocketDataAvailable(header, data));
            wsClient.setClosedHandler(ex -> webSocket.onWebSocketClosed(ex));

            invokeCallback(getOnOpenCallback());
        }
    }

    /**
     * Runs for every accepted server connection and replaces wsClient. The previous client's
     * handlers still point here, so its messages and close still reach the same callbacks.
     */
    private void onWebSocketConnected(final WebSocketClient webSocket, final HandshakeInfo handshake)
    {
        wsClient = webSocket;

        // Add support for wrapper lambda.
        XOneWebSocket app = this;
        wsClient.setStringHandler(s -> app.onWebSocketStringAvailable(s));
        wsClient.setDataHandler((header, data) -> app.onWebSocketDataAvailable(header, data));
        wsClient.setClosedHandler(e -> app.onWebSocketClosed(e));

        // Finally tell the script, as the WebSocket has been connected.
        invokeCallback(getOnOpenCallback());
    }

    /**
     * Binary frames are dropped; only text frames reach onmessage.
     */
    private void onWebSocketDataAvailable(FrameHeader header, FrameData data) {
        // Binary data is ignored, only strings are passed to the script.
    }

    /**
     * Unlike other errors, onerror receives a plain string here rather than an error object.
     */
    private void onWebSocketNotHttpError(HandshakeRequest request) {
        invokeCallback(getOnErrorCallback(), "Request to WS server made, but it is not HTTP");
    }

    private void onWebSocketStringAvailable(String value)
    {
        invokeCallback(getOnMessageCallback(), value);
    }

    /**
     * Reverses in place by swapping from both ends, so {1, 2, 3, 4} becomes {4, 3, 2, 1}; null is
     * ignored.
     */
    private void reverse(byte[] array)
    {
        if (array == null) return;

        int i = 0, j = array.length - 1;
        byte tmp;

        while (j > i)
        {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Only for wss or https URLs with extra CAs: it builds a CachingTrustManager over those CAs
     * and stores the context and trust managers on the shared HttpClient's login helper. The
     * constructor calls it before connectWebSocket so the client connection is made after they are
     * stored.
     */
    private void setSecureCertificate()
    {
        String scheme = Uri.parse(getUrl()).getScheme();

        // Unknown scheme or not TLS.
        if (TextUtils.isEmpty(scheme) || scheme.compareTo("wss") != 0 && scheme.compareTo("https") != 0)
        {
            return;
        }

        // Nothing to do if no extra certs.
        if (allExtraCas == null || allExtraCas.length == 0)
        {
            return;
        }

        SSLContext sslContext = getNewSslContext();
        // Only a Boolean true turns on system verification; a missing or non-Boolean option counts
        // as false.
        boolean verifyWithSystem = Boolean.TRUE.equals(ScriptableObject.getProperty(this, "verifyWithSystemTrustManagers"));
        CachingTrustManager[] tm = new CachingTrustManager[] { new CachingTrustManager(context, !verifyWithSystem, false, allExtraCas) };

        try
        {
            sslContext.init(null, tm, null);
        }
        catch (KeyManagementException e)
        {
            throw ExceptionWrapper.wrap(e);
        }

        // Set manager and context on WebSocket.
        LoginHelper loginHelper = HttpClient.getInstance().getLoginHelper();
        loginHelper.setSslContext(sslContext);
        loginHelper.setTrustManagers(tm);
    }

    /**
     * Scripts reach this object through Rhino only, so type info, VBScript invocation and the
     * property manager are not provided.
     */
    @Override
    public NamedNode GetTypeInfo(String memberName)
    {
        return null;
    }

    @Override
    public Object Invoke(String memberName, int invokeType, Object[] args)
    {
        throw new UnsupportedOperationException("WebSocket object is not available on VBScript");
    }

    /**
     * Each script call builds a new configured instance from args with the same application
     * context; thisObj and scope are not used.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                       Scriptable thisObj, Object[] args)
    {
        return new XOneWebSocket(context, args);
    }

    /**
     * Close WebSocket connection.
     */
    @ScriptAllowed
    public void close()
    {
        if (wsClient != null)
        {
            wsClient.cancel();
            wsClient.close();
        }

        if (wsServer != null) {
            wsServer.close(false);
        }
    }

    @Override
    public String getName()
    {
        return TAG;
    }

    @Override
    public ExecutionContext getScope()
    {
        return null;
    }

    /**
     * Send WebSocket data contents
     *
     * @param params Parameters from the script
     */
    @ScriptAllowed
    public void send(Object... params)
    {
        String valueToSend = StringUtils.toStringValue(params[0]);

        if (wsClient != null)
        {
            wsClient.send(valueToSend);
        }
    }

    /**
     * The order matters: options and CA files are read first, so errors stop construction before
     * any network work. Script functions are registered next, the TLS context is installed, and
     * only then does the instance listen or connect.
     */
    public XOneWebSocket(Context context, Object[] params)
    {
        this.context = context.getApplicationContext();
        getParameters(params);
        XOneJavascript.addFunctions(this);
        setSecureCertificate();

        if (isListenInsecure())
        {
            listenInsecure();
        }
        else if (isListenSecure())
        {
            listenSecure();
        }
        else
        {
            // Client mode, connect to the given URL.
            String url = getUrl();
            String protocol = getProtocol();
            XOneWebSocket webSocket = this;
            // The connection is asynchronous; the constructor returns at once and the outcome
            // arrives later through onWebSocketCompleted.
            HttpClient.getInstance().connectWebSocket(url, protocol, (e, client) -> webSocket.onWebSocketCompleted(e, client));
        }
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args)
    {
        return null;
    }

    @Override
    public String getDefaultMethod()
    {
        return null;
    }
}
