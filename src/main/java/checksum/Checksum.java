package checksum;

import java.util.zip.CRC32;

/**
 * The checksum of a record table's body, kept in its header.
 */
public final class Checksum {
    private Checksum() {
    }

    /** The CRC-32 of the bytes, as an int. */
    public static int compute(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return (int) crc.getValue();
    }
}
