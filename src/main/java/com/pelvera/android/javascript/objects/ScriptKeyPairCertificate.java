/*
 * Bundles an optional public key, an optional private key and a certificate chain into one script
 * object. Everything is converted once in the constructor into script wrappers. The getters
 * therefore return the same wrapper objects and the same array on every call, and changes a script
 * makes to that array persist.
 */
package com.pelvera.android.javascript.objects;

import app.script.ScriptConverters;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;

@ScriptAllowed
@Keep
public class ScriptKeyPairCertificate extends BaseFunction {
    private final ScriptPublicKey publicKey;
    private final ScriptPrivateKey privateKey;
    private final NativeArray certificateChain;

    @Keep
    public ScriptKeyPairCertificate(IXoneApp app, PublicKey publicKey, PrivateKey privateKey,
        List<Certificate> certificateChain) {
        // A missing key stays null, and the matching getter then returns null to the script.
        this.publicKey = (publicKey != null) ? new ScriptPublicKey(app, publicKey) : null;
        this.privateKey = (privateKey != null) ? new ScriptPrivateKey(app, privateKey) : null;
        this.certificateChain = getScriptCertificateChain(app, certificateChain);

        XOneJavascript.addFunctions(this);
    }

    private static NativeArray getScriptCertificateChain(IXoneApp app, List<Certificate> certificateChain) {
        // A null list and an empty list both give an empty script array, so scripts never receive
        // null for the chain.
        if ((certificateChain == null) || certificateChain.isEmpty()) {
            return new NativeArray(0L);
        }

        List<ScriptCertificate> scriptCertificates = new ArrayList<>();

        for (Certificate certificate : certificateChain) {
            // A null entry in the list makes the ScriptCertificate constructor throw, which fails
            // the whole construction.
            scriptCertificates.add(new ScriptCertificate(app, certificate));
        }

        return ScriptConverters.listToScriptArray(scriptCertificates);
    }

    @ScriptAllowed
    @Keep
    public NativeArray getCertificateChain() {
        return certificateChain;
    }

    @ScriptAllowed
    @Keep
    public ScriptPrivateKey getPrivateKey() {
        return privateKey;
    }

    @ScriptAllowed
    @Keep
    public ScriptPublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    @ScriptAllowed
    @Keep
    public String toString() {
        // A missing key prints as null, and the chain is left out.
        return "Key pair certificate object.\n" + publicKey + "\n" + privateKey;
    }
}
