/*
 * Exposes Firebase Cloud Messaging to scripts: reading the device token and installation id,
 * sending downstream pushes to device tokens, and sending upstream messages. VBScript reaches
 * these methods by name through GetTypeInfo and Invoke, which match names case-insensitively.
 * JavaScript calls the @ScriptAllowed methods directly, and calling the object as a function
 * yields a new instance. The two downstream paths differ only in how they read their input. Each
 * fills a Message2 builder with string key/value data, sends it through MessageSender with or
 * without retries, and turns the first per-token error into an exception. Upstream messages are
 * built as RemoteMessage objects addressed to the sender id and handed to FirebaseMessaging.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import vbs.runtime.VariableSymbol;

import pushsender.Message2;
import pushsender.MessageSender;
import pushsender.SendResult;
import pushsender.SendResultItem;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;

import com.google.firebase.installations.FirebaseInstallations;

import typeinfo.FunctionInfoBuilder;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Push-Message component
 * <ul>
 * <li>Send Firebase Cloud Messages
 * <li>GetFirebaseInstanceId
 * </ul>
 */
@ScriptAllowed @Keep
public final class PushMessage extends BaseFunction implements IRuntimeObject {

	private final Context context;
	/**
	 * Built once when the class loads and shared by every instance. It is read-only after that,
	 * and each key is a lowercased method name.
	 */
	private static final Map<String, NamedNode> mapTypeInfo = createTypeInfo();

	/**
	 * Describes each VBScript-callable method and its parameters for GetTypeInfo. Keys are
	 * lowercased, so a lookup for "sendMessageFirebase" or "SENDMESSAGEFIREBASE" finds the same
	 * entry. The numeric parameter type codes are passed through as given.
	 */
	private static Map<String, NamedNode> createTypeInfo() {

		Map<String, NamedNode> map = new Hashtable<>();

		FunctionInfoBuilder signature;
		String methodName;

		methodName = "SendMessageFirebase";
		signature = new FunctionInfoBuilder(methodName, Modes.MODE_SINGLE);
		signature.addParameter("apikey", 1, false);
		signature.addParameter("pushdeviceid", 1, false);
		signature.addParameter("retries", 2, false);
		signature.addParameter("keysarray", 7, false);
		signature.addParameter("dataarray", 7, false);
		map.put(signature.getName().toLowerCase(Locale.US), signature);

		methodName = "SendUpstreamMessage";
		signature = new FunctionInfoBuilder(methodName, Modes.MODE_SINGLE);
		signature.addParameter("senderid", 1, false);
		signature.addParameter("messageid", 1, false);
		signature.addParameter("data", 8, false);
		map.put(signature.getName().toLowerCase(Locale.US), signature);

		methodName = "GetFirebaseInstanceId";
		signature = new FunctionInfoBuilder(methodName, Modes.MODE_SINGLE);
		map.put(signature.getName().toLowerCase(Locale.US), signature);

		methodName = "GetToken";
		signature = new FunctionInfoBuilder(methodName, Modes.MODE_SINGLE);
		map.put(signature.getName().toLowerCase(Locale.US), signature);

		return map;
	}

	public PushMessage(Context context, IXoneApp app) {
		// Only the application context is kept; the app argument is accepted but not stored.
		this.context = context.getApplicationContext();
		XOneJavascript.addFunctions(this);
	}

	public Context getContext() {
		return context;
	}

	// ----------------------------------------------------------------------
	// VBScript Implementation
	// ----------------------------------------------------------------------

	@Override
	public Object GetPropertyManager(String name, Object[] args) {
		return null;
	}

