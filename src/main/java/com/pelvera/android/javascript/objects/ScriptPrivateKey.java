/*
 * Wraps a java.security.PrivateKey as a Rhino function object so scripts can read its algorithm,
 * format and encoded bytes, destroy it, and export it as PEM text or a PEM file. The constructor
 * stores the key and the app, then hands the finished object to XOneJavascript.addFunctions.
 * toPemFile resolves a path through the app, gets its text from toPem and writes it as UTF-8. The
 * getters turn null results into an empty string, or into null for the bytes, so scripts never see
 * a Java exception from them.
 */
package com.pelvera.android.javascript.objects;

import app.script.ScriptConverters;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

/**
 * Script-facing holder for one private key; every method works on the single final key, which is
 * never null after construction.
 */
@ScriptAllowed
@SuppressWarnings("unused")
public class ScriptPrivateKey extends BaseFunction {

    /**
     * Guaranteed non-null by the constructor check, so no method re-checks it before use.
     */
    public final PrivateKey key;

    /**
     * Supplies the application name and path that toPemFile passes to Utils.resolveFilePath;
     * nothing else reads it.
     */
    public final IXoneApp app;

    @Keep
    public ScriptPrivateKey(IXoneApp app,
                            PrivateKey privateKey) {
        this.app = app;

        if (privateKey == null) {
            throw new IllegalArgumentException("privateKey == null");
        }

        this.key = privateKey;

        // Runs last, after both fields are assigned, so the registration sees a fully built
        // object; a null key throws before this point and nothing is registered.
        XOneJavascript.addFunctions(this);
    }

    @ScriptAllowed
    @SuppressWarnings({"unused", "MethodDoesntCallSuperMethod"})
    public void destroy() throws DestroyFailedException {
        // Keys that do not implement Destroyable are left untouched and no exception is raised;
        // for those that do, any DestroyFailedException from the key propagates to the script.
        if (this.key instanceof Destroyable) {
            ((Destroyable) this.key).destroy();
        }
    }

    @ScriptAllowed
    @SuppressWarnings({"unused", "MethodDoesntCallSuperMethod"})
    public String getAlgorithm() {
        String result = this.key.getAlgorithm();
        // Null becomes an empty string so script code can always treat the result as text.
        return result == null ? "" : result;
    }

    @ScriptAllowed
    @SuppressWarnings({"unused", "MethodDoesntCallSuperMethod"})
    public NativeInt8Array getEncoded() {
        byte[] result = this.key.getEncoded();
        if (result == null) {
            // A key that does not support encoding yields null here, which the script receives as
            // null rather than an empty array.
            return null;
        }

        return ScriptConverters.bytesToInt8Array(result);
    }

    @ScriptAllowed
    @SuppressWarnings({"unused", "MethodDoesntCallSuperMethod"})
    public String getFormat() {
        String result = this.key.getFormat();
        return result == null ? "" : result;
    }

    @Keep
    @SuppressWarnings("unused")
    public PrivateKey getObject() {
        // Hands Java callers the same key reference the wrapper holds, not a copy; it is kept but
        // not exposed to scripts.
        return this.key;
    }

    @ScriptAllowed
    @SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
    public boolean isDestroyed() {
        if (this.key instanceof Destroyable) {
            return ((Destroyable) this.key).isDestroyed();
        }

        // Non-Destroyable keys always report false, even after destroy() was called.
        return false;
    }

    @ScriptAllowed
    @SuppressLint("NewApi")
    @SuppressWarnings("unused")
    public String toPem() {
        byte[] encoded = this.key.getEncoded();

        if (encoded == null) {
            // Non-exportable keys, for which getEncoded returns null, fail here before any text is
            // built, so toPemFile never writes a partial file for them.
            throw new UnsupportedOperationException("Key is not exportable");
        }

        String base64 = Base64.encodeToString(encoded, Base64.NO_WRAP);
        List<String> parts = new ArrayList<>();

        int chunkLength = 64;

        String temp;
        // Splits the unwrapped Base64 into 64-character lines; for example 121 encoded bytes give
        // 164 characters, so the lines hold 64, 64 and 36 characters.
        for (int i = 0, len = base64.length(); i < len; i += chunkLength) {
            temp = base64.substring(i, Math.min(i + chunkLength, len));
            parts.add(temp);
        }

        StringBuilder result = new StringBuilder();
        result.append("-----BEGIN ");

        // The RSA or EC label is added only when the format is exactly "PKCS#1"; a "PKCS#8" key,
        // or a PKCS#1 key of another type, produces plain "BEGIN PRIVATE KEY".
        if (TextUtils.equals(this.key.getFormat(), "PKCS#1")) {
            if (this.key instanceof RSAKey) {
                result.append("RSA ");
            } else if (this.key instanceof ECKey) {
                result.append("EC ");
            }
        }

        result.append("PRIVATE KEY-----");

        for (String part : parts) {
            result.append("\n").append(part);
        }

        result.append("\n-----END ");
        // Repeats the header test so the END line carries the same label as the BEGIN line.
        if (TextUtils.equals(this.key.getFormat(), "PKCS#1")) {
            if (this.key instanceof RSAKey) {
                result.append("RSA ");
            } else if (this.key instanceof ECKey) {
                result.append("EC ");
            }
        }

        result.append("PRIVATE KEY-----");

        return result.toString();
    }

    @ScriptAllowed
    @SuppressWarnings("unused")
    public void toPemFile(Object... args) throws IOException {
        Utils.checkArgumentCount("ToPemFile", args, 1);

        String fileName = StringUtils.toStringOrDefault(args[0], "");
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("ToPemFile" + "(): Empty destination file path");
        }

        // The raw argument is resolved against the app's name and path first; an empty resolved
        // path is rejected before any file is touched.
        fileName = Utils.resolveFilePath(this.app.getApplicationName(), this.app.getAppPath(), fileName);
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("ToPemFile" + "(): Cannot obtain destination file path");
        }

        File destination = new File(fileName);

        // The PEM text is built before the stream opens, so an unexportable key throws without
        // creating or truncating the destination file.
        String pemText = this.toPem();

        FileOutputStream fos = new FileOutputStream(destination);
        try {
            // StandardCharsets is used from KitKat onward; older releases look the charset up by
            // name, which declares an IOException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                fos.write(pemText.getBytes(StandardCharsets.UTF_8));
            } else {
                fos.write(pemText.getBytes("UTF-8"));
            }
        } finally {
            // Closes the stream whether or not the write succeeded, so a failed write does not
            // leak the file handle.
            Utils.closeSafely(fos);
        }
    }

    @ScriptAllowed
    @SuppressWarnings("unused")
    @Override
    public String toString() {
        String type;
        String algorithm;
        String format;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Script private key object");
            if (key != null) {
                type = this.key.getClass().getSimpleName();
                algorithm = this.key.getAlgorithm();
                format = this.key.getFormat();

                sb.append("\nType: ").append(type);
                if (!TextUtils.isEmpty(algorithm)) {
                    sb.append("\nAlgorithm: ").append(algorithm);
                }
                if (!TextUtils.isEmpty(format)) {
                    sb.append("\nFormat: ").append(format);
                }
            } else {
                sb.append("\nWrapped private key is empty");
            }

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "Error while executing toString on ScriptPrivateKey object";
        }
    }
}
