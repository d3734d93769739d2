package routing;

import android.util.Base64;

import httpserver.IncomingRequest;
import httpserver.OutgoingResponse;
import httpserver.RemoteConnection;
import httpserver.WebSocketConnection;

import socket.SecureSocket;

import websocket.WebSocketClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The hotswap server: an HTTP server on a port, plain or TLS, that hands each request to the
 * handler of its path, and upgrades requests for a WebSocket path (RFC 6455) to a
 * WebSocketConnection for that path's handler. A failed TLS handshake goes to the handshake error
 * handler, another TLS failure to the SSL error handler, and a WebSocket that the client closes
 * to the remote close handler.
 */
public final class RequestRouter {
    public interface RouteHandler {
        void onRequest(IncomingRequest request, OutgoingResponse response);
    }

    public interface WebSocketHandler {
        void onConnected(WebSocketConnection connection, IncomingRequest request);
    }

    public interface CloseHandler {
        void onClosed(RemoteConnection connection);
    }

    public interface SslErrorHandler {
        void onSslError(Exception error, RemoteConnection connection);
    }

    public interface HandshakeErrorHandler {
        void onHandshakeError(Exception error);
    }

    private final Map<String, RouteHandler> routes = new ConcurrentHashMap<String, RouteHandler>();
    private final Map<String, WebSocketHandler> webSocketRoutes = new ConcurrentHashMap<String, WebSocketHandler>();
    private volatile CloseHandler remoteCloseHandler;
    private volatile SslErrorHandler sslErrorHandler;
    private volatile HandshakeErrorHandler handshakeErrorHandler;
    private volatile ServerSocket serverSocket;

    public void addRoute(String path, RouteHandler handler) {
        routes.put(path, handler);
    }

    public void addWebSocketRoute(String path, WebSocketHandler handler) {
        webSocketRoutes.put(path, handler);
    }

    public void setRemoteCloseHandler(CloseHandler handler) {
        this.remoteCloseHandler = handler;
    }

    public void setSslErrorHandler(SslErrorHandler handler) {
        this.sslErrorHandler = handler;
    }

    public void setHandshakeErrorHandler(HandshakeErrorHandler handler) {
        this.handshakeErrorHandler = handler;
    }

    public void listen(int port) {
        try {
            final ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            start(socket);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void listenSecure(int port, SSLContext sslContext, String[] cipherSuites, String[] protocols) {
        try {
            final SSLServerSocket socket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
            socket.setReuseAddress(true);
            socket.setEnabledCipherSuites(cipherSuites);
            socket.setEnabledProtocols(protocols);
            socket.bind(new InetSocketAddress(port));
            start(socket);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Stops accepting connections; those already open stay as they are. */
    public void stop(boolean wait) {
        final ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    private void start(final ServerSocket socket) {
        serverSocket = socket;
        final Thread thread = new Thread(() -> {
            while (serverSocket == socket) {
                try {
                    final Socket client = socket.accept();
                    final Thread worker = new Thread(() -> serve(client), "RequestRouterConnection");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // The server socket was closed by stop().
                }
            }
        }, "RequestRouter");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        final RemoteConnection connection = socket instanceof SSLSocket ? new SecureSocket(socket) : new RemoteConnection(socket);
        try {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).startHandshake();
            }
            final InputStream input = socket.getInputStream();
            final String[] requestLine = readLine(input).split(" ");
            final Map<String, String> headers = new HashMap<String, String>();
            String line;
            while (!(line = readLine(input)).isEmpty()) {
                final int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            if (requestLine.length < 3) {
                connection.close();
                return;
            }
            final IncomingRequest request = new IncomingRequest(requestLine[0], requestLine[1], headers, connection);
            final String path = request.getPath();
            final WebSocketHandler webSocketHandler = path == null ? null : webSocketRoutes.get(path);
            final String key = headers.get("sec-websocket-key");
            if (webSocketHandler != null && key != null && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                final byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                        (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                        + Base64.encodeToString(digest, Base64.NO_WRAP) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().flush();
                final WebSocketClient client = new WebSocketClient(socket);
                final WebSocketConnection webSocket = new WebSocketConnection(socket, client);
                client.setClosedHandler(error -> onWebSocketClosed(webSocket, error));
                webSocketHandler.onConnected(webSocket, request);
                client.readInBackground();
                return;
            }
            final OutgoingResponse response = new OutgoingResponse(socket.getOutputStream());
            final RouteHandler handler = path == null ? null : routes.get(path);
            if (handler != null) {
                handler.onRequest(request, response);
            }
            response.end();
            connection.close();
        } catch (SSLHandshakeException e) {
            connection.close();
            if (handshakeErrorHandler != null) {
                handshakeErrorHandler.onHandshakeError(e);
            }
        } catch (SSLException e) {
            connection.close();
            if (sslErrorHandler != null) {
                sslErrorHandler.onSslError(e, connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            connection.close();
        }
    }

    private void onWebSocketClosed(WebSocketConnection webSocket, Exception error) {
        if (error != null) {
            final WebSocketConnection.ErrorHandler handler = webSocket.errorHandler;
            if (handler != null) {
                handler.onError(error);
            }
        } else if (remoteCloseHandler != null) {
            remoteCloseHandler.onClosed(webSocket);
        }
    }

    private static String readLine(InputStream input) throws IOException {
        final StringBuilder line = new StringBuilder();
        int c;
        while ((c = input.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
