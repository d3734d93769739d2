package localservers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stands in for an NTP time server, on this machine only (UDP 127.0.0.1, a free port): the
 * client's NTP host is set to getHost() ("127.0.0.1:port"). Each request gets a server-mode
 * (4), stratum 1 answer with this machine's clock: the request's transmit time echoed as
 * originate time, and the receive and transmit times of the answer.
 */
public final class SntpServer {
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private volatile boolean running = true;

    private SntpServer(DatagramSocket socket) {
        this.socket = socket;
    }

    public static SntpServer start() throws IOException {
        final SntpServer server = new SntpServer(new DatagramSocket(0, InetAddress.getLoopbackAddress()));
        final Thread thread = new Thread(server::serve, "SntpServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public String getHost() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() {
        running = false;
        socket.close();
    }

    private void serve() {
        final byte[] buffer = new byte[48];
        while (running) {
            try {
                final DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                final long received = System.currentTimeMillis();
                final byte[] answer = new byte[48];
                answer[0] = (byte) ((0 << 6) | (4 << 3) | 4);
                answer[1] = 1;
                answer[2] = buffer[2];
                answer[3] = (byte) -20;
                // Originate time: the client's transmit time.
                System.arraycopy(buffer, 40, answer, 24, 8);
                writeTimestamp(answer, 16, received);
                writeTimestamp(answer, 32, received);
                writeTimestamp(answer, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(answer, answer.length, request.getAddress(), request.getPort()));
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        final long seconds = time / 1000L + OFFSET_1900_TO_1970;
        final long fraction = (time % 1000L) * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