	@Override
	public String getName() {
		return "PushMessage";
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	@Override
	public ExecutionContext getScope() {
		return null;
	}

	@Override
	public NamedNode GetTypeInfo(String name) {
		NamedNode namedNode;

		// Lowercasing here matches the lowercase keys written by createTypeInfo; an unknown name
		// yields null rather than an exception.
		name = name.toLowerCase(Locale.US);

		if (PushMessage.mapTypeInfo.containsKey(name))
			namedNode = PushMessage.mapTypeInfo.get(name);
		else
			namedNode = null;

		return namedNode;
	}

	@Override
	public Object Invoke(String name, int invokeType, Object[] args) {

		// Dispatch ignores invokeType and matches on the lowercased name. "sendupstreammessage"
		// maps to the three-argument sendUpstreamMessageVbs form, not the single-object JavaScript
		// form.
		String lowerName = name.toLowerCase(Locale.US);
		switch (lowerName) {

			case "gettoken":
				return getToken(args);

			case "getfirebaseinstanceid":
				return getFirebaseInstanceId();

			case "sendmessagefirebase":
				return sendMessageFirebaseVbs(args);

			case "sendupstreammessage":
				return sendUpstreamMessageVbs(args);

			default:
				throw new IllegalArgumentException("Method '" + name + "' not implemented");
		}
	}

	// ----------------------------------------------------------------------
	// Javascript Implementation
	// ----------------------------------------------------------------------

	@Override
	@ScriptAllowed
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("Push message script object.");

		// Uses the non-blocking lookup so that printing the object never waits on Firebase; before
		// a token is ready the text has no token line.
		String token = getTokenIfExists();
		if (!TextUtils.isEmpty(token)) {
			stringBuilder.append("\nToken: ");
			stringBuilder.append(token);
		}

		return stringBuilder.toString();
	}

	/**
	 * Gets current device's Firebase Token
	 * <p>An optional first argument sets a timeout in milliseconds; zero waits without limit</p>
	 * @return Firebase token, or an empty string
	 */
	@ScriptAllowed
	public static String getToken(Object... args) {

		Utils.checkArgRange("GetToken", args, 0, 1);

		// A missing first argument becomes 0; for example 5000 waits at most five seconds. On
		// timeout the TimeoutException is wrapped and rethrown, and no empty string is returned.
		final long nTimeoutMs = NumberUtils.toLongOrDefault(Utils.getArgOrDefault(args, 0, null), 0L);
		final String token;
		final Task<String> task = FirebaseMessaging.getInstance().getToken();

		try {
			// Tasks.await blocks the calling thread, and the Play services Tasks API rejects calls
			// to it on the main thread.
			if (nTimeoutMs == 0)
				token = Tasks.await(task);
			else
				token = Tasks.await(task, nTimeoutMs, TimeUnit.MILLISECONDS);
		}
		catch (ExecutionException | InterruptedException | TimeoutException exc) {
			throw ExceptionWrapper.wrap(exc);
		}

		if (TextUtils.isEmpty(token))
			return "";

		return token;
	}

	/**
	 * Gets current device's Firebase Token if it is already available, without waiting
	 * @return Firebase token, or an empty string
	 */
	public static String getTokenIfExists() {

		Task<String> task;
		String instanceId;

		task = FirebaseMessaging.getInstance().getToken();
		// A token request that is still pending or that failed gives an empty string instead of
		// blocking or throwing.
		if(!task.isComplete() || !task.isSuccessful())
			return "";

		instanceId = task.getResult();
		if (TextUtils.isEmpty(instanceId))
			return "";

		return instanceId;
	}

	/**
	 * Gets current device's Firebase instance id
	 * @return Firebase Instance ID, or an empty string
	 */
	@ScriptAllowed
	public static String getFirebaseInstanceId() {

		Task<String> task;
		String instanceId;

		task = FirebaseInstallations.getInstance().getId();

		try {
			// Waits without any time limit; failure or interruption is wrapped and rethrown.
			instanceId = Tasks.await(task);
		}
		catch (ExecutionException | InterruptedException exc) {
			throw ExceptionWrapper.wrap(exc);
		}

		if (TextUtils.isEmpty(instanceId))
			return "";

		return instanceId;
	}

