/*
 * Receives the result of an activity started for script code and passes the result code and extras
 * to a script callback. The callback runs as a ScriptCallTask on a single-thread executor that
 * this instance creates on first use. Any failure while setting that up is shown through the
 * ScreenController or printed.
 */
package app.callbacks;

import android.content.Intent;
import android.os.Bundle;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import activitysupport.ActivityResultListener;
import activitysupport.AppContext;
import activitysupport.ScreenController;
import threading.NamedThreadFactory;

public final class ActivityResultCallback implements ActivityResultListener {
	public final AppContext scope;
	public final IXoneObject dataObject;
	public final Object callback;

	public ExecutorService executor;

	public ActivityResultCallback(AppContext scope, IXoneObject dataObject, Object callback) {
		this.scope = scope;
		this.dataObject = dataObject;
		this.callback = callback;
	}

	/**
	 * A null exception is ignored; otherwise the fragment manager, cast to ScreenController, shows
	 * it, or the stack trace is printed when that is null.
	 */
	public void reportError(Exception e) {
		if (e == null) {
			return;
		}

		ScreenController screenController = (ScreenController) scope.getFragmentManager();

		if (null != screenController) {
			screenController.showError(e);
		} else {
			e.printStackTrace();
		}
	}

	@Override
	public int getRequestCode() {
		return 4000;
	}

	@Override
	public void onActivityResult(final int resultCode, final Intent data) {
		try {
			// A null intent yields null extras, which are still wrapped, so the callback always
			// receives a ScriptBundleWrapper.
			final Bundle extras = null != data ? data.getExtras() : null;

			if (null == executor) {
				executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("ScriptStartActivityThread"));
			}

			new ScriptCallTask(scope, dataObject, false, callback,
					resultCode, new ScriptBundleWrapper(extras)
			).runExecutor(executor);
		} catch (Exception ex) {
			reportError(ex);
		}
	}
}
