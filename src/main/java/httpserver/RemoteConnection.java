package httpserver;

import java.io.IOException;
import java.net.Socket;

/**
 * A client's connection to the hotswap server (RequestRouter): it can be paused (no more requests
 * are read from it) and closed.
 */
public class RemoteConnection {
    public final Socket socket;
    public volatile boolean paused;

    public RemoteConnection(Socket socket) {
        this.socket = socket;
    }

    public void pause() {
        paused = true;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
