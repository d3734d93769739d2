// Stand-in for the Itron meter-reading driver's connection listener: told when the driver
// service connects and disconnects.
package itron;

import itrondriver.ItronDriverEvent;

public interface ConnectionListener {
    void onConnected(ItronDriverEvent event);

    void onDisconnected();
}
