/*
 * Exposes Google Pay to JavaScript as a function object, while every VBScript-facing member
 * throws. setupProvider must run first, since it sets the currency and builds the payments client.
 * payment then stores the callbacks and the script's self object, and blocks on a readiness check.
 * It builds the JSON payment request and starts the wallet sheet on the current screen, with this
 * object registered as that screen's result listener. onActivityResult later turns the outcome
 * into a script object or an error object and runs the stored callback on a shared background
 * thread.
 */
package com.pelvera.android.googlepay;

import app.errors.ErrorUtils;
import app.script.ScriptCallable;
import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.Status;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.PaymentProvider;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeObject;

import activitysupport.ActivityLauncher;
import activitysupport.ActivityResultListener;
import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScreenController;

@ScriptAllowed
@Keep
public final class GooglePayProvider extends BaseFunction implements IRuntimeObject, PaymentProvider, ActivityResultListener {

	/**
	 * Only the application context is kept. The object then registers itself with XOneJavascript
	 * so scripts can call it.
	 */
	public GooglePayProvider(Context aContext) {
		super();
		this.context = aContext.getApplicationContext();
		XOneJavascript.addFunctions(this);
	}

	/**
	 * Each of the VBScript-side members below throws, so the object can only be used from
	 * JavaScript.
	 */
	@Override
	public Object GetPropertyManager(String arg0, Object[] arg1) {
		throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
	}

	@Override
	public NamedNode GetTypeInfo(String arg0) {
		throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
	}

	@Override
	public Object Invoke(String arg0, int arg1, Object[] arg2) {
		throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
	}

	@Override
	public String getDefaultMethod() {
		throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
	}

	@Override
	public ExecutionContext getScope() {
		throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
	}

	@Override
	public void onActivityResult(int resultCode, Intent data) {
		try {
			switch (resultCode) {
				case Activity.RESULT_OK:
					PaymentData paymentData = PaymentData.getFromIntent(data);

					// Throwing here sends a missing payment payload to the catch block's error
					// display.
					if (paymentData == null) {
						throw new NullPointerException("Empty payment data response");
					}

					NativeObject result = ScriptConverters.jsonToScriptObject(new JSONObject(paymentData.toJson()));

					// The payment data is converted before this check, so a JSON failure is still
					// reported when no callback is stored.
					if (jsOnResult == null) {
						Utils.logMessage("XOneAndroidFramework", "Method GooglePayProvider.onActivityResult() with RESULT_OK invoked when onResult callback is null");
						return;
					}

					invokeCallback(jsOnResult, selfObject, result);
					break;
				case Activity.RESULT_CANCELED:
					if (jsOnError == null) {
						Utils.logMessage("XOneAndroidFramework", "Method GooglePayProvider.onActivityResult() with RESULT_CANCELED invoked when onError callback is null");
						return;
					}
					invokeCallback(jsOnError, selfObject, toJavascriptError("0", "cancelled"));
					break;
				case 1:
					// Error result: the status is carried in the intent
					Status status = com.google.android.gms.wallet.AutoResolveHelper.getStatusFromIntent(data);
					// These defaults apply when the intent carries no status. A null or empty
					// status message is also replaced below, so onError always gets a non-empty
					// description.
					int errorCode = 0;
					String errorDescription = "unknown";
					if (status != null) {
						errorCode = status.getStatusCode();
						errorDescription = status.getStatusMessage();
					}

					if (TextUtils.isEmpty(errorDescription)) {
						errorDescription = "unknown";
					}

					if (jsOnError == null) {
						Utils.logMessage("XOneAndroidFramework", "Method GooglePayProvider.onActivityResult() with RESULT_ERROR invoked when onError callback is null");
						return;
					}

					// For example, status code 405 with message "x" reaches the script as
					// errorCode "405" and description "x".
					invokeCallback(jsOnError, selfObject, toJavascriptError(String.valueOf(errorCode), errorDescription));
					break;
				default:
					throw new IllegalArgumentException("Unknown status code: " + resultCode);
			}
		} catch (Exception e) {
			// The open ScreenController is used as the error reporter. With no open screen, the
			// error only goes to the stack trace.
			final ErrorReporter lastEditView = getLastEditView();
			if (lastEditView != null) {
				lastEditView.showError(e);
			} else {
				e.printStackTrace();
			}
		}
	}

