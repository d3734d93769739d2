package socket;

import httpserver.RemoteConnection;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * A client's connection to the hotswap server over TLS; it tells the client's address.
 */
public class SecureSocket extends RemoteConnection {
    public SecureSocket(Socket socket) {
        super(socket);
    }

    public InetSocketAddress getRemoteAddress() {
        final SocketAddress address = socket.getRemoteSocketAddress();
        return address instanceof InetSocketAddress ? (InetSocketAddress) address : null;
    }
}
