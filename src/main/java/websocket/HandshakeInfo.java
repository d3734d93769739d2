package websocket;

import java.util.Map;

/**
 * The opening handshake of a connection that a WebSocket server accepted: the path asked for
 * and the request's headers.
 */
public final class HandshakeInfo extends HandshakeRequest {
    public final String path;

    public HandshakeInfo(String requestLine, Map<String, String> headers, String path) {
        super(requestLine, headers);
        this.path = path;
    }
}
