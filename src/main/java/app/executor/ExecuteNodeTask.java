/*
 * Runs one named node of a data object on a worker thread built by startExecutionThread, then
 * refreshes the screen that asked for it. run resolves the node name, optionally saves before and
 * after, and executes the node. It then either opens an object the node pushed, lets handleError
 * act on exit and login markers in the application error, or refreshes through a handler message
 * or from the node's refresh attributes. The screen is held weakly and checked for null before
 * each call on it, and exitRequested suppresses the final refresh.
 */
package app.executor;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import helpers.LoginHelper;
import utils.StringUtils;

import actions.ActionEvent;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;

import activitysupport.XmlNode;
import activitysupport.ScreenController;
import activitysupport.AppContext;
import activitysupport.SqlErrorInfo;

import activitysupport.ErrorReporter;

/**
 * Runnable task responsible for executing an XML expression node
 * on its own thread, handling exceptions and UI updates.
 */
public final class ExecuteNodeTask implements Runnable {

	/**
	 * Weak so that a long-running node does not keep a closed screen alive; getOwner may return
	 * null at any point.
	 */
	public final WeakReference ownerRef;
	public final IXoneObject selectedObject;
	public final Handler handler;
	public final String nodeExpression;
	/**
	 * Set when the run ends through an exit, leave or login request, and checked at the end of run
	 * to skip the refresh.
	 */
	public boolean exitRequested;
	public final boolean useMessageRefresh;
	public final Object[] args;
	public final Set refreshKeys;
	/**
	 * A bit set combined by the caller, with each bit tested separately in run; flags 0x03
	 * therefore saves both before and after execution.
	 */
	public final int flags;

	public ExecuteNodeTask(ScreenController owner, IXoneObject selectedObject, Handler handler, String nodeExpression, int flags, boolean useMessageRefresh, Object[] args, Set refreshKeys) {
		this.ownerRef = new WeakReference(owner);
		this.selectedObject = selectedObject;
		this.handler = handler;
		this.nodeExpression = nodeExpression;
		this.exitRequested = false;
		this.flags = flags;
		this.useMessageRefresh = useMessageRefresh;
		this.args = args;
		this.refreshKeys = refreshKeys;
	}

	public static SqlErrorInfo getAppError() {
		IXoneApp app = xoneApp.getAppData();
		if (null == app) {
			return null;
		} else {
			return app.getError();
		}
	}

	public static ExecuteNodeTask create(ScreenController owner, IXoneObject selectedObject, Handler handler,
	                                     String nodeExpression, int flags, boolean useMessageRefresh, Object[] args,
	                                     Set refreshKeys) {
		return new ExecuteNodeTask(owner, selectedObject, handler, nodeExpression, flags, useMessageRefresh, args, refreshKeys);
	}

	/**
	 * Builds the thread but does not start it, so the caller must call start.
	 */
	public static Thread startExecutionThread(ScreenController owner, IXoneObject selectedObject, Handler handler,
	                                          String nodeExpression, int flags, boolean useMessageRefresh, Object[] args,
	                                          Set refreshKeys) {
		ExecuteNodeTask task = create(owner, selectedObject, handler, nodeExpression, flags, useMessageRefresh, args, refreshKeys);

		return new Thread(task, "EditViewExecuteNodeThread");
	}

	public final ScreenController getOwner() {
		return (ScreenController) this.ownerRef.get();
	}

	public final AppContext getAppSettings() {
		return xoneApp.getInstance();
	}

	public final IXoneApp getApp() {
		return xoneApp.getAppData();
	}

	/**
	 * Unwraps an executenode call, matching the name in any case. The argument is everything
	 * between the first '(' after the name and the last ')' in the string, so ExecuteNode(a(b))
	 * gives a(b). The '(' must sit past index 10, which for a name at the very start means
	 * directly after it. Without such a call, or with an empty argument, the whole expression is
	 * returned.
	 */
	public final String extractNodeArgument(String xpath) {
		String functionName = "executenode";
		int fnIndex = xpath.toLowerCase().indexOf(functionName);
		if (fnIndex >= 0) {
			int openParen = xpath.indexOf("(", fnIndex);
			int closeParen = xpath.lastIndexOf(")");
			if (openParen > 10 && openParen < closeParen) {
				String arg = xpath.substring(openParen + 1, closeParen);
				if (!StringUtils.isEmpty(arg)) {
					return arg;
				}
			}
		}

		return xpath;
	}

	/**
	 * Cuts the expression at its first '(', so save(1) gives save. A '(' at index 0, or no '(' at
	 * all, leaves the expression whole, and empty input is returned as is.
	 */
	public final String stripArguments(String nodeExpr) {
		try {
			if (TextUtils.isEmpty(nodeExpr)) {
				return nodeExpr;
			}

			int idx = nodeExpr.indexOf('(');
			return idx > 0 ? nodeExpr.substring(0, idx) : nodeExpr;
		} catch (Exception e) {
			e.printStackTrace();
			return nodeExpr;
		}
	}