	@Override
	@ScriptAllowed
	public void payment(Object... args) throws InterruptedException, JSONException {
		Utils.checkArgCount("Payment", args, 1);
		// The cast throws ClassCastException if the script passes anything other than a plain
		// script object.
		NativeObject paymentData = (NativeObject) args[0];
		String amount = ScriptObjectUtils.getString(paymentData, "amount", null);
		String title = ScriptObjectUtils.getString(paymentData, "productDescription", null);
		jsOnResult = ScriptObjectUtils.getValue(paymentData, "onResult", null);
		jsOnError = ScriptObjectUtils.getValue(paymentData, "onError", null);

		if (TextUtils.isEmpty(amount)) {
			throw new IllegalArgumentException("Payment" + "(): Empty amount");
		}

		if (jsOnResult == null) {
			throw new IllegalArgumentException("Payment" + "(): Empty onResult callback");
		}

		if (jsOnError == null) {
			throw new IllegalArgumentException("Payment" + "(): Empty onError callback");
		}

		// Self is captured at call time and later handed to whichever callback runs. It is null
		// when the global scope has no IXoneObject named self.
		selfObject = getSelfObject();
		final ScreenController screenController = getLastEditView();
		if (screenController == null) {
			throw new IllegalStateException("Payment" + "(): No edit view is visible");
		}

		// Blocks until the wallet answers and throws if the device cannot pay. setupProvider must
		// have run first, because only it assigns paymentsClient.
		checkIfReadyToPay();

		JSONObject paymentJson = getPaymentDataRequest(title, amount);
		PaymentDataRequest walletRequest = PaymentDataRequest.fromJson(paymentJson.toString());

		// The screen is cast to both ActivityLauncher and Activity, so it must implement both. It
		// gets this object as its result listener before resolveTask opens the wallet sheet under
		// REQUEST_CODE_LOAD_PAYMENT_DATA.
		if (walletRequest != null) {
			((ActivityLauncher) screenController).addActivityResultListener(this);

			Task paymentRequestTask = paymentsClient.loadPaymentData(walletRequest);
			com.google.android.gms.wallet.AutoResolveHelper.resolveTask(paymentRequestTask, (Activity) screenController, REQUEST_CODE_LOAD_PAYMENT_DATA);
		}

	}

	@Override
	public int getRequestCode() {
		return REQUEST_CODE_LOAD_PAYMENT_DATA;
	}

	@Override
	@ScriptAllowed
	@Deprecated
	public void paymentWithReference(Object... args) throws InterruptedException, JSONException {
		payment(args);
	}

	@Override
	@ScriptAllowed
	public void requestPaymentReference(Object... args) {
		Utils.checkArgCount("RequestPaymentReference", args, 1);
		NativeObject paymentData = (NativeObject) args[0];
		String orderNumber = ScriptObjectUtils.getString(paymentData, "orderNumber", null);
		String title = ScriptObjectUtils.getString(paymentData, "productDescription", null);
		String amount = ScriptObjectUtils.getString(paymentData, "amount", null);
		jsOnResult = ScriptObjectUtils.getValue(paymentData, "onResult", null);
		jsOnError = ScriptObjectUtils.getValue(paymentData, "onError", null);

		if (TextUtils.isEmpty(orderNumber)) {
			throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty order number");
		}

		if (TextUtils.isEmpty(title)) {
			throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty product description");
		}

		if (TextUtils.isEmpty(amount)) {
			throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty amount");
		}

		if (jsOnResult == null) {
			throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty onResult callback");
		}

		if (jsOnError == null) {
			throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty onError callback");
		}
	}

	@Override
	@ScriptAllowed
	public void setupProvider(Object... args) {
		Utils.checkArgCount("SetupProvider", args, 1);
		NativeObject initData = (NativeObject) args[0];
		String environment = ScriptObjectUtils.getString(initData, "appEnvironment", null);
		// The currency is stored before it is validated, so an empty value replaces a previously
		// set one even though the call then throws.
		sAppCurrency = ScriptObjectUtils.getString(initData, "appCurrency", null);

		if (TextUtils.isEmpty(environment)) {
			environment = ScriptObjectUtils.getString(initData, "appEnviroment", null);
		}

		if (TextUtils.isEmpty(environment)) {
			throw new IllegalArgumentException("SetupProvider" + "(): Empty app environment argument");
		}

		if (TextUtils.isEmpty(sAppCurrency)) {
			throw new IllegalArgumentException("SetupProvider" + "(): Empty app currency argument");
		}

		final Wallet.WalletOptions.Builder initParamsBuilder = new Wallet.WalletOptions.Builder();
		// Only "test" and "real" build a client. "development", "integration" and any other value
		// throw and leave any earlier paymentsClient in place.
		switch (environment) {
			case "development":
				throw new IllegalArgumentException("SetupProvider" + "(): Development environment is not available with Google Pay provider");
			case "integration":
				throw new IllegalArgumentException("SetupProvider" + "(): Integration environment is not available with Google Pay provider");
			case "test":
				// Wallet test environment
				initParamsBuilder.setEnvironment(3);
				break;
			case "real":
				// Wallet production environment
				initParamsBuilder.setEnvironment(1);
				break;
			default:
				throw new IllegalArgumentException("SetupProvider(): Invalid app environment value " + environment);
		}
		
		paymentsClient = Wallet.getPaymentsClient(context, initParamsBuilder.build());
	}

