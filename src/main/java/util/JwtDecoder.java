/*
 * Splits a JWT on dots and decodes its base64url header and claims into JSON objects. The
 * signature checks recompute over the text before the last dot and compare with the decoded third
 * part. verifyWithKey uses HMAC-SHA256 with a text key. verifyWithPublicKey loads a PEM or DER
 * public key and chooses EC or RSA from the header's alg. Checked exceptions are rethrown
 * unchecked.
 */
package util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a JSON Web Token: its header and claims, and checks its signature (HS256 with a shared
 * key, RS256 or ES256 with a public key file in PEM or DER).
 */
public final class JwtDecoder {
    private final String token;
    private final String[] parts;

    public JwtDecoder(String token) {
        // A null token becomes "", which splits into a single part and so fails the check below.
        this.token = token == null ? "" : token.trim();
        // String.split drops trailing empty strings, so "h.p." gives two parts and an empty
        // signature.
        this.parts = this.token.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Not a JSON web token");
        }
    }

    private static byte[] decodePart(String part) {
        // JWT parts use the URL-safe alphabet with no padding, so standard base64 decoding would
        // fail on them.
        return Base64.decode(part, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public JSONObject getHeader() throws JSONException {
        return new JSONObject(new String(decodePart(parts[0]), StandardCharsets.UTF_8));
    }

    public JSONObject getClaims() throws JSONException {
        return new JSONObject(new String(decodePart(parts[1]), StandardCharsets.UTF_8));
    }

    /**
     * {"header": {...}, "claims": {...}}
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("header", getHeader());
        json.put("claims", getClaims());
        return json;
    }

    public JSONObject toJson() {
        try {
            return toJsonObject();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a JSON web token", e);
        }
    }

    private byte[] signedPart() {
        // For "h.p.s" this gives the bytes of "h.p", the exact text the signature was computed
        // over.
        int end = token.lastIndexOf('.');
        return token.substring(0, end).getBytes(StandardCharsets.US_ASCII);
    }

    private byte[] signature() {
        return parts.length > 2 ? decodePart(parts[2]) : new byte[0];
    }

    public boolean verifyWithKey(String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The UTF-8 bytes of the key text are used directly as the HMAC key.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // MessageDigest.isEqual compares the whole arrays, including their lengths.
            return MessageDigest.isEqual(mac.doFinal(signedPart()), signature());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean verifyWithPublicKey(File keyFile) {
        try {
            return verifyWithPublicKeyFile(keyFile);
        } catch (GeneralSecurityException | IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean verifyWithPublicKeyFile(File keyFile) throws GeneralSecurityException, IOException, JSONException {
        byte[] data = Files.readAllBytes(keyFile.toPath());
        String text = new String(data, StandardCharsets.US_ASCII);
        // A PEM file is reduced to its base64 body by stripping the BEGIN and END lines and all
        // whitespace, which leaves DER bytes.
        if (text.contains("-----BEGIN")) {
            data = Base64.decode(text.replaceAll("-----[^-]+-----", "").replaceAll("\\s", ""), Base64.DEFAULT);
        }
        // Only the "ES" prefix selects EC. Every other value, including a missing alg, is verified
        // as RSA.
        String alg = getHeader().optString("alg", "RS256");
        boolean ec = alg.startsWith("ES");
        // X509EncodedKeySpec expects a SubjectPublicKeyInfo structure, the usual content of a
        // PUBLIC KEY file.
        PublicKey key = KeyFactory.getInstance(ec ? "EC" : "RSA").generatePublic(new X509EncodedKeySpec(data));
        // JWS carries ES256 signatures as raw r and s concatenated, not DER, which is why the
        // P1363 variant is needed.
        Signature verifier = Signature.getInstance(ec ? "SHA256withECDSAinP1363Format" : "SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(signedPart());
        return verifier.verify(signature());
    }
}
