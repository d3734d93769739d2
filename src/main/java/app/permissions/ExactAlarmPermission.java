/*
 * Tracks the exact-alarm scheduling permission as a Future<Boolean>. requestPermission either
 * completes at once when the permission is already held, or opens the system settings screen for
 * this package with request code 4327. The hosting activity passes the result to onActivityResult,
 * which re-checks the permission and marks the future done. Waiting threads poll get until done or
 * cancelled, so requestPermission must run before a blocking get, or get keeps polling until
 * something cancels it.
 */
package app.permissions;

import android.app.Activity;
import android.app.AlarmManager;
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

public final class ExactAlarmPermission implements ActivityResultListener, Future<Boolean> {
	public final Context context;
	public volatile boolean granted;
	public volatile boolean cancelled;
	public volatile boolean done;

	public ExactAlarmPermission(Context context) {
		this.context = context;
	}

	/**
	 * Below API 31 exact alarms need no permission, so this returns true.
	 */
	public final boolean hasExactAlarmPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// canScheduleExactAlarms exists only from API 31, which is why the version check
			// guards this call.
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			return alarmManager.canScheduleExactAlarms();
		}
		return true;
	}

	public void requestPermission(Activity activity) {
		// The already-granted path also resets cancelled, so an earlier cancel does not make get
		// throw.
		if (hasExactAlarmPermission()) {
			granted = true;
			cancelled = false;
			done = true;
		} else {
			Uri uri = Uri.parse("package:" + context.getPackageName());
			Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri);
			activity.startActivityForResult(intent, 4327);
		}
	}

	@Override
	public int getRequestCode() {
		// Must match the request code used in requestPermission.
		return 4327;
	}

	@Override
	public void onActivityResult(int requestCode, Intent data) {
		// Ignores requestCode and data. The permission is simply queried again.
		granted = hasExactAlarmPermission();
		done = true;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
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
	public Boolean get() throws InterruptedException {
		// Polls every 100 ms with no deadline; a cancel ends the wait with a CancellationException
		// even when done is also set.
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
		// Example: 500 MILLISECONDS polls twice at 250 ms. A timeout of zero or less throws
		// TimeoutException unless already done.
		long msTimeout = TimeUnit.MILLISECONDS.convert(timeout, unit);
		long startTime = System.currentTimeMillis();
		long endTime = startTime + msTimeout;
		// Unlike get(), this loop ignores cancelled and only ends on done or the deadline.
		while (!done && System.currentTimeMillis() < endTime) {
			TimeUnit.MILLISECONDS.sleep(250L);
		}

		if (done) {
			return granted;
		}
		throw new TimeoutException();
	}
}