	/**
	 * Sends a Firebase PUSH Message
	 * @param args a javascript object with
	 * <ul>
	 * <li><b>sendUrl</b> Destination set on the message
	 * <li><b>apiKey</b> Server Key
	 * <li><b>token</b> [string or string array] Registration Token
	 * <li><b>retries</b> [optional] Send attempt retries count
	 * <li><b>priority</b> [optional] Notification priority, by default normal
	 * <li><b>data</b> JS Object for notification data extras
	 * </ul>
	 */
	@ScriptAllowed
	public void sendMessageFirebase(Object... args) {

		final String sendUrl;
		final String apiKey;
		final Object token;
		final int retries;
		final String priority;
		final NativeObject data;

		final String methodName = "SendMessageFirebase";

		// Arguments are checked for null before the count, so a single null argument fails in
		// checkArgsNotNull and never reaches the explicit null check below.
		Utils.checkArgsNotNull(methodName, args);
		Utils.checkArgCount(methodName, args, 1);

		Object argument = args[0];
		if (argument == null)
			throw new IllegalArgumentException(methodName + "(): Empty argument");
		else if (!(argument instanceof NativeObject))
			throw new IllegalArgumentException(methodName + "(): Argument must be a javascript object");

		{
			NativeObject scriptObject = (NativeObject)argument;
			sendUrl = ScriptObjectUtils.getString(scriptObject, "sendUrl", "");
			apiKey = ScriptObjectUtils.getString(scriptObject, "apiKey", "");
			// token stays untyped here because it may be a single string or a script array; it is
			// resolved into a list further down.
			token = ScriptObjectUtils.getValue(scriptObject, "token", null);
			retries = ScriptObjectUtils.getInt(scriptObject, "retries", 0);
			priority = ScriptObjectUtils.getString(scriptObject, "priority", "normal");
			data = (NativeObject)ScriptObjectUtils.getValue(scriptObject, "data", null);
		}

		if (data == null)
			throw new IllegalArgumentException(methodName + "(): Empty data parameter");

		if (token == null)
			throw new IllegalArgumentException(methodName + "(): Empty token parameter");

		final Message2.MessageBuilder messageBuilder = new Message2.MessageBuilder();

		// Every data entry becomes a string pair: entries with a null key are skipped and a null
		// value is sent as "". Example: {a: 1, b: null} adds a="1" and b="".
		for(final Map.Entry<Object, Object> entry : data.entrySet()) {

			final Object key;
			final Object value;

			key = entry.getKey();
			if (key == null)
				continue;

			value = entry.getValue();
			messageBuilder.addData(key.toString(), value == null ? "" : value.toString());
		}

		messageBuilder.setTo(sendUrl);
		messageBuilder.setPriority(priority);

		final Message2 message = messageBuilder.build();
		final List<String> tokens = new ArrayList<>();

		// A string gives one token. An array gives one token per non-null element; for example
		// ["t1", null, "t2"] gives [t1, t2]. Any other type leaves the list empty, and the message
		// is still handed to the sender.
		if (token instanceof CharSequence)
			tokens.add(token.toString());
		else if (token instanceof NativeArray) {

			final NativeArray jsArray = (NativeArray)token;

			for (Object _token : jsArray) {
				if (_token == null)
					continue;

				tokens.add(_token.toString());
			}
		}

		final SendResult result;
		final MessageSender MessageSender = new MessageSender(apiKey);

		try {
			// A retries value of 0 or below, including when the property is missing, sends once
			// through sendNoRetry.
			if (retries > 0)
				result = MessageSender.send(message, tokens, retries);
			else
				result = MessageSender.sendNoRetry(message, tokens);
		}
		catch (IOException exc) {
			throw ExceptionWrapper.wrap(exc);
		}

		if (result == null)
			throw ExceptionWrapper.create(methodName + "(): Empty result received");

		// Items are checked in order and only the first non-empty error is reported; by then the
		// sender has already handled all tokens, so earlier successes are not undone.
		for (SendResultItem item : result.getResults()) {
			final String error = item.getError();
			if (TextUtils.isEmpty(error))
				continue;

			throw ExceptionWrapper.create(methodName + "(): Server returned error: " + error);
		}
	}

