package server;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import javax.net.ssl.SSLServerSocket;

import websocket.HandshakeInfo;
import websocket.HandshakeRequest;
import websocket.WebSocketClient;

/**
 * A WebSocket server (RFC 6455): it accepts connections on a port, answers the opening
 * handshake of requests for a registered path and hands each connection to that path's handler.
 * A request that is no HTTP goes to the not-HTTP handler, a failed handshake to the handshake
 * error handler, and a failure of the listening socket to the data error handler.
 */
public class WebSocketServer {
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
    private volatile ServerSocket serverSocket;

    public void addConnectHandler(String path, ConnectHandler handler) {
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

    public void startSecure(int port, SSLContext sslContext, String[] cipherSuites, String[] protocols) {
        try {
            final SSLServerSocket socket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
            socket.setReuseAddress(true);
            if (cipherSuites != null && cipherSuites.length > 0) {
                socket.setEnabledCipherSuites(cipherSuites);
            }
            if (protocols != null && protocols.length > 0) {
                socket.setEnabledProtocols(protocols);
            }
            socket.bind(new InetSocketAddress(port));
            start(socket);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Stops accepting connections; connections already open stay as they are. */
    public void close(boolean wait) {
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
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (serverSocket == socket) {
                    try {
                        accept(socket.accept());
                    } catch (IOException e) {
                        if (serverSocket == socket && dataErrorHandler != null) {
                            dataErrorHandler.onDataError(e);
                        }
                    }
                }
            }
        }, "WebSocketServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept(Socket socket) {
        HandshakeRequest request = null;
        try {
            final InputStream input = socket.getInputStream();
            final String requestLine = readLine(input);
            final Map<String, String> headers = new HashMap<String, String>();
            String line;
            while (!(line = readLine(input)).isEmpty()) {
                final int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            request = new HandshakeRequest(requestLine, headers);
            final String[] parts = requestLine.split(" ");
            if (parts.length < 3 || !parts[2].startsWith("HTTP/")) {
                socket.close();
                if (notHttpHandler != null) {
                    notHttpHandler.onNotHttp(request);
                }
                return;
            }
            final String path = normalize(parts[1].split("\\?")[0]);
            final ConnectHandler handler = connectHandlers.get(path);
            final String key = headers.get("sec-websocket-key");
            final OutputStream output = socket.getOutputStream();
            if (handler == null || key == null || !"websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                output.flush();
                socket.close();
                return;
            }
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
            final String protocol = headers.get("sec-websocket-protocol");
            output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + Base64.encodeToString(digest, Base64.NO_WRAP) + "\r\n"
                    + (protocol == null ? "" : "Sec-WebSocket-Protocol: " + protocol.split(",")[0].trim() + "\r\n")
                    + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            output.flush();
            final WebSocketClient client = new WebSocketClient(socket);
            handler.onConnected(client, new HandshakeInfo(requestLine, headers, path));
            client.readInBackground();
        } catch (Exception e) {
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
        return path == null || path.isEmpty() ? "/" : path.startsWith("/") ? path : "/" + path;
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
