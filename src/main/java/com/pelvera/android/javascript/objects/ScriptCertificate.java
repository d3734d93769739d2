/*
 * Wraps a java.security certificate as a script object. Methods that read dates, the signature
 * algorithm or the subject go through getX509Certificate, and fall back to null, an empty string
 * or no action when the certificate is not X.509. toPem and toString work for any certificate
 * type. toPemFile resolves a script path against the app and writes the PEM text produced by
 * toPem.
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
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

@ScriptAllowed
public class ScriptCertificate extends BaseFunction {
    public final IXoneApp app;
    public final Certificate certificate;

    @Keep
    public ScriptCertificate(IXoneApp app, Certificate certificate) {
        // The app is read only by toPemFile, to resolve paths.
        this.app = app;

        if (certificate == null) {
            throw new IllegalArgumentException("certificate == null");
        }

        this.certificate = certificate;

        // Called after both fields are set, so XOneJavascript.addFunctions receives the finished
        // object.
        XOneJavascript.addFunctions(this);
    }

    /**
     * Returns null for non-X.509 certificates; every caller in this class treats that as nothing
     * to report.
     */
    public X509Certificate getX509Certificate() {
        return (certificate instanceof X509Certificate) ? ((X509Certificate) certificate) : null;
    }

    @ScriptAllowed
    public void checkValidity(Object... args)
        throws CertificateExpiredException, CertificateNotYetValidException {
        Utils.checkArgRange("CheckValidity", args, 0, 1);

        // The optional argument is cast to Scriptable, so it must be a script object; with no
        // argument it is null.
        Scriptable date = (Scriptable) Utils.getArgOrDefault(args, 0, null);
        Date javaDate = ScriptConverters.toJavaDate(date);

        X509Certificate x509Certificate = getX509Certificate();

        if (x509Certificate == null) { return; }

        // Without a date, X509Certificate.checkValidity tests against the current time; otherwise
        // it tests against the given date. Either form throws when that date lies outside the
        // validity window.
        if (javaDate == null) {
            x509Certificate.checkValidity();
        }
        else {
            x509Certificate.checkValidity(javaDate);
        }
    }

    @ScriptAllowed
    public Scriptable getNotAfterDate() {
        X509Certificate x509Certificate = getX509Certificate();

        if (x509Certificate == null) { return null; }

        return ScriptConverters.dateToScriptDate(x509Certificate.getNotAfter());
    }

    @ScriptAllowed
    public Scriptable getNotBeforeDate() {
        X509Certificate x509Certificate = getX509Certificate();

        if (x509Certificate == null) { return null; }

        return ScriptConverters.dateToScriptDate(x509Certificate.getNotBefore());
    }

    @Keep
    public X509Certificate getObject() {
        return (certificate instanceof X509Certificate) ? ((X509Certificate)certificate) : null;
    }

    @ScriptAllowed
    public String getSignatureAlgorithm() {
        X509Certificate x509Certificate = getX509Certificate();

        if (x509Certificate == null) { return ""; }

        String sigAlg = x509Certificate.getSigAlgName();
        // A null or empty algorithm name both come back as an empty string.
        return !TextUtils.isEmpty(sigAlg) ? sigAlg : "";
    }

    @ScriptAllowed
    public String getSubjectPrincipal() {
        X509Certificate x509Certificate = getX509Certificate();

        if (x509Certificate == null) { return ""; }

        X500Principal subjectPrincipal = x509Certificate.getSubjectX500Principal();

        return (subjectPrincipal != null) ? subjectPrincipal.getName() : "";
    }

    @ScriptAllowed
    @SuppressLint("NewApi")
    public String toPem() throws CertificateEncodingException {
        // Generate Base64 and wrap at 64 characters per line
        String base64 = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
        // Example: 1000 encoded bytes give 1336 Base64 characters, which split into 20 lines of 64
        // and a last line of 56.
        List<String> chunks = new ArrayList<>();
        int length = base64.length();

        for (int i = 0; i < length; i += 64) {
            chunks.add(base64.substring(i, Math.min(i + 64, length)));
        }
        // Build PEM string
        StringBuilder pem = new StringBuilder();
        pem.append("-----BEGIN CERTIFICATE-----");

        for (String line : chunks) {
            pem.append("\n").append(line);
        }

        // Each body line and the footer are preceded by a newline, so the text ends without a
        // trailing newline.
        pem.append("\n").append("-----END CERTIFICATE-----");
        return pem.toString();
    }

    @ScriptAllowed
    public void toPemFile(Object... args) throws IOException, CertificateEncodingException {
        Utils.checkArgCount("ToPemFile", args, 1);

        // A missing value becomes an empty path and is rejected below.
        String path = StringUtils.asStringOrDefault(args[0], "");

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("ToPemFile" +
                "(): Empty destination file path");
        }

        // Turns the script path into a file system path using the app's name and folder; an empty
        // result is rejected.
        path = Utils.getPathFromExecutionPath(app.getApplicationName(), app.getAppPath(),
            path);

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("ToPemFile" +
                "(): Cannot obtain destination file path");
        }

        File fileCertificate = new File(path);

        // The PEM text is built before the file is opened, so an encoding failure leaves any
        // existing file untouched.
        String pem = toPem();

        // FileOutputStream replaces any existing content at the path.
        FileOutputStream fos = new FileOutputStream(fileCertificate);

        try {
            // Both branches write the same UTF-8 bytes; StandardCharsets is used only where the
            // API level provides it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                fos.write(pem.getBytes(StandardCharsets.UTF_8));
            }
            else {
                fos.write(pem.getBytes("UTF-8"));
            }
        }
        finally {
            Utils.closeQuietly(fos);
        }
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return certificate.toString();
    }
}
