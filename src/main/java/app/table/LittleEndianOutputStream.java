/*
 * Wraps an output stream to write fixed-width numbers in little-endian byte order, and makes each
 * write and flush throw the stream's IOException without declaring it. The multi-byte writers
 * encode into the shared buffer and pass the filled prefix to the wrapped stream in one call, so
 * calls on one instance must not overlap.
 */
package app.table;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes numbers least significant byte first, as LittleEndianInputStream reads them. Write
 * failures are thrown unchecked.
 */
public final class LittleEndianOutputStream extends FilterOutputStream {
    public final byte[] buffer = new byte[8];

    public LittleEndianOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) {
        try {
            out.write(b);
        } catch (IOException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    @Override
    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        try {
            out.write(data, offset, length);
        } catch (IOException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    public void writeByte(int value) {
        write(value & 0xFF);
    }

    public void writeBoolean(boolean value) {
        write(value ? 1 : 0);
    }

    public void writeShort(int value) {
        // Only the low 16 bits are kept, e.g. 0x1234 is written as 34 12.
        ByteBuffer.wrap(buffer, 0, 2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value);
        write(buffer, 0, 2);
    }

    /** For example, 1 gives the bytes 01 00 00 00. */
    public void writeInt(int value) {
        ByteBuffer.wrap(buffer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
        write(buffer, 0, 4);
    }

    public void writeLong(long value) {
        ByteBuffer.wrap(buffer, 0, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(value);
        write(buffer, 0, 8);
    }

    @Override
    public void flush() {
        try {
            out.flush();
        } catch (IOException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
