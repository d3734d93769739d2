/*
 * Declares a block cipher's encrypt and decrypt operations, with or without an IV, plus the block
 * size that padding uses.
 */
package crypto.padding;

public interface BlockCipher {

	byte[] encrypt(byte[] buffer);

	byte[] encryptWithIv(byte[] iv, byte[] buffer);

	void decryptWithIvInPlace(byte[] iv, byte[] buffer);

	byte[] decrypt(byte[] buffer);

	byte[] encryptBlocks(byte[] buffer);

	byte[] decryptBlocks(byte[] buffer);

	int getBlockSize();

	byte[] decryptWithIv(byte[] iv, byte[] buffer);
}
