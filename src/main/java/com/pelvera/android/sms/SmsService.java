/*
 * Script-callable SMS object for a Rhino/XOne script runtime. Script code reaches it either
 * through Invoke, which routes five names by their lowercased form to the matching methods, or
 * through the @ScriptAllowed methods themselves. Send either opens an SMS app through an activity
 * intent or sends straight through SmsManager. SendRetry stores the message in SmsQueueDatabase
 * and schedules SmsSenderService. sendData sends a binary SMS whose sent and delivered broadcasts
 * reach a nested receiver, which runs script callbacks on an executor the instance creates once.
 * The instance also holds the retry interval value and at most one data receiver it has
 * registered.
 */
package com.pelvera.android.sms;

import app.script.ScriptObjectUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.activity.ComponentActivity;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import app.callbacks.ScriptCallTask;
import app.sms.CredentialWaiter;
import app.sms.SmsQueueDatabase;
import app.sms.SmsRetrieveReceiver;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;

import errors.ExceptionWrapper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import threading.NamedThreadFactory;

import typeinfo.FunctionInfoBuilder;

import intents.IntentExtras;
import utils.NumberUtils;
import utils.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeObject;

import activitysupport.ActivityLauncher;
import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.XoneActivityHost;

/**
 * Exposed to scripts as a callable function object; the type-info table only describes the names
 * that Invoke dispatches.
 */
@ScriptAllowed
@Keep
public final class SmsService extends BaseFunction implements IRuntimeObject {
	/**
	 * Built once per class load; keys are lowercased names so GetTypeInfo can look them up
	 * case-insensitively.
	 */
	private final static Map<String, NamedNode> mapTypeInfo = createTypeInfoData();
	private final AppContext app;
	/**
	 * Created lazily by the first sendData call that has a callback, then reused by every later
	 * receiver of this instance.
	 */
	private ExecutorService executor;
	/**
	 * Receiver registered by the latest sendData call, or null; it is unregistered before a new
	 * one replaces it, so one instance keeps at most one.
	 */
	private DataSmsReceiver dataSmsReceiver;
	/**
	 * Stored by setRetryInterval and returned by getRetryInterval; starts at 30.
	 */
	private long nRetryInterval = 30;

	/**
	 * The application context must implement AppContext, otherwise the cast throws
	 * ClassCastException; the instance then registers its functions with the JavaScript layer.
	 */
	@Keep
	public SmsService(Context context, IXoneApp xoneApp) {
		this.app = (AppContext) context.getApplicationContext();
		XOneJavascript.addFunctions(this);
	}

	/**
	 * Each entry is keyed by its lowercased function name, which matches the case labels in
	 * Invoke.
	 */
	private static Map<String, NamedNode> createTypeInfoData() {
		final Map<String, NamedNode> mapTypeInfo = new Hashtable<>();
		final FunctionInfoBuilder setRetryInterval = new FunctionInfoBuilder("SetRetryInterval", Modes.MODE_SINGLE);
		setRetryInterval.addParameter("interval", 3, false);
		mapTypeInfo.put(setRetryInterval.getName().toLowerCase(), setRetryInterval);

		final FunctionInfoBuilder getRetryInterval = new FunctionInfoBuilder("GetRetryInterval", Modes.MODE_SINGLE);
		mapTypeInfo.put(getRetryInterval.getName().toLowerCase(), getRetryInterval);

		final FunctionInfoBuilder sendSms = new FunctionInfoBuilder("Send", Modes.MODE_SINGLE);
		sendSms.addParameter("phone", 1, false);
		sendSms.addParameter("text", 1, false);
		sendSms.addParameter("showSelector", 6, true);
		mapTypeInfo.put(sendSms.getName().toLowerCase(Locale.US), sendSms);

		final FunctionInfoBuilder sendRetry = new FunctionInfoBuilder("SendRetry", Modes.MODE_SINGLE);
		sendRetry.addParameter("phone", 1, false);
		sendRetry.addParameter("text", 1, false);
		mapTypeInfo.put(sendRetry.getName().toLowerCase(Locale.US), sendRetry);

		final FunctionInfoBuilder deleteUnsentSms = new FunctionInfoBuilder("DeleteUnsentSms", Modes.MODE_SINGLE);
		mapTypeInfo.put(deleteUnsentSms.getName().toLowerCase(Locale.US), deleteUnsentSms);

		return mapTypeInfo;
	}