	/**
	 * Acts on the application's current error. With no error, or an empty description, it reports
	 * the given exception. Marker text in the description requests an exit, an app exit or a login
	 * start instead of a report. The error is cleared only when a description was present, so the
	 * first two paths leave it set.
	 */
	public final void handleError(Exception error) {
		IXoneApp app = getApp();
		if (null == app) {
			return;
		}

		ScreenController owner = this.getOwner();
		SqlErrorInfo appError = getAppError();
		if (null == appError) {
			ErrorReporter.report(handler, "", error, app);
			return;
		}

		String appErrorDescription = appError.getDescription();
		if (StringUtils.isEmpty(appErrorDescription)) {
			ErrorReporter.report(handler, "", error, app);
			return;
		}

		if (appErrorDescription.contains("##EXIT##") || appErrorDescription.contains("##END##")) {
			//This error means the normal exit of our operations
			exitRequested = true;

			if (null != owner) {
				owner.setCurrentTab(owner.getRequestCode());
			}
		} else if (appErrorDescription.contains("##EXITAPP##")) {
			// The replica marker also releases the screen, but only while the screen still exists.
			if ((null != owner) && (appErrorDescription.contains("##STARTREPLICA##"))) {
				owner.release();
			}

			exitRequested = true;
			this.getAppSettings().setFullscreen(true);

			if (null != owner) {
				owner.setCurrentTab(14);
			}
		} else if (appErrorDescription.contains("##LOGIN_START##")) {
			exitRequested = true;
			LoginHelper.handleLoginStart(selectedObject, appErrorDescription, owner);
		} else {
			// An unmarked description counts as a real failure: the refresh stays allowed, and the
			// error is reported without an exception object.
			exitRequested = false;
			ErrorReporter.report(handler, "", null, app);
		}

		appError.Clear();
	}

	/**
	 * Looks only at the first value of the set. If that value is not an integer, it enables the
	 * screen items named by the whole set and returns true. A numeric first value, an empty set or
	 * null return false. Which element comes first follows the set's own iteration order.
	 */
	public final boolean handleRefreshOwners(Set refreshValues) {
		ScreenController owner = this.getOwner();

		if (refreshValues != null && !refreshValues.isEmpty()) {

			Iterator refreshValuesIterator = refreshValues.iterator();
			// Only the first value is checked
			while (refreshValuesIterator.hasNext()) {
				String value = (String) refreshValuesIterator.next();
				try {
					Integer.parseInt(value);
				} catch (NumberFormatException ex) {
					//if is not a number, it is a reference to an UI control...
					if (owner != null) {
						owner.setEnabledItems(true, refreshValues);
					}

					return true;
				}
				break;
			}
		}

		return false;
	}

	/**
	 * Falls back to a full refresh of the screen only when no specific target matched and the
	 * node's refresh attribute is true or absent.
	 */
	public final void applyRefresh(XmlNode xmlNode, boolean refreshOwnersExist, boolean refreshPropsExist, boolean refreshOwnerExist) {

		ScreenController owner = this.getOwner();
		if (null == owner) {
			return;
		}

		if (!refreshOwnersExist && !refreshPropsExist && !refreshOwnerExist) {

			if (StringUtils.parseBoolean(xmlNode.getAttribute("refresh"), true)) {
				owner.setEnabledItems(true, null);
			}
		}
	}

	public final boolean checkRefreshOwner(XmlNode xmlNode) {

		ScreenController owner = this.getOwner();

		Set refreshOwner = Utils.parseRefreshValues(xmlNode.getAttribute("refresh-owner"), false);

		if ((refreshOwner != null) && !refreshOwner.isEmpty()) {

			Iterator iterator = refreshOwner.iterator();

			// Only the first value is checked
			while (iterator.hasNext()) {
				String next = (String) iterator.next();
				try {
					Integer.parseInt(next);
				} catch (NumberFormatException ex) {
					//if is not a number, it is a reference to an UI control...
					if (owner != null) {
						owner.setEnabledItems(true, refreshOwner);
					}

					return true;
				}
				break;
			}
		}

		return false;
	}

	public final boolean checkRefreshProp(XmlNode xmlNode) {
		ScreenController owner = this.getOwner();

		Set refreshProp = Utils.parseRefreshValues(xmlNode.getAttribute("refresh-prop"), false);


		if ((refreshProp != null) && !refreshProp.isEmpty()) {
			Iterator iterator = refreshProp.iterator();

			// Only the first value is checked
			while (iterator.hasNext()) {
				String next = (String) iterator.next();
				try {
					Integer.parseInt(next);
				} catch (NumberFormatException ex) {
					//if is not a number, it is a reference to an UI control...
					if (owner != null) {
						owner.setEnabledItems(true, refreshProp);

					}

					return true;
				}
				break;
			}
		}

		return false;
	}


