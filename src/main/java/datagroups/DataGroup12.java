package datagroups;

import util.CryptoUtils;

/**
 * DG12 of the ID card, kept as read; its text form is the hexadecimal encoding.
 */
public final class DataGroup12 {
    private final byte[] encoded;

    public DataGroup12(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    @Override
    public String toString() {
        return CryptoUtils.toHex(encoded);
    }
}
