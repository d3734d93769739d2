/*
 * Exposes the result of a DNIe card read to the embedded JavaScript engine as a read-only object.
 * The constructor copies every value out of a DnieReadData once, turning raw byte arrays into
 * script Int8Arrays and choosing the document number. After that, all state is final and only
 * read. The script-allowed getters return an empty string, an empty array or null when the source
 * data group is missing, and wrap certificates and keys in new script objects on each call. The
 * two image getters re-encode stored image bytes into a file resolved against the application's
 * path. validateCertificates runs PKIX path validation with OCSP for each certificate that is
 * present.
 */
package com.pelvera.android.dniemanager;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.objects.ScriptCertificate;
import com.pelvera.android.javascript.objects.ScriptPrivateKey;
import com.pelvera.android.javascript.objects.ScriptPublicKey;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import app.script.ScriptConverters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import datagroups.DataGroup1;
import datagroups.DataGroup12;
import datagroups.DataGroup13;
import datagroups.DataGroup14;
import datagroups.PersonalDetails;
import datagroups.SignatureImage;
import datagroups.UserImage;

import imaging.BitmapDecoder;

import apputils.AppUtils;

import certificates.DnieRootCertificate;

import reader.DnieReadData;

import utils.Utils;

/**
 * Extends BaseFunction so the instance can be handed to the Rhino runtime, and only members marked
 * ScriptAllowed are meant to be reached from scripts.
 */
@ScriptAllowed
public class ScriptDnieReadResult extends BaseFunction {

    /**
     * Converted from the raw bytes at construction, so later getters never touch the original byte
     * array.
     */
    public final NativeInt8Array efcomBytes;
    public final String ldsVersion;
    public final String unicodeVersion;
    public final NativeInt8Array tagList;

    public final DataGroup1 dataGroup1;
    public final UserImage userImage;
    public final SignatureImage signatureImage;
    public final PersonalDetails personalDetails;
    public final DataGroup12 dataGroup12;
    public final DataGroup13 dataGroup13;
    public final DataGroup14 dataGroup14;

    public final X509Certificate authenticationCertificate;
    /**
     * Passed unchanged as the path to validate, so its order is the order that CertPath and PKIX
     * validation see.
     */
    public final X509Certificate[] authenticationCertificateChain;
    public final PrivateKey authenticationPrivateKey;
    public final PublicKey authenticationPublicKey;

    public final PublicKey signaturePublicKey;
    public final PrivateKey signaturePrivateKey;
    public final X509Certificate[] signatureCertificateChain;
    public final X509Certificate signatureCertificate;
    public final String dniNumber;

    /**
     * Used both to resolve image target paths and as the owner of every script wrapper created by
     * the getters.
     */
    public final IXoneApp app;

    public ScriptDnieReadResult(IXoneApp appInstance, DnieReadData dnieReadResult) {
        app = appInstance;

        // A null result from the conversion is allowed here, because getEfcomBytes and getTagList
        // substitute an empty array later.
        efcomBytes = ScriptConverters.bytesToInt8Array(dnieReadResult.getEfcomBytes());
        ldsVersion = dnieReadResult.getLdsVersion();
        unicodeVersion = dnieReadResult.getUnicodeVersion();
        tagList = ScriptConverters.bytesToInt8Array(dnieReadResult.getTagList());

        dataGroup1 = dnieReadResult.getDataGroup1();
        userImage = dnieReadResult.getUserImage();
        signatureImage = dnieReadResult.getSignatureImage();

        personalDetails = dnieReadResult.getPersonalDetails();

        dataGroup12 = dnieReadResult.getDataGroup12();
        dataGroup13 = dnieReadResult.getDataGroup13();
        dataGroup14 = dnieReadResult.getDataGroup14();

        authenticationPublicKey = dnieReadResult.getAuthenticationPublicKey();
        authenticationPrivateKey = dnieReadResult.getAuthenticationPrivateKey();
        authenticationCertificate = dnieReadResult.getAuthenticationCertificate();
        authenticationCertificateChain = dnieReadResult.getAuthenticationCertificateChain();

        signaturePublicKey = dnieReadResult.getSignaturePublicKey();
        signaturePrivateKey = dnieReadResult.getSignaturePrivateKey();
        signatureCertificate = dnieReadResult.getSignatureCertificate();
        signatureCertificateChain = dnieReadResult.getSignatureCertificateChain();

        // Prefer the number from the personal details, fall back to the MRZ data group
        dniNumber = personalDetails != null ? personalDetails.getDniNumber() : dataGroup1 != null ? dataGroup1.getDocumentNumber() : null;

        // Called last, so every final field is already assigned by the time the object is passed
        // to the script function registry.
        XOneJavascript.addFunctions(this);
    }