	/**
	 * Returns the first activity available from the app to launch the sms view intent,
	 * or null if there is none.
	 */
	private Activity getLastEditOrMainEntry() {
		// Preference order is the current activity, then the fragment activity, then the request
		// manager cast to Activity; the first non-null wins.
		final AppContext app = getApp();

		final Activity activity = app.getActivity();
		if (null != activity)
			return activity;

		final FragmentActivity fragmentManager = app.getFragmentManager();
		if (null != fragmentManager)
			return fragmentManager;

		final XoneActivityHost xoneActivityHost = app.getRequestManager();
		if (null != xoneActivityHost)
			return (Activity) xoneActivityHost;

		return null;
	}

	/**
	 * Fallback form used by send: a view intent on an "sms:" URI, with the address extra added
	 * only when a phone number is present.
	 */
	private static Intent getNewSendSmsIntent(String sPhone, String sMessage) {
		final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setData(Uri.parse("sms:"));
		smsIntent.putExtra("sms_body", sMessage);
		if (!TextUtils.isEmpty(sPhone))
			smsIntent.putExtra("address", sPhone);
		return smsIntent;
	}

	/**
	 * Preferred form used by send: a view intent typed with the SMS/MMS directory MIME type
	 * instead of a URI.
	 */
	private static Intent getOldSendSmsIntent(String sPhone, String sMessage) {
		final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.putExtra("sms_body", sMessage);
		if (!TextUtils.isEmpty(sPhone))
			smsIntent.putExtra("address", sPhone);

		smsIntent.setType("vnd.android-dir/mms-sms");
		return smsIntent;
	}

	/**
	 * Reads the "self" variable from the global script scope and returns null when there is no
	 * scope or when the value is not an IXoneObject; the result is handed to callback receivers as
	 * the calling object.
	 */
	private IXoneObject getSelfObject() {
		final ScriptableObject jsScope = XOneJavascript.getGlobalScope();
		if (null == jsScope)
			return null;

		final Object objSelf = jsScope.get("self");
		if (objSelf instanceof IXoneObject)
			return (IXoneObject) objSelf;

		return null;
	}

	/**
	 * Returns a new digest on each call, so each signature starts hashing from a clean state.
	 */
	private static MessageDigest getSha256() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * A null array gives an empty list, and null entries are dropped, so callers can index every
	 * element without further checks.
	 */
	private static List<Signature> getSignaturesClean(Signature[] signatures) {
		if (null == signatures)
			return new ArrayList<>();

		final List<Signature> ret = new ArrayList<>();
		for (Signature oSignature:signatures) {
			if (null != oSignature) {
				ret.add(oSignature);
			}
		}

		return ret;
	}

	/**
	 * Lowercases the requested name to match the table keys; unknown names give null.
	 */
	@Override
	public NamedNode GetTypeInfo(String functionName) {
		final String name = functionName.toLowerCase();
		if (mapTypeInfo.containsKey(name))
			return mapTypeInfo.get(name);
		return null;
	}

	@Override
	public Object Invoke(String functionName, int invokeType, Object[] args) {
		switch (functionName.toLowerCase(Locale.US)) {
			case "setretryinterval":
				return setRetryInterval(args);
			case "getretryinterval":
				return getRetryInterval();
			case "send":
				return send(args);
			case "sendretry":
				return sendRetry(args);
			case "deleteunsentsms":
				return deleteUnsentSms();
		}
		throw new IllegalArgumentException(getName() + ": Function/method/property " + functionName + " not implemented.");
	}

	/**
	 * Calling the object as a script function creates a new SmsService on the same application,
	 * passing null for the app argument.
	 */
	@Override
	public Object call(org.mozilla.javascript.Context jsContext, Scriptable scope, Scriptable thisObj, Object[] args) {
		return new SmsService((Context) getApp(), null);
	}

