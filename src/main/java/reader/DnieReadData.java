/*
 * Holds, as a mutable value object, everything one read of the card produced, filled step by step
 * by the reading code. Each setter returns this, so results can be set in a chain such as new
 * DnieReadData().setEfcomBytes(b).setLdsVersion(v). Fields are never set in the constructor, so
 * anything the read did not reach is null and callers must check before use. Arrays are stored and
 * returned by reference, with no copy, so changing one after setting it also changes what the
 * getter returns.
 */
package reader;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import datagroups.DataGroup1;
import datagroups.DataGroup12;
import datagroups.DataGroup13;
import datagroups.DataGroup14;
import datagroups.PersonalDetails;
import datagroups.SignatureImage;
import datagroups.UserImage;

/**
 * What one reading of the ID card gave: EF.COM, the data groups asked for and, when the password was
 * given, the authentication and signature keys and certificates. Parts not read stay null.
 */
public final class DnieReadData {
    /**
     * These four fields hold what was taken from EF.COM: the raw bytes, the two version strings
     * and the tag list.
     */
    private byte[] efcomBytes;
    private String ldsVersion;
    private String unicodeVersion;
    private byte[] tagList;
    /**
     * These fields hold one slot per data group object. Each is null when that group was not asked
     * for or not read.
     */
    private DataGroup1 dataGroup1;
    private UserImage userImage;
    private SignatureImage signatureImage;
    private PersonalDetails personalDetails;
    private DataGroup12 dataGroup12;
    private DataGroup13 dataGroup13;
    private DataGroup14 dataGroup14;
    /**
     * The authentication set holds a certificate, its chain and its key pair, and the signature
     * set below holds the same four kinds. Each value is set on its own, so one can be present
     * while another is null.
     */
    private X509Certificate authenticationCertificate;
    private X509Certificate[] authenticationCertificateChain;
    /**
     * Private keys are kept only by reference here, and the class does not clear them.
     */
    private PrivateKey authenticationPrivateKey;
    private PublicKey authenticationPublicKey;
    private X509Certificate signatureCertificate;
    private X509Certificate[] signatureCertificateChain;
    private PrivateKey signaturePrivateKey;
    private PublicKey signaturePublicKey;

    public byte[] getEfcomBytes() {
        return efcomBytes;
    }

    /**
     * The array is kept as passed, not copied.
     */
    public DnieReadData setEfcomBytes(byte[] efcomBytes) {
        this.efcomBytes = efcomBytes;
        return this;
    }

    public String getLdsVersion() {
        return ldsVersion;
    }

    public DnieReadData setLdsVersion(String ldsVersion) {
        this.ldsVersion = ldsVersion;
        return this;
    }

    public String getUnicodeVersion() {
        return unicodeVersion;
    }

    public DnieReadData setUnicodeVersion(String unicodeVersion) {
        this.unicodeVersion = unicodeVersion;
        return this;
    }

    public byte[] getTagList() {
        return tagList;
    }

    /**
     * As with the EF.COM bytes, the caller's array is kept as it is.
     */
    public DnieReadData setTagList(byte[] tagList) {
        this.tagList = tagList;
        return this;
    }

    public DataGroup1 getDataGroup1() {
        return dataGroup1;
    }

    public DnieReadData setDataGroup1(DataGroup1 dataGroup1) {
        this.dataGroup1 = dataGroup1;
        return this;
    }

    public UserImage getUserImage() {
        return userImage;
    }

    public DnieReadData setUserImage(UserImage userImage) {
        this.userImage = userImage;
        return this;
    }

    public SignatureImage getSignatureImage() {
        return signatureImage;
    }

    public DnieReadData setSignatureImage(SignatureImage signatureImage) {
        this.signatureImage = signatureImage;
        return this;
    }

    public PersonalDetails getPersonalDetails() {
        return personalDetails;
    }

    public DnieReadData setPersonalDetails(PersonalDetails personalDetails) {
        this.personalDetails = personalDetails;
        return this;
    }

    public DataGroup12 getDataGroup12() {
        return dataGroup12;
    }

    public DnieReadData setDataGroup12(DataGroup12 dataGroup12) {
        this.dataGroup12 = dataGroup12;
        return this;
    }

    public DataGroup13 getDataGroup13() {
        return dataGroup13;
    }

    public DnieReadData setDataGroup13(DataGroup13 dataGroup13) {
        this.dataGroup13 = dataGroup13;
        return this;
    }

    public DataGroup14 getDataGroup14() {
        return dataGroup14;
    }

    public DnieReadData setDataGroup14(DataGroup14 dataGroup14) {
        this.dataGroup14 = dataGroup14;
        return this;
    }

    public X509Certificate getAuthenticationCertificate() {
        return authenticationCertificate;
    }

    public DnieReadData setAuthenticationCertificate(X509Certificate authenticationCertificate) {
        this.authenticationCertificate = authenticationCertificate;
        return this;
    }

    public X509Certificate[] getAuthenticationCertificateChain() {
        return authenticationCertificateChain;
    }

    /**
     * The chain array is stored as given, so its order and contents are whatever the caller built.
     */
    public DnieReadData setAuthenticationCertificateChain(X509Certificate[] authenticationCertificateChain) {
        this.authenticationCertificateChain = authenticationCertificateChain;
        return this;
    }

    public PrivateKey getAuthenticationPrivateKey() {
        return authenticationPrivateKey;
    }

    /**
     * Any PrivateKey implementation is accepted, and its type is not checked against the
     * certificate.
     */
    public DnieReadData setAuthenticationPrivateKey(PrivateKey authenticationPrivateKey) {
        this.authenticationPrivateKey = authenticationPrivateKey;
        return this;
    }

    public PublicKey getAuthenticationPublicKey() {
        return authenticationPublicKey;
    }

    public DnieReadData setAuthenticationPublicKey(PublicKey authenticationPublicKey) {
        this.authenticationPublicKey = authenticationPublicKey;
        return this;
    }

    public X509Certificate getSignatureCertificate() {
        return signatureCertificate;
    }

    public DnieReadData setSignatureCertificate(X509Certificate signatureCertificate) {
        this.signatureCertificate = signatureCertificate;
        return this;
    }

    public X509Certificate[] getSignatureCertificateChain() {
        return signatureCertificateChain;
    }

    /**
     * The signature chain, like the authentication chain, is not copied.
     */
    public DnieReadData setSignatureCertificateChain(X509Certificate[] signatureCertificateChain) {
        this.signatureCertificateChain = signatureCertificateChain;
        return this;
    }

    public PrivateKey getSignaturePrivateKey() {
        return signaturePrivateKey;
    }

    public DnieReadData setSignaturePrivateKey(PrivateKey signaturePrivateKey) {
        this.signaturePrivateKey = signaturePrivateKey;
        return this;
    }

    public PublicKey getSignaturePublicKey() {
        return signaturePublicKey;
    }

    public DnieReadData setSignaturePublicKey(PublicKey signaturePublicKey) {
        this.signaturePublicKey = signaturePublicKey;
        return this;
    }
}
