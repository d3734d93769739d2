/*
 * Waits on an AccountManager future and sends the outcome to script callbacks through
 * XOneJavascript. If the result bundle holds an intent under KEY_INTENT, the intent is started
 * from the host screen with request code 38701, and AccountRetryHandler receives the result. That
 * handler either re-issues getAuthToken or addAccount with the saved arguments, or reports a
 * failure reason. Without an intent, the bundle is wrapped and passed to the success callback.
 * Cancellation goes to the error callback, other exceptions go to the failure callback as a
 * message, and errors inside callbacks are shown on the host screen or printed.
 */
package app.http;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.ScriptAccountManager;

import threading.UiThreadRunner;

import util.BundleUtils;
import intents.IntentExtras;

import java.util.concurrent.Callable;

import activitysupport.ActivityLauncher;
import activitysupport.ActivityResultListener;
import activitysupport.ScreenController;
import activitysupport.AppContext;

public final class AccountAuthTask implements Callable {

  /**
   * Handles the result of the account intent that call() starts. It uses the task's methodName,
   * methodArgs and callbacks.
   */
  public class AccountRetryHandler implements ActivityResultListener {

      @Override
      public int getRequestCode() {
          // Must equal the request code that call() passes to startActivityForResult.
          return 38701;
      }

      @Override
      public void onActivityResult(int resultCode_, Intent data_) {
          try {
              // A non-OK result sends "user_cancelled". An OK result without a true "retry" extra
              // sends "general_failure". A retry replays only getAuthToken or addAccount, and any
              // other methodName does nothing.
              if(resultCode_ == Activity.RESULT_OK) {
                  boolean bRetry = IntentExtras.getBooleanExtra(data_, "retry", false);
                  if (bRetry == false) {
                      runInBackground(failureCallback, "general_failure");
                  } else if (TextUtils.equals(methodName, "getAuthToken")) {
                      accountManager.getAuthToken(methodArgs);
                  } else if (TextUtils.equals(methodName, "addAccount")) {
                      accountManager.addAccount(methodArgs);
                  }
              } else {
                  runInBackground(failureCallback, "user_cancelled");
              }
          } catch (Exception exc) {
              reportError(exc);
          }
      }
  }

    public final Context appContext;
    public final ScriptAccountManager accountManager;
    public final AccountManagerFuture accountFuture;
    public final Object successCallback;
    public final Object errorCallback;
    public final String methodName;
    /**
     * Replayed unchanged to getAuthToken or addAccount when the launched screen asks for a retry.
     */
    public final Object[] methodArgs;
    public final Object failureCallback;

    public AccountAuthTask(
            final Context appContext_,
            final ScriptAccountManager accountManager_,
            final AccountManagerFuture accountFuture,
            final Object successCallback,
            final Object errorCallback,
            final Object failureCallback,
            final String methodName,
            final Object[] methodArgs
    ) {
        // Keeps the application context, which findHostActivity must find to be an AppContext. A
        // null context throws here.
        this.appContext = appContext_.getApplicationContext();
        this.accountManager = accountManager_;
        this.accountFuture = accountFuture;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.failureCallback = failureCallback;
        this.methodName = methodName;
        this.methodArgs = methodArgs;
    }

    /**
     * Returns null unless the application context is an AppContext whose fragment manager is also
     * a ScreenController.
     */
    public final ScreenController findHostActivity() {
        if (this.appContext instanceof AppContext == false) {
            return null;
        }

        AppContext context = (AppContext) appContext;
        Object fragmentManager = context.getFragmentManager();
        if (fragmentManager instanceof ScreenController == false) {
            return null;
        }

        return (ScreenController)fragmentManager;
    }

    public void reportError(Exception exc_) {

        ScreenController activity = findHostActivity();

        if (activity != null) {
            activity.showError(exc_);
        } else {
            exc_.printStackTrace();
        }
    }

    /**
     * A null function is skipped. Otherwise the call runs later on UiThreadRunner's executor, so
     * the caller does not wait for it.
     */
    public void runInBackground(final Object scriptFunction_, final Object... args_) {

        if (scriptFunction_ == null) {
            return;
        }

        UiThreadRunner.getExecutor().submit(() -> {
            try {
                XOneJavascript.callObject(scriptFunction_, args_);
            } catch (Exception exc) {
                ScreenController activity = findHostActivity();
                if (activity != null) {
                    activity.showError(exc);
                } else {
                    exc.printStackTrace();
                }
            }

            return null;
        });
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public Void call() {
        // AccountManagerFuture.getResult blocks until the account operation ends, so call() should
        // run off the main thread.
        try {
            Bundle bundle = null;

            if (accountFuture != null) {
                bundle = (Bundle)accountFuture.getResult();
            }

            // A null future or null result becomes an empty bundle, so the success callback still
            // runs, with an empty wrapper.
            if (bundle == null) {
                bundle = new Bundle();
            }

            Intent intent = BundleUtils.getParcelable(bundle, AccountManager.KEY_INTENT, null);
            if (intent != null) {
                Activity activity = (Activity)findHostActivity();
                // With no host screen, the intent is dropped and no callback runs.
                if (activity == null) {
                    return null;
                }

                // Clears the new-task flag because Android returns a cancelled result at once when
                // a new-task intent is started for result.
                intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                ((ActivityLauncher) activity).addActivityResultListener(new AccountRetryHandler());
                activity.startActivityForResult(intent, 38701);
            } else {
                Object bundleWrapper = new ScriptBundleWrapper(bundle);
                if (successCallback != null) {
                    XOneJavascript.callObject(successCallback, bundleWrapper);
                }
            }
        } catch (final OperationCanceledException exc) {
            // Cancellation calls the error callback with no arguments.
            try {
                if (errorCallback != null) {
                    XOneJavascript.callObject(errorCallback);
                }
            } catch (Exception e) {
                reportError(e);
            }
        } catch (final Exception exc) {
            try {
                exc.printStackTrace();
                // An exception with an empty or null message sends its simple class name, for
                // example "IOException".
                String msg = exc.getMessage();
                if (TextUtils.isEmpty(msg)) {
                    msg = exc.getClass().getSimpleName();
                }
                if (failureCallback != null) {
                    XOneJavascript.callObject(failureCallback, msg);
                }
            } catch (Exception e) {
                reportError(e);
            }
        }
        return null;
    }

  }
