/*
 * Exposes fingerprint authentication to scripts as a Rhino callable runtime object, with script
 * calls routed through Invoke by lower-cased name or made directly on the ScriptAllowed methods.
 * setCallback hands the script's success, failure and optional help handlers to a
 * FingerprintCallback. listen checks the lock screen and enrolled fingerprints, then lazily loads
 * or creates an EC key pair in the Android key store. It then starts FingerprintManager
 * authentication with a SHA256withECDSA signature and reports to that callback. While listening,
 * the object observes the current activity's lifecycle and restarts authentication on each resume;
 * stopListening cancels the pending request and removes the observer.
 */
package com.pelvera.android.script.runtimeobjects;

import app.callbacks.FingerprintCallback;

import app.script.ScriptObjectUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScreenController;
import activitysupport.AppContext;

import exceptions.ScriptException2;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
@TargetApi(Build.VERSION_CODES.M)
@SuppressLint("MissingPermission")
@Keep
@SuppressWarnings("deprecation")
public final class XOneFingerprintManager extends BaseFunction implements IRuntimeObject, LifecycleEventObserver {
    private static final String TAG = "FingerprintManager";

    /**
     * Built once at class load and keyed by lower-cased function name, so GetTypeInfo lookups are
     * case-insensitive.
     */
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

    private final AppContext app;
    private final IXoneApp appData;

    /**
     * Held as Object and cast in getFingerprintManager; it is null below API 23, and every caller
     * of getFingerprintManager checks for that null.
     */
    private final Object fingerprintManager;
    private final KeyguardManager keyguardManager;
    /**
     * A FingerprintCallback on API 23 and above, otherwise null; it is passed to authenticate in
     * listen and receives the script handlers in setCallback.
     */
    private final Object authenticationCallback;

    /**
     * Key store alias derived from the application name, e.g. an app named "Sales" gives
     * "Sales_fingerprint_key", so init finds and reuses the same key pair on later runs.
     */
    private final String sKeyName;
    private PublicKey publicKey;
    private PrivateKey privateKey;
    /**
     * Set only as the last step of init, so an init that throws is attempted again on the next
     * listen.
     */
    private boolean bInitialized;
    /**
     * Set at the end of a successful listen and cleared by stopListening; onStateChanged restarts
     * authentication on resume only while it is true.
     */
    private boolean bIsListening;
    private CancellationSignal cancellationSignal;
    /**
     * Activity whose lifecycle this object observes, recorded by listen so stopListening can
     * remove the observer; the weak reference does not keep the activity alive.
     */
    private WeakReference<FragmentActivity> lastEditViewReference;

    public XOneFingerprintManager(AppContext app, IXoneApp appData) {
        this.app = app;
        this.appData = appData;

        // Below API 23 both the fingerprint service and its callback stay null, while the keyguard
        // service is always fetched because isKeyguardSecure uses it on every listen.
        if(isAndroidMarshmallowOrHigher()) {
            fingerprintManager = getSystemService(android.content.Context.FINGERPRINT_SERVICE);
            authenticationCallback = new FingerprintCallback(app, this);
        } else {
            fingerprintManager = null;
            authenticationCallback = null;
        }

        keyguardManager = getSystemService(android.content.Context.KEYGUARD_SERVICE);
        sKeyName = appData.getApplicationName() + "_fingerprint_key";
        XOneJavascript.addFunctions(this);
    }

