/*
 * Reads binary values from a wrapped stream through the DataInput methods, for the table code that
 * parses record bytes. The fixed-size reads fill the shared 8-byte buffer with fillBuffer and then
 * combine its bytes. readInt decodes them little-endian, while readChar, readShort,
 * readUnsignedShort and readLong take the first byte as the highest. readByte, readInt, readFloat
 * and the three-argument read let IOException escape undeclared through rethrowUnchecked, so
 * callers such as MapCodec need no throws clause.
 */
package app.table;

import android.os.Build;

import java.io.DataInput;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class LittleEndianInputStream extends FilterInputStream implements DataInput {

    /**
     * Shared scratch space for the fixed-size reads. fillBuffer overwrites it, so each read must
     * decode it before the next read starts.
     */
    public byte[] buffer = new byte[8];

    public LittleEndianInputStream(InputStream in) {
        super(in);
    }

    public static String decodeUtf8(int length, DataInput input) throws IOException {

        byte[] buffer = new byte[length];
        input.readFully(buffer, 0, length);
        // Devices below KITKAT look the charset up by name, which declares
        // UnsupportedEncodingException. Both paths decode the bytes as UTF-8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new String(buffer, StandardCharsets.UTF_8);
        } else {
            return new String(buffer, "UTF-8");
        }
    }

    public String readUtf8(int length) throws IOException {

        return decodeUtf8(length, this);
    }

    /**
     * Loops because one read may return fewer bytes than asked for. If the stream ends first it
     * returns -1 and drops any bytes already read, and callers turn that into EOFException.
     */
    public final int fillBuffer(int needed) throws IOException {

        int total = 0;
        while (total < needed) {
            int read = in.read(buffer, total, needed - total);
            if (read == -1) {
                return read;
            }
            total += read;
        }

        return total;
    }

    public final int read(byte[] buffer) throws IOException {

        return in.read(buffer, 0, buffer.length);
    }

    public final boolean readBoolean() throws IOException {
        int ch = in.read();
        if (ch < 0)
            throw new EOFException();
        return ch != 0;
    }

    /**
     * IOException, including EOFException at the end of the stream, escapes undeclared through
     * rethrowUnchecked.
     */
    public final byte readByte() {
        try {
            int ch = in.read();
            if (ch < 0)
                throw new EOFException();
            return (byte) ch;
        } catch (IOException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    public final char readChar() throws IOException {
        if (fillBuffer(2) < 0)
            throw new EOFException();
        // The first byte is the high byte, so bytes 0x01 0x02 give 0x0102.
        return (char) (((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff));
    }

    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public final float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public final void readFully(byte[] buffer) throws IOException {
        readFully(buffer, 0, buffer.length);
    }

    public final int readInt() {
        try {
            if (fillBuffer(4) < 0) {
                throw new EOFException();
            }
            // Little-endian, so bytes 0x01 0x00 0x00 0x00 give 1.
            return ByteBuffer.wrap(buffer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } catch (IOException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Ends a line at \n, \r or \r\n and returns it without the terminator. Each byte becomes one
     * char, so only single-byte text reads correctly. After a \r the next byte is read and, unless
     * it is \n, pushed back; that is why in is wrapped in a PushbackInputStream at the first \r.
     */
    public final String readLine() throws IOException {

        StringBuilder line = new StringBuilder(80);

        boolean foundTerminator = false;
        do {
            int nextByte = in.read();
            if (nextByte == -1) {
                break;
            }
            if (nextByte == '\n') {
                return line.toString();
            }
            if (nextByte == '\r') {
                if (foundTerminator) {
                    ((PushbackInputStream) in).unread(nextByte);
                    return line.toString();
                }
                if (in.getClass() != PushbackInputStream.class) {
                    in = new PushbackInputStream(in);
                }
                foundTerminator = true;
            } else {
                if (foundTerminator) {
                    ((PushbackInputStream) in).unread(nextByte);
                    return line.toString();
                }
                line.append((char) nextByte);
            }
        } while (true);
        // At end of stream, null means nothing was read, while a lone \r just before the end still
        // gives an empty line.
        return line.length() == 0 && !foundTerminator ? null : line.toString();
    }

    public final long readLong() throws IOException {
        if (fillBuffer(8) < 0)
            throw new EOFException();
        // Bytes 0-3 form the high int and bytes 4-7 the low one. Masking with 0xffffffffL stops
        // the sign of bits2 from spreading into the high half.
        int bits1 = ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) | ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
        int bits2 = ((buffer[4] & 0xff) << 24) | ((buffer[5] & 0xff) << 16) | ((buffer[6] & 0xff) << 8) | (buffer[7] & 0xff);
        return (bits1 & 0xffffffffL) << 32 | (bits2 & 0xffffffffL);
    }

    public final short readShort() throws IOException {
        if (fillBuffer(2) < 0) {
            throw new EOFException();
        }
        return (short) (((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff));
    }

    public final String readUTF() throws IOException {
        return readUtf8(readUnsignedShort());
    }

    public final int readUnsignedByte() throws IOException {
        int ch = in.read();
        if (ch < 0)
            throw new EOFException();
        return ch;
    }

    public final int readUnsignedShort() throws IOException {
        if (fillBuffer(2) < 0) {
            throw new EOFException();
        }
        // The char cast keeps the result in 0 to 65535, so bytes 0xFF 0xFE give 65534 here, where
        // readShort gives -2.
        return (char) (((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff));
    }

    public final int skipBytes(int count) throws IOException {
        int total = 0;
        while (total < count) {
            long skipped = in.skip(count - total);
            // Stops as soon as skip returns 0, so the result can be less than count at the end of
            // the stream.
            if (skipped == 0) {
                break;
            }
            total += skipped;
        }
        return total;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) {
        try {
            return in.read(buffer, offset, length);
        } catch (IOException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    @Override
    public final void readFully(byte[] buffer, int offset, int length) throws IOException {
        // A zero length returns before the checks, so a null buffer is accepted in that case.
        // Otherwise the loop reads until length bytes have arrived and throws EOFException if the
        // stream ends first.
        if (length == 0) {
            return;
        } else if (in == null) {
            throw new NullPointerException("Input null");
        } else if (buffer == null) {
            throw new NullPointerException("Buffer null");
        } else if ((offset | length) < 0 || offset > buffer.length - length) {
            throw new IndexOutOfBoundsException("buffer out of bound");
        }
        for (int x; length > 0; length -= x, offset += x) {
            x = in.read(buffer, offset, length);
            if (x < 0) {
                throw new EOFException();
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the checked exception gets past
        // the compiler yet is thrown unchanged at runtime. The return type lets callers write
        // throw before the call.
        throw (T) thrown;
    }
}
