// Stand-in for the Itron meter-reading driver's connection. The driver service (a separate
// app on a device with an Itron radio) is not installed here: connect() finds no service, so
// the connection never comes up and its listener is never told of a connection.
package itron;

import android.content.Context;

import itrondriver.ItronDriverListener;

public class ItronDriverConnection {
    private final Context context;
    private final ConnectionListener listener;
    private boolean connected;

    public ItronDriverConnection(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void connect() {
        connected = false;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void send(String message, ItronDriverListener listener) {
        if (!connected)
            throw new IllegalStateException("Itron driver service not connected");
    }
}
