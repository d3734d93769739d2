package com.pelvera.android.blelibrary;

/**
 * A characteristic value being built for writing.
 */
public class MutableData extends Data {

    public MutableData() {
        super(null);
    }

    public MutableData(byte[] value) {
        super(value);
    }

    public MutableData setValue(byte[] value) {
        this.value = value;
        return this;
    }

    /** Writes the number in the format at offset, growing the value when needed. */
    public MutableData setValue(int number, int format, int offset) {
        final int length = format & 0xF;
        if (value == null || value.length < offset + length) {
            final byte[] grown = new byte[offset + length];
            if (value != null) {
                System.arraycopy(value, 0, grown, 0, value.length);
            }
            value = grown;
        }
        for (int i = 0; i < length; i++) {
            value[offset + i] = (byte) (number >> (8 * i));
        }
        return this;
    }
}