	@Override
	@ScriptAllowed
	public String toString() {
		// Self and the two callbacks each get their own line, and only when set.
		StringBuilder result = new StringBuilder();
		result.append("Google Pay PaymentManager provider script object.");
		if (selfObject != null) {
			result.append("\nSelf: ").append(selfObject.toString());
		}
		if (jsOnResult != null) {
			result.append("\nonResult: ").append(jsOnResult.toString());
		}
		if (jsOnError != null) {
			result.append("\nonError: ").append(jsOnError.toString());
		}
		return result.toString();
	}

	/**
	 * Asks the wallet whether the allowed card networks and auth methods can be used; this
	 * readiness request has no tokenization section. Tasks.await throws IllegalStateException on
	 * the main thread, so callers must be on a background thread.
	 */
	private void checkIfReadyToPay() throws InterruptedException, JSONException {
		JSONObject isReadyToPayJson = getBaseRequest();
		isReadyToPayJson.put("allowedPaymentMethods", new JSONArray().put(getBaseCardPaymentMethod()));
		IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
		Task<Boolean> t = paymentsClient.isReadyToPay(request);
		try {
			Tasks.await(t);
		} catch (ExecutionException e) {
			throw ErrorUtils.unwrapExecutionException(e);
		}

		Exception exception = t.getException();
		if (exception != null) {
			throw ErrorUtils.toRuntimeException(exception);
		}

		Boolean result = t.getResult();
		// A null result and a false result both count as not ready, so payment stops before any
		// payment request is built.
		if (result == null || !result) {
			throw new IllegalStateException("Not ready to pay");
		}
	}

	private JSONArray getAllowedCardAuthMethods() {
		final JSONArray allowedCardAuthMethods = new JSONArray();
		allowedCardAuthMethods.put("PAN_ONLY");
		allowedCardAuthMethods.put("CRYPTOGRAM_3DS");
		return allowedCardAuthMethods;
	}

	private JSONArray getAllowedCardNetworks() {
		JSONArray allowedCardNetworks = new JSONArray();
		allowedCardNetworks.put("AMEX");
		allowedCardNetworks.put("DISCOVER");
		allowedCardNetworks.put("JCB");
		allowedCardNetworks.put("MASTERCARD");
		allowedCardNetworks.put("VISA");
		return allowedCardNetworks;
	}

	private AppContext getApp() {
		// The application object must implement AppContext, or this cast throws
		// ClassCastException.
		return (AppContext) context.getApplicationContext();
	}

	/**
	 * This card method is shared by the readiness check and, with tokenization added by
	 * getCardPaymentMethod, by the payment request.
	 */
	private JSONObject getBaseCardPaymentMethod() throws JSONException {
		JSONObject cardPaymentMethod = new JSONObject();
		cardPaymentMethod.put("type", "CARD");

		JSONObject parameters = new JSONObject();
		parameters.put("allowedAuthMethods", getAllowedCardAuthMethods());
		parameters.put("allowedCardNetworks", getAllowedCardNetworks());

		cardPaymentMethod.put("parameters", parameters);
		return cardPaymentMethod;
	}

	private JSONObject getBaseRequest() throws JSONException {
		// Every wallet request built here starts from this API version 2.0 header.
		JSONObject request = new JSONObject();
		request.put("apiVersion", 2);
		request.put("apiVersionMinor", 0);
		return request;
	}

	private JSONObject getCardPaymentMethod() throws JSONException {
		JSONObject cardPaymentMethod = getBaseCardPaymentMethod();
		cardPaymentMethod.put("tokenizationSpecification", getTokenizationSpecification());
		return cardPaymentMethod;
	}

