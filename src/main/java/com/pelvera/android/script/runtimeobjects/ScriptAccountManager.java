/*
 * Exposes the Android AccountManager to scripts in two forms: Rhino-callable @ScriptAllowed
 * methods that return NativeArray or ScriptBundleWrapper values, and a name-dispatched Invoke path
 * that returns VariableSymbol arrays for the VBScript runtime. Account listing, by-type lookup and
 * authenticator listing share doInternal helpers that wrap each platform object in ScriptAccount
 * or ScriptAuthenticatorDescription. addAccount and getAuthToken read their settings from one
 * script object and register a platform callback. That callback hands the finished future to an
 * AccountAuthTask on the UI executor. They then return null at once, or block on the future when
 * blockUntilResult is set. chooseAccount instead launches the system account picker through the
 * current screen and depends on a result listener registered just before the launch.
 */
package com.pelvera.android.script.runtimeobjects;

import app.callbacks.AccountSelectCallback;

import app.script.ScriptObjectUtils;

import vbs.runtime.VariableSymbol;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import threading.UiThreadRunner;

import util.BundleUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import app.http.AccountAuthTask;

import typeinfo.FunctionInfoBuilder;

import activitysupport.ActivityLauncher;
import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ScreenController;
import activitysupport.ScriptRuntime2;

@Keep
@ScriptAllowed
@SuppressLint("MissingPermission")
public final class ScriptAccountManager extends BaseFunction implements IRuntimeObject {

	/**
	 * Request code passed to startActivityForResult when chooseAccount launches the account
	 * picker, so results carrying this value belong to that launch.
	 */
	public static final int ACCOUNT_PICK_REQUEST_CODE_CALLBACK = 38701;

	/**
	 * Signatures keyed by lower-cased method name, built once when the class loads and shared by
	 * all instances. chooseAccount has no entry here and no case in Invoke, so only the
	 * script-method path reaches it.
	 */
	private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

	private final Context context;
	private final ScriptRuntime2 scriptRuntime;
	private final AccountManager accountManager;

	public ScriptAccountManager(Context context, ScriptRuntime2 scriptRuntime) {
		// Keeps the application context rather than whatever context was passed in; getApp later
		// casts it to AppContext, so the application object must be an AppContext.
		this.context = context.getApplicationContext();
		this.scriptRuntime = scriptRuntime;
		this.accountManager = (AccountManager)this.context.getSystemService(Context.ACCOUNT_SERVICE);

		// Done last, after every field is assigned, so the instance handed to XOneJavascript is
		// fully built.
		XOneJavascript.addFunctions(this);
	}

	/**
	 * Names are lower-cased as keys so GetTypeInfo can match them without regard to case, e.g.
	 * "GetAccountsByType" is stored under "getaccountsbytype".
	 */
	private static Map<String, NamedNode> createTypeInfoData() {
		final Map<String, NamedNode> map = new Hashtable<String, NamedNode>();

		{
			final FunctionInfoBuilder signature = new FunctionInfoBuilder("GetAccounts", Modes.MODE_SINGLE);
			map.put(signature.getName().toLowerCase(), signature);
		}
		{
			final FunctionInfoBuilder signature = new FunctionInfoBuilder("GetAccountsByType", Modes.MODE_SINGLE);
			signature.addParameter("type", 1, false);
			map.put(signature.getName().toLowerCase(), signature);
		}
		{
			final FunctionInfoBuilder signature = new FunctionInfoBuilder("addAccount", Modes.MODE_SINGLE);
			signature.addParameter("params", 8, false);
			map.put(signature.getName().toLowerCase(), signature);
		}
		{
			final FunctionInfoBuilder signature = new FunctionInfoBuilder("GetUserData", Modes.MODE_SINGLE);
			signature.addParameter("account", 8, false);
			signature.addParameter("type", 1, false);
			map.put(signature.getName().toLowerCase(), signature);
		}
		{
			final FunctionInfoBuilder signature = new FunctionInfoBuilder("GetAuthToken", Modes.MODE_SINGLE);
			signature.addParameter("params", 8, false);
			map.put(signature.getName().toLowerCase(), signature);
		}
		{
			final FunctionInfoBuilder signature = new FunctionInfoBuilder("GetAuthenticatorTypes", Modes.MODE_SINGLE);
			map.put(signature.getName().toLowerCase(), signature);
		}

		return map;
	}

