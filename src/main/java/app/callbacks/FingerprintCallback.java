/*
 * Adapts FingerprintManager authentication events to script callbacks. setCallbacks stores the
 * data object and the success, failure and help callbacks. Each event checks its callback for null
 * and, if it is set, queues a ScriptCallTask on one executor shared by every instance, so all
 * script calls go through a single worker thread.
 */
package app.callbacks;

import android.hardware.fingerprint.FingerprintManager;

import com.pelvera.android.script.runtimeobjects.BiometricAuthenticationResult;
import com.pelvera.android.script.runtimeobjects.XOneFingerprintManager;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import activitysupport.AppContext;
import threading.NamedThreadFactory;

public final class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
	/**
	 * Static, so all instances share one worker thread; getExecutor creates it on first use.
	 */
	public static ExecutorService executor;

	public final XOneFingerprintManager manager;
	public final AppContext scope;

	public IXoneObject dataObject;
	/**
	 * Each callback stays null until setCallbacks is called, and an event whose callback is null
	 * is dropped.
	 */
	public Object successCallback;
	public Object failureCallback;
	public Object helpCallback;
	
	public FingerprintCallback(final AppContext scope, final XOneFingerprintManager manager) {
		this.scope = scope;
		this.manager = manager;
	}

	public static ExecutorService getExecutor() {
		if (null == executor) {
			executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("FingerprintManagerThread"));
		}
		return executor;
	}

	/**
	 * Replaces all four values at once, so passing null for a callback turns that event off.
	 */
	public void setCallbacks(final IXoneObject dataObject,
							 final Object successCallback,
							 final Object failureCallback,
							 final Object helpCallback) {
		this.dataObject = dataObject;
		this.successCallback = successCallback;
		this.failureCallback = failureCallback;
		this.helpCallback = helpCallback;
	}

	@Override
	public void onAuthenticationError(final int errMsgId, final CharSequence errString) {
		if (null == failureCallback) {
			return;
		}

		if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
			// A cancelled authentication is not reported to the failure callback
			return;
		}

		final ExecutorService executor = getExecutor();
		// The script receives the error id and message as its two arguments.
		new ScriptCallTask(scope, dataObject, false, failureCallback, errMsgId, errString).runExecutor(executor);
	}

	@Override
	public void onAuthenticationFailed() {
		if (null == failureCallback) {
			return;
		}
		final ExecutorService executor = getExecutor();
		// A rejected fingerprint reaches the failure callback with no arguments, unlike an error,
		// which passes the id and the message.
		new ScriptCallTask(scope, dataObject, false, failureCallback).runExecutor(executor);
	}

	@Override
	public void onAuthenticationHelp(final int helpMsgId, final CharSequence helpString) {
		if (null == helpCallback) {
			return;
		}

		final ExecutorService executor = getExecutor();
		new ScriptCallTask(scope, dataObject, false, helpCallback, helpMsgId, helpString).runExecutor(executor);
	}

	@Override
	public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
		if (null == successCallback) {
			return;
		}

		// The script gets a result built from the manager's current key pair, not from the
		// platform result object.
		final BiometricAuthenticationResult scriptResult = new BiometricAuthenticationResult(scope, manager.getPublicKey(), manager.getPrivateKey());
		final ExecutorService executor = getExecutor();
		new ScriptCallTask(scope, dataObject, false, successCallback, scriptResult).runExecutor(executor);
	}
}
