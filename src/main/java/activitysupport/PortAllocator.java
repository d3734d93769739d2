/*
 * Picks and probes TCP ports: allocatePort checks the range 1 to 65535 and asks the pool, and
 * isPortAvailable tests a port by binding a ServerSocket to it.
 */
package activitysupport;

import android.net.TrafficStats;
import android.os.Build;

import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.net.ServerSocket;

public abstract class PortAllocator {

    public static int allocatePort(RequestClient pool, int maxPort) {
        if (maxPort <= 0) {
            throw new IllegalArgumentException("Invalid TCP port specified");
        }

        if (maxPort > 65535) {
            throw new IllegalArgumentException("No TCP port available");
        }

        if (pool.isPortFree(maxPort)) {
            return maxPort;
        }

        // Example: with 8080 busy, the search is handed to the pool starting at 8081.
        return pool.findFreePort(maxPort + 1);
    }

    public static boolean isPortAvailable(RequestClient pool, int startPort) {
        if (startPort <= 0 || startPort > 65535) {
            return false;
        }

        ServerSocket socket;
        socket = null;
        boolean available = false;
        try {
            // Tag the socket traffic of this thread before opening the probe socket
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TrafficStats.getAndSetThreadStatsTag(1000);
            }
            // A successful bind means no other socket holds the port; the finally block closes the
            // probe socket so the port is free again afterwards.
            socket = new ServerSocket(startPort);
            available = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeServerSocket(socket);
        }

        return available;
    }
}
