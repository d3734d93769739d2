package app.dbcipher;

import android.content.Context;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import errors.ExceptionWrapper;

/**
 * Encrypts the files of an app folder with the app's file key (hexadecimal text, as
 * xoneApp.getRandomKey() gives it): AES in CBC mode, the 16-byte IV written before the data.
 */
public final class KeystoreCipher {

    /** Suffix of files that are already encrypted; they are not listed again. */
    public static final String ENCRYPTED_SUFFIX = ".sec";

    private KeystoreCipher() {
    }

    /** The folders and the files not yet encrypted in the folder; none where it cannot be read. */
    public static List<File> listEncryptableFiles(File directory) {
        final List<File> result = new ArrayList<>();
        final File[] entries = directory == null ? null : directory.listFiles();
        if (entries == null) {
            return result;
        }
        for (File entry : entries) {
            if (entry.isDirectory() || !entry.getName().endsWith(ENCRYPTED_SUFFIX)) {
                result.add(entry);
            }
        }
        return result;
    }

    /** Replaces the file by its encrypted form, under the same name. */
    public static void encryptFileInPlace(Context context, File file, String hexKey) {
        final File temp = new File(file.getPath() + ".tmp");
        try {
            final byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(toKeyBytes(hexKey), "AES"), new IvParameterSpec(iv));
            try (InputStream in = new FileInputStream(file);
                 OutputStream fileOut = new FileOutputStream(temp)) {
                fileOut.write(iv);
                try (OutputStream out = new CipherOutputStream(fileOut, cipher)) {
                    Utils.copyStream(in, out);
                }
            }
            if (!file.delete() || !temp.renameTo(file)) {
                throw new IOException("Cannot replace " + file.getAbsolutePath());
            }
        } catch (IOException | GeneralSecurityException e) {
            temp.delete();
            throw ExceptionWrapper.wrap(e);
        }
    }

    /** The 16 key bytes of the hexadecimal key text. */
    private static byte[] toKeyBytes(String hexKey) {
        final byte[] key = new byte[16];
        for (int i = 0; i < key.length && 2 * i + 1 < hexKey.length(); i++) {
            key[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
        }
        return key;
    }
}
