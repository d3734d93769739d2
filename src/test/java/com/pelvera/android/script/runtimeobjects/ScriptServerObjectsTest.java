/*
 * Starts a local HTTP server before each test that records the body and Authorization header
 * posted to /send and serves a fixed OpenID configuration, then runs scripts through the harness
 * against it and checks what arrived or what the script got back. The WebSocket tests instead take
 * a free port and either run both ends as scripts, run a TLS server from the server package, or
 * answer the handshake by hand on a raw socket. Callbacks report by setting globals declared
 * beforehand, which waitFor polls while idling the main looper.
 */
package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import server.SocketServer;
import server.WebSocketServer;

/** Script objects that talk to servers, here on 127.0.0.1: the push message sender, WebSocket, OAuth2. */
@RunWith(RobolectricTestRunner.class)
public class ScriptServerObjectsTest {
    /**
     * A new harness per test, so each test loads the demo app anew.
     */
    private ScriptHarness h;
    private HttpServer server;
    /**
     * The server's handler thread writes these and the test thread reads them, hence atomic
     * references; they hold the last request's body and Authorization header, or null before any
     * request.
     */
    private final AtomicReference<String> received = new AtomicReference<>();
    private final AtomicReference<String> authorization = new AtomicReference<>();

    @Before
    public void start() throws Exception {
        h = new ScriptHarness();
        // Port 0 lets the system pick a free port; url() and the OAuth2 test read it back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/send", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            // A body containing "malo" anywhere gets an InvalidRegistration error as its one
            // result; any other gets a message id. For example, token 'equipo-1' yields
            // {"results":[{"message_id":"m1"}]}.
            String token = received.get().contains("malo") ? "{\"error\":\"InvalidRegistration\"}" : "{\"message_id\":\"m1\"}";
            byte[] body = ("{\"results\":[" + token + "]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Serves only the issuer and two endpoints; the endpoint URLs have no port and are never
        // called, since the test reads only authorizationEndpoint.
        server.createContext("/.well-known/openid-configuration", exchange -> {
            byte[] body = ("{\"issuer\":\"http://127.0.0.1\",\"authorization_endpoint\":\"http://127.0.0.1/autorizar\","
                    + "\"token_endpoint\":\"http://127.0.0.1/token\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Zero gives exchanges still in progress no grace period.
        server.stop(0);
    }

    @Test
    public void pushMessageSendsTheDataToTheDeviceTokens() throws Exception {
        // The assertions read received right after run returns, so the send has to finish within
        // the script call.
        h.run("pushMessage.sendMessageFirebase({ sendUrl: '" + url() + "', apiKey: 'clave-servidor',"
                + " token: 'equipo-1', data: { texto: 'Pedido listo' } });");
        JSONObject message = new JSONObject(received.get());
        assertEquals("equipo-1", message.getJSONArray("registration_ids").getString(0));
        assertEquals("Pedido listo", message.getJSONObject("data").getString("texto"));
        // The API key goes in the header behind a key= prefix.
        assertEquals("key=clave-servidor", authorization.get());
    }

    @Test
    public void pushMessageFailsWhenTheServerRefusesAToken() {
        try {
            // The server still answers 200, so the failure has to come from the script object
            // reading the results; it must surface as a RuntimeException whose message names the
            // error.
            h.run("pushMessage.sendMessageFirebase({ sendUrl: '" + url() + "', apiKey: 'k', token: 'malo', data: { a: 1 } });");
            // AssertionError is not a RuntimeException, so it escapes the catch below and fails
            // the test.
            throw new AssertionError("no error");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("InvalidRegistration"));
        }
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/send";
    }


    @Test
    public void webSocketClientAndServerExchangeMessages() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port that is free at this moment for the
        // script's server.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Declared first, so the callbacks assign script globals that waitFor can read.
        h.declareGlobal("servidor");
        h.declareGlobal("cliente");
        h.declareGlobal("respuesta");
        // The server sends 'hola' when the client connects. The client echoes it back as
        // 'eco:hola', and the server stores what it receives in respuesta.
        h.run("servidor = new WebSocket({ listenInsecure: true, port: " + port + ", path: '/eco',"
                + " onOpen: function() { servidor.send('hola'); }, onMessage: function(m) { respuesta = m; } });");
        h.run("cliente = new WebSocket({ url: 'ws://127.0.0.1:" + port + "/eco',"
                + " onMessage: function(m) { cliente.send('eco:' + m); } });");
        try {
            assertEquals("eco:hola", h.waitFor("respuesta"));
        } finally {
            // Both sockets are closed even when the assertion fails.
            h.run("cliente.close(); servidor.close();");
        }
    }

    @Test
    public void aSecureWebSocketOpensOnlyOnTheHostThatItsCertificateNames() throws Exception {
        File work = new File(h.app.getCacheDir(), "tls");
        work.mkdirs();
        // The key pair and certificate are written under the cache folder. The same context gives
        // the server its key and, once made the default, gives the client its trust.
        SSLContext tls = app.tls.PinnedJsonConnectionTest.tlsContext(
                app.tls.PinnedJsonConnectionTest.newKeyPair(work, "server", new File(work, "server.crt")));
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        WebSocketServer secure = new WebSocketServer();
        secure.addConnectHandler("/eco", (socket, request) -> { });
        secure.startSecure(port, tls, null, null);
        // The device trusts the certificate, which names 127.0.0.1 alone.
        SSLContext system = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        try {
            for (String host : new String[]{"127.0.0.1", "localhost"}) {
                // Declaring again each round resets abierto to null, so the second host's answer
                // cannot be mistaken for the first.
                h.declareGlobal("abierto");
                h.run("new WebSocket({ url: 'wss://" + host + ":" + port + "/eco', onOpen: function() { abierto = 'si'; },"
                        + " onError: function() { abierto = 'no'; } });");
                assertEquals(host, host.equals("localhost") ? "no" : "si", h.waitFor("abierto"));
            }
        } finally {
            // Restores the earlier default and closes the server even if an assertion failed.
            SSLContext.setDefault(system);
            secure.close(false);
        }
    }

    @Test
    public void aWebSocketFrameLongerThanAByteArrayClosesWithAnError() throws Exception {
        // Long.MIN_VALUE + 2 is negative as a signed long; Integer.MAX_VALUE is positive but
        // beyond what a byte array can hold.
        for (long length : new long[]{Long.MIN_VALUE + 2, Integer.MAX_VALUE}) {
            try (ServerSocket peer = new ServerSocket(0)) {
                h.declareGlobal("cerrado");
                h.run("new WebSocket({ url: 'ws://127.0.0.1:" + peer.getLocalPort() + "/', onClose: function(e) { cerrado = e ? e.type : 'sin error'; } });");
                try (Socket s = peer.accept()) {
                    Map<String, String> headers = new HashMap<>();
                    // The client's key is looked up under its lower-case header name. The accept
                    // key is derived from it, so the client accepts the upgrade.
                    SocketServer.readHead(s.getInputStream(), headers);
                    s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                            + SocketServer.acceptKey(headers.get("sec-websocket-key")) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    // A text frame declaring a length with the top bit set, then one that no byte array holds; two bytes follow.
                    s.getOutputStream().write(ByteBuffer.allocate(12).put((byte) 0x81).put((byte) 127).putLong(length).put((byte) 'h').put((byte) 'i').array());
                }
                // onClose stores the error's type, or 'sin error' if it gets none; only
                // 'IOException' passes, for both lengths.
                assertEquals("IOException", h.waitFor("cerrado"));
            }
        }
    }

    @Test
    public void oauth2ReadsTheProvidersConfigurationAndTheClaimsOfAToken() {
        // Base64url with no padding and no line breaks, the encoding that JWT segments use.
        String claims = android.util.Base64.encodeToString("{\"sub\":\"ana\"}".getBytes(StandardCharsets.UTF_8),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        assertEquals("http://127.0.0.1/autorizar ana", h.run("var oauth = createObject('OAuth2');"
                + "var conf = oauth.fetchConfiguration('http://127.0.0.1:" + server.getAddress().getPort() + "/.well-known/openid-configuration');"
                + "conf.authorizationEndpoint + ' ' + oauth.parseJwt('eyJhbGciOiJub25lIn0." + claims + ".').claims.sub;"));
    }
}
