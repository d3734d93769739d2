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
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * A server on a port, plain or TLS, whose thread accepts the connections and hands each to
 * accept(Socket); the hotswap server (RequestRouter) and the script WebSocket server build on it.
 * It reads an HTTP request head and answers the WebSocket opening handshake (RFC 6455).
 */
public abstract class SocketServer {
    private volatile ServerSocket serverSocket;

    /** Handles an accepted connection. */
    protected abstract void accept(Socket socket);

    /** Told when accepting fails while the server still listens. */
    protected void onAcceptError(IOException e) {
    }

    public void listen(int port) {
        try {
            final ServerSocket socket = new ServerSocket();
            try {
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(port));
            } catch (IOException | RuntimeException e) {
                socket.close();
                throw e;
            }
            start(socket);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Listens with TLS, with the cipher suites and protocols where they are given. */
    public void listenSecure(int port, SSLContext sslContext, String[] cipherSuites, String[] protocols) {
        try {
            final SSLServerSocket socket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
            try {
                socket.setReuseAddress(true);
                if (cipherSuites != null && cipherSuites.length > 0) {
                    socket.setEnabledCipherSuites(cipherSuites);
                }
                if (protocols != null && protocols.length > 0) {
                    socket.setEnabledProtocols(protocols);
                }
                socket.bind(new InetSocketAddress(port));
            } catch (IOException | RuntimeException e) {
                socket.close();
                throw e;
            }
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
        final Thread thread = new Thread(() -> {
            while (serverSocket == socket) {
                try {
                    accept(socket.accept());
                } catch (IOException e) {
                    if (serverSocket == socket) {
                        onAcceptError(e);
                    }
                }
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads the request head: gives the request line and puts the headers, names in lower case. */
    public static String readHead(InputStream input, Map<String, String> headers) throws IOException {
        final String requestLine = readLine(input);
        String line;
        while (!(line = readLine(input)).isEmpty()) {
            final int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        return requestLine;
    }

    /** Answers the opening handshake of the key, with the subprotocol when one is given. */
    protected static void answerUpgrade(OutputStream output, String key, String protocol) throws IOException, NoSuchAlgorithmException {
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + acceptKey(key) + "\r\n"
                + (protocol == null ? "" : "Sec-WebSocket-Protocol: " + protocol.split(",")[0].trim() + "\r\n")
                + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        output.flush();
    }

    /** The Sec-WebSocket-Accept value that answers the handshake's key. */
    public static String acceptKey(String key) throws NoSuchAlgorithmException {
        final byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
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
