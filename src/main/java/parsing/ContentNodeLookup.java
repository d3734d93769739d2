package parsing;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the debugger's packets: 32-bit integers in little-endian order (command, size, line)
 * followed by raw bytes.
 */
public class ContentNodeLookup extends FilterInputStream {

    public ContentNodeLookup(InputStream in) {
        super(in);
    }

    public int readInt() throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            value |= (b & 0xFF) << (8 * i);
        }
        return value;
    }
}
