package app.crypto;

/**
 * Slices of byte arrays.
 */
final class ByteArrays {
    private ByteArrays() {
    }

    /** length bytes from offset, as a new array. */
    static byte[] subArray(byte[] source, int offset, int length) {
        final byte[] result = new byte[length];
        System.arraycopy(source, offset, result, 0, length);
        return result;
    }
}
