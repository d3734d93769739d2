/*
 * Runs the "selecteditem" node of one data object on a worker and sends the outcome back to the
 * screen that started it. onPreExecute reads the node's refresh and refresh-prop attributes, which
 * set refreshEnabled and enable the listed items. call executes the node and shows the object
 * PopValue returns, or passes errors to handleError. handleError reads markers in the error
 * description, may start an exit or a login, and sets exitRequested; together with refreshEnabled
 * this decides whether call ends by queuing message 2008 on the handler. The screen is held
 * weakly, so each use fetches it again and checks for null.
 */
package app.task;

import android.os.Handler;
import android.os.Message;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import async.AsyncTask2;
import async.AsyncTaskHelper;

import helpers.LoginHelper;
import utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import activitysupport.ErrorReporter;

import activitysupport.AppContext;
import activitysupport.XoneActivityHost;
import activitysupport.ScreenController;
import activitysupport.SqlErrorInfo;
import activitysupport.XmlNode;

public final class ExecuteSelectedItemTask implements AsyncTask2 {

  public final IXoneObject targetObject;
  /**
   * Held weakly so the task does not keep the screen alive; getActivity returns null once the
   * screen is gone.
   */
  public final WeakReference activityRef;

  public final Handler handler;
  public final AppContext application;

  /**
   * Set by handleError; when true, call does not queue the refresh message.
   */
  public boolean exitRequested;
  /**
   * Cleared by refresh="false" on the node or by error number -666 in call's catch; when false, no
   * refresh message is sent.
   */
  public boolean refreshEnabled = true;

  public ExecuteSelectedItemTask(
      final ScreenController activity,
      final IXoneObject targetObject) {

    this.activityRef = new WeakReference(activity);
    this.targetObject = targetObject;
    this.application = (AppContext) activity.getApplicationContext();
    this.handler = activity.getHandler();
  }

  public final ScreenController getActivity() {
    return (ScreenController) activityRef.get();
  }

  @Override
  public void onPreExecute() {
    final XmlNode selectedItemNode = targetObject.GetNode("selecteditem");

    // Without the node the defaults stay: refresh stays on and nothing is enabled.
    if (selectedItemNode == null) {
      return;
    }

    refreshEnabled = StringUtils.parseBoolean(
        selectedItemNode.getAttribute("refresh"), true);

    Set propNames = Utils.parseRefreshValues(
        selectedItemNode.getAttribute("refresh-prop"), false);

    // Items are enabled only when the list is non-empty and the screen still exists.
    if ((propNames != null) && !propNames.isEmpty()) {
      if (getActivity() == null) {
        return;
      }
      getActivity().setEnabledItems(true, propNames);
    }
  }

  @Override
  public Void call() {
    Thread.currentThread().setName("ExecuteSelectedItemTask");
    
    // Returning here also skips the refresh message at the end.
    if ((application.getXoneApp() == null)
        || (targetObject == null)) {
      return null;
    }

    try {
      targetObject.ExecuteNode("selecteditem");

      // Read after the node has run; a non-null value is an object the node produced for display.
      final IXoneObject resultObject = (IXoneObject) targetObject.getOwnerApp().PopValue();

      if (resultObject != null) {
    	  
        // With push-exit set, the object is opened through createObjectView and the flag is
        // cleared, even if the screen is gone. The screen then switches to the tab given by its
        // own request code. Otherwise getObjectView shows the object.
        if (targetObject.getOwnerApp().getPushExit()) {
          if (getActivity() != null) {
            getActivity().createObjectView(resultObject, 1);
          }

          targetObject.getOwnerApp().setPushExit(false);

          if (getActivity() != null) {
            getActivity().setCurrentTab(getActivity().getRequestCode());
          }
        } else {
          if (getActivity() != null) {
            getActivity().getObjectView(resultObject);
          }
        }

        // Showing a result ends the task without a refresh message.
        return null;
      } else if (targetObject.getOwnerApp().getError() != null) {
    	  
    	// No exception is passed, so an error with an empty description stays uncleared and
    	// nothing is posted.
    	handleError(null);
    	
      }
    } catch (Exception e) {

      // With an app error present, handleError does the reporting. Otherwise the exception is
      // posted here, and handleError then returns at once because no app error exists, so the
      // exception is reported only once.
      if (hasError()) {
    	  
        final SqlErrorInfo sqlError = application.getXoneApp().getError();
        
        if (sqlError != null) {
        	
        	if (sqlError.getNumber() == -666) {
                refreshEnabled = false;
            }
        }
      } else if (handler != null) {
        ErrorReporter.postError(handler, "", e, application.getXoneApp());
      }
      handleError(e);
    }

    // The hasMessages check keeps at most one 2008 message waiting in the queue.
    if (!exitRequested && refreshEnabled
        && (handler != null) && !handler.hasMessages(2008)) {
      Message refreshMsg = handler.obtainMessage(2008);
      refreshMsg.what = 2008;
      handler.sendMessage(refreshMsg);
    }

    return null;
  }

@Override
  public void onProgressUpdate(Object... progress) {
    AsyncTaskHelper.onProgressUpdate(this, progress);
}

@Override
  public void onPostExecute(Object result) {
    AsyncTaskHelper.onPostExecute(this, result);
}

