/*
 * Connects an XOneWebView's page loading to the app. URLs carrying the ##APP_PATH##/ or
 * ##FILES_PATH##/ markers are served from the app's own folders. Page-loaded and page-error
 * notifications become script events on the view's data object. HTTP authentication and
 * client-certificate requests are answered from stored values, a dialog or a script. Link clicks
 * go to a script node, the same view or an external app. setScriptCallback stores a certificate
 * callback and a data object, which callScriptFunction later exposes to that script as self.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.webview.ScriptClientCertRequest;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnPageError;
import com.pelvera.android.script.events.EventOnPageLoadFinished;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.ScreenController;
import app.data.KeyValue;
import app.events.BindingList;
import app.executor.ExecuteNodeTask;
import dialogs.HttpAuthDialog;

/**
 * Base WebViewClient.
 */
public final class XOneWebViewClient extends WebViewClient {
    public final XOneWebView webView;
    public IXoneObject dataObject;
    public Function clientCertCallback;

    public XOneWebViewClient(XOneWebView view) {
        webView = view;
    }

    public void setScriptCallback(IXoneObject dataObject, Function clientCertCallback) {
        this.dataObject = dataObject;
        this.clientCertCallback = clientCertCallback;
    }

    /**
     * Falls back to an empty string when the application context has no files path, so callers
     * always get a non-null base.
     */
    public static String getAppPath(WebView mWebView) {
        AppContext appContext = (AppContext) mWebView.getContext().getApplicationContext();
        String appPath = appContext.getAppFilesPath();
        if (appPath == null) appPath = "";
        return appPath;
    }

    /**
     * Check if the loaded url is a file url and load the file
     *
     * @param mWebView  requester
     * @param localFile url to check
     * @return WebResourceResponse
     * @throws IOException while loading the file
     */
    public final WebResourceResponse loadLocalFile(final WebView mWebView, final String localFile) throws IOException {
        // Returns null when the URL has no recognised marker or the file can't be used, so callers
        // fall back to default loading. A found file is read fully into memory and served with an
        // empty MIME type and UTF-8 encoding.
        if (TextUtils.isEmpty(localFile)) return null;
        final File fileToLoad = resolveLocalFile(mWebView, localFile);

        if (fileToLoad == null) return null;

        final byte[] bytes = Utils.readFileBytes(fileToLoad);
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);

