/*
 * Turns download events into script callbacks. Progress becomes a percentage for progressCallback,
 * completion calls successCallback with the file name, and a failed download calls errorCallback.
 * Each call binds the scope's self property to dataObject while it runs. Exceptions thrown by
 * callbacks are shown through the ScreenController or printed.
 */
package app.callbacks;

import android.content.Context;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import activitysupport.AppContext;
import activitysupport.ScreenController;
import transfer.DownloadResponse;
import transfer.DownloadListener;

public final class ScriptTransferListener implements DownloadListener {
	public final Context context;
	public final Object successCallback;
	public final Object progressCallback;
	public final Object errorCallback;
	public final IXoneObject dataObject;

	public ScriptTransferListener(Context context, final Object successCallback, final Object progressCallback, final Object errorCallback, final IXoneObject dataObject) {
		this.context = context;
		this.successCallback = successCallback;
		this.progressCallback = progressCallback;
		this.errorCallback = errorCallback;
		this.dataObject = dataObject;
	}

	/**
	 * Casts the application context, so the application object must be an AppContext or this
	 * throws ClassCastException.
	 */
	public final AppContext getScope() {
		return (AppContext) getContext();
	}

	public final Context getContext() {
		return context.getApplicationContext();
	}

	public final void reportError(Throwable throwable) {
		if (throwable == null) {
			return;
		}

		ScreenController screenController = (ScreenController) getScope().getFragmentManager();

		if (null != screenController) {
			screenController.showError(throwable);
		} else {
			throwable.printStackTrace();
		}
	}

	/**
	 * A null callback is skipped, so any of the three callbacks may be left unset.
	 */
	public final void invokeCallback(final Object callback, final Object... args) {
		if (null == callback) {
			return;
		}

		Scriptable parentScope = null;

		if (callback instanceof Function) {
			parentScope = ((Function)callback).getParentScope();
		}

		if (null == parentScope) {
			XOneJavascript.callObject(callback, args);
		} else {
			// The previous self value is saved and restored in finally, so code running later on
			// the same scope sees it unchanged even when the callback throws.
			Object cachedProperty = ScriptableObject.getProperty(parentScope, "self");
			ScriptableObject.putProperty(parentScope, "self", dataObject);
			try {
				XOneJavascript.callObject(callback, args);
			} finally {
				ScriptableObject.putProperty(parentScope, "self", cachedProperty);
			}
		}
	}

	@Override
	public void onProgress(DownloadResponse downloadResponse, long bytesReceived, long bytesTotal) {
		try {
			// Integer percentage: 512 of 2048 bytes gives 25. A zero bytesTotal throws
			// ArithmeticException, which the catch reports.
			long progress = bytesReceived * 100L / bytesTotal;
			invokeCallback(progressCallback, progress);
		} catch (Exception e) {
			reportError(e);
		}
	}

	@Override
	public void onCompleted(Exception ex, DownloadResponse downloadResponse, Object fileName) {
		handleResult(ex, downloadResponse, (String) fileName);
	}

	public void handleResult(Exception ex, DownloadResponse downloadResponse, String fileName) {
		try {
			if (ex != null) {
				ex.printStackTrace();
				// The exception itself is only printed; the script always receives code 404 and
				// the same fixed message.
				invokeCallback(errorCallback, 404, "No hay fichero");
			} else {
				invokeCallback(successCallback, fileName);
			}
		} catch (Exception e) {
			reportError(e);
		}
	}
}