	/**
	 * Wraps every platform account in a ScriptAccount, in the same order. A null result from the
	 * platform becomes an empty array, so callers never get null.
	 */
	private ScriptAccount[] doInternalGetAccounts() {
		final Account[] accounts = this.accountManager.getAccounts();

		if(accounts == null) {
			return new ScriptAccount[0];
		}

		final ScriptAccount[] arrAccounts = new ScriptAccount[accounts.length];
		for(int i=0; i<accounts.length; i++) {
			arrAccounts[i] = new ScriptAccount(accounts[i], this.scriptRuntime);
		}

		return arrAccounts;
	}

	/**
	 * Arguments are checked before any conversion. A type that converts to an empty or null string
	 * is rejected here instead of being passed to the platform.
	 */
	private ScriptAccount[] doInternalGetAccountsByType(Object[] args) {
		Utils.checkArgsNotNull("GetAccountsByType", args);
		Utils.checkArgCount("GetAccountsByType", args, 1);

		final String accountType = StringUtils.asString(args[0]);
		if(TextUtils.isEmpty(accountType)) {
			throw new IllegalArgumentException("GetAccountsByType" + "(): Empty account type parameter");
		}

		final Account[] accounts = this.accountManager.getAccountsByType(accountType);
		if(accounts == null) {
			return new ScriptAccount[0];
		}

		final ScriptAccount[] arrAccounts = new ScriptAccount[accounts.length];
		for(int i=0; i<accounts.length; i++) {
			arrAccounts[i] = new ScriptAccount(accounts[i], this.scriptRuntime);
		}

		return arrAccounts;
	}

	/**
	 * Same wrapping pattern as the account helpers: one ScriptAuthenticatorDescription per
	 * registered authenticator, and an empty array instead of null.
	 */
	private ScriptAuthenticatorDescription[] doInternalGetAuthenticatorTypes() {
		final AuthenticatorDescription[] authenticatorDescriptions = this.accountManager.getAuthenticatorTypes();

		if(authenticatorDescriptions == null) {
			return new ScriptAuthenticatorDescription[0];
		}

		final ScriptAuthenticatorDescription[] arrAuthenticatorDescriptions = new ScriptAuthenticatorDescription[authenticatorDescriptions.length];
		for(int i=0; i<authenticatorDescriptions.length; i++) {
			arrAuthenticatorDescriptions[i] = new ScriptAuthenticatorDescription(authenticatorDescriptions[i], this.scriptRuntime);
		}

		return arrAuthenticatorDescriptions;
	}

	/**
	 * VBScript form of getAccountsByType: the same accounts, packed into a VariableSymbol array
	 * named "GetAccountsByType.result".
	 */
	private VariableSymbol getAccountsByTypeVbs(Object ... args) {
		return toXOneVBScriptArray("GetAccountsByType", doInternalGetAccountsByType(args));
	}

	private VariableSymbol getAccountsVbs() {
		return toXOneVBScriptArray("GetAccounts", doInternalGetAccounts());
	}

	/**
	 * Cast relies on the stored application context being an AppContext.
	 */
	private AppContext getApp() {
		return (AppContext)context.getApplicationContext();
	}

	/**
	 * Chooses between the two platform overloads. The background one takes notifyAuthFailure and
	 * no activity. The foreground one takes an activity, so the authenticator can show its own UI.
	 * Both pass a null handler, so the platform runs the completion callback on the main thread.
	 */
	private AccountManagerFuture<Bundle> getAuthTokenInternal(Account account,
														   String authTokenType,
														   Bundle options,
														   boolean notifyAuthFailure,
														   boolean foreground,
														   final Object onSuccess,
														   final Object onCancelled,
														   final Object onFailure,
														   final Object[] args) {
		if(foreground == false) {
			return this.accountManager.getAuthToken(account,
					authTokenType,
					options,
					notifyAuthFailure,
					future -> invokeCallbacks(context,
							future,
							onSuccess,
							onCancelled,
							onFailure,
							"getAuthToken",
							args),
					null);
		}

		// The foreground path needs the current activity. If there is none, it fails before any
		// request reaches the platform.
		final FragmentActivity screen = getApp().getFragmentManager();
		if(screen == null) {
			throw new IllegalArgumentException("Foreground getAuthToken() method was requested but cannot find last activity");
		}

		return this.accountManager.getAuthToken(account, authTokenType, options, screen,
				future -> invokeCallbacks(context,
						future,
						onSuccess,
						onCancelled,
						onFailure,
						"getAuthToken",
						args),
				null);
	}

	private VariableSymbol getAuthenticatorTypesVbs() {
		return toXOneVBScriptArray("GetAuthenticatorTypes", doInternalGetAuthenticatorTypes());
	}