	@Override
	public Object GetPropertyManager(String functionName, Object[] args) {
		return null;
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	/**
	 * Returns the count reported by countPendingSms on the database obtained with the true flag,
	 * or 0 when getInstance yields null.
	 */
	@ScriptAllowed
	public int deleteUnsentSms() {
		final SmsQueueDatabase db = SmsQueueDatabase.getInstance(getApp(), true);
		if (null == db)
			return 0;
		return db.countPendingSms();
	}

	public AppContext getApp() {
		return app;
	}

	/**
	 * Returns one Base64 hash per non-null signing certificate of the given package, which
	 * defaults to this app's package.
	 */
	@ScriptAllowed
	@SuppressLint("PackageManagerGetSignatures")
	public NativeArray getAppSmsSignatureHashes(Object... args) {
		Utils.checkArgRange("GetAppSmsSignatureHashes", args, 0, 1);
		final AppContext app = getApp();
		// An explicit null or empty package name throws here rather than falling back to the
		// default.
		String sPackageName = (String) Utils.getRawArg(args, 0, app.getPackageName());
		if (TextUtils.isEmpty(sPackageName))
			throw new IllegalArgumentException("GetAppSmsSignatureHashes" + "(): Invalid package name argument");

		final PackageManager packageManager = app.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(sPackageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			throw ExceptionWrapper.wrap(e);
		}

		// With no signatures the loop does not run and an empty array is returned.
		final List<Signature> signatures = getSignaturesClean(packageInfo.signatures);

		final long signatureCount = signatures.size();
		final NativeArray ret = new NativeArray(signatureCount);
		for (int i = 0; i < signatureCount; i++) {
			final String appInfo = sPackageName + " " + signatures.get(i).toCharsString();

			final byte[] signature = StringUtils.toBytes(appInfo);

			// The hashed input is the package name, a space, and the certificate's character form,
			// for example "com.example.app 3082…".
			final MessageDigest messageDigest = getSha256();
			messageDigest.update(signature);
			byte[] hashSignature = messageDigest.digest();

			// truncate to the first 9 bytes
			hashSignature = Arrays.copyOfRange(hashSignature, 0, 9);
			// encode into Base64
			String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
			// Nine bytes are 72 bits, which Base64 writes as exactly 12 characters with no
			// padding; keeping the first 11 gives the 11-character app hash form used by the SMS
			// Retriever API.
			base64Hash = base64Hash.substring(0, 11);

			if (TextUtils.isEmpty(base64Hash))
				throw new IllegalArgumentException("Cannot compute signature hash");

			ScriptableObject.putProperty(ret, i, base64Hash);
		}

		return ret;
	}

	@Override
	public String getName() {
		return "SmsService";
	}

	@ScriptAllowed
	public long getRetryInterval() {
		return nRetryInterval;
	}

	@Override
	public ExecutionContext getScope() {
		return null;
	}

	@ScriptAllowed
	public String requestPhoneNumber() {
		AppContext app = getApp();
		ComponentActivity activity = app.getFragmentManager();
		if (null == activity)
			throw new IllegalStateException("RequestPhoneNumber" + "(): No edit view is visible");

		// On Android 14 and later, with a target SDK of 14 or later, no hint picker is shown and
		// an empty string is returned.
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && Utils.getTargetSdkVersion((Context) app) >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return "";
		}

		final CredentialsClient googleApiClient = Credentials.getClient((Context) app);

		final HintRequest hints = new HintRequest.Builder()
				.setPhoneNumberIdentifierSupported(true)
				.build();

		final PendingIntent pendingIntent = googleApiClient.getHintPickerIntent(hints);

		final CredentialWaiter oCredentialWaiter = new CredentialWaiter();
		final ActivityLauncher launcher = (ActivityLauncher) activity;
		// The waiter is registered as a result listener before launch, so the picker's result can
		// reach it through its own request code.
		launcher.addActivityResultListener(oCredentialWaiter);

		try {
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), oCredentialWaiter.getRequestCode(), null, 0, 0, 0);

			// Waits in waitForCredential, which can throw InterruptedException; a null credential
			// or an empty id both give an empty string.
			final Credential credential = oCredentialWaiter.waitForCredential();
			if (null == credential)
				return "";

			final String ret = credential.getId();
			if (TextUtils.isEmpty(ret))
				return "";

