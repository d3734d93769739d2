/*
 * Exposes the Amazon in-app purchasing service to scripts in two ways: through Invoke, for
 * name-based calls described by the static type info map, and through the ScriptAllowed methods
 * for JavaScript. Each request method sends a PurchasingService call and then blocks its thread
 * for up to RESPONSE_TIMEOUT seconds, polling a volatile response field that the matching setter
 * fills. The response is then taken, the field cleared, and the value wrapped in a
 * NativeObjectWrapper. One static PurchaseListener is registered per process, and every instance
 * attaches itself to it.
 */
package com.pelvera.android.script.runtimeobjects;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import vbs.runtime.VariableSymbol;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import utils.StringUtils;

import errors.ExceptionWrapper;

import purchasing.PurchaseListener;

import typeinfo.FunctionInfoBuilder;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;

/**
 * Simple implementation of scriptable Amazon app store purchase library. Wraps data access to fit the underlying
 * scripting engine.
 */
@ScriptAllowed
@TargetApi(Build.VERSION_CODES.FROYO)
@Keep
public final class AmazonAppStore extends BaseFunction implements IRuntimeObject {
    /**
     * Package looked up by isAmazonAppStoreInstalled; a NameNotFoundException for it means the
     * store is absent.
     */
    public static final String AMAZON_APP_STORE_PACKAGE_NAME = "com.amazon.venezia";
    /**
     * Counted in one-second sleeps, so it is both the iteration limit and the wait in seconds.
     */
    public static final int RESPONSE_TIMEOUT = 60;

    private final Context context;
    private final ScriptRuntime2 scriptRuntime;

    /**
     * Each field is written by its setter and read and cleared by the matching wait method on the
     * calling thread; volatile makes a write visible to the polling loop.
     */
    private volatile ProductDataResponse productDataResponse;
    private volatile PurchaseResponse purchaseResponse;
    private volatile UserDataResponse userDataResponse;
    private volatile PurchaseUpdatesResponse purchaseUpdatesResponse;

    /**
     * Static, so it stays registered across instances; null until the first instance is
     * constructed.
     */
    private static PurchaseListener purchaseListener;
    /**
     * Keys are lowercase so that GetTypeInfo, which lowercases its argument with Locale.US, finds
     * a method regardless of the script's casing; for example "ValidateSKUs" and "validateskus"
     * hit the same entry.
     */
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

