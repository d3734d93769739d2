package jsonapi;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted blocks of a JSON web service: AES-256-CBC with PKCS#5 padding. The key comes from
 * the password by PBKDF2 (HMAC-SHA1, 1000 rounds) with the block's 16-byte IV as salt; the IV also
 * starts the chain. The block's 16-byte check value is the first half of the HMAC-SHA256 of the
 * cipher text under the key.
 */
public final class AesCipher {
    private static final int ROUNDS = 1000;

    private AesCipher() {
    }

    /**
     * The key and the IV it was made with.
     */
    public static final class Key {
        public final byte[] key;
        public final byte[] iv;

        Key(byte[] key, byte[] iv) {
            this.key = key;
            this.iv = iv;
        }
    }

    public static Key deriveKey(String password, byte[] iv) throws IOException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), iv, ROUNDS, 256)).getEncoded();
            return new Key(key, iv);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Cannot derive key", ex);
        }
    }

    public static byte[] mac(byte[] data, Key key) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.key, "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(data), 16);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Cannot sign data", ex);
        }
    }

    /**
     * Checks the block against its check value before decrypting it.
     */
    public static byte[] decrypt(byte[] data, Key key, byte[] hmac) throws IOException {
        if (!MessageDigest.isEqual(mac(data, key), hmac)) {
            throw new IOException("Encrypted block failed its integrity check");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.key, "AES"), new IvParameterSpec(key.iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Cannot decrypt block", ex);
        }
    }

    public static byte[] encrypt(byte[] data, Key key) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.key, "AES"), new IvParameterSpec(key.iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Cannot encrypt block", ex);
        }
    }
}
