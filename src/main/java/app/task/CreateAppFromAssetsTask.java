/*
 * Copies every application bundled in the APK assets into the app's data directory, then opens the
 * last app name found or, if there was none, falls back to a check service or an installed setup
 * activity. call() runs off the UI thread: it lists the top-level assets, keeps folders that hold
 * the marker file, lists their contents recursively and recreates them under "app_<name>". All UI
 * work (progress dialog, progress ticks, opening the screen, toasts) goes through UiThreadRunner's
 * serial executor so it runs in submission order. dialogShown links call() to reportResult(),
 * which dismisses the dialog and shows any exception call() returned.
 */
package app.task;

import activitysupport.XoneActivityHost;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import async.AsyncTask2;
import async.AsyncTaskHelper;
import threading.UiThreadRunner;

import utils.IniFile;

import errors.ExceptionWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class CreateAppFromAssetsTask implements AsyncTask2 {

	/**
	 * Held weakly so a running copy does not keep a closed activity alive; read only through
	 * getActivity(), which also filters destroyed activities.
	 */
	public final WeakReference activityRef;
	/**
	 * Set once the progress dialog exists, so later app folders reuse it instead of showing
	 * another, and so reportResult() knows to dismiss and remove it.
	 */
	public boolean dialogShown;

	public CreateAppFromAssetsTask(final XoneActivityHost activity) {
		activityRef = new WeakReference<XoneActivityHost>(activity);
	}

	@Override
	public Exception call() {
		Thread.currentThread().setName("CreateAppFromAssetsTask");

		// Keeps the last name assigned in the loop; an empty value after the loop selects the
		// fallback branch instead of opening an app.
		String appName = "";
		try {
			final String appDataDirectory = xoneApp.getInstance().getFilesDir().getParent();
			// joinPaths("", "") yields "", so this lists the asset root and returns bare top-level
			// names such as "app_Demo".
			for (String asset : listAssets("", false)) {
				// Only folders whose listing contains the marker string resource count as
				// applications; all other top-level assets are skipped.
				if (!assetListContains(asset)) {
					continue;
				}

				// For example, "app_Demo" becomes "demo" and the target is "<data dir>/app_demo";
				// a bare "app_" strips to empty and is skipped.
				appName = stripAppPrefix(asset).toLowerCase();
				if (TextUtils.isEmpty(appName)) {
					continue;
				}

				final File applicationDirectory = new File(appDataDirectory + "/app_" + appName);

				//create the directory if necessary
				if (applicationDirectory.exists() == false) {
					if (applicationDirectory.mkdirs() == false) {
						throw ExceptionWrapper.create("Error, cannot create directory " + applicationDirectory.getAbsolutePath());
					}
				}
				// Each directory's entries are added before the walk descends into it, so a
				// directory path always precedes its contents and is created before files inside
				// it are copied.
				final List<String> files = listAssets(asset, true);
				final int filesSize = files.size();

				final XoneActivityHost activity = getActivity();
				final Callable<Void> advanceProgress;

				final AbstractExecutorService serialExecutor = UiThreadRunner.getExecutor();

				// The dialog is shown at most once, and only when there is an activity to host it
				// and something to count.
				if (activity != null && !files.isEmpty() && !dialogShown) {
					final int fileCount = filesSize;
					// Blocking here until the dialog exists and its maximum is set means every
					// progress tick submitted afterwards finds a ready dialog.
					Future f = serialExecutor.submit(()-> showProgressDialog(activity, fileCount));
					awaitFuture(f);
					dialogShown = true;
				}

				//.. then we copy the files
				final String directoryPath = applicationDirectory.getAbsolutePath();
				// With no activity there is nothing to update, so the loop submits no ticks.
				advanceProgress = (activity != null) ? () -> advanceProgress(activity) : null;

				for (String file : files) {
					if (advanceProgress != null) {
						// Ticks are not awaited; the serial executor keeps them in order behind
						// the dialog setup.
						serialExecutor.submit(advanceProgress);
					}

					final boolean isDirectory = isAssetDirectory(file);
					// Drops the folder name and its separator, e.g. "app_demo/files/a.txt" becomes
					// "files/a.txt" relative to the app directory.
					final String assetFileName = file.substring(asset.length() + 1);

					if (!isDirectory) {
						copyAsset(file, directoryPath + File.separator + assetFileName, files);
					} else {
						final File fileToCreate = new File(directoryPath, assetFileName);
						if (!fileToCreate.exists() && !fileToCreate.mkdirs()) {
							//Error creating a directory
							throw ExceptionWrapper.create("copyFilesFromAssets(): Error, cannot create directory " + fileToCreate.getAbsolutePath());
						}
					}
				}
			}

			if (!TextUtils.isEmpty(appName)) {
				// at this point we have to open the application
				final XoneActivityHost activity = getActivity();
				if (activity != null) {

					final String appToOpen = appName;

					final AbstractExecutorService serialExecutor = UiThreadRunner.getExecutor();

					// Submitted without waiting, so call() may return before the screen opens;
					// openApp reports its own errors.
					serialExecutor.submit(()-> openApp(activity, appToOpen));
				}
			} else {
				//No app found, so we check if LiveServices is embedded..
				final xoneApp xone = xoneApp.getInstance();
				if (xone.hasCheckService()) {
					xone.launchLiveServices(0);
					XoneActivityHost activity = getActivity();
					if (activity != null) {
						activity.showToast("CreateAppFromAssetsAsyncTask: Starting embedded XOneLive");
					}
				} else {
					//..we check if XOneLive is installed and, if so, we try to run it
					final List<ApplicationInfo> installedLiveList = xoneApp.getXOneLiveApps();
					// With nothing to launch, only the progress indicator is cleared.
					if (installedLiveList.isEmpty()) {
						final XoneActivityHost activity = getActivity();
						if (activity != null) {
							activity.dismissProgress();
						}
					} else {
						final XoneActivityHost activity = getActivity();
						if (activity != null) {
							UiThreadRunner.getExecutor().submit(() -> showLiveServerToast(activity));
						}
						try {
							// NEW_TASK is set because the activity is started from the application
							// object rather than an activity. An exception stops the remaining
							// launches but does not fail the task.
							for (ApplicationInfo appInfo : installedLiveList) {
								final Intent intent = new Intent();
								intent.setClassName(appInfo.packageName, "com.pelvera.live.activities.LiveSetupActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								xoneApp.getInstance().startActivity(intent);
							}
						} catch (Exception e) {
							// Ignored
						}
					}
				}
			}
		} catch (Exception e) {
			// Returned rather than thrown so onPostExecute can pass it to reportResult for an
			// error dialog.
			return e;
		}
		return null;
	}

	/**
	 * Sets the dialog maximum to the number of asset entries, so each advanceProgress call moves
	 * the bar one step.
	 */
	public static Void showProgressDialog(final XoneActivityHost activity, final int filesSize) {
		// 2024 is the id of the progress dialog. Dialogs are made on the UI thread, so this waits
		// there while the serial executor's later steps stay queued behind it.
		UiThreadRunner.runOnUiThreadAndWait(() -> {
			activity.showDialog(2024);
			final ProgressDialog progress = activity.getProgressDialog();
			if (progress != null) {
				progress.setMax(filesSize);
			}
		});
		return null;
	}

	public static Object showLiveServerToast(XoneActivityHost activity) {
		try {
			final Context applicationContext = activity.getApplicationContext();
			Utils.showToastOnUiThread(applicationContext, ResStrings.checkingLiveServer);
			activity.showToast("mainEntry.showCheckingLiveServer(): Toast shown");
		} catch (Exception e) {
			activity.showError(e);
		}
		return null;
	}

	public static void handleDialogClick(final WeakReference activityRef, final DialogInterface dialog, final int which) {
		Utils.dismissAndFinish(activityRef, dialog, which);
	}

	/**
	 * Called once per listed entry, including directories; with 10 entries and a maximum of 10 the
	 * bar reaches full on the last one.
	 */
	public static Void advanceProgress(final XoneActivityHost activity) {
		final ProgressDialog progressDialog = activity.getProgressDialog();
		if (progressDialog != null) {
			progressDialog.incrementProgressBy(1);
		}
		return null;
	}

	/**
	 * Overwrites dest with the asset's bytes in 1 KiB chunks unless prepareCopyTarget has already
	 * handled the file.
	 */
	public static void copyAsset(final String src, final String dest, final List assetLines) {

		Utils.logMessage("CreateAppFromAssetsTask", " Copying "
				+ src + " to " + dest);

		if (prepareCopyTarget(src, dest, assetLines)) {
			return;
		}

		try {
			final InputStream in = getAssetManager().open(src);
			final FileOutputStream out;
			try {
				// The finally below is not yet in force, so the input is closed here before
				// rethrowing.
				out = new FileOutputStream(dest);
			} catch (IOException e) {
				Utils.closeQuietly(in);
				throw e;
			}
			final byte[] buffer = new byte[1024];
			try {
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				Utils.closeStreams(out, in);
			}
		} catch (IOException e) {
			// The method declares no checked exceptions, so I/O failures leave it as the wrapped
			// exception and end call().
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * Only a leading prefix is removed; names without it are returned unchanged.
	 */
	public static String stripAppPrefix(String asset) {
		return asset.startsWith("app_") ? asset.substring("app_".length()) : asset;
	}

	public static List<String> listAssets(final String assetDir,
	                       final boolean recursive) {
		final List<String> retVal = new ArrayList<String>();
		collectAssetPaths(retVal, assetDir, "", recursive);
		return retVal;
	}

	/**
	 * Adds every child of root/relative, then recurses into each child; a file lists as empty and
	 * stops the recursion at the check below.
	 */
	public static void collectAssetPaths(final List<String> target,
	                                      final String root,
	                                      final String relative,
	                                      final boolean recursive) {
		String fullPath;
		try {
			fullPath = joinPaths(root, relative);
			final String[] topLevelListing = getAssetManager().list(fullPath);
			if (topLevelListing == null || topLevelListing.length == 0) {
				return;
			}
			for (final String child : topLevelListing) {
				target.add(joinPaths(fullPath, child));
			}
			if (!recursive) {
				return;
			}
			for (final String child : topLevelListing) {
				collectAssetPaths(target, fullPath, child, true);
			}
		} catch (IOException e) {
			throw ExceptionWrapper.wrap(e);
		}

	}

	public static AssetManager getAssetManager() {
		return xoneApp.getInstance().getAssets();
	}

	/**
	 * Empty segments are skipped and the trailing separator is removed: ("", "") gives "" and
	 * ("app_demo", "x") gives "app_demo/x".
	 */
	public static String joinPaths(final String... rootDir) {
		final StringBuilder buf = new StringBuilder();
		for (final String s : rootDir) {
			if (!TextUtils.isEmpty(s)) {
				buf.append(s).append(File.separator);
			}
		}

		String finalPath = buf.toString();
		if (finalPath.endsWith(File.separator)) {
			finalPath = finalPath.substring(0, finalPath.length() - 1);
		}

		return finalPath;
	}

	/**
	 * Treats the special case of an existing license.ini file on the device.
	 * In case there is no "license" parameter in the bundle version, but there is one in the
	 * local on-file, we copy the value in the on-file version over to the bundle version and
	 * save the bundle version on the filesystem.
	 * For .db targets, -wal and -shm files on the filesystem that are not in the assets are deleted.
	 *
	 * @param src         source path from the bundle
	 * @param dest        destination path on filesystem
	 * @param allSrcPaths asset paths being copied
	 * @return true in case when condition was treated and copying was skipped,
	 * false if further file copy needs to happen.
	 */
	public static boolean prepareCopyTarget(final String src,
	                                         final String dest,
	                                         final List allSrcPaths) {

		// With no destination there is nothing to inspect, so the normal copy proceeds.
		if (TextUtils.isEmpty(dest)) {
			return false;
		}

		try {
			if (dest.endsWith("license.ini")) {
				final File destFile = new File(dest);
				final IniFile savedDataFile = new IniFile();
				// If no license file is present on the device yet, the bundled one is simply
				// copied.
				if (!savedDataFile.loadFile(destFile)) {
					return false;
				}
				final IniFile bundledIniDataFile = new IniFile();
				final InputStream in = getAssetManager().open(src);
				try {
					bundledIniDataFile.load(in);
				} finally {
					Utils.closeQuietly(in);
				}
				final String valueOfSavedLicense = savedDataFile.get("license");
				final String valueOfBundledLicense = bundledIniDataFile.get("license");

				// This is the only path returning true; in every other case the bundled file
				// overwrites the one on disk.
				if (TextUtils.isEmpty(valueOfBundledLicense) && !TextUtils.isEmpty(valueOfSavedLicense)) {
					bundledIniDataFile.put("license", valueOfSavedLicense);
					bundledIniDataFile.saveFile(destFile);
					return true;
				}
			} else if (dest.endsWith(".db")) {
				//Remove -wal and -shm files on disk that the assets don't ship
				final File walFile = new File(dest + "-wal");
				// A sidecar file is deleted only when the assets do not ship their own, which
				// would be copied as a separate entry; failure to delete aborts the copy.
				if (walFile.exists() && !allSrcPaths.contains(src + "-wal") && !walFile.delete()) {
					throw ExceptionWrapper.create("Cannot delete WAL file " + walFile.getAbsolutePath());
				}
				final File walIndexFile = new File(dest + "-shm");
				if (walIndexFile.exists() && !allSrcPaths.contains(src + "-shm") && !walIndexFile.delete()) {
					throw ExceptionWrapper.create("Cannot delete SHM file " + walIndexFile.getAbsolutePath());
				}
			}
		} catch (IOException e) {
			throw ExceptionWrapper.wrap(e);
		}
		return false;
	}

	/**
	 * The folder counts as an application when any entry of its listing equals the marker string
	 * resource.
	 */
	public static boolean assetListContains(final String groupName) throws IOException {
		final String[] filesInAssetDir = getAssetManager().list(groupName);
		if (filesInAssetDir != null) {
			final CharSequence xoneAndroidFrameworkString = xoneApp.getContext().getText(ResStrings.appMarkerName);
			for (String s : filesInAssetDir) {
				if (TextUtils.equals(s, xoneAndroidFrameworkString)) {
					//The asset folder holds an application
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Opening succeeds only for files; any exception, not only the one raised for a directory, is
	 * reported as a directory.
	 */
	public static boolean isAssetDirectory(final String path) {
		InputStream in = null;
		try {
			in = getAssetManager().open(path);
			return false;
		} catch (Exception e) {//It's a directory
			return true;
		} finally {
			Utils.closeQuietly(in);
		}
	}

	/**
	 * Errors are shown on the activity instead of being left in the executor's future.
	 */
	public static Object openApp(XoneActivityHost activity, String appName) {
		try {
			activity.openScreen(appName, false, false, null, null, null);
		} catch (final Exception e) {
			activity.showError(e);
		}
		return null;
	}

	@Override
	public void onPreExecute() {
		AsyncTaskHelper.preExecute(this);
	}

	@Override
	public void onPostExecute(Object param) {
		// param is call()'s return value: the caught exception, or null on success.
		reportResult((Exception) param);
	}

	@Override
	public void onProgressUpdate(Object... values) {
		AsyncTaskHelper.progressUpdate(this, values);
	}

	@Override
	public Future runSerially() {
		return AsyncTaskHelper.runSerially(this);
	}

	@Override
	public Future runSeriallyAsyncTask() {
		return AsyncTaskHelper.runSeriallyAsyncTask(this);
	}

	@Override
	public Future runExecutor(ExecutorService es) {
		return AsyncTaskHelper.runExecutor(this, es);
	}

	@Override
	public Future postToUiThread(Runnable r) {
		return AsyncTaskHelper.postToUiThread(this, r);
	}

	public final XoneActivityHost getActivity() {
		final XoneActivityHost activity = (XoneActivityHost) activityRef.get();
		if (activity == null) {
			return null;
		} else if (activity.isDestroyed()) {
			return null;
		}
		return activity;
	}

	/**
	 * Blocks the caller until the future completes and rethrows its failure or an interruption in
	 * wrapped form.
	 */
	public static void awaitFuture(final Future future) {
		try {
			future.get();
		} catch (ExecutionException | InterruptedException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * Without a live activity the error can only be printed. Otherwise the dialog is both
	 * dismissed and removed before any error dialog appears.
	 */
	public void reportResult(final Exception ex) {
		final XoneActivityHost activity = getActivity();
		if (activity == null) {
			if (ex != null) {
				ex.printStackTrace();
			}
			return;
		} else if (dialogShown) { //If we showed the progress dialog, we need to dismiss/remove it
			activity.dismissDialog(2024);
			activity.removeDialog(2024);
		}
		if (ex != null) {
			// A fresh weak reference keeps the click listener from holding the activity strongly.
			final WeakReference localReference = new WeakReference((Activity) activity);
			activity.showErrorDialog(ex, (dialog, which) -> handleDialogClick(localReference, dialog, which));
		}
	}

}
