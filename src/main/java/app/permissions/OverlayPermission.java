/*
 * Requests the draw-over-other-apps permission and exposes the outcome as a Future<Boolean>, using
 * request code 8010. Below Android M the permission needs no runtime grant, so both the request
 * and the result handler report granted without asking. Otherwise requestPermission opens this
 * app's overlay settings page, and onActivityResult rereads Settings.canDrawOverlays. Waiters poll
 * the volatile done and cancelled flags.
 */
package app.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import activitysupport.ActivityResultListener;

public final class OverlayPermission implements ActivityResultListener, Future<Boolean> {
	public final Context context;
	public volatile boolean granted;
	public volatile boolean cancelled;
	public volatile boolean done;

	public OverlayPermission(Context context) {
		this.context = context;
	}

	@Override
	public int getRequestCode() {
		return 8010;
	}

	/**
	 * Completes at once when drawing is already allowed; the pending case is finished only by
	 * onActivityResult, so until then or until cancel, get() keeps waiting.
	 */
	public void requestPermission(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			granted = true;
			cancelled = false;
			done = true;
		} else if (Settings.canDrawOverlays(context)) {
			granted = true;
			cancelled = false;
			done = true;
		} else {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
			activity.startActivityForResult(intent, 8010);
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// A blocked get() notices the flag within about 100 ms and throws CancellationException,
		// while done stays false.
		cancelled = true;
		return true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public boolean isDone() {
		return done;
	}

	@Override
	public void onActivityResult(int requestCode, Intent data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.canDrawOverlays(context);
		} else {
			granted = true;
		}
		done = true;
	}

	@Override
	public Boolean get() throws InterruptedException {
		while (!isDone() && !cancelled) {
			Thread.sleep(100L);
		}
		if (cancelled) {
			throw new CancellationException();
		}
		return granted;
	}

	@Override
	public Boolean get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
		if (unit == null) {
			throw new IllegalArgumentException("Time unit parameter must not be null");
		}
		if (done) {
			return granted;
		}
		long msTimeout = TimeUnit.MILLISECONDS.convert(timeout, unit);
		long startTime = System.currentTimeMillis();
		long endTime = startTime + msTimeout;
		while (!done && System.currentTimeMillis() < endTime) {
			TimeUnit.MILLISECONDS.sleep(250L);
		}

		if (done) {
			return granted;
		}
		throw new TimeoutException();
	}

}
