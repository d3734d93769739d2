package app.license.mapping;

/**
 * Device state that a replica cycle reports to the server with its inventory.
 */
public interface MappingSource {
    /** Battery charge in percent, -1 when unknown. */
    int getBatteryLevel();

    /** Battery temperature in tenths of a degree Celsius. */
    int getBatteryTemperature();
}
