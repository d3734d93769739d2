/*
 * Starts a local JSON service and an HTTPS front on the loopback address that forwards each
 * request to it. The front serves a freshly generated key pair whose certificate goes into the
 * app's certificates folder, next to the certificate of a second, unrelated pair. Two connection
 * nodes point at the same front, one pinned to the served certificate and one to the other, and
 * only the first is expected to return rows. Setup logs on first so the app path exists, and
 * creates the table before any query.
 */
package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.db.commons.Recordset;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.xml.XmlDocument;
import localservers.JsonServiceServer;
import xone.runtime.core.XoneApplication;

/**
 * A JSON connection with certificate pinning talks over TLS only to a server whose certificate is
 * the app's pinned one, in the folder of the app that the start opened; the service answers behind a TLS front on
 * this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedJsonConnectionTest {
    private JsonServiceServer jsonServer;
    private HttpsServer tlsFront;
    private XoneApplication app;

    @Before
    public void setUp() throws Exception {
        MainEntryTest.logOn();
        app = (XoneApplication) xoneApp.getAppData();
        // The certificates folder is created under the app path, and localcertificatepath names
        // files inside it.
        File certificates = new File(xoneApp.getAppPath(), "certificates");
        certificates.mkdirs();
        // The PKCS12 files stay in the cache directory, so only the exported PEM certificates sit
        // in the app's folder.
        File work = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tls");
        work.mkdirs();
        // Only the server pair serves TLS; the other pair only supplies a certificate that does
        // not match the served one.
        File serverKeys = newKeyPair(work, "server", new File(certificates, "server.crt"));
        newKeyPair(work, "other", new File(certificates, "other.crt"));

        SSLContext tls = tlsContext(serverKeys);

        jsonServer = JsonServiceServer.start();
        // Port 0 takes a free port, which is read back from getAddress when the connection strings
        // are built; a backlog of 0 uses the system default.
        tlsFront = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tlsFront.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path goes to forward, which relays the request over plain HTTP to the JSON
        // service.
        tlsFront.createContext("/", this::forward);
        tlsFront.start();

        // The app's connection nodes, pinned to the certificates of its folder (app_demo/certificates).
        String source = "provider=jaltemex remote provider;progid=com.pelvera.db.json.JSONConnection;data source=https://127.0.0.1:"
                + tlsFront.getAddress().getPort() + "/;enablecertificatepinning=true;localcertificatepath=";
        // Each connection string ends in localcertificatepath=, so appending server.crt or
        // other.crt picks that node's pinned file. The nodes are parsed from an in-memory XML
        // document.
        XmlDocument nodes = XmlDocument.create();
        nodes.load(RuntimeEnvironment.getApplication(), "app", new ByteArrayInputStream(("<app><connection name=\"pinned\" connstring=\""
                + source + "server.crt\"/><connection name=\"other\" connstring=\"" + source + "other.crt\"/></app>")
                .getBytes(StandardCharsets.UTF_8)), false);
        // Each of the two parsed connection nodes is handed to hasValidConnection and must be
        // accepted.
        for (int i = 0; i < 2; i++) {
            assertTrue(app.hasValidConnection(nodes.getXmlNode().getElementsByName("connection").get(i)));
        }
        // The table is filled through the service directly, giving the pinned query one known row.
        jsonServer.execSql("CREATE TABLE items (ID INTEGER, NAME TEXT)");
        jsonServer.execSql("INSERT INTO items VALUES (1, 'uno')");
    }

    @After
    public void tearDown() {
        // stop(0) closes the front without waiting for open exchanges; the JSON service stops
        // after it.
        tlsFront.stop(0);
        jsonServer.stop();
    }

    @Test
    public void onlyThePinnedCertificateIsTrusted() {
        // The pinned connection reaches the row through the TLS front and the forwarder.
        Recordset rs = app.getConnection2("pinned").CreateRecordset("SELECT NAME FROM items WHERE ID = 1");
        assertTrue(rs.next());
        assertEquals("uno", rs.getString("NAME"));
        // Same URL and server, only the pinned file differs. Any RuntimeException passes; a query
        // that succeeds reaches fail.
        try {
            app.getConnection2("other").CreateRecordset("SELECT NAME FROM items WHERE ID = 1");
            fail("A server with another certificate was trusted");
        } catch (RuntimeException expected) {
            // the handshake is refused
        }
    }

    /** A key pair for 127.0.0.1 in a PKCS12 file, its certificate exported as PEM. */
    public static File newKeyPair(File dir, String name, File certificate) throws Exception {
        File keys = new File(dir, name + ".p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        run(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", "secret", "-keypass", "secret");
        run(keytool, "-exportcert", "-rfc", "-alias", name, "-keystore", keys.getPath(), "-storepass", "secret",
                "-file", certificate.getPath());
        return keys;
    }

    /** A TLS context that serves the key pair of a PKCS12 file from newKeyPair and trusts its certificate. */
    public static SSLContext tlsContext(File keys) throws Exception {
        // The same keystore supplies both the key managers and the trust managers, so the context
        // accepts only the certificate in that store. Its password must match the one newKeyPair
        // used.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    private static void run(String... command) throws Exception {
        // Output is read to the end before waitFor so the process cannot block on a full pipe;
        // stderr is merged into it. A non-zero exit code fails the test.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
    }

    /** Hands the request on to the JSON service and its answer back. */
    private void forward(HttpExchange exchange) throws java.io.IOException {
        // The service URL's trailing slash is dropped because the request URI starts with its own,
        // so a base ending in "/" plus "/x" gives a single slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(jsonServer.getUrl().replaceAll("/$", "")
                + exchange.getRequestURI()).openConnection();
        connection.setRequestMethod(exchange.getRequestMethod());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            connection.setRequestProperty("Content-Type", type);
        }
        // Only a non-empty body switches the connection to output, so requests without a body,
        // such as GET, are relayed without one.
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int code = connection.getResponseCode();
        // For codes of 400 and up, HttpURLConnection throws from getInputStream, so the error
        // stream is read instead. It may be null, which yields an empty answer.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] answer = in == null ? new byte[0] : in.readAllBytes();
        // String.valueOf turns a missing content type into the text "null" instead of throwing.
        exchange.getResponseHeaders().set("Content-Type", String.valueOf(connection.getContentType()));
        // For HttpServer, -1 means no body and 0 means chunked, so an empty answer is sent as -1
        // and any other answer with its exact length.
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
