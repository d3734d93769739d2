/*
 * Computes an MD5 digest of a script's bytes from a file, a string or any stream, and keeps it as
 * a hex string. getCacheName prefixes it with "js_", the prefix DexFileFilter accepts.
 */
package app.script;

import com.pelvera.android.utils.Utils;

import utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import errors.ExceptionWrapper;

public class ScriptHash
{
    public final String hash;

    public ScriptHash(File script)
    {
        this(openStream(script));
    }

    /**
     * A missing file surfaces as a wrapped unchecked exception rather than FileNotFoundException.
     */
    public static FileInputStream openStream(File js)
    {
        try
        {
            return new FileInputStream(js);
        }

        catch (FileNotFoundException ex)
        {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    public String getCacheName()
    {
        return "js_" + hash;
    }

    public ScriptHash(String js)
    {
        this(new ByteArrayInputStream(StringUtils.toBytes(js)));
    }

    public ScriptHash(InputStream is)
    {
        DigestInputStream din = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            din = new DigestInputStream(is, md);
            // The digest stream updates the hash on every read, so reading to end of stream in
            // 8192-byte chunks hashes the whole input.
            byte[] buffer = new byte[8192];
            while (din.read(buffer) >= 0);

            md = din.getMessageDigest();
            byte[] hashBytes = md.digest();

            hash = Utils.bytesToHex(hashBytes);
        }

        catch (NoSuchAlgorithmException | IOException ex)
        {
            throw ExceptionWrapper.wrap(ex);
        }

        finally
        {
            // Both streams are closed, including a caller-supplied one, which cannot be reused
            // afterwards.
            Utils.closeSafely(din, is);
        }
    }
}