	/**
	 * Runs a script callback on the UI executor. Any exception it throws goes to the current
	 * screen's showError, or is printed when no screen exists. Returning null makes the lambda a
	 * Callable.
	 */
	public static void invokeCallback(Context context,
										   Object callback,
										   Object ... args) {
		UiThreadRunner.getExecutor().submit(() -> {
			try {
				XOneJavascript.callObject(callback, args);
			} catch (Exception ex) {
				final ErrorReporter controller = (ScreenController)((AppContext)context).getFragmentManager();
				if(controller == null) {
					ex.printStackTrace();
				} else {
					controller.showError(ex);
				}
			}
			return null;
		});
	}

	/**
	 * Called from the platform's completion callback. It bundles the future, the three script
	 * callbacks, the calling method's name and the original script arguments into an
	 * AccountAuthTask and queues it on the UI executor. Reading the result is left to that task.
	 */
	private void invokeCallbacks(Context context,
								 AccountManagerFuture<Bundle> future,
								 final Object onSuccess,
								 final Object onCancelled,
								 final Object onFailure,
								 final String callingMethod,
								 final Object[] args) {
		final AccountAuthTask accountAuthTask = new AccountAuthTask(context,
				this,
				future,
				onSuccess,
				onCancelled,
				onFailure,
				callingMethod,
				args);

		UiThreadRunner.getExecutor().submit(accountAuthTask);
	}

