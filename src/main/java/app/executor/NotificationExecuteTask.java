/*
 * Executes a named node on a data object in response to a notification, passing the notification
 * id, message and extra as the node's three arguments. If the node pushes an object, the task
 * opens that object's collection in a new activity task, positioned on the object. Any failure is
 * shown by the current screen, else by the request manager, else sent as a bug report in the
 * background.
 */
package app.executor;

import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.bugreport.BugReporter;

import java.io.Serializable;

import activitysupport.AppContext;
import activitysupport.ScreenController;
import activitysupport.XoneActivityHost;

public final class NotificationExecuteTask implements Runnable {

	public final int id;
	public final CharSequence nodeName;
	public final IXoneObject target;
	/**
	 * Never null after setMessage, which turns null into an empty string.
	 */
	public CharSequence message;
	public Serializable extra;

	public NotificationExecuteTask(IXoneObject target, CharSequence nodeName, int id, Serializable extra) {
		this.target = target;
		this.nodeName = nodeName;
		this.message = "";
		this.extra = extra;
		this.id = id;
	}

	public void setMessage(CharSequence message) {
		this.message = message == null ? "" : message;
	}

	public void setExtra(Serializable extra) {
		this.extra = extra;
	}

	@Override
	public void run() {
		Thread currentThread = Thread.currentThread();
		// Renames whichever thread runs the task, including a reused pool thread.
		currentThread.setName("NotificationExecuteNodeThread");

		if (null == target || TextUtils.isEmpty(nodeName))
			return;

		try {
			Object[] args = new Object[3];
			args[0] = this.id;
			args[1] = this.message;
			args[2] = this.extra;

			target.ExecuteNode(nodeName.toString(), args);
			IXoneObject objectToQuery = (IXoneObject) target.getOwnerApp().PopValue();
			if (null == objectToQuery)
				return;

			xoneApp context = xoneApp.getInstance();
			IXoneCollection coll = objectToQuery.getOwnerCollection();
			Intent intent = XoneBaseActivity.getLaunchIntent(coll);

			// Force creation of new task
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.putExtra("collname", coll.getName());
			intent.putExtra("saveandquit", true);
			//Finds the object in the collection...
			intent.putExtra("index", Integer.valueOf(coll.ObjectIndex(objectToQuery)));
			// For a collection owned by another object, the pushed object is registered under a
			// random ID that the activity receives as parentID.
			if (null != coll.getOwnerObject()) {
				intent.putExtra("pushobject", true);
				Integer ID = context.getRandom().nextInt();
				intent.putExtra("parentID", ID);
				context.registerCompanyObject(objectToQuery, ID);
			}

			context.startActivity(intent);

		} catch (Exception e) {
			AppContext app = xoneApp.getInstance();

			// The fragment manager is cast to a screen controller; a null result falls through to
			// the next handler.
			ScreenController owner = (ScreenController) app.getFragmentManager();
			if (owner != null) {
				owner.showError(e);
			} else {
				XoneActivityHost requestManager = app.getRequestManager();
				if (requestManager != null) {
					requestManager.showError(e);

				} else {
					e.printStackTrace();

					String exceptionSummary = Utils.getExceptionSummary(e);
					String stackTrace = Utils.getStackTraceString(e);

					BugReporter bugReporter = new BugReporter(app, exceptionSummary, stackTrace);

					bugReporter.sendAsync();
				}
			}
		}
	}
}