    private static Map<String, NamedNode> createTypeInfoData() {
        final Map<String, NamedNode> map = new Hashtable<>();

        // Each entry is keyed by the lower-cased name, e.g. "SetCallback" becomes "setcallback",
        // which matches the case labels in Invoke.
        FunctionInfoBuilder signature = new FunctionInfoBuilder("SetCallback", Modes.MODE_SINGLE);
        signature.addParameter("callback", 8, false);
        map.put(signature.getName().toLowerCase(Locale.US), signature);

        signature = new FunctionInfoBuilder("IsHardwareAvailable", Modes.MODE_SINGLE);
        map.put(signature.getName().toLowerCase(Locale.US), signature);
        signature = new FunctionInfoBuilder("HasEnrolledFingerprints", Modes.MODE_SINGLE);
        map.put(signature.getName().toLowerCase(Locale.US), signature);
        signature = new FunctionInfoBuilder("Listen", Modes.MODE_SINGLE);
        map.put(signature.getName().toLowerCase(Locale.US), signature);
        signature = new FunctionInfoBuilder("StopListening", Modes.MODE_SINGLE);
        map.put(signature.getName().toLowerCase(Locale.US), signature);
        signature = new FunctionInfoBuilder("LaunchFingerprintSettings", Modes.MODE_SINGLE);
        map.put(signature.getName().toLowerCase(Locale.US), signature);

        return map;
    }

    /**
     * Returns null until listen has recorded an activity, or once that activity has been garbage
     * collected.
     */
    private FragmentActivity getActivity() {
        if(lastEditViewReference == null) {
            return null;
        }

        return lastEditViewReference.get();
    }

    private AppContext getApp() {
        return app;
    }

    private FingerprintManager getFingerprintManager() {
        return (FingerprintManager) fingerprintManager;
    }

    private String getKeyName() {
        return sKeyName;
    }

    /**
     * Reads the script global "self" and returns null if there is no global scope or the value is
     * not an IXoneObject; setCallback passes that null on as is.
     */
    private IXoneObject getSelfObject() {
        ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if(globalScope == null) {
            return null;
        }
        Object _self = globalScope.get("self");
        if(_self instanceof IXoneObject) {
            return (IXoneObject) _self;
        }

        return null;
    }

    /**
     * Unchecked cast to whatever type the caller assigns to, so a wrong type shows up as a
     * ClassCastException at the assignment.
     */
    private <T> T getSystemService(final String name) {
        return (T)getApp().getSystemService(name);
    }

    /**
     * Checks the lock screen, hardware and enrolled fingerprints before touching stored keys, so a
     * device that cannot authenticate never gets a key generated.
     */
    private void init() throws
            IOException,
            InvalidAlgorithmParameterException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException
    {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

        isKeyguardSecure();

        final FingerprintManager fingerprintManager = getFingerprintManager();
        if(fingerprintManager == null) {
            throw new UnsupportedOperationException("Fingerprint scanner hardware not found on this device");
        }

        if (!fingerprintManager.hasEnrolledFingerprints()) {
            throw new IllegalStateException("Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint");
        }

        // Load the stored key pair, or generate an EC signing key pair in the Android key store.
        keyStore.load(null);
        final Certificate certificate = keyStore.getCertificate(getKeyName());
        // An existing certificate under the alias means the pair already exists; its private key
        // is read with a null password because Android key store entries carry none.
        if(certificate != null) {
            publicKey = certificate.getPublicKey();
            privateKey = (PrivateKey) keyStore.getKey(getKeyName(), null);
        }
        else {
            // Creates a signing-only P-256 (secp256r1) key limited to the SHA-256 digest, which
            // matches the SHA256withECDSA signature that listen initialises.
            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(getKeyName(), KeyProperties.PURPOSE_SIGN);
            builder.setDigests(KeyProperties.DIGEST_SHA256);
            builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));

            keyPairGenerator.initialize(builder.build());
            final KeyPair keyPair = keyPairGenerator.generateKeyPair();

