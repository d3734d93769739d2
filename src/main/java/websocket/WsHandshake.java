package websocket;

import java.util.Map;

/**
 * The server's answer to a WebSocket opening handshake: status and headers (names lower case).
 */
public final class WsHandshake {
    public final int status;
    public final Map<String, String> headers;

    public WsHandshake(int status, Map<String, String> headers) {
        this.status = status;
        this.headers = headers;
    }

    public int getStatus() {
        return status;
    }

    public String getHeader(String name) {
        return headers.get(name.toLowerCase(java.util.Locale.US));
    }
}
