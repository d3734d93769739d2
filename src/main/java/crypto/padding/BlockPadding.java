/*
 * Adds and strips padding that marks the end of the data with one 0x80 byte, followed by zeros up
 * to a block boundary.
 */
package crypto.padding;

public abstract class BlockPadding {
	public static byte[] padForCipher(BlockCipher cipher, byte[] buffer) {
		return padToBlock(buffer, cipher.getBlockSize());
	}

	public static byte[] padToBlock(byte[] buffer, int blocksize) {

		// Always adds at least one byte: 5 bytes with block size 16 give 16, while 16 bytes give
		// 32; new arrays start zeroed.
		byte[] tmpData = new byte[(buffer.length / blocksize + 1) * blocksize];

		System.arraycopy(buffer, 0, tmpData, 0, buffer.length);
		tmpData[buffer.length] = (byte) 0x80;

		return tmpData;
	}

	/**
	 * Needs ofs to lie inside the buffer.
	 */
	public static void padFrom(byte[] buffer, int ofs) {
		buffer[ofs] = (byte) 0x80;
		for (int i = ofs + 1; i < buffer.length; i++) {
			buffer[i] = 0x00;
		}
	}

	public static byte[] unpad(byte[] buffer) {
		int i;

		// The scan goes back to the last 0x80 byte. No marker at all
		// throws.
		for (i = buffer.length - 1; i >= 0; i--) {
			if (buffer[i] == (byte) 0x80) {
				break;
			}
		}
		if (i < 0) {
			throw new IllegalArgumentException("Cannot unpad buffer");
		}

		byte[] tmpData = new byte[i];
		System.arraycopy(buffer, 0, tmpData, 0, i);
		return tmpData;
	}
}
