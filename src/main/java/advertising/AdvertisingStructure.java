package advertising;

/**
 * One AD structure of a Bluetooth LE advertisement: its AD type and its data bytes (the bytes
 * after the type).
 */
public class AdvertisingStructure {
    private final int type;
    private final byte[] data;

    public AdvertisingStructure(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
