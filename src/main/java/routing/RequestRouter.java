/*
 * Each accepted socket gets its own daemon thread. That thread finishes the TLS handshake when the
 * socket is SSL, reads the request head, and then either upgrades the connection to a WebSocket or
 * answers it as one HTTP exchange. Handlers are found by exact path in two concurrent maps, so
 * routes may be added while the server runs. An upgraded socket is left open and passed to
 * WebSocketClient.readInBackground, while a plain request is answered and closed on the worker
 * thread. The optional handler fields are volatile, so worker threads see handlers that another
 * thread sets.
 */
package routing;

import httpserver.IncomingRequest;
import httpserver.OutgoingResponse;
import httpserver.RemoteConnection;
import httpserver.WebSocketConnection;

import server.SocketServer;

import socket.SecureSocket;

import websocket.WebSocketClient;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

/**
 * The hotswap server: an HTTP server on a port, plain or TLS, that hands each request to the
 * handler of its path, and upgrades requests for a WebSocket path (RFC 6455) to a
 * WebSocketConnection for that path's handler. A failed TLS handshake goes to the handshake error
 * handler, another TLS failure to the SSL error handler, and a WebSocket that the client closes
 * to the remote close handler.
 */
public final class RequestRouter extends SocketServer {
    public interface RouteHandler {
        void onRequest(IncomingRequest request, OutgoingResponse response);
    }

    public interface WebSocketHandler {
        void onConnected(WebSocketConnection connection, IncomingRequest request);
    }

    public interface CloseHandler {
        void onClosed(RemoteConnection connection);
    }

    /**
     * Unlike the handshake handler, this one gets the connection, although that connection is
     * already closed when the call is made.
     */
    public interface SslErrorHandler {
        void onSslError(Exception error, RemoteConnection connection);
    }

    public interface HandshakeErrorHandler {
        void onHandshakeError(Exception error);
    }

    /**
     * A second add for the same path replaces the earlier handler.
     */
    private final Map<String, RouteHandler> routes = new ConcurrentHashMap<String, RouteHandler>();
    private final Map<String, WebSocketHandler> webSocketRoutes = new ConcurrentHashMap<String, WebSocketHandler>();
    /**
     * Each may stay null; callers check before calling, so a missing handler just drops that
     * event.
     */
    private volatile CloseHandler remoteCloseHandler;
    private volatile SslErrorHandler sslErrorHandler;
    private volatile HandshakeErrorHandler handshakeErrorHandler;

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

    /** Stops accepting connections; those already open stay as they are. */
    public void stop(boolean wait) {
        close(wait);
    }

    @Override
    protected void accept(Socket client) {
        // Daemon, so open connections do not keep the process alive.
        final Thread worker = new Thread(() -> serve(client), "RequestRouterConnection");
        worker.setDaemon(true);
        worker.start();
    }

    private void serve(Socket socket) {
        // This connection is closed on every exit except a successful upgrade.
        final RemoteConnection connection = socket instanceof SSLSocket ? new SecureSocket(socket) : new RemoteConnection(socket);
        try {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).startHandshake();
            }
            final Map<String, String> headers = new HashMap<String, String>();
            final String[] requestLine = readHead(socket.getInputStream(), headers).split(" ");
            // Fewer than three parts (method, target, version), as with an empty line, is not a
            // request line, so the socket is closed without any response.
            if (requestLine.length < 3) {
                connection.close();
                return;
            }
            final IncomingRequest request = new IncomingRequest(requestLine[0], requestLine[1], headers, connection);
            final String path = request.getPath();
            final WebSocketHandler webSocketHandler = path == null ? null : webSocketRoutes.get(path);
            final String key = headers.get("sec-websocket-key");
            // All three conditions are needed; otherwise the request falls through to plain HTTP
            // routing, even on a WebSocket path. Header lookups here use lower-case names.
            if (webSocketHandler != null && key != null && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                answerUpgrade(socket.getOutputStream(), key, null);
                final WebSocketClient client = new WebSocketClient(socket);
                final WebSocketConnection webSocket = new WebSocketConnection(socket, client);
                // The closed handler is set and the route handler is told before reading starts,
                // so it can attach its error handler before any frame or close arrives.
                client.setClosedHandler(error -> onWebSocketClosed(webSocket, error));
                webSocketHandler.onConnected(webSocket, request);
                client.readInBackground();
                return;
            }
            final OutgoingResponse response = new OutgoingResponse(socket.getOutputStream());
            final RouteHandler handler = path == null ? null : routes.get(path);
            // A path with no route still reaches response.end() and the close, so the socket is
            // never left open after a plain request.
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
        // An error goes to the connection's own error handler, which is read once into a local; a
        // clean close goes to the router-wide remote close handler.
        if (error != null) {
            final WebSocketConnection.ErrorHandler handler = webSocket.errorHandler;
            if (handler != null) {
                handler.onError(error);
            }
        } else if (remoteCloseHandler != null) {
            remoteCloseHandler.onClosed(webSocket);
        }
    }
}