	/**
	 * Turns the named sub-object of params into a Bundle by way of JSON. For example,
	 * {options:{a:"x"}} with name "options" becomes the JSON {"a":"x"} and then a Bundle with key
	 * a. A missing sub-object or empty JSON gives an empty Bundle, and malformed JSON is rethrown
	 * wrapped.
	 */
	private static Bundle toBundle(NativeObject params, String name, NativeObject initialValue) {
		final NativeObject obj = ScriptObjectUtils.getObjectOrDefault(params, name, initialValue);
		if(obj == null) {
			return new Bundle();
		}

		final String json = ScriptObjectUtils.toJsonString(obj);
		if(TextUtils.isEmpty(json)) {
			return new Bundle();
		}

		try {
			return BundleUtils.jsonToBundle(new JSONObject(json));
		} catch (JSONException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * Builds a one-dimensional VariableSymbol named name + ".result" that holds data.length
	 * elements, and returns null for null data. An element whose assignment throws is printed and
	 * skipped, and the loop goes on with the next index.
	 */
	private static VariableSymbol toXOneVBScriptArray(String name, Object[] data) {
		if(data == null) {
			return null;
		}

		final int[] arrayDimension = new int[]{data.length};
		final VariableSymbol vbsReturn = new VariableSymbol(name + ".result", arrayDimension, null);
		for(int i=0; i<data.length; i++) {
			try {
				// After construction, the dimension array is reused as the index. For two items it
				// first holds {2}, then {0} and {1} as each element is set.
				arrayDimension[0] = i;
				vbsReturn.getSelectionFor(arrayDimension).setValue(data[i]);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

		return vbsReturn;
	}

	@Override
	public NamedNode GetTypeInfo(String code) {
		final String szCode = code.toLowerCase();
		if(mapTypeInfo.containsKey(szCode)) {
			return mapTypeInfo.get(szCode);
		}

		return null;
	}

	@Override
	public Object Invoke(String szNombre, int wFlags, Object[] pParams) {
		// Lower-cases the name with a fixed locale before switching. The list calls return
		// VariableSymbol arrays, while addaccount, getauthtoken and getuserdata return the same
		// values as their script methods. Any other name throws.
		switch (szNombre.toLowerCase(Locale.US)) {
			case "addaccount":
				return this.addAccount(pParams);
			case "getauthtoken":
				return this.getAuthToken(pParams);
			case "getaccounts":
				return this.getAccountsVbs();
			case "getauthenticatortypes":
				return this.getAuthenticatorTypesVbs();
			case "getaccountsbytype":
				return this.getAccountsByTypeVbs(pParams);
			case "getuserdata":
				return this.getUserData(pParams);
		}

		throw new IllegalArgumentException(getName() + ": Function/method/property " + szNombre + " not implemented.");
	}

	@ScriptAllowed
	public ScriptBundleWrapper addAccount(Object ... args) {
		Utils.checkArgsNotNull("AddAccount", args);
		Utils.checkArgCount("AddAccount", args, 1);

		final NativeObject jsOptions = (NativeObject)args[0];

		final boolean blockUntilResult = ScriptObjectUtils.getBoolean(jsOptions, "blockUntilResult", false);
		final String accountType = ScriptObjectUtils.getString(jsOptions, "accountType", null);
		final String authTokenType = ScriptObjectUtils.getString(jsOptions, "authTokenType", null);
		final String[] requiredFeatures = ScriptObjectUtils.getStringArray(jsOptions, "requiredFeatures", null);

		final Bundle parameters = toBundle(jsOptions, "options", null);
		final Object onSuccess = ScriptObjectUtils.getProperty(jsOptions, "onSuccess");
		final Object onCancelled = ScriptObjectUtils.getProperty(jsOptions, "onCancelled");
		final Object onFailure = ScriptObjectUtils.getProperty(jsOptions, "onFailure");

		if(TextUtils.isEmpty(accountType)) {
			throw new IllegalArgumentException("AddAccount" + "(): Empty account type parameter");
		}

		if(blockUntilResult == false) {
			if(onSuccess == null) {
				throw new IllegalArgumentException("AddAccount" + "(): Empty onSuccess callback");
			}

			if(onCancelled == null) {
				throw new IllegalArgumentException("AddAccount" + "(): Empty onCancelled callback");
			}

			if(onFailure == null) {
				throw new IllegalArgumentException("AddAccount" + "(): Empty onFailure callback");
			}
		}

		// The current activity is passed to the platform as is. With an activity, the platform can
		// start the authenticator's UI itself.
		final FragmentActivity activity = getApp().getFragmentManager();
		// The completion lambda captures the original args, so the queued AccountAuthTask sees the
		// same arguments the script passed.
		final AccountManagerFuture<Bundle> future = this.accountManager.addAccount(accountType, authTokenType,
				requiredFeatures,
				parameters,
				activity,
				future1 -> invokeCallbacks(context, future1, onSuccess, onCancelled, onFailure, "addAccount", args),
				null);

		// Non-blocking mode: the script gets null now and its outcome later through onSuccess,
		// onCancelled or onFailure.
		if(blockUntilResult == false) {
			return null;
		}

		try {
			// getResult waits on the calling thread until the authenticator finishes. A null
			// bundle is replaced by an empty one so the script always gets a wrapper.
			// Cancellation, authenticator and IO errors are rethrown wrapped.
			final Bundle bundle = future.getResult();
			return new ScriptBundleWrapper(bundle == null ? new Bundle() : bundle);
		} catch (AuthenticatorException | IOException | OperationCanceledException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	@ScriptAllowed
	public void chooseAccount(Object ... args) {
		Utils.checkArgsNotNull("ChooseAccount", args);
		Utils.checkArgCount("ChooseAccount", args, 1);

		final NativeObject params = (NativeObject)args[0];
		final String accountType = ScriptObjectUtils.getString(params, "type", null);
		final Object onAccountChosen = ScriptObjectUtils.getValue(params, "onAccountChosen", null);
		final Object onFailure = ScriptObjectUtils.getValue(params, "onFailure", null);

		if(TextUtils.isEmpty(accountType)) {
			throw new IllegalArgumentException("ChooseAccount" + "(): Empty account type argument");
		}

		if(onAccountChosen == null) {
			throw new IllegalArgumentException("ChooseAccount" + "(): Empty onAccountChosen callback");
		}

		if(onFailure == null) {
			throw new IllegalArgumentException("ChooseAccount" + "(): Empty onFailure callback");
		}

		// The picker intent offers only accounts of the given type and uses false for the
		// alwaysPromptForAccount flag. Every other filter is left null.
		Intent intent = AccountManager.newChooseAccountIntent(
				null,
				null,
				new String[]{accountType},
				false,
				null,
				null,
				null,
				null
		);

		final ScreenController screen = (ScreenController)getApp().getFragmentManager();
		if(screen == null) {
			throw new IllegalStateException("ChooseAccount" + "(): No edit view is visible");
		}

		if(!(screen instanceof ActivityLauncher)) {
			throw new IllegalStateException("ChooseAccount(): Object of type " + screen.getClass().getSimpleName() + " is not an instance of IStartActivityForResult");
		}

		final AccountSelectCallback accountSelectCallback = new AccountSelectCallback(context,
				this.scriptRuntime,
				this.accountManager,
				onAccountChosen,
				onFailure);

		((ActivityLauncher)screen).addActivityResultListener(accountSelectCallback);

		((FragmentActivity)screen).startActivityForResult(intent, ACCOUNT_PICK_REQUEST_CODE_CALLBACK);
	}

	@ScriptAllowed
	public NativeArray getAccounts() {
		final ScriptAccount[] arr = this.doInternalGetAccounts();
		return new NativeArray(arr);
	}

	@ScriptAllowed
	public NativeArray getAccountsByType(Object ... args) {
		final ScriptAccount[] arr = this.doInternalGetAccountsByType(args);
		return new NativeArray(arr);
	}

	@ScriptAllowed
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public Object getAuthToken(Object ... args) {
		Utils.checkArgsNotNull("GetAuthToken", args);
		Utils.checkArgCount("GetAuthToken", args, 1);

		final NativeObject jsonParams = (NativeObject)args[0];
		final boolean blockUntilResult = ScriptObjectUtils.getBoolean(jsonParams, "blockUntilResult", false);

		final ScriptAccount account = (ScriptAccount)ScriptObjectUtils.getValue(jsonParams, "account", null);
		final String authTokenType = ScriptObjectUtils.getString(jsonParams, "authTokenType", null);
		final boolean foreground = ScriptObjectUtils.getBoolean(jsonParams, "foreground", false);
		final boolean notifyAuthFailure = ScriptObjectUtils.getBoolean(jsonParams, "notifyAuthFailure", true);
		final Bundle options = toBundle(jsonParams, "options", null);
		final Object onSuccess = ScriptObjectUtils.getValue(jsonParams, "onSuccess", null);
		final Object onCancelled = ScriptObjectUtils.getProperty(jsonParams, "onCancelled");
		final Object onFailure = ScriptObjectUtils.getValue(jsonParams, "onFailure", null);

		if(account == null) {
			throw new IllegalArgumentException("GetAuthToken" + "(): Empty account parameter");
		}

		if(TextUtils.isEmpty(authTokenType)) {
			throw new IllegalArgumentException("GetAuthToken" + "(): Empty auth token type parameter");
		}

		if(blockUntilResult == false) {
			if(onSuccess == null) {
				throw new IllegalArgumentException("GetAuthToken" + "(): Empty onSuccess callback");
			}

			if(onCancelled == null) {
				throw new IllegalArgumentException("GetAuthToken" + "(): Empty onCancelled callback");
			}

			if(onFailure == null) {
				throw new IllegalArgumentException("GetAuthToken" + "(): Empty onFailure callback");
			}
		}

		// The platform call needs the underlying Account, so a ScriptAccount that wraps nothing is
		// rejected here.
		final Account accountWrapped = account.getWrappedAccount();
		if(accountWrapped == null) {
			throw new IllegalArgumentException("GetAuthToken" + "(): Wrapped account must not be empty");
		}

		final AccountManagerFuture<Bundle> future = getAuthTokenInternal(accountWrapped,
				authTokenType,
				options,
				notifyAuthFailure,
				foreground,
				onSuccess,
				onCancelled,
				onFailure,
				args);

		if(blockUntilResult == false) {
			return null;
		}

		// Blocking mode: waits for the token request the same way addAccount does, with an empty
		// Bundle in place of null.
		try {
			final Bundle bundle = future.getResult();
			return new ScriptBundleWrapper(bundle == null ? new Bundle() : bundle);
		} catch (AuthenticatorException | IOException | OperationCanceledException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	@ScriptAllowed
	public NativeArray getAuthenticatorTypes() {
		final ScriptAuthenticatorDescription[] arr = this.doInternalGetAuthenticatorTypes();
		return new NativeArray(arr);
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getName() {
		return "AccountManager";
	}

	@Override
	public ExecutionContext getScope() {
		// A manager created without a script runtime reports a null scope.
		return this.scriptRuntime == null ? null : this.scriptRuntime.getExecutionContext();
	}

	@ScriptAllowed
	public String getUserData(Object ... args) {
		Utils.checkArgsNotNull("GetUserData", args);
		Utils.checkArgCount("GetUserData", args, 2);

		final ScriptAccount account = (ScriptAccount)args[0];
		final String key = StringUtils.asString(args[1]);

		final Account wrappedAccount = account.getWrappedAccount();
		return this.accountManager.getUserData(wrappedAccount, key);
	}

	@Override
	public Object GetPropertyManager(String name, Object[] pParams) {
		return null;
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return ScriptAccountManager.class.getSimpleName();
	}

	@Override
	public ScriptAccountManager call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return new ScriptAccountManager(this.context, this.scriptRuntime);
	}
}