        return new WebResourceResponse("", "UTF-8", inputStream);
    }

    /**
     * Yields null when there is no data object, so callers treat a missing object like a missing
     * binding.
     */
    public static BindingList findEventCallback(IXoneObject dataObject, String propName, String event) {
        if (dataObject == null) return null;
        else return dataObject.getEventCallback(event, propName);
    }

    public static void showProgressBar(ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        if(this.webView == null) {
            return;
        }

        // The helper goes into the page only when a message callback is set; devices below KitKat
        // get no sendMessage function.
        if(this.webView.hasMessageCallback()) {
            // Expose sendMessage() to the page scripts
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.webView.evaluateJavascript("function sendMessage(sData) { xone.sendMessage(sData); }");
            }
        }

        try {
            IXoneObject dataObject = this.webView.getDataObject();
            // A script bound to this property for onpageloaded gets an event carrying the finished
            // URL, queued on the serial executor. Any failure goes to the host's error display.
            BindingList callbackNode = findEventCallback(dataObject, this.webView.getPropName(), "onpageloaded");
            if(callbackNode != null) {
                ScreenController screenController = getHostContext();
                EventOnPageLoadFinished eventData = new EventOnPageLoadFinished(dataObject.getOwnerApp(), dataObject, this.webView.getPropName(), url);
                Object[] callArgs = new Object[1];
                callArgs[0] = new KeyValue("e", eventData);
                EventCallbackAsyncTask eventCallbackAsyncTask = new EventCallbackAsyncTask(screenController,
                        dataObject, screenController.getHandler(), callbackNode, callArgs, null, null);
                eventCallbackAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
        catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // Without a script callback the default handling applies; with one, the script gets the
        // wrapped request and answers it itself.
        Function clientCertcallback = this.clientCertCallback;
        if(clientCertcallback == null) {
            super.onReceivedClientCertRequest(view, request);
            return;
        }

        try {
            callScriptFunction(clientCertcallback, new ScriptClientCertRequest(request));
        }
        catch (Exception e) {
            // If the script throws, the request is cancelled so it doesn't stay unanswered, and
            // the error is reported.
            try {
                request.cancel();
            } catch (Exception ignored) {
                // The script already answered the request
            }
            reportError(e);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            // With an error image configured, the failed content is hidden and replaced by an
            // empty page.
            if (!TextUtils.isEmpty(webView.getErrorImage())) {
                view.setVisibility(View.GONE);
                view.loadData("", "text/html", "utf-8");
            }

            IXoneObject dataObject = webView.getDataObject();
            // A script bound for onpageerror gets the error code, description and failing URL;
            // exceptions here are only printed.
            BindingList callbackNode = findEventCallback(dataObject, webView.getPropName(), "onpageerror");
            if(callbackNode != null) {
                ScreenController screenController = getHostContext();
                EventOnPageError eventData = new EventOnPageError(dataObject.getOwnerApp(), dataObject, webView.getPropName(), errorCode, description, failingUrl);
                Object[] callArgs = new Object[1];
                callArgs[0] = new KeyValue("e", eventData);

                EventCallbackAsyncTask eventCallbackAsyncTask = new EventCallbackAsyncTask(screenController,
                        dataObject, screenController.getHandler(), callbackNode, callArgs, null, null);
                eventCallbackAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        String username = webView.getUserName();
        String password = webView.getPassword();
        // Either a stored user name or a stored password is enough to answer directly. Both are
        // then cleared, so a second challenge, such as after a rejected login, opens the dialog
        // instead.
        if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(password)) {
            handler.proceed(username, password);

            webView.setUserName(null);
            webView.setPassword(null);
        } else {
            final Context context = webView.getContext();
            String authenticationTitle = webView.getWebViewAuthDialogTitle();
            if (TextUtils.isEmpty(authenticationTitle)) {
                // The default title is a string resource formatted with the host and realm.
                authenticationTitle = context.getResources().getString(R.string.http_auth_dialog_title, host, realm);
            }

            new HttpAuthDialog(context, authenticationTitle, handler).show();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            // A null local-file result, or any exception, falls through to the default handling,
            // which loads the resource normally.
            WebResourceResponse response = interceptRequest(view, request);
            if (response == null) {
                response = super.shouldInterceptRequest(view, request);
            }

            return response;
        }
        catch (Exception e) {
            e.printStackTrace();
            return super.shouldInterceptRequest(view, request);
        }
    }

    public final WebResourceResponse interceptRequest(WebView view, WebResourceRequest request) throws IOException {
        if (request == null) return null;

        Uri url = request.getUrl();
        if (url == null) return null;
        String urlString = url.toString();
        if (urlString == null) return null;

        return loadLocalFile(view, urlString);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Routing order: a link-handler script node takes every link; otherwise handleLinks
            // keeps links in this view. Otherwise, with no extension list, every link opens
            // externally; with a list, matching URLs open externally and the rest load here. For
            // example, with {".pdf"}, report.pdf leaves the app while page.html stays.
            if(!TextUtils.isEmpty(webView.getLinkHandlerCallbackNode())) {
                runLinkHandler(url);
                return true;
            }
            if(webView.getHandleLinks()) {
                loadUrlWithProgress(view, url);
                return true;
            }
            if (webView.getHandleLinkExtensions() == null) {
                openExternalUrl(url);
                return true;
            }

            if (isHandledExtension(url)) {
                openExternalUrl(url);
            }
            else {
                loadUrlWithProgress(view, url);
            }

            return true;
        }
        catch(Exception e) {
            // Returning false after an error lets the WebView load the URL itself.
            reportError(e);
            return false;
        }
    }

    public final void runLinkHandler(String url) {
        // URL parameter
        Object[] args = {url};
        String callbackNode = webView.getLinkHandlerCallbackNode();
        String fullPath = callbackNode;
        XoneBaseActivity context = (XoneBaseActivity) webView.getContext();
        int parentSCPos = 0;
        // Run function
        IXoneObject dataObject = webView.getDataObject();
        Handler uiHandler = webView.getUiHandler();
        // The node named by the link-handler setting runs on the returned thread, started here,
        // with the clicked URL as its single argument.
        Thread target = ExecuteNodeTask.startExecutionThread(context, dataObject, uiHandler, fullPath, parentSCPos, false, args, null);
        target.start();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        try {
            WebResourceResponse response = loadLocalFile(view, url);
            if (response == null) {
                return super.shouldInterceptRequest(view, url);
            }
            return response;
        }
        catch (Exception e) {
            e.printStackTrace();
            return super.shouldInterceptRequest(view, url);
        }
    }

    public final void loadUrlWithProgress(WebView view, String url) {
        ProgressBar progressBar = webView.getProgressBar();
        if(progressBar != null) {
            // Showing the bar is posted to the view's queue, while the load itself starts
            // immediately.
            webView.post(() -> showProgressBar(progressBar));
        }

        view.loadUrl(url);
    }

    public final void openExternalUrl(String url) {
        // A null URL or no current activity only logs a message; otherwise the URL goes to
        // whichever app handles ACTION_VIEW for it.
        if (url == null) {
            Utils.logMessage("XOneAndroidFramework", "doOpenUrl(): Empty url argument");
            return;
        }

        Context context = xoneApp.getInstance().getCurrentActivity();
        if (context == null) {
            Utils.logMessage("XOneAndroidFramework", "doOpenUrl(): Cannot open url " + url + ", activity is null");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public final ScreenController getHostContext() {
        return (ScreenController) webView.getContext();
    }

    /**
     * Walk through the file URL and return file if exists, or else null if not exists.
     *
     * @param webView  requestor
     * @param localUrl url to check
     * @return {@link File} localFile, null or else local file for requested url.
     */
    public final File resolveLocalFile(final WebView webView, final String localUrl) {
        File localFile = null;
        File baseFolder = null;

        String APP_PATH_MACRO = "##APP_PATH##/";
        int indexAppPathFile = localUrl.indexOf(APP_PATH_MACRO);
        if (indexAppPathFile >= 0) {
            String relativePath = localUrl.substring(indexAppPathFile + APP_PATH_MACRO.length());
            String appPath = getAppPath(webView);
            baseFolder = new File(appPath, "");
            localFile = new File(appPath, relativePath);
        }
        else {
            String FILES_PATH_MACRO = "##FILES_PATH##/";
            int indexFilesPathFile = localUrl.indexOf(FILES_PATH_MACRO);
            if (indexFilesPathFile >= 0) {
                String relativePath = localUrl.substring(indexFilesPathFile + FILES_PATH_MACRO.length());
                String appPath = getAppPath(webView);
                baseFolder = new File(appPath, "files");
                localFile = new File(appPath, "files/" + relativePath);
            }
        }

        // The file must stay inside its base folder after canonicalisation, so
        // ##APP_PATH##/../other/x.txt is rejected. It must also be an existing, readable regular
        // file.
        if (localFile == null) return null;
        else if (!isInsideFolder(baseFolder, localFile)) return null;
        else if (localFile.exists() && localFile.isFile() && localFile.canRead()) return localFile;
        else return null;
    }

    private static boolean isInsideFolder(File baseFolder, File file) {
        try {
            String basePath = baseFolder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling folder from matching by prefix: base
            // /data/app would otherwise accept /data/app2/x. A path that can't be canonicalised
            // counts as outside.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return filePath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the throwable through the host screen, or prints it when there is none; null is
     * ignored.
     */
    public final void reportError(Throwable throwable) {
        if(throwable == null) {
            return;
        }

        ErrorReporter errorReporter = getHostContext();
        if(errorReporter != null) {
            errorReporter.showError(throwable);
        } else {
            throwable.printStackTrace();
        }
    }

    public final void callScriptFunction(Object function, Object... params) {
        if(function == null) {
            return;
        }

        // Only a Rhino Function with a parent scope gets the self swap; any other callable is
        // invoked as is.
        Scriptable functionScope = function instanceof Function ? ((Function)function).getParentScope() : null;
        if(functionScope == null) {
            XOneJavascript.callObject(function, params);
            return;
        }

        // self in the function's scope holds this client's data object during the call. The
        // finally block restores the earlier value even when the script throws.
        Object lastValue = ScriptableObject.getProperty(functionScope, "self");

        // Send self param as IXoneObject
        ScriptableObject.putProperty(functionScope, "self", this.dataObject);

        try {
            XOneJavascript.callObject(function, params);
        } finally {
            ScriptableObject.putProperty(functionScope, "self", lastValue);
        }
    }

    /**
     * Check if url is one of the extensions we can handle.
     *
     * @return true when the extension is included on the list, false otherwise.
     */
    public final boolean isHandledExtension(String url) {
        // Matching is a case-sensitive suffix test on the whole URL: with {".pdf"}, a.pdf matches
        // but a.PDF and a.pdf?x=1 don't.
        if (TextUtils.isEmpty(url)) return false;

        String[] handle_link_extensions = webView.getHandleLinkExtensions();
        if (handle_link_extensions == null) return false;

        for (String ext : handle_link_extensions) {
            if (url.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
