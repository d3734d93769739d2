/*
 * Exposes a card-payment provider to JavaScript: scripts call setupProvider to configure the
 * static TPVVConfiguration, then payment or requestPaymentReference to start a web-view payment
 * through TPVV with this object as the result listener. Each request stores its onResult/onError
 * callbacks and the script's current "self" in fields, so only the latest request's callbacks are
 * kept. When TPVV reports back through paymentResultOK or paymentResultKO, the response is
 * flattened into a script object and the matching callback is queued on a shared single-thread
 * executor against the current ScreenController. The VBScript-facing IRuntimeObject members all
 * throw.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptCallable;
import app.script.ScriptObjectUtils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.IPaymentResult;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.PaymentProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeObject;

import activitysupport.AppContext;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScreenController;

@ScriptAllowed
@Keep
public final class LorlaVanProvider extends BaseFunction implements IRuntimeObject, PaymentProvider, IPaymentResult {
    /**
     * Holds the application context, not the caller's, so the provider does not keep an activity
     * alive; getApp casts it to AppContext.
     */
    private final Context context;
    /**
     * Captured when a request starts and passed as "self" to whichever callback runs later.
     */
    private IXoneObject selfObject;
    /**
     * Set by each payment or requestPaymentReference call; a later call replaces the callbacks of
     * an earlier one.
     */
    private Object jsOnResult;
    private Object jsOnError;
    /**
     * Shared by every instance and created on first use in invokeCallback; being single-threaded,
     * callbacks run one at a time in submission order.
     */
    private static ExecutorService executor = null;
    
    public LorlaVanProvider(final Context context) {
        super();
        this.context = context.getApplicationContext();
        // Makes the @ScriptAllowed methods below reachable from JavaScript through XOneJavascript.
        XOneJavascript.addFunctions(this);
    }
    
    /**
     * Every IRuntimeObject member in this group throws, so this object works only from JavaScript,
     * not through the name-based Invoke path.
     */
    @Override
    public String getName() {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public ExecutionContext getScope() {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public NamedNode GetTypeInfo(String functionName) {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public Object Invoke(String name, int pid, Object[] parameters) {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public Object GetPropertyManager(String name, Object[] parameters) {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    private AppContext getApp() {
        return (AppContext)context.getApplicationContext();
    }

    /**
     * Returns null when the fragment manager is not a ScreenController or is still loading;
     * invokeCallback then drops the result.
     */
    private ScreenController getLastEditView() {
        final FragmentActivity frg = getApp().getFragmentManager();
        if (frg instanceof ScreenController) {
            final ScreenController ec = (ScreenController) frg;
            if (ec.isLoading()) return null;
            else return ec;
        } else return null;
    }

    /**
     * Reads the global "self" at the time of the request; returns null when there is no global
     * scope or "self" is not an IXoneObject.
     */
    private IXoneObject getSelfObject() {
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null) return null;
        else {
            final Object self = scope.get("self");
            if (self instanceof IXoneObject) return (IXoneObject)self;
            else return null;
        }
    }

    /**
     * Silently does nothing when no callback was stored or no ready screen exists, so a result can
     * be lost without an error.
     */
    private void invokeCallback(final Object jsCallback, final IXoneObject _self, final NativeObject jsResult) {
        if (jsCallback == null) return;

        final ScreenController ec = getLastEditView();
        if (ec == null) return;

        if (executor == null) executor = Executors.newSingleThreadExecutor();
        executor.submit(new ScriptCallable(ec, jsCallback, _self, jsResult));
    }

    /**
     * Both toResult overloads fill the same 21 keys, so a script can read any field regardless of
     * which callback fired; on success internalCode and errorCode are empty strings.
     */
    private NativeObject toResult(final ResultResponse result) {
        final NativeObject rv = new NativeObject();
        ScriptObjectUtils.putString(rv, "amount", result.getAmount());
        // The script key uses the spelling "authorizationCode" while the response getter is
        // getAuthorisationCode.
        ScriptObjectUtils.putString(rv, "authorizationCode", result.getAuthorisationCode());
        ScriptObjectUtils.putString(rv, "cardBrand", result.getCardBrand());
        ScriptObjectUtils.putString(rv, "cardCountry", result.getCardCountry());
        ScriptObjectUtils.putString(rv, "cardNumber", result.getCardNumber());
        ScriptObjectUtils.putString(rv, "cardType", result.getCardType());
        ScriptObjectUtils.putString(rv, "currency", result.getCurrency());
        ScriptObjectUtils.putString(rv, "date", result.getDate());
        ScriptObjectUtils.putString(rv, "expiryDate", result.getExpiryDate());
        ScriptObjectUtils.putString(rv, "hour", result.getHour());
        // The response's identifier is exposed to scripts as "referenceId", the same key payment()
        // reads its reference from.
        ScriptObjectUtils.putString(rv, "referenceId", result.getIdentifier());
        ScriptObjectUtils.putString(rv, "language", result.getLanguage());
        ScriptObjectUtils.putString(rv, "merchantCode", result.getMerchantCode());
        ScriptObjectUtils.putString(rv, "merchantData", result.getMerchantData());
        ScriptObjectUtils.putString(rv, "order", result.getOrder());
        ScriptObjectUtils.putString(rv, "responseCode", result.getResponseCode());
        ScriptObjectUtils.putString(rv, "securePayment", result.getSecurePayment());
        ScriptObjectUtils.putString(rv, "terminal", result.getTerminal());
        ScriptObjectUtils.putString(rv, "transactionType", result.getTransactionType());
        ScriptObjectUtils.putString(rv, "internalCode", "");
        ScriptObjectUtils.putString(rv, "errorCode", "");
        return rv;
    }

    /**
     * On failure the 19 payment fields are empty and the error's code and description go to
     * internalCode and errorCode respectively.
     */
    private NativeObject toResult(final ErrorResponse result) {
        final NativeObject rv = new NativeObject();
        ScriptObjectUtils.putString(rv, "amount", "");
        ScriptObjectUtils.putString(rv, "authorizationCode", "");
        ScriptObjectUtils.putString(rv, "cardBrand", "");
        ScriptObjectUtils.putString(rv, "cardCountry", "");
        ScriptObjectUtils.putString(rv, "cardNumber", "");
        ScriptObjectUtils.putString(rv, "cardType", "");
        ScriptObjectUtils.putString(rv, "currency", "");
        ScriptObjectUtils.putString(rv, "date", "");
        ScriptObjectUtils.putString(rv, "expiryDate", "");
        ScriptObjectUtils.putString(rv, "hour", "");
        ScriptObjectUtils.putString(rv, "referenceId", "");
        ScriptObjectUtils.putString(rv, "language", "");
        ScriptObjectUtils.putString(rv, "merchantCode", "");
        ScriptObjectUtils.putString(rv, "merchantData", "");
        ScriptObjectUtils.putString(rv, "order", "");
        ScriptObjectUtils.putString(rv, "responseCode", "");
        ScriptObjectUtils.putString(rv, "securePayment", "");
        ScriptObjectUtils.putString(rv, "terminal", "");
        ScriptObjectUtils.putString(rv, "transactionType", "");
        ScriptObjectUtils.putString(rv, "internalCode", result.getCode());
        ScriptObjectUtils.putString(rv, "errorCode", result.getDesc());
        return rv;
    }

    @ScriptAllowed
    @Deprecated
    @Override
    public void paymentWithReference(final Object ...args) {
        // Kept only as an alias; arguments are forwarded unchanged to payment().
        payment(args);
    }

    @ScriptAllowed
    @Override
    public void payment(final Object ...args) {
        final String functionName = "Payment";
        Utils.checkArgCount(functionName, args, 1);

        // The single argument must be a script object; any other type fails this cast with
        // ClassCastException.
        final NativeObject jsArgs = (NativeObject)args[0];
        final String jsOrderNumber = ScriptObjectUtils.getString(jsArgs, "orderNumber", null);
        // The reference is looked up under both "referenceId" and "referencId" keys.
        final String jsReferenceId = ScriptObjectUtils.getFirstString(jsArgs, "referenceId", "referencId");
        final String jsProductDesc = ScriptObjectUtils.getString(jsArgs, "productDescription", null);
        final String jsAmount = ScriptObjectUtils.getString(jsArgs, "amount", null);
        jsOnResult = ScriptObjectUtils.getValue(jsArgs, "onResult", null);
        jsOnError = ScriptObjectUtils.getValue(jsArgs, "onError", null);

        // orderNumber is not checked here and may reach TPVV as null; reference, description,
        // amount and both callbacks are required.
        if (TextUtils.isEmpty(jsReferenceId)) throw new IllegalArgumentException(functionName + "(): Empty reference id number");
        if (TextUtils.isEmpty(jsProductDesc)) throw new IllegalArgumentException(functionName + "(): Empty product description");
        if (TextUtils.isEmpty(jsAmount)) throw new IllegalArgumentException(functionName + "(): Empty amount");
        if (jsOnResult == null) throw new IllegalArgumentException(functionName + "(): Empty onResult callback");
        if (jsOnError == null) throw new IllegalArgumentException(functionName + "(): Empty onError callback");

        // Captured before the call so the callback later receives the "self" active when payment
        // was requested.
        selfObject = getSelfObject();

        // The amount string is parsed with Double.valueOf, so "12.50" becomes 12.5 while "12,50"
        // throws NumberFormatException after the callbacks have already been stored.
        TPVV.doWebViewPayment(context, jsOrderNumber, Double.valueOf(jsAmount), "0", jsReferenceId, jsProductDesc, null, this);
    }

    @ScriptAllowed
    @Override
    public void requestPaymentReference(final Object ...args) {
        final String functionName = "RequestPaymentReference";
        Utils.checkArgCount(functionName, args, 1);

        final NativeObject jsArgs = (NativeObject)args[0];
        final String jsOrderNumber = ScriptObjectUtils.getString(jsArgs, "orderNumber", null);
        final String jsProductDesc = ScriptObjectUtils.getString(jsArgs, "productDescription", null);
        final String jsAmount = ScriptObjectUtils.getString(jsArgs, "amount", null);
        jsOnResult = ScriptObjectUtils.getValue(jsArgs, "onResult", null);
        jsOnError = ScriptObjectUtils.getValue(jsArgs, "onError", null);

        // Unlike payment(), the order number is mandatory here and no reference id is read.
        if (TextUtils.isEmpty(jsOrderNumber)) throw new IllegalArgumentException(functionName + "(): Empty order number");
        if (TextUtils.isEmpty(jsProductDesc)) throw new IllegalArgumentException(functionName + "(): Empty product description");
        if (TextUtils.isEmpty(jsAmount)) throw new IllegalArgumentException(functionName + "(): Empty amount");
        if (jsOnResult == null) throw new IllegalArgumentException(functionName + "(): Empty onResult callback");
        if (jsOnError == null) throw new IllegalArgumentException(functionName + "(): Empty onError callback");

        // This is the same call as payment(), but with the literal "REQUIRED" where payment()
        // passes the reference id. Self is captured when the request is made, as in payment().
        selfObject = getSelfObject();
        TPVV.doWebViewPayment(context, jsOrderNumber, Double.valueOf(jsAmount), "0", "REQUIRED", jsProductDesc, null, this);
    }

    @Override
    public void paymentResultOK(final ResultResponse result) {
        // Guards a result arriving when no request has stored a callback; it is logged and
        // ignored.
        if (jsOnResult == null) {
            Utils.logMessage("XOneAndroidFramework", "Method LorlaVanProvider.paymentResultOK() invoked when onResult callback is null");
            return;
        }

        invokeCallback(jsOnResult, selfObject, toResult(result));
    }

    @Override
    public void paymentResultKO(final ErrorResponse result) {
        // Same guard as paymentResultOK, for the error path.
        if (jsOnError == null) {
            Utils.logMessage("XOneAndroidFramework", "Method LorlaVanProvider.paymentResultKO() invoked when onError callback is null");
            return;
        }

        invokeCallback(jsOnError, selfObject, toResult(result));
    }

    @ScriptAllowed
    @Override
    public void setupProvider(final Object ...args) {
        final String functionName = "SetupProvider";
        Utils.checkArgCount(functionName, args, 1);

        // Expects one script object holding the configuration keys.
        final NativeObject jsArgs = (NativeObject)args[0];

        final String appLicenseValue = ScriptObjectUtils.getString(jsArgs, "appLicense", null);
        final String envValue = ScriptObjectUtils.getString(jsArgs, "appEnvironment", null);
        // Falls back to the "appEnviroment" key only when "appEnvironment" is missing or empty.
        final String appEnviromentValue = TextUtils.isEmpty(envValue) ? ScriptObjectUtils.getString(jsArgs, "appEnviroment", null) : envValue;
        final String appFucValue = ScriptObjectUtils.getString(jsArgs, "appFuc", null);
        final String appTerminalValue = ScriptObjectUtils.getString(jsArgs, "appTerminal", null);
        final String appCurrencyValue = ScriptObjectUtils.getString(jsArgs, "appCurrency", null);

        // appTerminal is the only value not required to be non-empty before being passed to
        // setTerminal.
        if (TextUtils.isEmpty(appLicenseValue)) throw new IllegalArgumentException(functionName + "(): Empty app license argument");
        if (TextUtils.isEmpty(appEnviromentValue)) throw new IllegalArgumentException(functionName + "(): Empty app environment argument");
        if (TextUtils.isEmpty(appFucValue)) throw new IllegalArgumentException(functionName + "(): Empty app fuc argument");
        if (TextUtils.isEmpty(appCurrencyValue)) throw new IllegalArgumentException(functionName + "(): Empty app currency argument");

        String configValue = null;

        // Maps the environment name to the TPVV environment code
        switch(appEnviromentValue) {
            case "integration":
                configValue = "1";
                break;
            case "development":
                configValue = "0";
                break;
            case "real":
                configValue = "2";
                break;
            case "test":
                configValue = "3";
                break;
            default:
                // Any other name, including differently-cased ones such as "Test", is rejected
                // before any configuration is changed.
                throw new IllegalArgumentException("SetupProvider(): Invalid app environment value " + appEnviromentValue);
        }

        // All validation has finished at this point, so a rejected call leaves the previous
        // configuration untouched.
        TPVVConfiguration.setLicense(appLicenseValue);
        TPVVConfiguration.setEnvironment(configValue);
        TPVVConfiguration.setFuc(appFucValue);
        TPVVConfiguration.setTerminal(appTerminalValue);
        TPVVConfiguration.setCurrency(appCurrencyValue);
    }

    @ScriptAllowed
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LorlaVan PaymentManager provider script object.");

        // Callbacks and self appear only once a request has set them.
        if (selfObject != null) sb.append("\nSelf: ").append(selfObject.toString());
        if (jsOnResult != null) sb.append("\nonResult: ").append(jsOnResult.toString());
        if (jsOnError != null) sb.append("\nonError: ").append(jsOnError.toString());

        return sb.toString();
    }
}
