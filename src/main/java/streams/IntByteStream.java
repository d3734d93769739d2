package streams;

import java.io.ByteArrayOutputStream;

/** Bytes for the debugger: 32-bit integers written in little-endian order. */
public class IntByteStream extends ByteArrayOutputStream {

    public void writeInt(int value) {
        for (int i = 0; i < 4; i++) {
            write((value >>> (8 * i)) & 0xFF);
        }
    }
}