  /**
   * Dispatches on markers in the error description, checked in this order: ##EXIT## or ##END##,
   * then ##EXITAPP##, then ##LOGIN_START##. A description holding several markers takes the first
   * match. Any other text clears exitRequested and posts the error.
   */
  public final void handleError(Exception e) {
    if (application.getXoneApp() == null) {
      return;
    }

    if (application.getXoneApp().getError() == null) {
      return;
    }

    final SqlErrorInfo sqlError = application.getXoneApp().getError();
    final String errorDescription = (sqlError != null) ? sqlError.getDescription() : null;

    // An empty description returns before the clear at the end, so the app error stays set.
    if (StringUtils.isEmpty(errorDescription)) {
      if (handler != null && e != null) {
        ErrorReporter.postError(handler, "", e,
            application.getXoneApp());
      }

      return;
    }

    if (errorDescription.contains("##EXIT##")
        || errorDescription.contains("##END##")) {

      if (errorDescription.contains("##STARTREPLICA##") && (getActivity() != null)) {
        getActivity().release();
      }

      exitRequested = true;

      if (getActivity() != null) {
        // A missing extra gives -1, which takes the tab-switch branch; only 511 and 502 lead to
        // fullscreen and app exit.
        final int requestCode = getActivity().getIntent().getIntExtra(
            "requestCode", -1);

        if ((requestCode == 511)
            || (requestCode == 502)) {
          application.setFullscreen(true);
          requestAppExit();
        } else {
          getActivity().setCurrentTab(getActivity().getRequestCode());
        }
      }
    } else if (errorDescription.contains("##EXITAPP##")) {
      if (errorDescription.contains("##STARTREPLICA##") && (getActivity() != null)) {
        getActivity().release();
      }

      exitRequested = true;
      application.setFullscreen(true);
      requestAppExit();
    } else if (errorDescription.contains("##LOGIN_START##")) {
      exitRequested = true;

      LoginHelper.startLogin(targetObject, errorDescription, getActivity());
    } else {
      exitRequested = false;

      if (handler != null) {
        ErrorReporter.postError(handler, "", null,
            application.getXoneApp());
      }
    }

    // Clearing here makes the next hasError call return false for this app.
    if (application.getXoneApp().getError() != null) {
      application.getXoneApp().getError().Clear();
    }
  }

  public final void requestAppExit() {
    try {
      final XoneActivityHost requestManagerBase = application.getRequestManager();

      // Without a request manager nothing happens and the app keeps running.
      if (requestManagerBase == null) {
        return;
      }

      // The host's refresh runs the configured logoff, if any, and ends the app. Any failure is
      // printed and never rethrown.
      requestManagerBase.refresh();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Any exception while reading the app or its error counts as no error.
   */
  public final boolean hasError() {
    boolean hasError = false;
    try {
      if ((application.getXoneApp() != null) && (application.getXoneApp().getError() != null)) {
        return true;
      }
    } catch (Exception e) {
    }

    return hasError;
  }

  /**
   * Each of the four runners passes this task to the matching AsyncTaskHelper method.
   */
  @Override
  public Future runSerially() {
    return AsyncTaskHelper.runSerially(this);
  }

  @Override
  public Future runSeriallyAsyncTask() {
    return AsyncTaskHelper.runSeriallyAsyncTask(this);
  }

  @Override
  public Future runExecutor(ExecutorService executor) {
    return AsyncTaskHelper.runExecutor(this, executor);
  }

  @Override
  public Future postToUiThread(Runnable runnable) {
    return AsyncTaskHelper.postToUiThread(this, runnable);
  }

}
