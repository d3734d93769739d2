package live;

/**
 * The transport over which the device-management service talks to its server; the live tools
 * hand it out by reflection when they are installed.
 */
public interface LiveTransport {
}
