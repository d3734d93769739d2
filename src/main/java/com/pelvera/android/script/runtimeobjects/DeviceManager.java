/*
 * Exposes Android device-policy operations to scripts run by the Rhino engine: hiding, suspending
 * and uninstall-blocking apps, listing, installing and removing CA certificates, reading the
 * enrollment id, and generating, installing, removing, granting and revoking key pairs. Script
 * calls reach Invoke by a case-insensitive name and are dispatched to the public methods, while
 * GetTypeInfo serves parameter descriptions from a static table keyed the same way. Most
 * operations validate their arguments first, then return a neutral value (false, null or an empty
 * result) on platform levels that lack the API, and only then fetch the DevicePolicyManager.
 * Certificate inputs are turned into byte arrays by the addCertificate overloads before reaching
 * the platform.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.security.AttestedKeyPair;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.objects.ScriptCertificate;
import com.pelvera.android.javascript.objects.ScriptKeyPairCertificate;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import utils.StringUtils;

import errors.ExceptionWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;

import typeinfo.FunctionInfoBuilder;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.mozilla.javascript.NativeObject;

@ScriptAllowed
@Keep
public final class DeviceManager extends BaseFunction
        implements com.pelvera.interfaces.IRuntimeObject {
    /**
     * Holds the application context rather than the one passed in, so this object never keeps a
     * shorter-lived context such as an Activity alive.
     */
    private final Context context;
    private final IXoneApp appData;
    /**
     * Created on first use by getCertificate and reused for every later parse on this instance.
     */
    private CertificateFactory certificateFactory;

    @Keep
    public DeviceManager(@NonNull Context context, @NonNull IXoneApp appData) {
        this.context = context.getApplicationContext();
        this.appData = appData;
        XOneJavascript.addFunctions(this);
    }

    @NonNull
    @Override
    @ScriptAllowed
    public String toString() {
        return getName();
    }

    // Reads the certificate bytes from a file path resolved against the application folder
    private void addCertificate(List<byte[]> certBytesList, CharSequence cs) {
        final String applicationName = appData.getApplicationName();
        final String appFolder = appData.getAppPath();
        // The script-supplied path is resolved together with the application name and folder, so
        // relative paths are interpreted against the app's own files rather than the process
        // working directory.
        final File certificateFile = Utils.getFileFromExecutionPath(applicationName, appFolder, cs.toString());
        try {
            certBytesList.add(Utils.readFileBytes(certificateFile));
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, which aborts the whole install or
            // uninstall call before any certificate reaches the platform.
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Fetched fresh on every operation; a missing or wrongly typed service becomes an
     * IllegalStateException instead of a null or a ClassCastException surfacing later.
     */
    private DevicePolicyManager getDevicePolicyManager() {
        final Object service = context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (service == null)
            throw new IllegalStateException("Cannot obtain device policy service");
        if (!(service instanceof DevicePolicyManager))
            throw new IllegalStateException("Service is not an instance of DevicePolicyManager");
        return (DevicePolicyManager) service;
    }

    private Certificate getCertificate(byte[] certBytes) {
        try {
            // The factory is built only when the first certificate is parsed, so creating a
            // DeviceManager costs nothing if no certificates are ever listed.
            if (certificateFactory == null)
                certificateFactory = CertificateFactory.getInstance("X509");

            final ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);
            try {
                return certificateFactory.generateCertificate(bis);
            } finally {
                // The stream is closed in finally so it is released whether parsing succeeds or
                // throws a CertificateException.
                Utils.closeQuietly(bis);
            }
        } catch (CertificateException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Built once when the class loads and shared by all instances; keys are lowercased names so
     * they line up with GetTypeInfo and Invoke.
     */
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

    private static Map<String, NamedNode> createTypeInfoData() {
        final Map<String, NamedNode> map = new Hashtable<>();

        // Each entry records the display name and its parameters; the numeric type codes passed to
        // addParameter are used as they stand, and "params" or "keyParams" entries are the single
        // script objects the matching methods read their fields from.
        FunctionInfoBuilder sig = new FunctionInfoBuilder("SetAppVisibility", Modes.MODE_SINGLE);
        sig.addParameter("packageName", 1, false);
        sig.addParameter("visible", 6, false);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("ToggleAppVisibility", Modes.MODE_SINGLE);
        sig.addParameter("packageName", 1, false);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("SetSuspendedApps", Modes.MODE_SINGLE);
        sig.addParameter("params", 8, false);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("SetUninstallBlocked", Modes.MODE_SINGLE);
        sig.addParameter("params", 8, false);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("GetInstalledCaCerts", Modes.MODE_SINGLE);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("InstallCaCertificates", Modes.MODE_SINGLE);
        sig.addParameter("params", 8, false);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("UninstallCaCertificates", Modes.MODE_SINGLE);
        sig.addParameter("params", 8, false);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("GetEnrollmentId", Modes.MODE_SINGLE);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("GenerateKeyPair", Modes.MODE_SINGLE);
        sig.addParameter("keyParams", 8, false);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("InstallKeyPair", Modes.MODE_SINGLE);
        sig.addParameter("keyParams", 8, false);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("RemoveKeyPair", Modes.MODE_SINGLE);
        sig.addParameter("keyParams", 8, false);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("GrantKeyPair", Modes.MODE_SINGLE);
        sig.addParameter("keyParams", 8, false);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("RevokeKeyPair", Modes.MODE_SINGLE);
        sig.addParameter("keyParams", 8, false);
        map.put(sig.getName().toLowerCase(Locale.US), sig);

        return map;
    }

    @Override
    public NamedNode GetTypeInfo(String funcName) {
        // Lowercasing makes the lookup case-insensitive, e.g. "installKeyPair" and
        // "INSTALLKEYPAIR" both find the entry stored under "installkeypair"; unknown names yield
        // null.
        final String name = funcName.toLowerCase(Locale.US);
        return mapTypeInfo.containsKey(name) ? mapTypeInfo.get(name) : null;
    }

    @Override
    public Object GetPropertyManager(String strPropName, @NonNull Object[] argValues) {
        // No properties are exposed, so every property lookup yields null.
        return null;
    }

    @Override
    public Object Invoke(String strMethod, int flags, Object[] argValues) {
        // Locale.US keeps the lowercasing stable on devices with other locales, where for example
        // a Turkish locale would map "I" to a dotless i and break the case labels below.
        final String methodName = strMethod.toLowerCase(Locale.US);
        switch (methodName) {
            case "setappvisibility":
                return setAppVisibility(argValues);
            case "toggleappvisibility":
                return toggleAppVisibility(argValues);
            case "setsuspendedapps":
                return setSuspendedApps(argValues);
            case "setuninstallblocked":
                return setUninstallBlocked(argValues);
            case "getinstalledcacerts":
                return getInstalledCaCerts(argValues);
            case "installcacertificates":
                return installCaCertificates(argValues);
            case "uninstallcacertificates":
                return uninstallCaCertificates(argValues);
            case "getenrollmentid":
                return getEnrollmentId(argValues);
            case "generatekeypair":
                return generateKeyPair(argValues);
            case "installkeypair":
                return installKeyPair(argValues);
            case "removekeypair":
                return removeKeyPair(argValues);
            case "grantkeypair":
                return grantKeyPair(argValues);
            case "revokekeypair":
                return revokeKeyPair(argValues);
            default:
                // Any name not in the switch fails loudly with the object's name and the name as
                // the caller spelled it.
                throw new IllegalArgumentException(getName() + ": Function/method/property " + strMethod + " not implemented.");
        }
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "DeviceManager";
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a function from a script yields a fresh instance sharing the same
        // context and app data, so no per-instance state such as the cached certificate factory
        // carries over.
        return new DeviceManager(context, appData);
    }


    @ScriptAllowed
    public boolean setAppVisibility(@NonNull final Object... argValues) {
        // Arguments are checked before the platform-level test, so bad input throws even on
        // devices where the call would otherwise return false.
        Utils.checkArgsNotNull("SetAppVisibility", argValues);

        Utils.checkArgCount("SetAppVisibility", argValues, 2);
        final String packagename = StringUtils.safeToString(argValues[0]);
        // The second argument is parsed from its string form with a null fallback, so any value
        // that does not parse as a boolean is rejected below rather than treated as false.
        final Boolean visible = StringUtils.parseBoolean(StringUtils.safeToString(argValues[1]), null);

        if (visible == null)
            throw new IllegalArgumentException("SetAppVisibility" + "(): Empty visible parameter");

        final boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
            // The platform API takes a hidden flag, so visibility is inverted: visible "true"
            // passes hidden false and unhides the package.
            result = devicePolicyManager.setApplicationHidden(null, packagename, !visible);
        } else {
            result = false;
        }
        return result;
    }

    @ScriptAllowed
    public boolean toggleAppVisibility(@NonNull final Object... argValues) {
        Utils.checkArgsNotNull("ToggleAppVisibility", argValues);

        Utils.checkArgCount("ToggleAppVisibility", argValues, 1);
        final String packagename = StringUtils.safeToString(argValues[0]);

        final boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
            // The current hidden state is read first and its opposite written back, e.g. a hidden
            // package becomes visible; the returned value is whatever setApplicationHidden
            // reports.
            final boolean hidden = devicePolicyManager.isApplicationHidden(null, packagename);
            result = devicePolicyManager.setApplicationHidden(null, packagename, !hidden);
        } else {
            result = false;
        }
        return result;
    }

    @ScriptAllowed
    public boolean setSuspendedApps(@NonNull final Object... argValues) {
        Utils.checkArgsNotNull("SetSuspendedApps", argValues);

        Utils.checkArgCount("SetSuspendedApps", argValues, 1);

        // The single argument must be a script object; its "packageNames" array and "suspended"
        // flag are read as fields.
        final NativeObject jsObject = (NativeObject) argValues[0];
        final String[] packageNames = ScriptObjectUtils.getStringArray(jsObject, "packageNames", null);
        final Boolean suspended = ScriptObjectUtils.getBooleanObject(jsObject, "suspended", null);

        if (suspended == null)
            throw new IllegalArgumentException("SetSuspendedApps" + "(): Empty suspended parameter");

        final boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
            final String[] list = devicePolicyManager.setPackagesSuspended(null, packageNames, suspended);
            // The platform returns the packages it could not suspend, so success means that list
            // is empty; one failing package out of three makes the result false.
            result = list.length == 0;
        } else {
            result = false;
        }
        return result;
    }

    @ScriptAllowed
    public boolean setUninstallBlocked(@NonNull final Object... argValues) {
        Utils.checkArgsNotNull("SetUninstallBlocked", argValues);

        Utils.checkArgCount("SetUninstallBlocked", argValues, 1);

        final NativeObject jsObject = (NativeObject) argValues[0];
        final String[] packageNames = ScriptObjectUtils.getStringArray(jsObject, "packageNames", null);
        final Boolean blocked = ScriptObjectUtils.getBooleanObject(jsObject, "blocked", null);

        if (blocked == null)
            throw new IllegalArgumentException("SetUninstallBlocked" + "(): Empty blocked parameter");

        // Validation has already run, so older platforms still reject a missing "blocked" field
        // but otherwise just report false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

        final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
        // Each listed package is handled in turn with the same blocked flag; the platform call
        // returns nothing, so no per-package outcome is collected.
        for (String packageName : packageNames) {
            devicePolicyManager.setUninstallBlocked(null, packageName, blocked);
        }

        // True here only means every call was made without throwing.
        return true;
    }

    @ScriptAllowed
    public NativeArray getInstalledCaCerts(@NonNull final Object... argValues) {
        // The arguments are ignored; older platforms get an empty script array.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return new NativeArray(0L);

        final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
        // The platform returns the installed certificates as raw encoded bytes; each is parsed
        // into a Certificate and wrapped so scripts receive certificate objects rather than byte
        // buffers.
        final List<byte[]> certBytesList = devicePolicyManager.getInstalledCaCerts(null);
        final List<ScriptCertificate> list = new ArrayList<>();
        for (byte[] certBytes : certBytesList) {
            final Certificate certificate = getCertificate(certBytes);
            list.add(new ScriptCertificate(appData, certificate));
        }
        return ScriptConverters.listToScriptArray(list);
    }

    @ScriptAllowed
    public boolean installCaCertificates(@NonNull final Object... argValues) {
        // Accepts a file path, a byte buffer, a certificate or an array of these
        Utils.checkArgsNotNull("InstallCaCertificates", argValues);

        Utils.checkArgCount("InstallCaCertificates", argValues, 1);
        final Object obj = argValues[0];
        if (obj == null)
            throw new IllegalArgumentException("InstallCaCertificates" + "(): Empty argument");

        // A path is read from disk, a byte buffer is copied, and a certificate object is
        // re-encoded; inside an array, elements of other types are skipped silently, and a
        // top-level value of any other type adds nothing.
        final List<byte[]> certBytesList = new ArrayList<>();
        if (obj instanceof CharSequence)
            addCertificate(certBytesList, (CharSequence) obj);
        else if (obj instanceof NativeArrayBufferView)
            addCertificate(certBytesList, (NativeArrayBufferView) obj);
        else if (obj instanceof ScriptCertificate)
            addCertificate(certBytesList, (ScriptCertificate) obj);
        else if (obj instanceof NativeArray) {
            final NativeArray array = (NativeArray) obj;
            final int n = array.size();
            for (int i = 0; i < n; i++) {
                final Object v = array.get(i);
                if (v instanceof CharSequence)
                    addCertificate(certBytesList, (CharSequence) v);
                else if (v instanceof NativeArrayBufferView)
                    addCertificate(certBytesList, (NativeArrayBufferView) v);
                else if (v instanceof ScriptCertificate)
                    addCertificate(certBytesList, (ScriptCertificate) v);
            }
        }

        // Covers both an array with no usable elements and an unsupported argument type, since
        // either leaves the list empty.
        if (certBytesList.isEmpty())
            throw new IllegalArgumentException("InstallCaCertificates" + "(): Empty certificate array");

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

        // Every certificate is attempted even after one fails; the result is false if any single
        // install was refused, so ["a.crt", "b.crt"] with b refused installs a and returns false.
        boolean result = true;
        final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
        for (byte[] certBytes : certBytesList) {
            boolean installed = devicePolicyManager.installCaCert(null, certBytes);
            if (!installed)
                result = false;
        }
        return result;
    }

    @ScriptAllowed
    public boolean uninstallCaCertificates(@NonNull final Object... argValues) {
        // Accepts a file path, a byte buffer, a certificate or an array of these
        Utils.checkArgsNotNull("UninstallCaCertificates", argValues);

        Utils.checkArgCount("UninstallCaCertificates", argValues, 1);
        final Object obj = argValues[0];
        if (obj == null)
            throw new IllegalArgumentException("UninstallCaCertificates" + "(): Empty argument");

        final List<byte[]> certBytesList = new ArrayList<>();
        if (obj instanceof CharSequence)
            addCertificate(certBytesList, (CharSequence) obj);
        else if (obj instanceof NativeArrayBufferView)
            addCertificate(certBytesList, (NativeArrayBufferView) obj);
        else if (obj instanceof ScriptCertificate)
            addCertificate(certBytesList, (ScriptCertificate) obj);
        else if (obj instanceof NativeArray) {
            final NativeArray array = (NativeArray) obj;
            final int n = array.size();
            for (int i = 0; i < n; i++) {
                final Object v = array.get(i);
                if (v instanceof CharSequence)
                    addCertificate(certBytesList, (CharSequence) v);
                else if (v instanceof NativeArrayBufferView)
                    addCertificate(certBytesList, (NativeArrayBufferView) v);
                else if (v instanceof ScriptCertificate)
                    addCertificate(certBytesList, (ScriptCertificate) v);
            }
        }

        // Unlike install, nothing to remove counts as success and returns true without touching
        // the platform.
        if (certBytesList.isEmpty())
            return true;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

        final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
        for (byte[] certBytes : certBytesList) {
            // The platform removal reports no outcome, so the method returns true once every
            // removal call has been made.
            devicePolicyManager.uninstallCaCert(null, certBytes);
        }
        return true;
    }

    @ScriptAllowed
    public String getEnrollmentId(@NonNull final Object... argValues) {
        // The arguments are ignored; below Android 12 (S) the result is an empty string instead of
        // an id.
        final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "";

        return devicePolicyManager.getEnrollmentSpecificId();
    }

    @ScriptAllowed
    public ScriptKeyPairCertificate generateKeyPair(@NonNull final Object... argValues) {
        Utils.checkArgsNotNull("GenerateKeyPair", argValues);

        Utils.checkArgCount("GenerateKeyPair", argValues, 1);

        final NativeObject jsObject = (NativeObject) argValues[0];
        final String alias = ScriptObjectUtils.getString(jsObject, "alias");
        final String algorithm = ScriptObjectUtils.getString(jsObject, "algorithm");
        // The script object supplies the alias, algorithm name, key size and a list of purpose
        // words; all four must be present and non-empty before any key material is created.
        final int keySize = ScriptObjectUtils.getInt(jsObject, "keySize");
        final String[] keyPurposes = ScriptObjectUtils.getStringArray(jsObject, "purposes", null);

        if (TextUtils.isEmpty(alias))
            throw new IllegalArgumentException("GenerateKeyPair" + "(): Empty alias argument");
        if (TextUtils.isEmpty(algorithm))
            throw new IllegalArgumentException("GenerateKeyPair" + "(): Empty algorithm argument");
        if (keySize <= 0)
            throw new IllegalArgumentException("GenerateKeyPair" + "(): Empty key size argument");
        if (keyPurposes == null || keyPurposes.length == 0)
            throw new IllegalArgumentException("GenerateKeyPair" + "(): Empty key purposes argument");

        // Key generation through the policy manager needs Android 9 (P); older platforms return
        // null after validation passes.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null;

        // Purpose words are OR-ed into one bitmask, e.g. ["sign", "verify"] gives PURPOSE_SIGN |
        // PURPOSE_VERIFY = 4 | 8 = 12; duplicates have no extra effect and an unknown word throws.
        int purposes = 0;
        for (String keyPurpose : keyPurposes) {
            if (TextUtils.isEmpty(keyPurpose))
                throw new IllegalArgumentException("GenerateKeyPair" + "(): Empty purpose value");

            switch (keyPurpose) {
                case "encrypt":
                    purposes |= KeyProperties.PURPOSE_ENCRYPT;
                    break;
                case "decrypt":
                    purposes |= KeyProperties.PURPOSE_DECRYPT;
                    break;
                case "sign":
                    purposes |= KeyProperties.PURPOSE_SIGN;
                    break;
                case "verify":
                    purposes |= KeyProperties.PURPOSE_VERIFY;
                    break;
                case "wrap":
                    purposes |= KeyProperties.PURPOSE_WRAP_KEY;
                    break;
                case "agree":
                    // On platforms before Android 12 (S) "agree" and "attest" are accepted but add
                    // no bit, so a list holding only those words yields a mask of 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        purposes |= KeyProperties.PURPOSE_AGREE_KEY;
                    break;
                case "attest":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        purposes |= KeyProperties.PURPOSE_ATTEST_KEY;
                    break;
                default:
                    throw new IllegalArgumentException("GenerateKeyPair" + "(): Unknown purpose " + keyPurpose);
            }
        }

        // The spec fixes the key size and allows every listed digest, so the key can be used with
        // no digest or any of the SHA variants named.
        final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, purposes)
                .setKeySize(keySize)
                .setDigests(
                        KeyProperties.DIGEST_NONE,
                        KeyProperties.DIGEST_SHA1,
                        KeyProperties.DIGEST_SHA224,
                        KeyProperties.DIGEST_SHA256,
                        KeyProperties.DIGEST_SHA384,
                        KeyProperties.DIGEST_SHA512)
                .build();

        // Zero requests no device-identifier attestation alongside the key.
        final int idAttestationFlags = 0;
        final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
        final AttestedKeyPair attestedKeyPair = devicePolicyManager.generateKeyPair(null, algorithm, spec, idAttestationFlags);
        // A null attested pair and a pair with no key are both reported as the same
        // IllegalStateException.
        final KeyPair keyPair = attestedKeyPair != null ? attestedKeyPair.getKeyPair() : null;
        if (keyPair == null)
            throw new IllegalStateException("keyPair == null");
        final PublicKey publicKey = keyPair.getPublic();
        final PrivateKey privateKey = keyPair.getPrivate();
        // The attestation certificate chain is handed over together with both keys in the returned
        // script object.
        final List<Certificate> attestationRecord = attestedKeyPair.getAttestationRecord();
        return new ScriptKeyPairCertificate(appData, publicKey, privateKey, attestationRecord);
    }

    @ScriptAllowed
    public boolean installKeyPair(@NonNull final Object... argValues) {
        Utils.checkArgsNotNull("InstallKeyPair", argValues);

        Utils.checkArgCount("InstallKeyPair", argValues, 1);

        final NativeObject jsObject = (NativeObject) argValues[0];
        final String alias = ScriptObjectUtils.getString(jsObject, "alias");
        final PrivateKey privateKey = ScriptObjectUtils.getPrivateKey(jsObject, "privateKey");
        final X509Certificate[] certificateChain = ScriptObjectUtils.getCertificates(jsObject, "certificateChain");
        // Both flags default to true when the script object omits them.
        final boolean userSelectable = ScriptObjectUtils.getBoolean(jsObject, "userSelectable", true);
        final boolean requestAccess = ScriptObjectUtils.getBoolean(jsObject, "requestAccess", true);

        if (TextUtils.isEmpty(alias))
            throw new IllegalArgumentException("InstallKeyPair" + "(): Empty alias argument");
        if (privateKey == null)
            throw new IllegalArgumentException("InstallKeyPair" + "(): Empty private key argument");
        if (certificateChain == null || certificateChain.length == 0)
            throw new IllegalArgumentException("InstallKeyPair" + "(): Empty certificate chain argument");

        // Installing through the policy manager needs Android 7 (N); older platforms return false
        // after validation.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;

        final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();

        final boolean result;
        // Before Android 9 (P) only the boolean access overload exists, so userSelectable has no
        // effect there; from P on both options are combined into a flags mask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            result = devicePolicyManager.installKeyPair(null, privateKey, certificateChain, alias, requestAccess);
        } else {
            int flags = 0;
            if (userSelectable)
                flags |= DevicePolicyManager.INSTALLKEY_SET_USER_SELECTABLE;
            if (requestAccess)
                flags |= DevicePolicyManager.INSTALLKEY_REQUEST_CREDENTIALS_ACCESS;
            result = devicePolicyManager.installKeyPair(null, privateKey, certificateChain, alias, flags);
        }
        return result;
    }

    @ScriptAllowed
    public boolean removeKeyPair(@NonNull final Object... argValues) {
        Utils.checkArgsNotNull("RemoveKeyPair", argValues);

        Utils.checkArgCount("RemoveKeyPair", argValues, 1);

        final NativeObject jsObject = (NativeObject) argValues[0];
        final String alias = ScriptObjectUtils.getString(jsObject, "alias");

        if (TextUtils.isEmpty(alias))
            throw new IllegalArgumentException("RemoveKeyPair" + "(): Empty alias argument");

        // Removal needs Android 7 (N); the returned value is the platform's own report of whether
        // the alias was removed.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;

        final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
        return devicePolicyManager.removeKeyPair(null, alias);
    }

    @ScriptAllowed
    public boolean grantKeyPair(@NonNull final Object... argValues) {
        Utils.checkArgsNotNull("GrantKeyPair", argValues);

        Utils.checkArgCount("GrantKeyPair", argValues, 1);

        final NativeObject jsObject = (NativeObject) argValues[0];
        final String alias = ScriptObjectUtils.getString(jsObject, "alias");
        final String packageName = ScriptObjectUtils.getString(jsObject, "packageName");

        if (TextUtils.isEmpty(alias))
            throw new IllegalArgumentException("GrantKeyPair" + "(): Empty alias argument");
        if (TextUtils.isEmpty(packageName))
            throw new IllegalArgumentException("GrantKeyPair" + "(): Empty package name argument");

        // Granting needs Android 11 (R); older platforms return false once the alias and package
        // name are validated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;

        final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
        return devicePolicyManager.grantKeyPairToApp(null, alias, packageName);
    }

    @ScriptAllowed
    public boolean revokeKeyPair(@NonNull final Object... argValues) {
        Utils.checkArgsNotNull("RevokeKeyPair", argValues);

        Utils.checkArgCount("RevokeKeyPair", argValues, 1);

        final NativeObject jsObject = (NativeObject) argValues[0];
        final String alias = ScriptObjectUtils.getString(jsObject, "alias");
        final String packageName = ScriptObjectUtils.getString(jsObject, "packageName");

        if (TextUtils.isEmpty(alias))
            throw new IllegalArgumentException("RevokeKeyPair" + "(): Empty alias argument");
        if (TextUtils.isEmpty(packageName))
            throw new IllegalArgumentException("RevokeKeyPair" + "(): Empty package name argument");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;

        final DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
        // The platform reports whether access to the alias was taken back from the named package;
        // below Android 11 (R) false is returned instead.
        return devicePolicyManager.revokeKeyPairFromApp(null, alias, packageName);
    }

    /**
     * The buffer's contents are converted to a byte array as they are, with no parsing, so invalid
     * certificate bytes only fail once they reach the platform.
     */
    private static void addCertificate(List<byte[]> certBytesList, NativeArrayBufferView v) {
        final byte[] certBytes = ScriptConverters.toByteArray(v);
        certBytesList.add(certBytes);
    }

    /**
     * A certificate object without an X.509 certificate throws, and encoding failures are rethrown
     * unchecked, so one bad element aborts the whole install or uninstall before any platform
     * call.
     */
    private static void addCertificate(List<byte[]> certBytesList, ScriptCertificate v) {
        Certificate cert = v.getX509Certificate();
        if (cert == null)
            throw new IllegalStateException("certificate == null");
        try {
            certBytesList.add(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }
}