	/**
	 * Resolves the node the same way run does, then tries three refresh sources in order. The
	 * caller's refresh keys come first. The refresh-prop attribute is tried only if those keys did
	 * not match, and the refresh-owner attribute is always tried. If all three miss, applyRefresh
	 * performs its full refresh.
	 */
	public final void refreshFromNode() {
		String nodeExpr = extractNodeArgument(nodeExpression);

		if (TextUtils.isEmpty(nodeExpr)) {
		} else {
			int idx = nodeExpr.indexOf("(");
			if (idx != -1) {
				nodeExpr = nodeExpr.substring(0, idx);
			}

			XmlNode xmlNode = selectedObject.GetNode(nodeExpr);

			if (null == xmlNode) {
			} else {
				boolean refreshOwnersExist = handleRefreshOwners(refreshKeys);
				boolean refreshPropExist = (!refreshOwnersExist) && checkRefreshProp(xmlNode);
				boolean refreshOwnerExist = checkRefreshOwner(xmlNode);
				this.applyRefresh(xmlNode, refreshOwnersExist, refreshPropExist, refreshOwnerExist);
			}
		}
	}

	public final void sendRefreshMessage() {
		Message updateMessage = handler.obtainMessage(2015);

		updateMessage.what = 2015;
		updateMessage.arg2 = 4;
		this.handler.sendMessage(updateMessage);
	}

	public final void saveCollection() {
		IXoneApp app = this.getApp();
		if (null == app) {
			return;
		}

		selectedObject.Save();
	}

	@Override
	public void run() {
		// A missing app, object, expression or node ends the run before the screen is touched.
		IXoneApp app = this.getApp();
		if (null == app) {
			return;
		}

		if (null == selectedObject) {
			return;
		}

		String nodeExpr = extractNodeArgument(nodeExpression);
		if (TextUtils.isEmpty(nodeExpr)) {
			return;
		}

		// GetNode() takes the node name without its arguments
		String strippedExpr = stripArguments(nodeExpr);
		XmlNode xmlNode = selectedObject.GetNode(strippedExpr);
		if (null == xmlNode) {
			return;
		}

		ActionEvent actionEvent = new ActionEvent(xmlNode);
		// Read before execution, so that a -666 application error in the catch block can turn it
		// off for any expression other than selecteditem.
		boolean updateActivated = StringUtils.parseBoolean(xmlNode.getAttribute("refresh"), true);

		ScreenController owner = this.getOwner();
		if (null != owner) {
			// Paired with setAdapter in the finally block, which runs on every exit from the try,
			// early returns included.
			owner.setPanel(actionEvent);
		}

		try {
			// Save before executing
			if ((flags & 0x01) > 0) {
				saveCollection();
			}

			// Leave without executing
			if ((flags & 0x20) > 0) {
				exitRequested = true;
				if (null != owner) {
					owner.setCurrentTab(owner.getRequestCode());
				}

				return;
			}

			// Do not execute the node
			if ((flags & 0x08) > 0) {
				return;
			}

			if (null == this.getApp()) {
				return;
			}

			if (TextUtils.isEmpty(nodeExpr)) {
				return;
			}

			if (null != args) {
				// With arguments, the node is looked up again and executed with them; otherwise
				// the unstripped expression is executed by name.
				XmlNode targetNode = selectedObject.GetNode(strippedExpr);
				selectedObject.ExecuteNode(targetNode, args);
			} else {
				selectedObject.ExecuteNode(nodeExpr);
			}
			// When the node pushes an object, the final refresh is skipped. A pending push-exit
			// flag is reset, and the screen opens the object and then returns to its request tab.
			IXoneObject receivedObject = (IXoneObject) selectedObject.getOwnerApp().PopValue();

			int flagsValue = flags;
			if (receivedObject != null) {
				if (selectedObject.getOwnerApp().getPushExit()) {

					selectedObject.getOwnerApp().setPushExit(false);

					if (null != owner) {
						owner.createObjectView(receivedObject, 1);
						owner.setCurrentTab(owner.getRequestCode());
					}

					return;
				}

				if (null != owner) {
					owner.getObjectView(receivedObject);
				}

				return;
			}

			if (selectedObject.getOwnerApp().getError() != null) {
				handleError(null);
			}

			// Save after executing
			if ((flagsValue & 0x02) > 0) {
				saveCollection();
			}

			// Leave after executing
			if ((flags & 0x40) > 0) {
				exitRequested = true;

				if (null != owner) {
					owner.setCurrentTab(owner.getRequestCode());
				}

				return;
			}

			// Skip the refresh after executing
			if ((flags & 0x10) > 0) {
				return;
			}
		} catch (Exception e) {
			// Scripts throw InterruptedException unchecked, so it is told apart here.
			if (e instanceof InterruptedException) {
				Utils.logMessage("XOneAndroidFramework", "EditViewExecuteNode interrupted before completion. The app was probably killed or closed normally.");
				return;
			}
			SqlErrorInfo appError = getAppError();
			if (null != appError && appError.getNumber() == -666
				&& !nodeExpression.equals("selecteditem")) {
				updateActivated = false;
			}

			this.handleError(e);
		} finally {
			if (null != owner) {
				owner.setAdapter(actionEvent);
			}
		}

		// Reached only when the try block ran to its end or handled an error other than an
		// interruption; the early returns above skip it.
		if (!this.exitRequested && updateActivated) {
			if (useMessageRefresh) {
				sendRefreshMessage();
			} else {
				refreshFromNode();
			}
		}
	}
}