            publicKey = keyPair.getPublic();
            privateKey = keyPair.getPrivate();
        }

        bInitialized = true;
    }

    private static boolean isAndroidMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Validates instead of answering: it returns nothing and throws IllegalStateException when no
     * secure lock screen is set.
     */
    private void isKeyguardSecure() {
        if (!keyguardManager.isKeyguardSecure()) {
            // No secure lock screen has been set up.
            throw new IllegalStateException("Secure lock screen hasn't set up. Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint");
        }
    }

    @Override
    public NamedNode GetTypeInfo(String name) {
        // Locale.US keeps the lower-casing independent of the device locale, for example the
        // Turkish dotted and dotless i.
        final String _functionName = name.toLowerCase(Locale.US);

        if(mapTypeInfo.containsKey(_functionName)) {
            return mapTypeInfo.get(_functionName);
        }
        else {
            return null;
        }
    }

    @Override
    public Object GetPropertyManager(String name, Object[] arguments) {
        return null;
    }

    @Override
    public Object Invoke(String name, int invokeType, Object[] args) {
        // Dispatches on the lower-cased name, so "Listen" and "LISTEN" both reach listen; unknown
        // names throw with the caller's original spelling.
        final String key = name.toLowerCase(Locale.US);

        switch(key) {
            case "launch":
                return launch();
            case "listen":
                return listen();
            case "stoplistening":
                return stopListening();
            case "launchfingerprintsettings":
                return launchFingerprintSettings();
            case "setcallback":
                return setCallback(args);
            case "ishardwareavailable":
                return isHardwareAvailable();
            case "hasenrolledfingerprints":
                return hasEnrolledFingerprints();
            default:
                throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
        }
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
     * Without a screen controller the error is only printed; a ScriptException2 is shown as a
     * dialog with its code and message, and anything else goes to the controller's own handling.
     */
    public void handleError(final Throwable error) {
        final ScreenController manager = (ScreenController) getApp().getFragmentManager();
        if(manager == null) {
            error.printStackTrace();
        }
        else {
            if(error instanceof ScriptException2) {
                final ScriptException2 exception = (ScriptException2) error;
                manager.showDialog2(exception.getCode(), "Error", exception.getMessage());
            }
            else {
                manager.handleError(error);
            }
        }
    }

    @ScriptAllowed
    @Keep
    public boolean hasEnrolledFingerprints() {
        // Throws, instead of returning false, when the service is missing or reports no hardware,
        // so scripts are expected to call isHardwareAvailable first.
        final FingerprintManager fingerprintManager = getFingerprintManager();
        if(fingerprintManager == null) {
            throw new UnsupportedOperationException(
                    "HasEnrolledFingerprints" + "(): No fingerprint hardware found on this device. " +
                    "Please do a fingerprintManager.isHardwareAvailable() check first."
            );
        }
        else if(!fingerprintManager.isHardwareDetected()) {
            throw new UnsupportedOperationException(
                    "HasEnrolledFingerprints" + "(): No fingerprint hardware found on this device. " +
                    "Please do a fingerprintManager.isHardwareAvailable() check first."
            );
        }
        else if(!isAndroidMarshmallowOrHigher()) {
            return false;
        }

        return fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Validates instead of answering: it returns nothing and throws for missing hardware or no
     * enrolled fingerprints; listen calls it before init.
     */
    public void isFingerprintScannerReady() {
        final FingerprintManager fingerprintManager = getFingerprintManager();
        if(fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            throw new UnsupportedOperationException("Fingerprint scanner hardware not found on this device");
        }

        if (!fingerprintManager.hasEnrolledFingerprints()) {
            throw new IllegalStateException("No fingerprints have been enrolled on this device");
        }
    }

    @ScriptAllowed
    @Keep
    public boolean isHardwareAvailable() {
        // Never throws: it returns false below API 23 or without the service, and otherwise
        // reports whether the hardware is detected.
        if(!isAndroidMarshmallowOrHigher()) {
            return false;
        }
        final FingerprintManager fingerprintManager = getFingerprintManager();
        if(fingerprintManager == null) {
            return false;
        }

        return fingerprintManager.isHardwareDetected();
    }

    @ScriptAllowed
    @Keep
    public XOneFingerprintManager launchFingerprintSettings() {
        // Opens the system security settings screen from the current fragment activity and returns
        // this so script calls can be chained.
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        getApp().getFragmentManager().startActivity(intent);

        return this;
    }

    @ScriptAllowed
    @Keep
    public XOneFingerprintManager listen() {
        try {
            // Order matters: both checks run before init so failures surface as clear exceptions,
            // and init runs only once per instance because bInitialized then stays true.
            isKeyguardSecure();
            isFingerprintScannerReady();
            if(!bInitialized) {
                init();
            }

            FingerprintManager fingerprintManager = getFingerprintManager();
            if (fingerprintManager == null) {
                throw new UnsupportedOperationException("Fingerprint scanner hardware not found on this device");
            }

            // The signature is bound to the key store private key, so the authenticate request
            // wraps a crypto operation that the key store unlocks only after a successful
            // fingerprint match.
            final Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);

            // Each call makes a new cancellation signal and overwrites the field; flags are 0, and
            // a null handler means callback events are delivered on the main looper.
            cancellationSignal = new CancellationSignal();
            fingerprintManager.authenticate(
                    new FingerprintManager.CryptoObject(signature), cancellationSignal,
                    0, (FingerprintManager.AuthenticationCallback) authenticationCallback, null
            );

            final FragmentActivity activity = getApp().getFragmentManager();
            if(activity != null) {
                lastEditViewReference = new WeakReference<>(activity);

                final Lifecycle lifeCycle = activity.getLifecycle();
                // Lifecycle observers must be added on the main thread, so the registration is
                // posted to the UI thread.
                activity.runOnUiThread(() -> lifeCycle.addObserver(this));
            }

            bIsListening = true;
        }
        catch(Throwable t) {
            // Rethrows any failure unchanged, checked key store exceptions included, to the script
            // caller; bIsListening is then left as it was before the call.
            throw sneakyThrow(t);
        }

        return this;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Only ON_RESUME is acted on: while listening it calls listen again to start a fresh
        // authentication, and exceptions go to handleError instead of escaping into lifecycle
        // dispatch.
        switch (event) {
            case ON_RESUME:
                try {
                    if (bIsListening) {
                        listen();
                    }
                }
                catch (Exception e) {
                    handleError(e);
                }
                break;
        }
    }

    @ScriptAllowed
    public XOneFingerprintManager setCallback(final Object... args) {
        final String method = "SetCallback";
        final Object onSuccess;
        final Object onFailure;
        final Object onHelp;

        Utils.checkArgsNotNull(method, args);
        Utils.checkArgCount(method, args, 1);

        // An argument that is not a script object fails here with a ClassCastException.
        final NativeObject object = (NativeObject) args[0];
        onSuccess = ScriptObjectUtils.getValue(object, "onSuccess");
        onFailure = ScriptObjectUtils.getValue(object, "onFailure");
        onHelp = ScriptObjectUtils.getValue(object, "onHelp", null);

        if(onSuccess == null) {
            throw new IllegalArgumentException(method + "(): onSuccess callback not set");
        }

        if(onFailure == null) {
            throw new IllegalArgumentException(method + "(): onFailure callback not set");
        }

        final IXoneObject _self = getSelfObject();
        ((FingerprintCallback)authenticationCallback).setCallbacks(_self, onSuccess, onFailure, onHelp);

        return this;
    }

    @ScriptAllowed
    @Keep
    public XOneFingerprintManager stopListening() {
        // Cancelling ends the pending authenticate request, and clearing the field makes a second
        // stopListening a no-op for the signal.
        if(cancellationSignal != null) {
            if(!cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
            cancellationSignal = null;
        }

        final FragmentActivity activity = getActivity();
        if(activity != null) {
            final Lifecycle lifeCycle = activity.getLifecycle();
            // Removal is posted to the UI thread for the same main-thread rule as in listen.
            activity.runOnUiThread(() -> lifeCycle.removeObserver(this));
        }

        bIsListening = false;

        return this;
    }

    @Override
    public XOneFingerprintManager call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a script function returns a new instance with its own listening
        // and key state; it uses the same alias, so init loads the same stored key pair.
        return new XOneFingerprintManager(app, appData);
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @ScriptAllowed
    @Keep
    public XOneFingerprintManager launch() {
        return this;
    }

    // Rethrows any throwable unchanged, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so nothing is checked at runtime, and the declared
        // return type lets callers write throw sneakyThrow(t) to satisfy the compiler.
        throw (T) thrown;
    }
}
