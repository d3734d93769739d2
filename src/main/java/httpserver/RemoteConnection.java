package httpserver;

import java.io.IOException;
import java.net.Socket;

/**
 * A client's connection to the hotswap server (RequestRouter); it is marked paused before the
 * server closes it.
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
