package advertising;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits the raw bytes of a Bluetooth LE advertisement into its AD structures (length, type,
 * data), stopping at the first zero length or at a structure that runs past the end.
 */
public final class AdvertisingDataParser {
    public static final int TYPE_SERVICE_DATA_16_BIT = 0x16;

    private static final AdvertisingDataParser INSTANCE = new AdvertisingDataParser();

    private AdvertisingDataParser() {
    }

    public static AdvertisingDataParser getInstance() {
        return INSTANCE;
    }

    public List<AdvertisingStructure> parse(byte[] bytes) {
        List<AdvertisingStructure> structures = new ArrayList<>();
        if (bytes == null)
            return structures;

        int pos = 0;
        while (pos < bytes.length) {
            int length = bytes[pos] & 0xFF;
            if (length == 0 || pos + 1 + length > bytes.length)
                break;

            int type = bytes[pos + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(bytes, pos + 2, pos + 1 + length);
            structures.add(create(type, data));
            pos += 1 + length;
        }
        return structures;
    }

    private static AdvertisingStructure create(int type, byte[] data) {
        if (type == TYPE_SERVICE_DATA_16_BIT && data.length >= 3) {
            int uuid = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
            if (uuid == BatteryLevelStructure.BATTERY_SERVICE_UUID)
                return new BatteryLevelStructure(type, data);
        }
        return new AdvertisingStructure(type, data);
    }
}
