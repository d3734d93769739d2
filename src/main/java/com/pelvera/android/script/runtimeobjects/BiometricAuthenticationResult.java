package com.pelvera.android.script.runtimeobjects;

import android.util.Base64;

import com.pelvera.annotations.ScriptAllowed;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import activitysupport.AppContext;
import errors.ExceptionWrapper;

/**
 * What a script's success callback receives after a fingerprint or biometric check: the key pair
 * of the authenticator, to hand out the public key and sign data with the private one.
 */
public final class BiometricAuthenticationResult {
    private final AppContext app;
    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    public BiometricAuthenticationResult(AppContext app, PublicKey publicKey, PrivateKey privateKey) {
        this.app = app;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /** The public key, X.509-encoded, in Base64; null when there is none. */
    @ScriptAllowed
    public String getPublicKey() {
        if (publicKey == null) {
            return null;
        }
        return Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
    }

    /** Signs the UTF-8 bytes of the text with the private key (SHA256withECDSA), in Base64. */
    @ScriptAllowed
    public String sign(Object data) {
        try {
            final Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
            signature.update(String.valueOf(data).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public String toString() {
        return "BiometricAuthenticationResult";
    }
}
