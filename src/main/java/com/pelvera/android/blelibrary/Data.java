package com.pelvera.android.blelibrary;

import java.nio.charset.StandardCharsets;

/**
 * A value read from or written to a GATT characteristic, with readers for the usual formats
 * (little endian, as GATT sends them).
 */
public class Data {
    public static final int FORMAT_UINT8 = 0x11;
    public static final int FORMAT_UINT16 = 0x12;
    public static final int FORMAT_UINT32 = 0x14;
    public static final int FORMAT_SINT8 = 0x21;
    public static final int FORMAT_SINT16 = 0x22;
    public static final int FORMAT_SINT32 = 0x24;

    protected byte[] value;

    public Data() {
        this(null);
    }

    public Data(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    /** The text from offset as UTF-8, or null when there is none. */
    public String getStringValue(int offset) {
        if (value == null || offset > value.length) {
            return null;
        }
        return new String(value, offset, value.length - offset, StandardCharsets.UTF_8);
    }

    /** The number of the format at offset, or null when the value is too short. */
    public Integer getIntValue(int format, int offset) {
        final int length = format & 0xF;
        if (value == null || offset + length > value.length) {
            return null;
        }
        int result = 0;
        for (int i = length - 1; i >= 0; i--) {
            result = (result << 8) | (value[offset + i] & 0xFF);
        }
        if ((format & 0x20) != 0 && length < 4) {
            final int shift = 32 - length * 8;
            result = (result << shift) >> shift;
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("(0x) ");
        if (value != null) {
            for (int i = 0; i < value.length; i++) {
                sb.append(i == 0 ? "" : "-").append(String.format("%02X", value[i] & 0xFF));
            }
        }
        return sb.toString();
    }
}
