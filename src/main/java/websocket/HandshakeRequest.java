package websocket;

import java.util.Map;

/**
 * A request that reached a WebSocket server: its first line and headers (names lower case).
 */
public class HandshakeRequest {
    public final String requestLine;
    public final Map<String, String> headers;

    public HandshakeRequest(String requestLine, Map<String, String> headers) {
        this.requestLine = requestLine;
        this.headers = headers;
    }

    public String getHeader(String name) {
        return headers.get(name.toLowerCase(java.util.Locale.US));
    }
}
