/*
 * Walks a DER byte array with a cursor and returns a Java value chosen by the first element's tag.
 * Each constructed element gets a new parser that starts at its content and reads children up to
 * the content end, so nested structures come back as nested Lists. The limit passed down to every
 * read keeps a child inside its parent's content.
 */
package der;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes one DER element into Java values: OCTET STRING and BIT STRING give their bytes,
 * SEQUENCE and SET a List of their decoded children, OBJECT IDENTIFIER a DerTag, INTEGER a
 * BigInteger, BOOLEAN a Boolean, NULL null, string and time types a String, and any other tag a
 * DerValue. Malformed input throws IllegalArgumentException.
 */
public final class DerParser {

    private final byte[] data;

    private int pos;

    private DerParser(byte[] data, int pos) {
        this.data = data;
        this.pos = pos;
    }

    /** The value of the first DER element of data; null for null input. */
    public static Object decode(byte[] data) {
        if (data == null)
            return null;
        return new DerParser(data, 0).read(data.length);
    }

    private Object read(int limit) {
        if (pos + 2 > limit)
            throw new IllegalArgumentException("Truncated DER element");
        final int tag = data[pos++] & 0xff;
        // A low five bits of 0x1f marks the high-tag-number form, whose tag number continues in
        // later bytes.
        if ((tag & 0x1f) == 0x1f)
            throw new IllegalArgumentException("Multi-byte DER tags are not supported");
        int length = data[pos++] & 0xff;
        if (length >= 0x80) {
            final int count = length & 0x7f;
            // Long form: 0x82 0x01 0x00 gives count 2 and length 256; more than four length bytes
            // would not fit an int.
            if (count == 0 || count > 4 || pos + count > limit)
                throw new IllegalArgumentException("Bad DER length");
            length = 0;
            for (int i = 0; i < count; i++)
                length = (length << 8) | (data[pos++] & 0xff);
        }
        final int start = pos;
        final int end = start + length;
        // Four length bytes can overflow into a negative int. Comparing against limit minus start,
        // rather than against end, keeps the sum from overflowing.
        if (length < 0 || length > limit - start)
            throw new IllegalArgumentException("DER length past the end of the data");
        // The cursor moves past the whole element before its content is decoded, so a caller
        // reading siblings continues at the next one.
        pos = end;

        final boolean constructed = (tag & 0x20) != 0;
        // Context-specific, application and private classes keep their tag in a DerValue, whatever
        // the number.
        if ((tag & 0xc0) != 0) {
            return new DerValue(tag, constructed ? children(start, end) : copy(start, end));
        }
        switch (tag) {
            case 0x01:
                return length > 0 && data[start] != 0;
            case 0x02:
            case 0x0a:
                // Content is read as big-endian two's complement. Empty content makes BigInteger
                // throw NumberFormatException, which is an IllegalArgumentException.
                return new BigInteger(copy(start, end));
            case 0x03:
                // The first content byte counts the unused bits of the last byte.
                return copy(Math.min(start + 1, end), end);
            case 0x04:
                return copy(start, end);
            case 0x05:
                return null;
            case 0x06:
                return new DerTag(oid(start, end));
            case 0x0c:
                return new String(data, start, length, StandardCharsets.UTF_8);
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x1a:
                return new String(data, start, length, StandardCharsets.ISO_8859_1);
            case 0x30:
            case 0x31:
                return children(start, end);
            default:
                return new DerValue(tag, constructed ? children(start, end) : copy(start, end));
        }
    }

    private List<Object> children(int start, int end) {
        final DerParser child = new DerParser(data, start);
        final List<Object> list = new ArrayList<>();
        // Each read takes one whole element. Because the limit is end, a child that claims more
        // than the content throws.
        while (child.pos < end)
            list.add(child.read(end));
        return list;
    }

    private byte[] copy(int start, int end) {
        final byte[] out = new byte[end - start];
        System.arraycopy(data, start, out, 0, out.length);
        return out;
    }

    private String oid(int start, int end) {
        final StringBuilder sb = new StringBuilder();
        long value = 0;
        boolean first = true;
        for (int i = start; i < end; i++) {
            final int b = data[i] & 0xff;
            value = (value << 7) | (b & 0x7f);
            if ((b & 0x80) != 0)
                continue;
            if (first) {
                final int arc = value < 40 ? 0 : (value < 80 ? 1 : 2);
                sb.append(arc).append('.').append(value - arc * 40L);
                first = false;
            } else {
                sb.append('.').append(value);
            }
            value = 0;
        }
        return sb.toString();
    }
}
