/*
 * Encrypts and decrypts byte arrays with a padding code the caller chooses; only decrypt declares
 * the key, padding and algorithm checked exceptions, so encrypt cannot throw them.
 */
package ws.rpc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface CipherOps {
	byte[] encrypt(byte[] data, int padding);
	byte[] decrypt(byte[] data, int padding)
		throws InvalidAlgorithmParameterException,
		InvalidKeyException,
		NoSuchAlgorithmException,
		BadPaddingException,
		IllegalBlockSizeException,
		NoSuchPaddingException;
}
