package advertising;

/**
 * Service data (AD type 0x16) of the Battery Service (UUID 0x180F): the battery level in percent.
 */
public final class BatteryLevelStructure extends AdvertisingStructure {
    public static final int BATTERY_SERVICE_UUID = 0x180F;

    public BatteryLevelStructure(int type, byte[] data) {
        super(type, data);
    }

    public int getBatteryLevel() {
        return getData()[2] & 0xFF;
    }
}
