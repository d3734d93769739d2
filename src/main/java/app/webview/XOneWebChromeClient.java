/*
 * Handles browser-chrome events for one XOneWebView. Console output goes to a script event or, for
 * errors, to the host screen's error reporter. Load progress drives the view's progress bar, and
 * geolocation and file-chooser requests are passed to the user. Full-screen custom views
 * temporarily replace the activity's content. The host context is cast to ScreenController, which
 * also serves as the ErrorReporter. The three custom-view fields are filled by onShowCustomView
 * and cleared by onHideCustomView, so those calls must come in that order.
 */
package app.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnConsoleMessage;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import activitysupport.ErrorReporter;
import activitysupport.ScreenController;
import app.data.KeyValue;
import app.events.BindingList;
import app.errors.WebViewErrorException;

/**
 * Base WebChromeClient
 */
public final class XOneWebChromeClient extends WebChromeClient {
    public final XOneWebView webView;

    public View customView;
    public FrameLayout customViewContainer;
    public ViewGroup contentView;

    public XOneWebChromeClient(XOneWebView webView) {
        this.webView = webView;
    }

    public static void completeProgress(ProgressBar progressBar) {
        setProgressCompat(progressBar, 100);
    }

    public static void hideProgressBar(ProgressBar progressBar) {
        progressBar.setVisibility(View.GONE);
    }

    public static void setProgressValue(ProgressBar progressBar, int progress) {
        setProgressCompat(progressBar, progress);
    }

    /**
     * The bar moves backwards without animation and forwards with animation on API 24 and later.
     * For example, going from 80 to 30 jumps straight to 30, while 30 to 80 is animated on such
     * devices.
     */
    public static void setProgressCompat(ProgressBar progressBar, int progress) {
        if (progress < progressBar.getProgress()) {
            progressBar.setProgress(progress);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progress, true);
        } else {
            progressBar.setProgress(progress);
        }
    }

    public final ScreenController getHostContext() {
        return (ScreenController) getContext();
    }

    /**
     * Provides the current context.
     *
     * @return The current context.
     */
    public Context getContext() {
        return webView.getContext();
    }

    /**
     * Shows the throwable through the host screen, or prints its stack trace when there is no
     * host; null is ignored.
     */
    public final void reportError(Throwable throwable) {
        if (throwable == null) {
            return;
        }

        ErrorReporter errorReporter = getHostContext();
        if (errorReporter != null) {
            errorReporter.showError(throwable);
        } else {
            throwable.printStackTrace();
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        ScreenController runHelper = getHostContext();
        IXoneObject dataObject = runHelper.getDataObject();
        String propName = webView.getPropName();
        // A script callback bound to this property for onconsolemessage takes every console
        // message; only when there is none are error-level messages reported below.
        BindingList consoleMessageCallback = dataObject == null ? null : dataObject.getEventCallback("onconsolemessage", propName);
        if (consoleMessageCallback != null) {
            final String message = consoleMessage.message();
            int lineNo = consoleMessage.lineNumber();
            String sourceID = consoleMessage.sourceId();
            String level = consoleMessage.messageLevel().name();
            EventOnConsoleMessage eventData = new EventOnConsoleMessage(dataObject.getOwnerApp(), dataObject, propName);
            eventData.message = message;
            eventData.lineNumber = lineNo;
            eventData.sourceId = sourceID;
            eventData.messageLevel = level;
            Object[] callArgs = new Object[1];
            // The event object reaches the script as a single argument named e, and the serial
            // executor runs these callbacks one after another.
            callArgs[0] = new KeyValue("e", eventData);
            EventCallbackAsyncTask eventCallbackAsyncTask = new EventCallbackAsyncTask(
                    runHelper, dataObject, runHelper.getHandler(), consoleMessageCallback, callArgs, null, null);
            eventCallbackAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            final String message = consoleMessage.message();
            int lineNo = consoleMessage.lineNumber();
            String sourceID = consoleMessage.sourceId();
            final StringBuilder errorMessageBuilder = new StringBuilder();
            if(TextUtils.isEmpty(message)) {
                errorMessageBuilder.append("WebView error.");
            } else  {
                errorMessageBuilder.append(message);
            }
            errorMessageBuilder.append("\nIn line number: ").append(lineNo);
            if(!TextUtils.isEmpty(sourceID)) {
                errorMessageBuilder.append("\nSource ID: ").append(sourceID);
            }
            if(Utils.isErrorReportingEnabled(getContext())) {
                reportError(new WebViewErrorException(errorMessageBuilder));
            }
        }

        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The user is asked every time. OK grants access, while Cancel or dismissing the dialog
        // denies it, and the false retain flag keeps the answer from being remembered.
        new AlertDialog.Builder(getContext())
                .setMessage(origin + " wants to use your location.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                .show();
    }

    @Override
    public void onHideCustomView() {
        // Reverses onShowCustomView: the full-screen view is hidden and removed, the saved content
        // is shown again, and the fields are cleared.
        customView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        customViewContainer.removeView(customView);
        customView = null;
        contentView = null;
        customViewContainer = null;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progressBar = webView.getProgressBar();
        if (progressBar == null) {
            return;
        }

        if(newProgress == 100) {
            view.post(() -> completeProgress(progressBar));
            // Give time to show complete progress bar
            view.postDelayed(() -> hideProgressBar(progressBar), 50);
            // scroll the page back to top
            view.scrollTo(0, 0);
        } else {
            // Visibility changes at once, but the value is posted, so it goes through the view's
            // queue in order with the other posted progress updates.
            progressBar.setVisibility(View.VISIBLE);
            view.post(() -> setProgressValue(progressBar, newProgress));
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Enters full screen. The custom view gets a black background and is added to the
        // activity's content frame, while the frame's first child, the normal layout, is hidden.
        customView = view;
        customView.setBackgroundColor(Color.BLACK);
        customViewContainer = (FrameLayout) webView.getRootView().findViewById(android.R.id.content);
        contentView = (ViewGroup) customViewContainer.getChildAt(0);

        contentView.setVisibility(View.GONE);
        customView.setVisibility(View.VISIBLE);
        customViewContainer.addView(customView);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The chooser is launched from whichever activity is current; without one, returning false
        // leaves the request to the WebView's default handling.
        final XoneBaseActivity xoneActivity = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if(xoneActivity == null) {
            return false;
        }

        // The callback is stored on the activity before the chooser starts, and returning true
        // tells the WebView that this callback will be answered.
        xoneActivity.setFileChooserRequest(filePathCallback, Uri[].class);
        xoneActivity.startActivityForResult(fileChooserParams.createIntent(), 12666);
        return true;
    }

}