	// ----------------------------------------------------------------------
	// Javascript Only
	// ----------------------------------------------------------------------

	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		// Calling the object as a function from JavaScript returns a fresh instance that shares
		// the same application context; the call arguments are ignored.
		return new PushMessage(this.context, null);
	}

	/**
	 * Upstream message sent from app to app server via FCM
	 * <p>Arguments: sender id, message id and a javascript object with the data to send</p>
	 **/
	@ScriptAllowed
	public static Object sendUpstreamMessageVbs(Object... args) {

		final String methodName = "SendUpstreamMessage";

		Utils.checkArgsNotNull(methodName, args);
		// Exactly three arguments: sender id, message id, and the data object, which is cast to
		// NativeObject without a type check.
		Utils.checkArgCount(methodName, args, 3);

		final String senderId = StringUtils.toStringOrDefault(args[0], "");
		final String messageId = StringUtils.toStringOrDefault(args[1], "");
		final NativeObject data = (NativeObject)args[2];

		if (TextUtils.isEmpty(senderId))
			throw new IllegalArgumentException(methodName + "(): Empty sender id parameter");

		if (TextUtils.isEmpty(messageId))
			throw new IllegalArgumentException(methodName + "(): Empty message id parameter");

		final Set<Map.Entry<Object, Object>> entries = data.entrySet();
		final String to = senderId + "@gcm.googleapis.com";
		final RemoteMessage.Builder upstreamMessageBuilder = new RemoteMessage.Builder(to);

		upstreamMessageBuilder.setMessageId(messageId);

		for (Map.Entry<Object, Object> entry : entries) {
			// Keys are converted with toString and null values become "", as in the downstream
			// path.
			upstreamMessageBuilder.addData(entry.getKey().toString(), entry.getValue() == null ? "" : entry.getValue().toString());
		}

		// The message is handed to FirebaseMessaging and the method returns at once with null,
		// which is the VBScript return value; no delivery result is checked.
		FirebaseMessaging.getInstance().send(upstreamMessageBuilder.build());

		return null;
	}

	/**
	 * Upstream message sent from app to app server via FCM
	 * <p>Takes a javascript object with senderId, messageId and data</p>
	 **/
	@ScriptAllowed
	public static void sendUpstreamMessage(Object... args) {
		Object object;
		NativeObject scriptObject;

		final String to;
		String sid, id;
		final NativeObject data;
		final Set<Map.Entry<Object, Object>> entries;
		final RemoteMessage.Builder upstreamMessageBuilder;

		final String methodName = "SendUpstreamMessage";

		Utils.checkArgsNotNull(methodName, args);
		Utils.checkArgCount(methodName, args, 1);

		object = args[0];
		if (object == null)
			throw new IllegalArgumentException(methodName + "(): Empty argument");
		else if (!(object instanceof NativeObject))
			throw new IllegalArgumentException(methodName + "(): Argument must be a javascript object");

		scriptObject = (NativeObject)object;

		sid = ScriptObjectUtils.getString(scriptObject, "senderId", "");
		id = ScriptObjectUtils.getString(scriptObject, "messageId", "");
		data = (NativeObject)ScriptObjectUtils.getValue(scriptObject, "data", null);

		if (TextUtils.isEmpty(sid))
			throw new IllegalArgumentException(methodName + "(): Empty sender id parameter");

		if (TextUtils.isEmpty(id))
			throw new IllegalArgumentException(methodName + "(): Empty message id parameter");

		if (data == null)
			throw new IllegalArgumentException(methodName + "(): Empty data parameter");

		entries = data.entrySet();

		to = sid + "@gcm.googleapis.com";
		upstreamMessageBuilder = new RemoteMessage.Builder(to);

		upstreamMessageBuilder.setMessageId(id);

		for (Map.Entry<Object, Object> entry : entries)
			upstreamMessageBuilder.addData(entry.getKey().toString(), entry.getValue() == null ? "" : entry.getValue().toString());

		FirebaseMessaging.getInstance().send(upstreamMessageBuilder.build());
	}

	/**
	 * PUSH Message send from VBScript
	 * Keys and data arrays are paired by index, so their ORDER is important.
	 **/
	public static Object sendMessageFirebaseVbs(Object... args) {

		final String apiKey;
		final String strPushDeviceId;
		final int nRetries;
		final Object oKeysParamArray;
		final Object oDataParamArray;
		final boolean isVarIdle;

		final String methodName = "SendMessageFirebase";

		Utils.checkArgsNotNull(methodName, args);
		Utils.checkArgRange(methodName, args, 5, 6);

		apiKey = StringUtils.toStringValue(args[0]);
		strPushDeviceId = StringUtils.toStringValue(args[1]);
		nRetries = NumberUtils.toInt(args[2]);

		oKeysParamArray = args[3];
		// The null checks on both arrays come before the type checks, so a null array fails with
		// NullPointerException rather than the type error.
		if (oKeysParamArray == null)
			throw new NullPointerException("keysArrayVariable == null");

		if (args[4] == null)
			throw new NullPointerException("dataArrayVariable == null");

		final Vector<Object> vecKeysParamArray, vecDataParamArray;

		if (oKeysParamArray instanceof VariableSymbol)
			vecKeysParamArray = ((VariableSymbol)oKeysParamArray).getSelectionList();
		else if (oKeysParamArray instanceof NativeArray)
			vecKeysParamArray = ScriptConverters.toVector((NativeArray)oKeysParamArray);
		else
			throw new IllegalArgumentException(methodName + "(): keysParamArray is not an object of a recognized type");

		oDataParamArray = args[4];
		if (oDataParamArray instanceof VariableSymbol)
			vecDataParamArray = ((VariableSymbol)oDataParamArray).getSelectionList();
		else if (oDataParamArray instanceof NativeArray)
			vecDataParamArray = ScriptConverters.toVector((NativeArray)oDataParamArray);
		else
			throw new IllegalArgumentException(methodName + "(): dataParamArray is not an object of a recognized type");

		// Optional sixth argument selects high priority
		isVarIdle = args.length > 5 ? StringUtils.toBooleanOrDefault(args[5].toString(), false) : false;

		final Message2.MessageBuilder messageBuilder = new Message2.MessageBuilder();
		int nKeysParamCount = vecKeysParamArray.size();

		// An empty keys array is rejected before any data is added, so a message is never sent
		// with no keys at all.
		if (nKeysParamCount == 0)
			throw new ArrayIndexOutOfBoundsException(methodName + "(): nKeysParamCount == 0");

		String strKey;

		// Keys and data are paired by position, and a blank key skips its slot without shifting
		// later pairs. Example: keys [title, "", body] with data [Hi, x, Text] gives title=Hi and
		// body=Text. The data array needs at least as many entries as the keys array.
		for(int nPos = 0; nPos < nKeysParamCount; nPos++) {
			strKey = StringUtils.toStringValue(vecKeysParamArray.get(nPos));
			if (TextUtils.isEmpty(strKey))
				continue;

			messageBuilder.addData(strKey, StringUtils.toStringValue(vecDataParamArray.get(nPos)));
		}

		// Priority comes only from the sixth argument: a value read as true gives "high", and
		// anything else, or no sixth argument, gives "normal".
		if (isVarIdle)
			messageBuilder.setPriority("high");
		else
			messageBuilder.setPriority("normal");

		final SendResult result;
		final MessageSender messageSender = new MessageSender(apiKey);

		List<String> listTokens;

		listTokens = new ArrayList<>();
		// Exactly one token is targeted, the device id argument, even when it is empty.
		listTokens.add(strPushDeviceId);

		final Message2 message = messageBuilder.build();

		try {
			if (nRetries > 0)
				result = messageSender.send(message, listTokens, nRetries);
			else
				result = messageSender.sendNoRetry(message, listTokens);
		}
		catch (IOException exc) {
			throw ExceptionWrapper.wrap(exc);
		}

		if (result == null)
			throw ExceptionWrapper.create(methodName + "(): Empty result received");

		// Errors are checked as in sendMessageFirebase: the first non-empty error throws, and
		// otherwise VBScript receives null.
		for (SendResultItem item : result.getResults()) {
			final String error = item.getError();
			if (TextUtils.isEmpty(error))
				continue;

			throw ExceptionWrapper.create(methodName + "(): Server returned error: " + error);
		}

		return null;
	}

}
