package tlv;

import java.io.ByteArrayOutputStream;

/**
 * One BER-TLV data object: a tag (one or more bytes), the definite length and the value. The
 * (int, byte[]) constructor takes a context-specific primitive tag number, so 7 gives tag 0x87 and
 * 14 gives 0x8E.
 */
public final class BerTlv {
    private final byte[] tag;
    private final byte[] value;

    public BerTlv(int tagNumber, byte[] value) {
        if (tagNumber < 0 || tagNumber > 30) {
            throw new IllegalArgumentException("Tag number out of range: " + tagNumber);
        }
        this.tag = new byte[]{(byte) (0x80 | tagNumber)};
        this.value = value == null ? new byte[0] : value.clone();
    }

    public BerTlv(byte[] tag, byte[] value) {
        this.tag = tag.clone();
        this.value = value == null ? new byte[0] : value.clone();
    }

    public byte[] getTag() {
        return tag.clone();
    }

    public Object getValue() {
        return value.clone();
    }

    public byte[] getEncoded() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag, 0, tag.length);
        final byte[] length = encodeLength(value.length);
        out.write(length, 0, length.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    public static byte[] encodeLength(int length) {
        if (length < 0x80) {
            return new byte[]{(byte) length};
        }
        if (length <= 0xFF) {
            return new byte[]{(byte) 0x81, (byte) length};
        }
        if (length <= 0xFFFF) {
            return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
        }
        return new byte[]{(byte) 0x83, (byte) (length >> 16), (byte) (length >> 8), (byte) length};
    }

    /** The number of tag bytes at offset: more follow a first byte whose low five bits are all set. */
    public static int tagLength(byte[] data, int offset) {
        int i = offset;
        if ((data[i] & 0x1F) == 0x1F) {
            i++;
            while ((data[i] & 0x80) != 0) {
                i++;
            }
        }
        return i - offset + 1;
    }

    /** {number of length bytes, value length} of the length field at offset. */
    public static int[] readLength(byte[] data, int offset) {
        final int first = data[offset] & 0xFF;
        if (first < 0x80) {
            return new int[]{1, first};
        }
        final int count = first & 0x7F;
        if (count == 0 || count > 3) {
            throw new IllegalArgumentException("Unsupported BER length");
        }
        int length = 0;
        for (int i = 1; i <= count; i++) {
            length = (length << 8) | (data[offset + i] & 0xFF);
        }
        return new int[]{count + 1, length};
    }

    /** The data object that starts at offset. */
    public static BerTlv parse(byte[] data, int offset) {
        final int tagLength = tagLength(data, offset);
        final int[] length = readLength(data, offset + tagLength);
        final int valueStart = offset + tagLength + length[0];
        if (valueStart + length[1] > data.length) {
            throw new IllegalArgumentException("Truncated TLV");
        }
        final byte[] tag = new byte[tagLength];
        System.arraycopy(data, offset, tag, 0, tagLength);
        final byte[] value = new byte[length[1]];
        System.arraycopy(data, valueStart, value, 0, length[1]);
        return new BerTlv(tag, value);
    }
}
