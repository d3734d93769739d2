/*
 * Wraps a response APDU's raw bytes and splits them into data and status. The constructor rejects
 * arrays shorter than two bytes, so every accessor can index from the end without checks.
 */
package apdu;

import java.util.Arrays;

/**
 * A response APDU: its raw bytes, which end in the status bytes SW1 SW2.
 */
public final class ErrorDetail implements ApduResponse {
    public final byte[] bytes;

    public ErrorDetail(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            throw new IllegalArgumentException("A response APDU holds at least the two status bytes");
        }
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public byte[] getData() {
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    public int getSw1() {
        return bytes[bytes.length - 2] & 0xFF;
    }

    public int getSw2() {
        return bytes[bytes.length - 1] & 0xFF;
    }

    @Override
    public int getSw() {
        // SW1 forms the high byte, so bytes ending 90 00 give 0x9000, the value isSuccess tests
        // for.
        return (getSw1() << 8) | getSw2();
    }

    public boolean isSuccess() {
        return getSw() == 0x9000;
    }
}
