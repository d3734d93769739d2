package protocol;

import streams.IntByteStream;

/**
 * A debugger reply: the size of its payload as a little-endian 32-bit integer, then the payload.
 */
public class PacketWriter extends IntByteStream {

    public void setSize(int size) {
        writeInt(size);
    }
}
