package com.pelvera.android.script.runtimeobjects;

import app.callbacks.BiometricCallback;

import app.script.ScriptObjectUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import errors.ExceptionWrapper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeObject;

import exceptions.ScriptException2;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScreenController;
import activitysupport.AppContext;

import typeinfo.FunctionInfoBuilder;

/**
 * Script object that shows a biometric prompt and reports the outcome to script callbacks. It is
 * backed by an EC signing key pair in the Android Keystore. SetCallback supplies the callbacks and
 * prompt texts that Listen and Launch use.
 */
@ScriptAllowed
@SuppressLint("MissingPermission")
@TargetApi(Build.VERSION_CODES.M)
@Keep
public final class XOneBiometricsManager extends BaseFunction implements IRuntimeObject {
    private static final String TAG = "BiometricsManager";
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

    private final AppContext app;
    private final IXoneApp appData;

    private boolean bInitialized;
    private Object jsOnFailure;
    private Object jsOnSuccess;
    private String sDescription;
    private String sNegativeButtonText;
    private String sTitle;
    private String sSubtitle;
    private IXoneObject selfObject;

    private static ExecutorService executorInstance;

    private PublicKey publicKey;
    private PrivateKey privateKey;

    public XOneBiometricsManager(AppContext app, IXoneApp appData) {
        this.app = app;
        this.appData = appData;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Used when the prompt is posted to the UI thread. Errors raised there cannot reach the script
     * caller, so they are shown on the screen. If the screen is closing, they are only printed.
     */
    private void authenticateInternal(ScreenController screen, BiometricPrompt prompt, BiometricPrompt.PromptInfo promptInfo) {
        try {
            prompt.authenticate(promptInfo);
        } catch (Exception e) {
            if (screen.isClosing()) {
                e.printStackTrace();
                return;
            }

            if (e instanceof ScriptException2) {
                ScriptException2 se = (ScriptException2) e;
                screen.showDialog2(se.getCode(), "Error", se.getMessage());
            } else
                screen.handleError(e);
        }
    }

    /**
     * Same checks as isBiometricsAvailable, but each failure throws with its reason instead of
     * returning false.
     */
    private void checkIfBiometricsAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            throw new UnsupportedOperationException("Biometric authentication is not supported on this device");

        // From Q, BiometricManager covers every biometric type. From M up to P, only fingerprints
        // can be checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final BiometricManager biometricManager = getSystemService(android.content.Context.BIOMETRIC_SERVICE);
            if (biometricManager == null)
                throw new IllegalStateException("Cannot obtain BiometricManager instance");

            final int canAuthenticate = biometricManager.canAuthenticate();
            switch (canAuthenticate) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    return;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    throw new IllegalStateException("No biometrics hardware present");
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    throw new IllegalStateException("Biometrics hardware is unavailable");
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    throw new IllegalStateException("No biometric method has been enrolled yet on this device");
                case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                    throw new IllegalStateException("A security update is needed before using the biometrics hardware");
                default:
                    throw new IllegalStateException("Unknown result: " + canAuthenticate);
            }
        } else {
            final FingerprintManager fingerprintManager = getSystemService(android.content.Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null)
                throw new IllegalStateException("Cannot obtain FingerprintManager instance");

            if (!fingerprintManager.isHardwareDetected())
                throw new IllegalStateException("Fingerprint hardware is unavailable");

            if (!fingerprintManager.hasEnrolledFingerprints())
                throw new IllegalStateException("No fingerprints have been enrolled yet on this device");
        }
    }

    /**
     * Invoke dispatches exactly these two names, matched case-insensitively.
     */
    private static Map<String, NamedNode> createTypeInfoData() {
        Map<String, NamedNode> mReturn = new Hashtable<>();

        FunctionInfoBuilder nodeTempMethod2 = new FunctionInfoBuilder("SetCallback", Modes.MODE_SINGLE);
        nodeTempMethod2.addParameter("callback", 8, false);
        mReturn.put(nodeTempMethod2.getName().toLowerCase(Locale.US), nodeTempMethod2);

        FunctionInfoBuilder nodeTempMethod = new FunctionInfoBuilder("Listen", Modes.MODE_SINGLE);
        mReturn.put(nodeTempMethod.getName().toLowerCase(Locale.US), nodeTempMethod);

        return mReturn;
    }

    private ScreenController getActivity() {
        return (ScreenController) getApp().getFragmentManager();
    }

    private AppContext getApp() {
        return (AppContext) app.getApplicationContext();
    }

    private String getDefaultDescription() {
        return "";
    }

    private String getDefaultNegativeButtonText() {
        return getString(android.R.string.cancel);
    }

    private String getDefaultSubtitle() {
        return "";
    }

    private String getDefaultTitle() {
        final String sTitle = getApp().getUserAgent();
        return TextUtils.isEmpty(sTitle) ? "XOne" : sTitle;
    }

    /**
     * Created once and shared by every instance and prompt.
     */
    private static synchronized ExecutorService getExecutor() {
        if (executorInstance != null)
            return executorInstance;

        return executorInstance = Executors.newSingleThreadExecutor();
    }

    /**
     * The key alias depends only on the application name, so each application keeps a single
     * persistent key.
     */
    private String getKeyName() {
        return appData.getApplicationName() + "_biometric_key";
    }

    private Resources getResources() {
        return app.getResources();
    }

    private IXoneObject getSelfObject() {
        final ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if (globalScope == null)
            return null;

        final Object self = globalScope.get("self");
        return self instanceof IXoneObject ? (IXoneObject) self : null;
    }

    private String getString(int id) {
        return getResources().getString(id);
    }

    private <T> T getSystemService(String name) {
        //noinspection unchecked
        return (T) app.getSystemService(name);
    }

    /**
     * The order of steps matters. A secure lock screen and usable biometrics are checked before
     * the keystore is touched, so a device missing either fails with a readable message before any
     * key is generated. On later runs the key stored under the same alias is reused, so the public
     * key stays stable.
     */
    private void init() {
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            isKeyguardSecure();

            checkIfBiometricsAvailable();

            // AndroidKeyStore must be loaded, with no stream, before it can be queried.
            keyStore.load(null);
            final Certificate certificate = keyStore.getCertificate(getKeyName());

            if (certificate != null) {
                publicKey = certificate.getPublicKey();
                // AndroidKeyStore keys take no password, hence null.
                privateKey = (PrivateKey) keyStore.getKey(getKeyName(), null);
            } else {
                // New pair: EC on the secp256r1 curve, usable only for signing, with SHA-256
                // digests, and only for 30 seconds after the user authenticates (the prompt that
                // Listen or Launch shows), which is when the success callback signs with it.
                final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(getKeyName(),
                        KeyProperties.PURPOSE_SIGN);
                builder.setDigests(KeyProperties.DIGEST_SHA256);
                builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
                builder.setUserAuthenticationRequired(true);
                builder.setUserAuthenticationValidityDurationSeconds(30);
                keyPairGenerator.initialize(builder.build());
                final KeyPair keyPair = keyPairGenerator.generateKeyPair();
                publicKey = keyPair.getPublic();
                privateKey = keyPair.getPrivate();
            }

            // Set only after a key pair is in hand. If init throws, the flag stays false and the
            // next Listen or Launch runs init again.
            bInitialized = true;
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException | UnrecoverableKeyException e) {
            // Checked keystore and crypto exceptions are wrapped as unchecked ones. The
            // IllegalStateExceptions from the availability checks pass through unchanged.
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * A null callback is ignored. Without a global scope, the callback runs with whatever "self"
     * is current.
     */
    private void invokeCallback(Object callback, Object... params) {
        if (callback == null)
            return;

        final ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if (globalScope == null) {
            XOneJavascript.callObject(callback, params);
            return;
        }

        // The callback runs with "self" set to the object that registered it
        final Object self = ScriptableObject.getProperty(globalScope, "self");
        ScriptableObject.putProperty(globalScope, "self", selfObject);
        try {
            XOneJavascript.callObject(callback, params);
        } finally {
            // The previous "self" is restored even when the callback throws.
            ScriptableObject.putProperty(globalScope, "self", self);
        }
    }

    private boolean isBiometricsAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final BiometricManager biometricManager = getSystemService(android.content.Context.BIOMETRIC_SERVICE);
            if (biometricManager == null)
                return false;

            return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        } else {
            final FingerprintManager fingerprintManager = getSystemService(android.content.Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null)
                return false;

            if (!fingerprintManager.isHardwareDetected())
                return false;

            return fingerprintManager.hasEnrolledFingerprints();
        }
    }

    /**
     * Throws instead of returning a boolean. No biometric key is created without a secure lock
     * screen.
     */
    private void isKeyguardSecure() {
        final KeyguardManager keyguardManager = getSystemService(android.content.Context.KEYGUARD_SERVICE);
        if (keyguardManager == null)
            throw new IllegalStateException("Cannot obtain KeyguardManager instance");

        if (!keyguardManager.isKeyguardSecure())
            throw new IllegalStateException("Secure lock screen hasn't set up. Go to 'Settings -> Security -> Biometrics' to set up a biometric authentication method");
    }

    private static boolean isUnsupportedAndroidVersion() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    @Override
    public Object Invoke(String memberName, int invokeType, Object[] args) {
        switch (memberName.toLowerCase(Locale.US)) {
            case ("setcallback"):
                return setCallback(args);
            case ("listen"):
                return listen(args);

            default:
                throw new IllegalArgumentException(getName() + ": Function/method/property " + memberName + " not implemented.");
        }
    }

    @Override
    public NamedNode GetTypeInfo(String memberName) {
        String lowerCase = memberName.toLowerCase(Locale.US);
        if (mapTypeInfo.containsKey(lowerCase)) {
            return mapTypeInfo.get(lowerCase);
        }
        return null;
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return TAG;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    /**
     * A null throwable is ignored. Without a current screen, it is only printed.
     */
    public void handleError(Throwable t) {
        if (t == null)
            return;

        final ScreenController screen = (ScreenController) getApp().getFragmentManager();
        if (screen == null) {
            t.printStackTrace();
            return;
        }

        if (t instanceof ScriptException2) {
            ScriptException2 se = (ScriptException2) t;
            screen.showDialog2(se.getCode(), "Error", se.getMessage());
        } else
            screen.handleError(t);
    }

    @ScriptAllowed
    public boolean hasEnrolledFingerprints() {
        if (isUnsupportedAndroidVersion())
            return false;

        // Same answer as isHardwareAvailable: true only when biometrics are present, enrolled and
        // usable.
        return isBiometricsAvailable();
    }

    public void invokeOnFailureCallback(int errorCode, CharSequence errString) {
        if (jsOnFailure == null)
            return;

        invokeCallback(jsOnFailure, errorCode, errString);
    }

    public void invokeOnSuccessCallback() {
        if (jsOnSuccess == null)
            return;

        // A new result is built on every success from the key pair loaded by init.
        final BiometricAuthenticationResult result = new BiometricAuthenticationResult(app, getPublicKey(), getPrivateKey());
        invokeCallback(jsOnSuccess, result);
    }

    @ScriptAllowed
    public boolean isHardwareAvailable() {
        if (isUnsupportedAndroidVersion())
            return false;

        return isBiometricsAvailable();
    }

    @ScriptAllowed
    public XOneBiometricsManager launch() {
        final ScreenController activity = getActivity();
        // BiometricPrompt needs a FragmentActivity, so any other screen type, or none, is
        // rejected.
        if (!(activity instanceof FragmentActivity))
            throw new NullPointerException("Launch" + "(): No last edit view found");

        // Keys are set up lazily on the first Listen or Launch. This can throw when there is no
        // secure lock screen or no enrolled biometrics.
        if (!bInitialized)
            init();

        final BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptInfoBuilder.setTitle(sTitle);
        promptInfoBuilder.setDescription(sDescription);
        promptInfoBuilder.setSubtitle(sSubtitle);
        promptInfoBuilder.setNegativeButtonText(sNegativeButtonText);

        // Prompt callbacks run one at a time on the single background executor and reach this
        // object through BiometricCallback.
        final BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity) activity, getExecutor(), new BiometricCallback(this));
        final BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();

        // On the main thread the prompt starts at once, and errors reach the caller. From other
        // threads it is posted, and this method returns before the prompt appears.
        if (Utils.isMainThread())
            biometricPrompt.authenticate(promptInfo);
        else
            activity.runOnUiThread(() -> authenticateInternal(activity, biometricPrompt, promptInfo));

        return this;
    }

    @ScriptAllowed
    @Deprecated
    public XOneBiometricsManager launchFingerprintSettings() {
        return launchSecuritySettings();
    }

    @ScriptAllowed
    public XOneBiometricsManager launchSecuritySettings() {
        final Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        getApp().getFragmentManager().startActivity(intent);
        return this;
    }

    @ScriptAllowed
    public XOneBiometricsManager listen(Object... params) {
        final ScreenController activity = getActivity();
        if (!(activity instanceof FragmentActivity))
            throw new NullPointerException("Listen" + "(): No last edit view found");

        if (!bInitialized)
            init();

        final BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptInfoBuilder.setTitle(sTitle);
        promptInfoBuilder.setDescription(sDescription);
        promptInfoBuilder.setSubtitle(sSubtitle);
        promptInfoBuilder.setNegativeButtonText(sNegativeButtonText);

        final BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity) activity, getExecutor(), new BiometricCallback(this));
        final BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();

        if (Utils.isMainThread())
            biometricPrompt.authenticate(promptInfo);
        else
            activity.runOnUiThread(() -> authenticateInternal(activity, biometricPrompt, promptInfo));

        return this;
    }

    @ScriptAllowed
    public XOneBiometricsManager setCallback(Object... params) {
        Utils.checkArgsNotNull("SetCallback", params);
        Utils.checkArgCount("SetCallback", params, 1);

        // params[0] must be the script object that holds the callbacks and texts. Any other type
        // fails the cast.
        final NativeObject obj = (NativeObject) params[0];
        jsOnSuccess = ScriptObjectUtils.getValue(obj, "onSuccess");
        jsOnFailure = ScriptObjectUtils.getValue(obj, "onFailure");

        // Both callbacks are mandatory. One without the other is rejected.
        if (jsOnSuccess == null)
            throw new IllegalArgumentException("SetCallback" + "(): onSuccess callback not set");

        if (jsOnFailure == null)
            throw new IllegalArgumentException("SetCallback" + "(): onFailure callback not set");

        // Missing texts fall back to defaults. The title defaults to the user agent or "XOne".
        // Description and subtitle default to empty. The negative button defaults to the system
        // "Cancel" string.
        sTitle = ScriptObjectUtils.getString(obj, "title", getDefaultTitle());
        sDescription = ScriptObjectUtils.getString(obj, "description", getDefaultDescription());
        sSubtitle = ScriptObjectUtils.getString(obj, "subtitle", getDefaultSubtitle());
        sNegativeButtonText = ScriptObjectUtils.getString(obj, "negativeButtonText", getDefaultNegativeButtonText());
        // The current script "self" is captured here, so later callbacks run with the object that
        // registered them.
        selfObject = getSelfObject();

        return this;
    }

    @Override
    public XOneBiometricsManager call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Script construction yields a fresh instance with no callbacks, texts or keys carried
        // over.
        return new XOneBiometricsManager(app, appData);
    }
}
