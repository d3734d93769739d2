/*
 * Computes an 8-byte DES-based MAC. Input is CBC-encrypted under the first key part as it arrives,
 * and the final chaining block is then decrypted with the middle key and encrypted with the last
 * key. init must run first, because it splits the key and starts the cipher. update buffers bytes
 * so the cipher only ever sees whole 8-byte blocks. writeMac pads what is left, finishes the
 * chain, copies the result out and clears the buffer.
 */
package app.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import errors.ExceptionWrapper;
import crypto.padding.BlockPadding;

public final class DesMacCalculator {

    /**
     * Latest ciphertext block, which CBC carries forward as the chaining value; after writeMac's
     * final steps it holds the MAC.
     */
    public final byte[] outputBlock;
    public final byte[] inputBlock;
    public final javax.crypto.Cipher cipher;
    /**
     * Counts the valid bytes of inputBlock, from 0 to 8; update can leave it at exactly 8, holding
     * a full block back until more data or writeMac arrives.
     */
    public int bufferLength;
    public byte[] middleKey;
    public byte[] lastKey;

    public DesMacCalculator() {
        try {
            this.cipher = javax.crypto.Cipher.getInstance("DES/CBC/NoPadding");
        } catch (final NoSuchAlgorithmException |
                NoSuchPaddingException nsae) {
            throw ExceptionWrapper.wrap(nsae);
        }
        this.outputBlock = new byte[8];
        this.inputBlock = new byte[8];
        bufferLength = 0;
    }

    public void writeMac(final byte[] dest, final int offset) {
        try {
            // A held-back full block is encrypted first, so padding then fills a fresh empty
            // block; padding is therefore added even after an exact multiple of 8 bytes.
            if (bufferLength == 8) {
                cipher.update(inputBlock, 0, inputBlock.length, outputBlock, 0);
                bufferLength = 0;
            }
            BlockPadding.padFrom(inputBlock, bufferLength);
            cipher.update(inputBlock, 0, inputBlock.length, outputBlock, 0);
            final SecretKeySpec desKey_k1 = new SecretKeySpec(middleKey, "DES");
            final SecretKeySpec desKey_k2 = new SecretKeySpec(lastKey, "DES");
            final IvParameterSpec iv1 = new IvParameterSpec(new byte[8]);
            final IvParameterSpec iv2 = new IvParameterSpec(new byte[8]);
            // Final block: decrypt with the middle key, then encrypt with the last key
            javax.crypto.Cipher desCipher = javax.crypto.Cipher.getInstance("DES/CBC/NoPadding");
            // Each step works on one block with a zero IV, so each is plain single-block DES of
            // the chain's last block.
            desCipher.init(javax.crypto.Cipher.DECRYPT_MODE, desKey_k1, iv1);
            desCipher.update(outputBlock, 0, outputBlock.length, outputBlock, 0);

            desCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, desKey_k2, iv2);
            desCipher.update(outputBlock, 0, outputBlock.length, outputBlock, 0);

            // dest needs 8 free bytes from offset; reset then empties the pending input for the
            // next message.
            System.arraycopy(outputBlock, 0, dest, offset, 8);
            reset();
        } catch (
                ShortBufferException |
                        NoSuchAlgorithmException |
                        NoSuchPaddingException |
                        InvalidAlgorithmParameterException |
                        InvalidKeyException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }


    public void init(final byte[] keyBytes, final byte[] startIvVector) {
        reset();
        final byte[] k1;
        final byte[] k2;
        // A 16-byte key is two 8-byte parts, with the first reused as the last key; a 24-byte key
        // supplies a separate third part.
        if (keyBytes.length == 16) {
            k1 = ByteArrays.subArray(keyBytes, 0, 8);
            k2 = ByteArrays.subArray(keyBytes, 8, 8);
            middleKey = k2;
            lastKey = k1;
        } else if (keyBytes.length == 24) {
            k1 = ByteArrays.subArray(keyBytes, 0, 8);
            k2 = ByteArrays.subArray(keyBytes, 8, 8);
            middleKey = k2;
            final byte[] k3 = ByteArrays.subArray(keyBytes, 16, 8);
            lastKey = k3;
        } else {
            throw new IllegalArgumentException("Key must be either 112 or 168 bit long");
        }
        final SecretKeySpec desKey_k1 = new SecretKeySpec(k1, "DES");
        final IvParameterSpec iv = new IvParameterSpec(startIvVector);
        try {
            // startIvVector becomes the CBC start value and has to match DES's 8-byte block; a bad
            // length or key is rethrown wrapped.
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, desKey_k1, iv);
        } catch (InvalidAlgorithmParameterException | InvalidKeyException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    public void reset() {
        Arrays.fill(inputBlock, (byte) 0);
        bufferLength = 0;
    }

    public void update(final byte[] data) {
        // CBC Cipher
        // inputBlock      |________|...

        try {
            int length = data.length;
            // bufferLength
            //  |_______|_|____ ........
            int pos = 0;
            int freeSpace = (8 - bufferLength);
            int inputLength = freeSpace;
            // Worked case with bufferLength 5 and 20 new bytes: 3 bytes complete the buffered
            // block, two 8-byte blocks go straight from data (17, then 9 remain), and the last
            // byte is buffered, leaving bufferLength 1.
            if (length > freeSpace) {
                // We have enough data to perform at least one
                // encryption operation
                System.arraycopy(data, pos, inputBlock, bufferLength, inputLength);
                cipher.update(inputBlock, 0, inputBlock.length, outputBlock, 0);
                bufferLength = 0;
                length -= inputLength;
                pos += inputLength;
                inputLength = 8;

                // The test is > 8 rather than >= 8, so between 1 and 8 bytes always stay behind
                // for the buffer.
                while (length > 8) {
                    cipher.update(data, pos, inputLength, outputBlock, 0);
                    length -= inputLength;
                    pos += inputLength;
                }
            }
            System.arraycopy(data, pos, inputBlock, bufferLength, length);
            bufferLength = bufferLength + length;

        } catch (ShortBufferException sbe) {
            throw ExceptionWrapper.wrap(sbe);
        }

    }


}
