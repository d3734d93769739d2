/*
 * Rebuilds the tab layout of an edit view off the UI thread. call() checks the weakly held view,
 * its data collection, its handler and its layout, and resets the layout unless data is already
 * loaded. It then binds child 1 to the view's data object and posts a refresh of all views.
 * execute() lazily creates a single-thread executor and submits the task. call()'s finally shuts
 * that executor down and clears it under the same lock, so the next execute() starts a fresh one.
 * Failures go to an error dialog on the view, or to the log when the view is gone.
 */
package app.task;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import async.AsyncTask2;
import async.AsyncTaskHelper;
import threading.NamedThreadFactory;

import layout.ViewLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class CreateTabsTask implements AsyncTask2 {

	public final WeakReference hyperRef;
	/**
	 * Guarded by this object's monitor; only execute() creates it and only call() clears it.
	 */
	public ExecutorService executor;

	public CreateTabsTask(final EditViewHyper hyper) {
		hyperRef = new WeakReference(hyper);
	}

	@Override
	public void onPreExecute() {
		AsyncTaskHelper.preExecute(this);
	}

	@Override
	public Void call() {
		try {
			final EditViewHyper hyper = getEditView();
			if (hyper == null) {
				throw new IllegalStateException("CreateTabsTask.call(): No EditViewHyper found");
			}

			final IXoneCollection dataCollection = hyper.getDataCollection();

			if (dataCollection == null) {
				throw new NullPointerException("CreateTabsTask.call(): No data collection found");
			} else if (hyper.getHandler() == null) {
				throw new NullPointerException("CreateTabsTask.call(): No handler found");
			}

			final ViewLayout parent = dataCollection.getViewLayout();
			if (parent == null) {
				throw new NullPointerException("CreateTabsTask.call(): View layout data not found for collection " + dataCollection.getName());
			}

			// Resetting only when data is not yet loaded keeps an already loaded layout intact.
			if (!hyper.isDataLoaded()) {
				parent.reset();
			}
			// Child 1 of the collection's layout becomes the view's layout and is bound to its
			// current data object.
			final ViewLayout vlayout = parent.getChild(1);
			hyper.setLayout(vlayout);
			vlayout.setDataObject(hyper.getDataObject());

			//.. (re)create tabs
			postToUiThread(() -> hyper.refreshAllViews());

		} catch (Exception ex) {
			// Fetched again because the view may have been collected or destroyed while the work
			// ran.
			final EditViewHyper hyper = getEditView();
			if (hyper != null) {
				hyper.showErrorDialog(ex, (dialog, which)-> { hyper.onCancelFinish(dialog, which); });
			} else {
				Utils.logMessage("XOneAndroidFramework", "CreateTabsTask.call(): Exception happened and activity is null");
				ex.printStackTrace();
			}
		} finally {
			// Same lock as execute(), so a submit cannot race with clearing the field; runs still
			// queued are allowed to finish after shutdown.
			synchronized (this) {
				if (executor != null) {
					try {
						executor.shutdown();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					executor = null;
				}
			}
		}
		return null;
	}


	/**
	 * Returns null, with a log line, when the view has been collected or destroyed; callers treat
	 * null as the view being gone.
	 */
	public final EditViewHyper getEditView() {
		final EditViewHyper hyper = (EditViewHyper) hyperRef.get();
		if (hyper == null) {
			Utils.logMessage("XOneUI.log", "CreateTabsTask.call(): No EditViewHyper found");
			return null;
		} else if (hyper.isDestroyed()) {
			Utils.logMessage("XOneUI.log", "CreateTabsTask.call(): EditViewHyper is destroyed");
			return null;
		}
		return hyper;
	}

	@Override
	public void onPostExecute(Object param) {
		AsyncTaskHelper.postExecute(this, param);
	}

	/**
	 * Creates the executor on first use, or after call() has cleared it, then queues this task on
	 * it.
	 */
	public synchronized void execute() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CreateTabsExecutor"));
		}
		executor.submit(this);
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

}
