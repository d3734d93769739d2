/*
 * Exposes a java.security Key to scripts as read-only properties. Alias, algorithm and format are
 * captured once at construction, while getEncoded reads the key material on each call and returns
 * it as single-line Base64.
 */
package com.pelvera.android.javascript.objects;

import android.util.Base64;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.security.Key;

import org.mozilla.javascript.BaseFunction;

@ScriptAllowed
@Keep
public class ScriptKey extends BaseFunction {
    private final Key key;
    private final String sAlias;
    private final String sAlgorithm;
    private final String sFormat;

    @Keep
    public ScriptKey(IXoneApp app, String alias, Key key) {
        this.sAlias = alias;
        this.key = key;
        // The key must not be null, since its algorithm and format are read here.
        this.sAlgorithm = key.getAlgorithm();
        this.sFormat = key.getFormat();

        XOneJavascript.addFunctions(this);
    }

    @ScriptAllowed
    @Keep
    public String getAlgorithm() {
        return sAlgorithm;
    }

    @ScriptAllowed
    @Keep
    public String getAlias() {
        return this.sAlias;
    }

    @ScriptAllowed
    @Keep
    public String getEncoded() {
        byte[] encoded = key.getEncoded();

        // Key.getEncoded returns null for keys that cannot be exported in an encoded form, and
        // that case is reported to the script as an exception.
        if (encoded == null) {
            throw new UnsupportedOperationException("Key is not exportable");
        }

        return Base64.encodeToString(encoded, Base64.NO_WRAP);
    }

    @ScriptAllowed
    @Keep
    public String getFormat() {
        return sFormat;
    }

    public Key getKey() { return key; }

    @Override
    @ScriptAllowed
    @Keep
    public String toString() {
        // The result leaves out the alias and the encoded bytes.
        return
            "Key object.\n" +
            "Algorithm: " + sAlgorithm + "\n" +
            "Format: " + sFormat;
    }
}
