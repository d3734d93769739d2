/*
 * Routes each accepted connection by request path. accept reads the head on the accept thread,
 * closes requests that are not HTTP, and answers unmatched ones with 404. Otherwise it writes the
 * 101 answer and hands a WebSocketClient to the path's handler before calling readInBackground.
 * Handlers sit under normalized paths in a concurrent map, and the optional callbacks are
 * volatile, so they can be set from other threads while the server runs.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import websocket.HandshakeInfo;
import websocket.HandshakeRequest;
import websocket.WebSocketClient;

/**
 * A WebSocket server (RFC 6455): it accepts connections on a port, answers the opening
 * handshake of requests for a registered path and hands each connection to that path's handler.
 * A request that is no HTTP goes to the not-HTTP handler, a failed handshake to the handshake
 * error handler, and a failure of the listening socket to the data error handler.
 */
public class WebSocketServer extends SocketServer {
    public interface ConnectHandler {
        void onConnected(WebSocketClient socket, HandshakeInfo request);
    }

    public interface NotHttpHandler {
        void onNotHttp(HandshakeRequest request);
    }

    public interface HandshakeErrorHandler {
        void onHandshakeError(Exception e, HandshakeRequest request);
    }

    public interface DataErrorHandler {
        void onDataError(Exception e);
    }

    private final Map<String, ConnectHandler> connectHandlers = new ConcurrentHashMap<String, ConnectHandler>();
    private volatile NotHttpHandler notHttpHandler;
    private volatile HandshakeErrorHandler handshakeErrorHandler;
    private volatile DataErrorHandler dataErrorHandler;

    public void addConnectHandler(String path, ConnectHandler handler) {
        // Registration and lookup normalize alike, so "chat" and "/chat" share a key; a second
        // handler for a path replaces the first.
        connectHandlers.put(normalize(path), handler);
    }

    public void setNotHttpHandler(NotHttpHandler handler) {
        this.notHttpHandler = handler;
    }

    public void setHandshakeErrorHandler(HandshakeErrorHandler handler) {
        this.handshakeErrorHandler = handler;
    }

    public void setDataErrorHandler(DataErrorHandler handler) {
        this.dataErrorHandler = handler;
    }

    public void startSecure(int port, SSLContext sslContext, String[] cipherSuites, String[] protocols) {
        listenSecure(port, sslContext, cipherSuites, protocols);
    }

    /**
     * The base class calls this only while this server still owns the listening socket, so closing
     * the server reports no error.
     */
    @Override
    protected void onAcceptError(IOException e) {
        if (dataErrorHandler != null) {
            dataErrorHandler.onDataError(e);
        }
    }

    @Override
    protected void accept(Socket socket) {
        // Declared outside the try so the handshake error handler still gets the parsed request
        // when a later step fails; it is null if reading the head fails.
        HandshakeRequest request = null;
        try {
            final Map<String, String> headers = new HashMap<String, String>();
            final String requestLine = readHead(socket.getInputStream(), headers);
            request = new HandshakeRequest(requestLine, headers);
            final String[] parts = requestLine.split(" ");
            // "GET /chat HTTP/1.1" splits into three parts; fewer parts, or a third not starting
            // with "HTTP/", closes the socket with no answer.
            if (parts.length < 3 || !parts[2].startsWith("HTTP/")) {
                socket.close();
                if (notHttpHandler != null) {
                    notHttpHandler.onNotHttp(request);
                }
                return;
            }
            // The query is dropped before lookup, e.g. "/chat?id=5" becomes "/chat".
            final String path = normalize(parts[1].split("\\?")[0]);
            final ConnectHandler handler = connectHandlers.get(path);
            final String key = headers.get("sec-websocket-key");
            final OutputStream output = socket.getOutputStream();
            // An unknown path, a missing key or an Upgrade header other than websocket gets an
            // empty 404 instead of a handshake.
            if (handler == null || key == null || !"websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                output.flush();
                socket.close();
                return;
            }
            answerUpgrade(output, key, headers.get("sec-websocket-protocol"));
            final WebSocketClient client = new WebSocketClient(socket);
            // This runs on the accept thread before readInBackground is called, so a slow handler
            // delays accepting the next connection.
            handler.onConnected(client, new HandshakeInfo(requestLine, headers, path));
            client.readInBackground();
        } catch (Exception e) {
            // Any failure here, including one thrown by the connect handler, closes the socket.
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
            if (handshakeErrorHandler != null) {
                handshakeErrorHandler.onHandshakeError(e, request);
            }
        }
    }

    private static String normalize(String path) {
        // null or "" becomes "/", "ws" becomes "/ws", and "/ws" is kept.
        return path == null || path.isEmpty() ? "/" : path.startsWith("/") ? path : "/" + path;
    }
}