			return ret;
		} catch (InterruptedException | IntentSender.SendIntentException ex) {
			throw ExceptionWrapper.wrap(ex);
		} catch (ActivityNotFoundException e) {
			Utils.logMessage("XOneAndroidFramework", "ActivityNotFoundException when requesting phone number. SmsRetriever API may not be available on this device");
			e.printStackTrace();
			launcher.removeActivityResultListener(oCredentialWaiter);
			return "";
		}
	}

	@ScriptAllowed
	public void requestSmsVerification(Object... args) {
		Utils.checkArgCount("RequestSmsVerification", args, 1);

		final Object callback = args[0];

		final AppContext  app = getApp();
		final Context context = (Context) app;

		final IXoneObject selfObject = getSelfObject();

		final SmsRetrieverClient smsRetrieverClient = SmsRetriever.getClient(context);

		final IntentFilter intentFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");

		final SmsRetrieveReceiver smsRetrieveReceiver = new SmsRetrieveReceiver(app, selfObject, callback);

		final String sSmsRetrieverPermission = "com.google.android.gms.auth.api.phone.permission.SEND";

		// The receiver is exported but restricted to senders holding the Play services SEND
		// permission; API 33 and later also require the export flag to be stated.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(smsRetrieveReceiver, intentFilter, sSmsRetrieverPermission, null, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(smsRetrieveReceiver, intentFilter, sSmsRetrieverPermission, null);
		}

		final Task task = smsRetrieverClient.startRetriever();

		try {
			// Blocks until startRetriever completes; any failure is logged and the receiver is
			// unregistered, so a failed start leaves nothing listening.
			Tasks.await(task);
		} catch (Exception ex) {
			Throwable cause = ex;
			if (ex instanceof ExecutionException)
				cause = ExceptionWrapper.getCause((ExecutionException) ex);

			Utils.logMessage("XOneAndroidFramework", "Exception when requesting sms verification. SmsRetriever API may not be available on this device");
			cause.printStackTrace();
			context.unregisterReceiver(smsRetrieveReceiver);
		}
	}

	@ScriptAllowed
	public int send(Object... args) {
		Utils.checkArgsNotNull("Send", args);

		String sPhone = StringUtils.asString(args[0]);
		String sMessage = StringUtils.asString(args[1]);

		boolean bShowSelectorOverride = false;
		if (args.length == 3)
			bShowSelectorOverride = Boolean.parseBoolean(StringUtils.asString(args[2]));

		// The chooser opens when no phone is given or when showSelector is "true" (parseBoolean
		// ignores case, and anything else is false). The SmsManager send below then does not
		// run.
		if (TextUtils.isEmpty(sPhone) || bShowSelectorOverride) {
			final Intent smsOldIntent = getOldSendSmsIntent(sPhone, sMessage);
			final Activity activity = getLastEditOrMainEntry();
			if (null == activity) {
				throw new IllegalStateException("Send" + "(): Cannot find suitable activity to send SMS");
			}

			try {
				activity.startActivity(smsOldIntent);
			} catch (ActivityNotFoundException e) {
				// Runs when no app handles the typed intent; a failure here propagates as
				// ActivityNotFoundException.
				activity.startActivity(getNewSendSmsIntent(sPhone, sMessage));
			}
			return 0;
		}

		final SmsManager smsManager = SmsManager.getDefault();
		final ArrayList<String> parts = smsManager.divideMessage(sMessage);
		final int count = parts.size();

		Utils.logMessage("XOneAndroidFramework", "Sending SMS in " +count +" parts");
		// The null sent and delivery intents mean no result from this send is reported back to the
		// script.
		smsManager.sendMultipartTextMessage(sPhone, null, parts, null, null);
		return count;
	}

	@ScriptAllowed
	public int sendData(Object... args) {
		Utils.checkArgsNotNull("SendData", args);
		Utils.checkArgCount("SendData", args, 1);

		final NativeObject dcaOptions = (NativeObject) args[0];

		String phoneNumber = ScriptObjectUtils.getString(dcaOptions, "phoneNumber", "");
		String serviceCenterAddress = ScriptObjectUtils.getString(dcaOptions, "serviceCenterAddress", null);
		short port = ScriptObjectUtils.getShort(dcaOptions, "port", (short) 0);
		byte[] data = ScriptObjectUtils.getBytes(dcaOptions, "data", null);

		final Object onDataMessageSent = ScriptObjectUtils.getValue(dcaOptions, "onDataMessageSent", null);
		final Object onDataMessageDelivered = ScriptObjectUtils.getValue(dcaOptions, "onDataMessageDelivered", null);
		final IXoneObject selfObject = getSelfObject();

		if (TextUtils.isEmpty(phoneNumber)) {
			throw new IllegalArgumentException("SendData" + "(): Empty phone number");
		}

		if (data == null || data.length == 0) {
			throw new IllegalArgumentException("SendData" + "(): Empty data buffer");
		}

		final Context ctx = (Context) getApp();

		// Drops the previous call's receiver first, so callbacks from an earlier send are not run
		// for this one.
		if (null != dataSmsReceiver) {
			try {
				ctx.unregisterReceiver(dataSmsReceiver);
			} catch (IllegalArgumentException ignored) {
				// Already unregistered by the receiver itself
			}
			dataSmsReceiver = null;
		}

		// A receiver is registered only when at least one callback is given; with none, the
		// broadcasts are sent but nothing in this class listens for them.
		if (onDataMessageDelivered != null || onDataMessageSent != null) {
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("SmsServiceExecutor"));
			}

			final DataSmsReceiver oNewReceiver = new DataSmsReceiver(executor, selfObject, onDataMessageSent, onDataMessageDelivered);
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("data_message_sent");
			intentFilter.addAction("data_message_delivered");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				ctx.registerReceiver(oNewReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				ctx.registerReceiver(oNewReceiver, intentFilter);
			}
			dataSmsReceiver = oNewReceiver;
		}

		SmsManager smsMgr = SmsManager.getDefault();

		Intent onDataDeliveredIntent = new Intent("data_message_delivered");
		Intent onDataSentIntent = new Intent("data_message_sent");

		// Both pending intents share request code 4660 but have different actions, so they stay
		// distinct; FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same action
		// before a new one is made.
		smsMgr.sendDataMessage(phoneNumber, serviceCenterAddress, port, data,
				PendingIntent.getBroadcast(ctx, 4660, onDataSentIntent, Utils.getNotificationFlags(false, PendingIntent.FLAG_CANCEL_CURRENT)),
				PendingIntent.getBroadcast(ctx, 4660, onDataDeliveredIntent, Utils.getNotificationFlags(false, PendingIntent.FLAG_CANCEL_CURRENT)));
		return 0;
	}

	@ScriptAllowed
	public int sendRetry(Object... args) {
		Utils.checkArgsNotNull("SendRetry", args);
		Utils.checkArgCount("SendRetry", args, 2);

		String sPhone = StringUtils.asString(args[0]);
		String sMessage = StringUtils.asString(args[1]);

		final AppContext app = getApp();
		// Uses the false flag to getInstance and treats a null database as an error, unlike
		// deleteUnsentSms, which returns 0 in that case.
		final SmsQueueDatabase db = SmsQueueDatabase.getInstance(app, false);
		if (null == db)
			throw ExceptionWrapper.newException("Database cannot be null");

		db.queueSms(sPhone, sMessage);

		SmsSenderService.enqueueSendWork(app, false, 0L);
		return 0;
	}

	@ScriptAllowed
	public boolean setRetryInterval(Object... args) {
		Utils.checkArgsNotNull("SetRetryInterval", args);
		Utils.checkArgCount("SetRetryInterval", args, 1);

		nRetryInterval = NumberUtils.toLong(args[0], 30L);
		return true;
	}

	/**
	 * Listens for the sent and delivered broadcasts of one data SMS and hands each configured
	 * script callback to the shared executor.
	 */
	public static class DataSmsReceiver extends BroadcastReceiver {
		public final ExecutorService executor;
		public final IXoneObject selfObject;
		public final Object sentCallback;
		public final Object deliveredCallback;

		public DataSmsReceiver(final ExecutorService executorService,
		                       final IXoneObject selfObject,
		                       Object sentCallback, Object deliveredCallback) {
			this.executor = executorService;
			this.selfObject = selfObject;
			this.sentCallback = sentCallback;
			this.deliveredCallback = deliveredCallback;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = IntentExtras.getAction(intent);
			if (TextUtils.isEmpty(action)) {
				Utils.logMessage("XOneAndroidFramework", "Empty intent action in data SMS receiver");
				return;
			}
			final AppContext app = (AppContext)context.getApplicationContext();
			try {
				switch (action) {
					case "data_message_sent":
						try {
							if (sentCallback != null) {
								new ScriptCallTask(app, selfObject, false, sentCallback).runExecutor(executor);
							}
						} finally {
							// A send that did not return RESULT_OK keeps no receiver waiting for a
							// delivery broadcast; it is unregistered through the application
							// context it was registered on.
							if (getResultCode() != Activity.RESULT_OK)
								context.getApplicationContext().unregisterReceiver(this);
						}
						break;
					case "data_message_delivered":
						// The delivery report is the last broadcast expected, so the receiver goes away afterwards
						try {
							if (deliveredCallback != null) {
								new ScriptCallTask(app, selfObject, false, deliveredCallback).runExecutor(executor);
							}
						} finally {
							context.getApplicationContext().unregisterReceiver(this);
						}
						break;
					default:
						Utils.logMessage("XOneAndroidFramework", "Unknown intent action " + action + " in data SMS receiver");
						break;
				}
			} catch (Exception e) {
				if (null == app) {
					e.printStackTrace();
					return;
				}
				ErrorReporter r = (ErrorReporter) ((AppContext) context).getFragmentManager();
				if (null != r) {
					r.showError(e);
				} else {
					e.printStackTrace();
				}
			}
		}
	}
}