	/**
	 * Returns the app's current FragmentActivity only when it is a ScreenController that is not
	 * closing. Otherwise it returns null, which makes payment throw and invokeCallback drop the
	 * callback.
	 */
	private ScreenController getLastEditView() {
		final FragmentActivity screen = getApp().getFragmentManager();

		if (!(screen instanceof ScreenController)) {
            return null;
        }

		final ScreenController screenController = (ScreenController) screen;

		if (screenController.isClosing()) {
            return null;
        }

		return screenController;
	}

	private JSONObject getMerchantInfo(String productDescription) throws JSONException {
		JSONObject merchantInfo = new JSONObject();
		// The product description is sent as the merchant name. A null description leaves the key
		// out, because JSONObject.put with a null value removes the key.
		merchantInfo.put("merchantName", productDescription);
		return merchantInfo;
	}

	/**
	 * For example, title "Shoes", amount "10.00" and currency "EUR" give apiVersion 2,
	 * apiVersionMinor 0, the card method with tokenization, transactionInfo {totalPrice "10.00",
	 * totalPriceStatus "FINAL", currencyCode "EUR"} and merchantInfo {merchantName "Shoes"}.
	 */
	private JSONObject getPaymentDataRequest(String productDescription, String amount) throws JSONException {
		JSONObject paymentDataRequest = getBaseRequest();
		paymentDataRequest.put("allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod()));
		paymentDataRequest.put("transactionInfo", getTransactionInfo(amount));
		paymentDataRequest.put("merchantInfo", getMerchantInfo(productDescription));
		return paymentDataRequest;
	}

	private IXoneObject getSelfObject() {
		// Reads the script global self. A missing scope, or a value that is not an IXoneObject,
		// gives null.
		ScriptableObject scope = XOneJavascript.getGlobalScope();
		if (scope == null) {
            return null;
        }

		Object jsSelf = scope.get("self");
		if (jsSelf instanceof IXoneObject) {
            return (IXoneObject) jsSelf;
        }

		return null;
	}

	private JSONObject getTokenizationSpecification() throws JSONException {
		JSONObject tokenizationSpecification = new JSONObject();
		tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
		JSONObject parameters = new JSONObject();
		parameters.put("gateway", "example");
		parameters.put("gatewayMerchantId", "exampleMerchantId");
		tokenizationSpecification.put("parameters", parameters);
		return tokenizationSpecification;
	}

	private JSONObject getTransactionInfo(String amount) throws JSONException {
		JSONObject transactionInfo = new JSONObject();
		// The amount string goes in as is, with no numeric parsing. The currency is whatever
		// setupProvider last stored.
		transactionInfo.put("totalPrice", amount);
		transactionInfo.put("totalPriceStatus", "FINAL");
		transactionInfo.put("currencyCode", sAppCurrency);
		return transactionInfo;
	}

	/**
	 * A null callback, or no open screen, silently drops the result. Otherwise the callback runs
	 * through ScriptCallable on the shared single-thread executor, so callbacks run one at a time
	 * in the order they were submitted.
	 */
	private void invokeCallback(final Object aScriptCallback, IXoneObject aSelf, NativeObject result) {
		if (aScriptCallback == null) {
			return;
		}

		final ScreenController screenController = getLastEditView();
		if (screenController == null) {
			return;
		}

		// The executor is created lazily on the first callback and reused after that.
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}

		ScriptCallable scriptCallable = new ScriptCallable(screenController, aScriptCallback, aSelf, result);
		executor.submit(scriptCallable);
	}

	/**
	 * Null arguments become "0" and "unknown". The returned object carries errorCode and
	 * description as string properties.
	 */
	private NativeObject toJavascriptError(String errorCode, String errorDescription) {
		if (errorCode == null) {
            errorCode = "0";
        }

		if (errorDescription == null) {
            errorDescription = "unknown";
        }

		NativeObject error = new NativeObject();
		ScriptObjectUtils.putString(error, "errorCode", errorCode);
		ScriptObjectUtils.putString(error, "description", errorDescription);
		return error;
	}

	/**
	 * Assigned only by setupProvider; both checkIfReadyToPay and payment use it.
	 */
	private PaymentsClient paymentsClient;

	private String sAppCurrency;

	private final Context context;
	/**
	 * Per-call state, set by payment or requestPaymentReference and read when the activity result
	 * arrives. Each new call overwrites the values of the previous one.
	 */
	private IXoneObject selfObject;
	private Object jsOnResult;
	private Object jsOnError;

	/**
	 * Static, so one worker thread serves the callbacks of every provider instance.
	 */
	private static ExecutorService executor;
	private static final int REQUEST_CODE_LOAD_PAYMENT_DATA = 12002;
}