    /**
     * Builds an X.509 CertPath from the given array in its given order and validates it with PKIX
     * against a single fixed root anchor. Revocation is checked over OCSP at the responder named
     * inside the given certificate. Each checked failure (bad encoding, missing algorithm, bad
     * parameters, failed validation) is rethrown as an unchecked exception through
     * Utils.toRuntimeException. A SecurityException is thrown when the certificate carries no OCSP
     * URI.
     */
    public static void validateCertificatePath(X509Certificate[] certificates, X509Certificate certificate) {
        try {
            final CertPath path = CertificateFactory.getInstance("X.509")
                    .generateCertPath(Arrays.asList(certificates));
            final CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            // The checker comes from this same validator, so it belongs to the PKIX implementation
            // that will run the validation.
            final PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) validator.getRevocationChecker();

            final URI ocspUri = Utils.getOcspUri(certificate);
            // The check fails early, before any validation work, because without a responder the
            // OCSP check could not point at the certificate's own service.
            if (ocspUri == null) throw new SecurityException("Cannot obtain OCSP URI");

            revocationChecker.setOcspResponder(ocspUri);

            final Set<TrustAnchor> truststoreAnchors = new HashSet<>();
            // The only trust anchor is the bundled root certificate, with no name constraints (the
            // null argument). A chain that does not end under that root fails validation.
            truststoreAnchors.add(new TrustAnchor(DnieRootCertificate.getCertificate(), null));

            // Revocation is checked through the explicitly added OCSP checker
            final PKIXParameters parameters = new PKIXParameters(truststoreAnchors);
            parameters.setRevocationEnabled(false);
            parameters.addCertPathChecker(revocationChecker);

            if (validator.validate(path, parameters) == null)
                throw new SecurityException("Error validating certificates");
        } catch (CertificateException | CertPathValidatorException | InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            throw Utils.toRuntimeException(e);
        }
    }

    /**
     * Turns a script argument into a target file by converting it to a string (null when it cannot
     * be converted) and combining it with the application's name and path through
     * AppUtils.getFullPath. Returns null when the combined path is empty, and both image getters
     * turn that into an IllegalArgumentException.
     */
    public final File resolveTargetFile(Object fileNameObject) {
        final String applicationName = this.app.getApplicationName();
        final String applicationPath = this.app.getAppPath();

        final String targetPath = Utils.toStringOrDefault(fileNameObject, null);
        final String filePath = AppUtils.getFullPath(applicationName, applicationPath, targetPath);

        if (TextUtils.isEmpty(filePath))
            return null;

        return new File(filePath);
    }

    @ScriptAllowed
    public String getAddress() {
        // Like the other string getters, this returns an empty string instead of null when the
        // data group is missing, so scripts can use the result without a null check.
        return personalDetails == null ? "" : personalDetails.getAddress();
    }

    @ScriptAllowed
    public ScriptCertificate getAuthenticationCertificate() {
        // A new wrapper is created on every call, so two calls return distinct script objects for
        // the same certificate.
        return authenticationCertificate == null ? null : new ScriptCertificate(app, authenticationCertificate);
    }

    @ScriptAllowed
    public ScriptCertificate[] getAuthenticationCertificateChain() {
        // A missing chain gives null rather than an empty array, while a present but empty chain
        // gives a zero-length array.
        if (authenticationCertificateChain == null) return null;

        final int certificateCount = authenticationCertificateChain.length;
        final ScriptCertificate[] scriptCerts = new ScriptCertificate[certificateCount];

        // Each element is wrapped in place, so the script array keeps the chain's original order,
        // leaf position included.
        for (int i = 0; i < certificateCount; i++) {
            scriptCerts[i] = new ScriptCertificate(this.app, this.authenticationCertificateChain[i]);
        }

        return scriptCerts;
    }

    @ScriptAllowed
    public ScriptPrivateKey getAuthenticationPrivateKey() {
        return authenticationPrivateKey == null ? null : new ScriptPrivateKey(app, authenticationPrivateKey);
    }

    @ScriptAllowed
    public ScriptPublicKey getAuthenticationPublicKey() {
        return authenticationPublicKey == null ? null : new ScriptPublicKey(app, authenticationPublicKey);
    }

    @ScriptAllowed
    public String getBirthPlace() {
        return personalDetails == null ? "" : personalDetails.getBirthPlace();
    }

    @ScriptAllowed
    public String getCustodyInfo() {
        return personalDetails == null ? "" : personalDetails.getCustodyInfo();
    }

    @ScriptAllowed
    public String getDataGroup12() {
        return dataGroup12 == null ? "" : dataGroup12.toString();
    }

    @ScriptAllowed
    public String getDataGroup14() {
        return dataGroup14 == null ? "" : dataGroup14.toString();
    }

    @ScriptAllowed
    public Scriptable getDateOfBirth() {
        // Returns null, not an empty value, when data group 1 is missing. Scripts that need text
        // should use getDateOfBirthAsString, which yields an empty string instead.
        return dataGroup1 == null ? null : ScriptConverters.dateToScriptDate(dataGroup1.getDateOfBirth());
    }

    @ScriptAllowed
    public String getDateOfBirthAsString() {
        return dataGroup1 == null ? "" : dataGroup1.getDateOfBirthAsString();
    }

    @ScriptAllowed
    public Scriptable getDateOfExpiry() {
        return dataGroup1 == null ? null : ScriptConverters.dateToScriptDate(dataGroup1.getDateOfExpiry());
    }

    @ScriptAllowed
    public String getDateOfExpiryAsString() {
        return dataGroup1 == null ? "" : dataGroup1.getDateOfExpiryAsString();
    }

    @ScriptAllowed
    public String getDniNumber() {
        // dniNumber was chosen once in the constructor, so this reflects personal details when
        // they were present and data group 1 otherwise.
        return dniNumber == null ? "" : dniNumber;
    }

    @ScriptAllowed
    public String getDniSupportNumber() {
        return dataGroup13 == null ? "" : dataGroup13.getSupportNumber();
    }

    @ScriptAllowed
    public String getDocumentType() {
        return dataGroup1 == null ? "" : dataGroup1.getDocumentType();
    }

    @ScriptAllowed
    public NativeInt8Array getEfcomBytes() {
        // When no bytes were read, each call creates a new empty array, so callers never share or
        // receive null.
        return efcomBytes == null ? new NativeInt8Array() : efcomBytes;
    }

    @ScriptAllowed
    public String getIcaoName() {
        return personalDetails == null ? "" : personalDetails.getIcaoName();
    }

    @ScriptAllowed
    public String getIssuer() {
        return dataGroup1 == null ? "" : dataGroup1.getIssuer();
    }

    @ScriptAllowed
    public String getLdsVersion() {
        return ldsVersion == null ? "" : ldsVersion;
    }

    @ScriptAllowed
    public String getLocality() {
        return personalDetails == null ? "" : personalDetails.getLocality();
    }

    @ScriptAllowed
    public String getMrz() {
        return dataGroup1 == null ? "" : dataGroup1.getMrz();
    }

    @ScriptAllowed
    public String getName() {
        return dataGroup1 == null ? "" : dataGroup1.getName();
    }

    @ScriptAllowed
    public String getNationality() {
        return dataGroup1 == null ? "" : dataGroup1.getNationality();
    }

    @ScriptAllowed
    public String getOptionalData() {
        return dataGroup1 == null ? "" : dataGroup1.getOptionalData();
    }

    @ScriptAllowed
    public String getOtherInfo() {
        return personalDetails == null ? "" : personalDetails.getOtherInfo();
    }

    @ScriptAllowed
    public String getParentsNames() {
        return dataGroup13 == null ? "" : dataGroup13.getParentsNames();
    }

    @ScriptAllowed
    public String getPhone() {
        return personalDetails == null ? "" : personalDetails.getPhone();
    }

    @ScriptAllowed
    public String getProfession() {
        return personalDetails == null ? "" : personalDetails.getProfession();
    }

    @ScriptAllowed
    public String getProvince() {
        return personalDetails == null ? "" : personalDetails.getProvince();
    }

    @ScriptAllowed
    public String getSex() {
        return dataGroup1 == null ? "" : dataGroup1.getSex();
    }

    @ScriptAllowed
    public ScriptCertificate getSignatureCertificate() {
        return this.signatureCertificate == null
                ? null
                : new ScriptCertificate(this.app, this.signatureCertificate);
    }

    @ScriptAllowed
    public ScriptCertificate[] getSignatureCertificateChain() {
        if (this.signatureCertificateChain == null) return null;

        final int certificateCount = this.signatureCertificateChain.length;
        final ScriptCertificate[] scriptCerts = new ScriptCertificate[certificateCount];

        for (int i = 0; i < certificateCount; i++) {
            scriptCerts[i] = new ScriptCertificate(this.app, this.signatureCertificateChain[i]);
        }

        return scriptCerts;
    }

    @ScriptAllowed
    public String getSignatureImage(Object... args) throws IOException {
        Utils.checkArgumentsNotNull("GetSignatureImage", args);
        Utils.checkArgumentCount("GetSignatureImage", args, 1);

        final File targetFile = resolveTargetFile(args[0]);
        if (targetFile == null)
            throw new IllegalArgumentException("GetSignatureImage" + "(): Target image path not set");

        if (this.signatureImage == null)
            return null;

        final File parentFolder = targetFile.getParentFile();
        // The parent is created only when it does not already exist. If mkdirs fails, an
        // IOException is thrown before any output stream is opened.
        if (parentFolder != null && !parentFolder.exists() && !parentFolder.mkdirs()) {
            throw new IOException("GetSignatureImage(): Cannot create parent folder " + parentFolder.getAbsolutePath());
        }

        // The output format is derived from the target file itself, so the same stored bytes can
        // be written as different formats depending on the requested path.
        final Bitmap.CompressFormat compressFormat = Utils.getCompressFormat(targetFile);
        final byte[] bitmapData = this.signatureImage.getImageBytes();

        ByteArrayInputStream inputStream = null;
        FileOutputStream fileStream = null;

        try {
            inputStream = new ByteArrayInputStream(bitmapData);

            fileStream = new FileOutputStream(targetFile);
            // The stored bytes are decoded into a Bitmap and recompressed at quality 100. The file
            // is therefore a re-encoding, not a byte copy of the card's image.
            BitmapDecoder.decode(inputStream).compress(compressFormat, 100, fileStream);

        } finally {
            // Runs even when decoding or compression throws. fileStream may still be null here if
            // opening the file failed.
            Utils.closeSafely(inputStream, fileStream);
        }

        return targetFile.getAbsolutePath();
    }

    @ScriptAllowed
    public ScriptPrivateKey getSignaturePrivateKey() {
        return signaturePrivateKey == null ? null : new ScriptPrivateKey(app, signaturePrivateKey);
    }

    @ScriptAllowed
    public ScriptPublicKey getSignaturePublicKey() {
        return signaturePublicKey == null ? null : new ScriptPublicKey(app, signaturePublicKey);
    }

    @ScriptAllowed
    public String getStreet() {
        return personalDetails == null ? "" : personalDetails.getStreet();
    }

    @ScriptAllowed
    public String getSummary() {
        return personalDetails == null ? "" : personalDetails.getSummary();
    }

    @ScriptAllowed
    public String getSurname() {
        return dataGroup1 == null ? "" : dataGroup1.getSurname();
    }

    @ScriptAllowed
    public NativeInt8Array getTagList() {
        return tagList == null ? new NativeInt8Array() : tagList;
    }

    @ScriptAllowed
    public String getTitle() {
        return personalDetails == null ? "" : personalDetails.getTitle();
    }

    @ScriptAllowed
    public String getUnicodeVersion() {
        return unicodeVersion == null ? "" : unicodeVersion;
    }

    @ScriptAllowed
    public String getUserImage(Object... args) throws IOException {
        Utils.checkArgumentsNotNull("GetUserImage", args);
        Utils.checkArgumentCount("GetUserImage", args, 1);

        final File targetFile = resolveTargetFile(args[0]);
        if (targetFile == null)
            throw new IllegalArgumentException("GetUserImage" + "(): Target image path not set");

        if (this.userImage == null)
            return null;

        final File parentFolder = targetFile.getParentFile();
        if (parentFolder != null && !parentFolder.exists() && !parentFolder.mkdirs()) {
            throw new IOException("GetUserImage(): Cannot create parent folder " + parentFolder.getAbsolutePath());
        }

        final Bitmap.CompressFormat compressFormat = Utils.getCompressFormat(targetFile);
        final byte[] bitmapData = this.userImage.getImageBytes();

        ByteArrayInputStream inputStream = null;
        FileOutputStream fileStream = null;

        try {
            inputStream = new ByteArrayInputStream(bitmapData);

            fileStream = new FileOutputStream(targetFile);
            BitmapDecoder.decode(inputStream).compress(compressFormat, 100, fileStream);

        } finally {
            Utils.closeSafely(inputStream, fileStream);
        }

        return targetFile.getAbsolutePath();
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.N)
    public ScriptDnieReadResult validateCertificates() {
        // The version is checked first because PKIXRevocationChecker and
        // CertPathValidator.getRevocationChecker only exist from API level 24. Below that level,
        // the method fails before any certificate is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            throw new UnsupportedOperationException("ValidateCertificates" + "(): Method not implemented on Android versions below Nougat");

        // The authentication certificate is validated first. If it fails, the exception propagates
        // and the signature certificate is never checked.
        if (this.authenticationCertificate != null) {
            validateCertificatePath(this.authenticationCertificateChain, this.authenticationCertificate);
        }

        // A missing certificate is skipped silently, so a read with no certificates at all passes
        // this method without any validation.
        if (this.signatureCertificate != null) {
            validateCertificatePath(this.signatureCertificateChain, this.signatureCertificate);
        }

        // Returns the same object so that scripts can chain a getter directly after a successful
        // validation.
        return this;
    }

}
