package httpserver;

/**
 * The open WebSocket of the hotswap server's client, as the ping loop sees it.
 */
public interface WebSocketChannel {
    boolean isOpen();

    void sendPing(String message);
}