    /**
     * Describes the five script-callable functions; only ValidateSKUs and Purchase take a
     * parameter, named productskus and productsku.
     */
    private static Map<String, NamedNode> createTypeInfoData() {
        Map<String, NamedNode> mapTypeInfo = new Hashtable<String, NamedNode>();
        String sName;
        FunctionInfoBuilder sig;

        sig = new FunctionInfoBuilder("IsAmazonAppStoreInstalled", Modes.MODE_SINGLE);
        sName = sig.getName();
        mapTypeInfo.put(sName.toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("IsSandboxMode", Modes.MODE_SINGLE);
        sName = sig.getName();
        mapTypeInfo.put(sName.toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("GetUserData", Modes.MODE_SINGLE);
        sName = sig.getName();
        mapTypeInfo.put(sName.toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("ValidateSKUs", Modes.MODE_SINGLE);
        sig.addParameter("productskus", 7, false);
        sName = sig.getName();
        mapTypeInfo.put(sName.toLowerCase(Locale.US), sig);

        sig = new FunctionInfoBuilder("Purchase", Modes.MODE_SINGLE);
        sig.addParameter("productsku", 1, false);
        sName = sig.getName();
        mapTypeInfo.put(sName.toLowerCase(Locale.US), sig);

        return mapTypeInfo;
    }

    @ScriptAllowed
    public static boolean isSandboxMode() {
        return com.amazon.device.iap.PurchasingService.IS_SANDBOX_MODE;
    }

    public AmazonAppStore(
            final Context context,
            final ScriptRuntime2 scriptRuntime) {
        // Keeps the application context rather than the caller's, so the object does not hold on
        // to a shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        registerPurchaseListener();
        XOneJavascript.addFunctions(this);
    }

    /**
     * The listener is static and handed to PurchasingService.registerListener only once per process. Every later instance
     * just attaches itself to that same listener.
     */
    private void registerPurchaseListener() {
        if (purchaseListener == null) {
            purchaseListener = new PurchaseListener();
            com.amazon.device.iap.PurchasingService.registerListener(context, purchaseListener);
            if (com.amazon.device.iap.PurchasingService.IS_SANDBOX_MODE)
                Utils.logError("XOneAndroidFramework", "AmazonAppStore sandbox mode enabled");
            else
                Utils.logError("XOneAndroidFramework", "AmazonAppStore sandbox mode disabled");
        }

        purchaseListener.attach(this);
    }

    /**
     * An interruption is not swallowed; it is rethrown wrapped, which ends the wait loop with an
     * exception instead of a timeout.
     */
    private static void sleep() {
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException exIgnore) {
            throw ExceptionWrapper.wrap(exIgnore);
        }
    }

    /**
     * Waits, one second at a time, for the store's answer that the listener hands over; fails with
     * a timeout when none came within {@link #RESPONSE_TIMEOUT} seconds.
     * @param sMethodName The method name used in the timeout message.
     */
    private NativeObjectWrapper waitForProductDataResponse(final String sMethodName) {
        int i;

        // Blocks the calling thread for at most RESPONSE_TIMEOUT steps of one second; with the
        // current constant that is 60 × 1 s = 60 s.
        for (i = 0; i < RESPONSE_TIMEOUT && productDataResponse == null; i++)
            sleep();

        // The counter reaches RESPONSE_TIMEOUT only when all 60 sleeps ran, so a response seen
        // earlier leaves i below it.
        if (i == RESPONSE_TIMEOUT)
            throw new IllegalArgumentException(sMethodName + "(): Timeout");

        final ProductDataResponse response = productDataResponse;
        // Clearing the field makes the next call wait for a fresh answer instead of returning this
        // one again.
        productDataResponse = null;
        return new NativeObjectWrapper(context, scriptRuntime, response);
    }

    /**
     * Consumes purchaseResponse, set through setPurchaseResponse, with the same poll, take and
     * clear steps.
     */
    private NativeObjectWrapper waitForPurchaseResponse(final String sMethodName) {
        int i;

        // Same blocking wait of at most RESPONSE_TIMEOUT seconds as the product data wait.
        for (i = 0; i < RESPONSE_TIMEOUT && purchaseResponse == null; i++)
            sleep();

        if (i == RESPONSE_TIMEOUT)
            throw new IllegalStateException(sMethodName + "(): Timeout");

        final PurchaseResponse response = purchaseResponse;
        purchaseResponse = null;
        return new NativeObjectWrapper(context, scriptRuntime, response);
    }

    /**
     * Same poll, take and clear steps for purchaseUpdatesResponse; a timeout raises
     * IllegalStateException.
     */
    private NativeObjectWrapper waitForPurchaseUpdatesResponse(final String sMethodName) {
        int i;

        for (i = 0; i < RESPONSE_TIMEOUT && purchaseUpdatesResponse == null; i++)
            sleep();

        if (i == RESPONSE_TIMEOUT)
            throw new IllegalStateException(sMethodName + "(): Timeout");

        final PurchaseUpdatesResponse response = purchaseUpdatesResponse;
        purchaseUpdatesResponse = null;
        return new NativeObjectWrapper(context, scriptRuntime, response);
    }

    /**
     * Used by getUserData; consumes userDataResponse the same way.
     */
    private NativeObjectWrapper waitForUserDataResponse(final String sMethodName) {
        int i;

        for (i = 0; i < RESPONSE_TIMEOUT && userDataResponse == null; i++)
            sleep();

        if (i == RESPONSE_TIMEOUT)
            throw new IllegalStateException(sMethodName + "(): Timeout");

        final UserDataResponse response = userDataResponse;
        userDataResponse = null;
        return new NativeObjectWrapper(context, scriptRuntime, response);
    }

    @Override
    public NamedNode GetTypeInfo(final String sProcName) {
        // Unknown names yield null rather than an exception.
        String sProcNameLower = sProcName.toLowerCase(Locale.US);

        if (mapTypeInfo.containsKey(sProcNameLower))
            return mapTypeInfo.get(sProcNameLower);

        return null;
    }

    @Override
    public Object Invoke(
            final String sProcName,
            final int iInvokeType,
            final Object[] args) {
        final String sProcNameLower = sProcName.toLowerCase(Locale.US);

        // Matching is on the lowercased name, so script calls are case-insensitive; ValidateSKUs
        // maps to validateSkus.
        switch(sProcNameLower) {
            case "isamazonappstoreinstalled": {
                return isAmazonAppStoreInstalled();
            }
            case "issandboxmode": {
                return isSandboxMode();
            }
            case "validateskus": {
                return validateSkus(args);
            }
            case "purchase": {
                return purchase(args);
            }
            case "getuserdata": {
                return getUserData();
            }
        }

        // Any name without a case lands here; for example "Refund" gives "AmazonAppStore:
        // Function/method/property Refund not implemented."
        throw new UnsupportedOperationException(getName() + ": Function/method/property " + sProcName
                + " not implemented.");
    }

    @Override
    public Object GetPropertyManager(String sPropertyName, Object[] args) {
        return null;
    }

    /**
     * Calling the object from JavaScript builds a fresh instance sharing this context and runtime;
     * the constructor attaches it to the same static listener.
     */
    @Override
    public Object call(
            org.mozilla.javascript.Context cx,
            Scriptable scope,
            Scriptable thisObj,
            Object[] args) {
        return new AmazonAppStore(context, scriptRuntime);
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "AmazonAppStore";
    }

    @Override
    public ExecutionContext getScope() {
        // A null runtime gives a null scope instead of a NullPointerException.
        return (scriptRuntime == null)? null : scriptRuntime.getExecutionContext();
    }

    @ScriptAllowed
    public NativeObjectWrapper getUserData() {
        isAmazonAppStoreInstalled();
        // The request id returned by getUserData is only logged; the result is whichever
        // UserDataResponse the setter stores next, not one matched by id.
        Utils.logError("XOneAndroidFramework", "GetUserData() requestId: " + com.amazon.device.iap.PurchasingService.getUserData().toString());
        return waitForUserDataResponse("GetUserData");
    }

    /**
     * @return Returns if the Amazon application store package is installed.
     * Never throws an exception.
     */
    @ScriptAllowed
    public boolean isAmazonAppStoreInstalled() {
        boolean bResult = true;

        // getApplicationInfo throws NameNotFoundException when the package is absent; flags 0 asks
        // for no extra data.
        try {
            context.getPackageManager().getApplicationInfo(AMAZON_APP_STORE_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException exIgnore) {
            bResult = false;
        }

        return bResult;
    }

    @ScriptAllowed
    public NativeObjectWrapper purchase(final Object... args) {
        isAmazonAppStoreInstalled();
        Utils.checkArgsNotNull("Purchase", args);
        Utils.checkArgCount("Purchase", args, 1);

        // An empty or null SKU string is rejected before the store call.
        final String sProductSKU = StringUtils.getString(args[0]);

        if (TextUtils.isEmpty(sProductSKU))
            throw new IllegalArgumentException("Purchase" + "(): sProductSKU == null");

        // Starts the purchase flow; the following wait polls for the PurchaseResponse stored
        // through setPurchaseResponse.
        com.amazon.device.iap.PurchasingService.purchase(sProductSKU);

        return waitForPurchaseResponse("Purchase");
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "Amazon app store purchase script object";
    }

    /**
     * Setters are the hand-off point for responses; storing a value ends the corresponding wait
     * loop at its next one-second check.
     */
    public void setProductDataResponse(ProductDataResponse productDataResponse) {
        this.productDataResponse = productDataResponse;
    }

    public void setPurchaseResponse(PurchaseResponse purchaseResponse) {
        this.purchaseResponse = purchaseResponse;
    }

    public void setUserDataResponse(UserDataResponse userDataResponse) {
        this.userDataResponse = userDataResponse;
    }

    public void setPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        this.purchaseUpdatesResponse = purchaseUpdatesResponse;
    }

    /**
     * Delegates unchanged to validateSkus, so both spellings behave alike.
     */
    @Deprecated
    @ScriptAllowed
    public NativeObjectWrapper validateSKUs(final Object... args) {
        return validateSkus(args);
    }

    @ScriptAllowed
    public NativeObjectWrapper validateSkus(final Object... args) {
        isAmazonAppStoreInstalled();
        Utils.checkArgsNotNull("ValidateSKUs", args);
        Utils.checkArgCount("ValidateSKUs", args, 1);

        final Object varSymbol = args[0];

        // The argument must be a script variable holding a selection list; a plain string or a
        // null list is rejected with the same message.
        if (!VariableSymbol.class.isInstance(varSymbol))
            throw new IllegalArgumentException("ValidateSKUs" + "(): Function parameter must be an array");

        @SuppressWarnings("unchecked")
        final Vector<Object> skuArray = ((VariableSymbol) varSymbol).getSelectionList();

        if (skuArray == null)
            throw new IllegalArgumentException("ValidateSKUs" + "(): Function parameter must be an array");

        if (skuArray.isEmpty())
            throw new IllegalArgumentException("ValidateSKUs" + "(): Array must not be empty");

        // A set removes repeats, so ["a", "b", "a"] sends the store two SKUs.
        final Set<String> validSkus = new HashSet<String>(skuArray.size());
        String sTempSKU;

        for (int i = 0; i < skuArray.size(); i++) {
            sTempSKU = StringUtils.getString(skuArray.get(i));

            if (TextUtils.isEmpty(sTempSKU))
                throw new IllegalArgumentException("ValidateSKUs" + "(): Empty SKUs in array");

            validSkus.add(sTempSKU);
        }

        // Requests product data for the collected SKUs; the answer is consumed by
        // waitForProductDataResponse.
        com.amazon.device.iap.PurchasingService.getProductData(validSkus);

        return waitForProductDataResponse("ValidateSKUs");
    }
}
