/*
 * Requests the Android all-files-access permission and exposes the outcome as a Future<Boolean>
 * that other threads can wait on. requestPermission either completes at once when access is
 * already held, or opens the system settings screen with request code 8018. The activity's result
 * dispatch is expected to call onActivityResult, which rechecks access and sets done. Both get
 * variants poll the volatile flags granted, cancelled and done, which are written from the
 * activity side.
 */
package app.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import activitysupport.ActivityResultListener;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class AllFilesAccessPermission implements ActivityResultListener, Future<Boolean> {
	public final Context context;
	public volatile boolean granted;
	public volatile boolean cancelled;
	public volatile boolean done;
	public final String path;

	public AllFilesAccessPermission(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	@Override
	public int getRequestCode() {
		return 8018;
	}

	/**
	 * When access is already held, the future completes here without opening settings; otherwise
	 * it stays pending until onActivityResult runs.
	 */
	public void requestPermission(Activity activity) {
		if (hasAllFilesAccess()) {
			granted = true;
			cancelled = false;
			done = true;
		} else {
			Uri uri = Uri.parse("package:" + context.getPackageName());
			Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
			activity.startActivityForResult(intent, 8018);
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Only sets the flag; done stays false, and get() throws a CancellationException.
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

	/**
	 * The grant is read back from the system rather than from data, so the result reflects what
	 * the user left switched on in settings.
	 */
	@Override
	public void onActivityResult(int requestCode, Intent data) {
		granted = hasAllFilesAccess();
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

	/**
	 * Below API 30 (R) there is no such permission, so access counts as granted. With a path, the
	 * check is for the storage volume holding that file; with a null or empty path, it is for
	 * external storage as a whole.
	 */
	public final boolean hasAllFilesAccess() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (TextUtils.isEmpty(path)) {
				//API 30: isExternalStorageManager()
				return Environment.isExternalStorageManager();
			}
			return Environment.isExternalStorageManager(new File(path));
		}
		return true;
	}
}
