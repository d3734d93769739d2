package app.command;

import java.util.Locale;
import java.util.zip.CRC32;

/**
 * The checksum that file blocks travel with: CRC-32 as 8 upper-case hex digits.
 */
public final class Checksum2 {
    private Checksum2() {
    }

    public static String calculateCrc(byte[] data) {
        final CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return String.format(Locale.US, "%08X", crc.getValue());
    }
}
