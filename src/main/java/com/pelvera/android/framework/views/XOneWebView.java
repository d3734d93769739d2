/*
 * Hosts a WebView2 inside a FrameLayout and configures it from the field properties of a bound
 * data object, keyed by the property name taken from the layout node. createView stores the host,
 * data object, margins and factors, then configure() sizes the view, builds the inner web view,
 * its clients and an optional progress bar, and posts this Runnable so run() applies WebSettings,
 * loads the url and installs the "xone" JavaScript bridge. Refresh either builds the view on first
 * use or updates the stored state and reloads through refreshLayout. Script-facing methods check
 * their arguments and then call an Internal method directly on the UI thread, or route it through
 * UiThreadRunner from other threads. Print jobs are kept in a name-keyed map so later calls can
 * query or restart them.
 */
package com.pelvera.android.framework.views;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.progressindicator.BaseProgressIndicator;

import app.voice.WebDownloadListener;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.webview.XOneWebViewJsBridge;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import threading.UiThreadRunner;

import utils.NumberUtils;
import utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.task.ImageViewLoadTask;

import app.views.WebView2;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeArray;

import activitysupport.Disposable;
import activitysupport.WebInteractionListener;
import activitysupport.FloatingView;
import activitysupport.ScreenController;
import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;

import app.webview.XOneWebChromeClient;
import app.webview.XOneWebViewClient;

import app.script.ScriptConverters;

import app.task.ViewUtils;

import layout.LayoutNode;

/**
 * Implements Runnable so configure() can post this instance to the inner web view and finish setup
 * in run(); the touch and key listeners are installed on the inner web view, not on this frame.
 */
@ScriptAllowed
public final class XOneWebView
    extends FrameLayout
    implements IXoneView, FloatingView,
    View.OnTouchListener, View.OnKeyListener,
    Disposable,
    Runnable {

    // Link handling
    public boolean handleLinks = true;
    /**
     * Parsed from the "handle-links-ext" property by splitting on ";", so "pdf;doc" becomes two
     * entries; null when the property is missing or the split yields nothing.
     */
    public String[] handleLinkExtensions = null;
    /**
     * Value of the "link-handler-callback-node" property, exposed through
     * getLinkHandlerCallbackNode and cleared by dispose.
     */
    public String linkHandlerCallbackNode = null;
    /**
     * Read from "webview-password" in configure and again on every refreshLayout, so a value set
     * through setPassword lasts only until the next refresh.
     */
    public String password;
    /**
     * Stays null when the node is hidden or the web view feature is missing; every Internal method
     * and loadUrl check it before use.
     */
    public WebView2 innerWebView;
    public XOneWebViewClient webViewClient;
    public XOneWebChromeClient webChromeClient;
    /**
     * Created only when "show-progress-bar" is true, starting GONE; otherwise null, which
     * getProgressBar passes through.
     */
    public BaseProgressIndicator progressBar;
    /**
     * Set with Boolean.parseBoolean, so only the text "true" (in any letter case) enables back-key
     * navigation in onKey.
     */
    public boolean enableBackKey = false;
    /**
     * Controls only whether on-screen zoom buttons are shown; run() turns built-in zoom on
     * regardless.
     */
    public boolean zoomControls = true;
    /**
     * Raw "image-error" property; configure also starts loading this image, while refreshLayout
     * only rereads the value.
     */
    public String errorImage;
    /**
     * createView resets this to true; when false it forces locked on during configure and
     * refreshLayout, and setExternalEnabled pushes it to the inner view directly.
     */
    public boolean externalEnabled;
    /**
     * Defaults to UTF-8 and is used only when loadUrl renders text that is not a valid URL as
     * HTML.
     */
    public String encoding;
    public String userName;
    public String webViewAuthDialogTitle;
    /**
     * From the "zoom" property with 1 as fallback, applied through setInitialScale in run().
     */
    public int initialZoom;

    /**
     * Maps job name to PrintJob; created lazily by print2, and a second job with the same name
     * replaces the first entry.
     */
    public HashMap printJobs;
    /**
     * Taken from the host in createView and handed out by getUiHandler.
     */
    public Handler uiHandler;
    /**
     * While true, refreshLayout, run() and reload() skip loading the page; toggled by lockReload
     * and unlockReload.
     */
    public boolean reloadLocked;

    /**
     * Reset to false at the start of createView and set true only at the end of configure, after
     * the inner web view exists, so a hidden node or missing web view feature keeps it false and
     * the next Refresh rebuilds.
     */
    public boolean created;
    public boolean floating;

    /**
     * Layout node whose hidden flag decides whether the view is shown and whether a web view gets
     * built at all.
     */
    public LayoutNode dataSource;
    public IXoneObject dataObject;
    /**
     * Element name of the layout node; it is the key for every FieldPropertyValue read and the
     * view's tag.
     */
    public String propName;

    /**
     * A new listener is created and attached on each configure.
     */
    public WebDownloadListener downloadListener;
    /**
     * Supplies the UI handler and is notified with this view at the end of run().
     */
    public WebInteractionListener host;

    /**
     * Passed to Utils.scaleDimension for non-negative sizes and to ViewUtils.applyLayout together
     * with the margins.
     */
    public int widthFactor;
    public int heightFactor;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    /**
     * Starts from the lock argument of createView or Refresh; configure and refreshLayout can only
     * raise it to true, never clear it, and then pass it to WebView2.setLocked.
     */
    public boolean locked;
    /**
     * Raw string field of the data object; loadUrl treats it as a URL when valid and otherwise as
     * HTML markup.
     */
    public String url;

    /**
     * Only calls the FrameLayout constructor; the view is empty until createView runs.
     */
    public XOneWebView(final Context context) {
        super(context);
    }

    /**
     * Takes no callback so it fits as a method reference for runOnUiThreadAndWait in
     * clearClientCertificates.
     */
    public static void clearClientCerts() {
        WebView.clearClientCertPreferences(null);
    }

    /**
     * Runs script through a "javascript:" URL; loadFile uses it for .js files, so no result is
     * returned.
     */
    public static void evaluateScript(final WebView webView, final String js) {
        webView.loadUrl("javascript:" + js);
    }

    /**
     * Same javascript: URL technique for a WebView2, used by runScript while waiting on the UI
     * thread.
     */
    public static void evaluateScriptOnView(final WebView2 webView, final String js) {
        webView.loadUrl("javascript:" + js);
    }

    /* Returns the data object bound to "self" in the current script scope, if any */
    private IXoneObject getSelfObject() {

        // With no global scope, or when "self" is not an IXoneObject, returns null;
        // setOnClientCertificateRequest passes that null on, while setOnPageLoadedCallback rejects
        // it.
        final ScriptableObject scope = XOneJavascript.getGlobalScope();

        if (scope == null) {
            return null;
        }

        final Object self = scope.get("self");

        if (self instanceof IXoneObject) {
            return (IXoneObject) self;
        }

        return null;
    }

    /**
     * Null input gives null; "pdf;doc" gives two entries, and ";" gives null because String.split
     * drops trailing empty strings and leaves a zero-length array.
     */
    public static String[] splitExtensions(final String handleLinkExtensions) {

        if (handleLinkExtensions == null) {
            return null;
        }

        final String[] extensions = handleLinkExtensions.split(";");

        if (extensions.length == 0) {
            return null;
        }

        return extensions;
    }

    // Reads the view properties and builds the inner web view
    private void configure() {

        // Context is read up front because dimension parsing, the web view and the progress bar
        // all need it.
        final Context context = this.getContext();

        // The frame itself draws nothing, so only the inner web view or progress bar is visible.
        this.setBackgroundColor(Color.TRANSPARENT);

        // Hidden nodes return before anything is built, which leaves created false and
        // innerWebView null.
        if (this.dataSource.isHidden()) {
            this.setVisibility(GONE);
            return;
        }

        // Lock can only be raised: a disabled external state locks the view even when the caller
        // passed an unlocked state.
        if (!this.locked) {
            this.locked = !externalEnabled;
        }

        if (!this.locked) {
            // Data-driven disabling is checked last and only when nothing has locked the view yet.
            this.locked = ViewUtils.
                    isDisabled(this.dataObject, this.dataSource, this.propName);
        }

        // Margins and factors are applied before the explicit width and height are computed below.
        ViewUtils.applyLayout(this, this.dataObject, this.propName,
            this.marginLeft, this.marginTop, this.marginRight, this.marginBottom, this.widthFactor, this.heightFactor);

        // refreshLayout uses the same getThemeId and getVersionCode values as base width and
        // height, so both paths size the view the same way.
        final AppContext oApp = getApp();
        final int baseWidth = oApp.getThemeId();
        final int baseHeight = oApp.getVersionCode();

        String sWidthBrut = this.dataObject.FieldPropertyValue(this.propName, "width");
        String sHeightBrut = this.dataObject.FieldPropertyValue(this.propName, "height");

        // Each dimension subtracts its pair of margins; a negative result falls back to
        // WRAP_CONTENT below.
        final int width = Utils.getDimension(context, sWidthBrut, baseWidth, this.marginLeft, this.marginRight);
        final int height = Utils.getDimension(context, sHeightBrut, baseHeight, this.marginTop, this.marginBottom);

        // Only stored here; the first load happens later in run().
        this.url = this.dataObject.GetRawStringField(this.propName);

        // Link handling defaults to on when the property is absent.
        this.handleLinks = StringUtils.asBoolean(this.dataObject.FieldPropertyValue(this.propName, "handle-links"), true);
        this.handleLinkExtensions = splitExtensions(this.dataObject.FieldPropertyValue(this.propName, "handle-links-ext"));
        this.linkHandlerCallbackNode = StringUtils.asString(this.dataObject.FieldPropertyValue(this.propName, "link-handler-callback-node"));
        this.enableBackKey = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "enable-back-key"));

        // Local because it is handed straight to the web view and never needed again.
        final boolean unescapeCharacters = StringUtils.asBoolean(this.dataObject.FieldPropertyValue(this.propName, "unescape-characters"), false);

        this.zoomControls = StringUtils.asBoolean(this.dataObject.FieldPropertyValue(this.propName, "zoom-controls"), true);
        this.userName = StringUtils.asString(this.dataObject.FieldPropertyValue(this.propName, "webview-username"));
        this.password = StringUtils.asString(this.dataObject.FieldPropertyValue(this.propName, "webview-password"));
        this.webViewAuthDialogTitle = StringUtils.asString(this.dataObject.FieldPropertyValue(this.propName, "webview-auth-dialog-title"));
        // A missing encoding property becomes UTF-8, used later when HTML text is loaded directly.
        this.encoding = StringUtils.asStringOrDefault(this.dataObject.FieldPropertyValue(this.propName, "encoding"), "UTF-8");

        final boolean scalesToFit = StringUtils.asBoolean(this.dataObject.FieldPropertyValue(this.propName, "scales-to-fit"), false);

        // getFieldValue swallows lookup exceptions, so a failing or missing "zoom" property gives
        // 1.
        this.initialZoom = NumberUtils.toInt(this.getFieldValue("zoom"), 1);

        this.errorImage = this.dataObject.FieldPropertyValue(this.propName, "image-error");

        // The error image loads asynchronously on the UI executor and only when the property is
        // non-empty.
        if (!TextUtils.isEmpty(this.errorImage)) {
            new ImageViewLoadTask(this.dataObject, this, this.propName, "image-error", false, false, false, false, "cache/media")
                    .runExecutor(UiThreadRunner.getExecutor());
        }

        final boolean showProgressBar = StringUtils.asBoolean(this.dataObject.FieldPropertyValue(this.propName, "show-progress-bar"), false);

        // Layout params are changed in place, so the view must already carry params from its
        // parent before createView runs.
        final ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        // For example a width of 200 is scaled by widthFactor through Utils.scaleDimension, while
        // -1 becomes WRAP_CONTENT.
        if (width >= 0) {
            layoutParams.width = Utils.scaleDimension(width, this.widthFactor);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (height >= 0) {
            layoutParams.height = Utils.scaleDimension(height, this.heightFactor);
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        this.setLayoutParams(layoutParams);
        this.setTag(this.propName);

        // Without the web view feature the frame keeps its size but has no child, so every web
        // view operation turns into a no-op.
        if (!this.hasWebViewFeature()) {
            return;
        }

        // The web view gets its lock state and key listener before it is added to the frame.
        this.innerWebView = new WebView2(context);
        this.innerWebView.setScaleToFit(scalesToFit);
        this.innerWebView.setUnescapeCharacters(unescapeCharacters);
        this.innerWebView.setLocked(this.locked);
        // Routes hardware keys to onKey, which handles back navigation when enabled.
        this.innerWebView.setOnKeyListener(this);

        this.downloadListener = new WebDownloadListener(this);
        this.innerWebView.setDownloadListener(this.downloadListener);

        final FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.FILL;
        params.setMargins(0, 0, 0, 0);

        // Clients are created here but attached to the web view in run().
        this.webViewClient = new XOneWebViewClient(this);
        this.webChromeClient = new XOneWebChromeClient(this);

        // The web view is added first, so a progress bar added after it is drawn on top in the
        // FrameLayout.
        this.addView(this.innerWebView);

        if (showProgressBar) {

            final LinearProgressIndicator linearProgressBar = new LinearProgressIndicator(context);
            this.progressBar = linearProgressBar;

            // setMin exists only from API 26, so older devices keep the default minimum.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                linearProgressBar.setMin(0);
            }

            // A 0 to 100 range matches the percentage scale that WebView.getProgress reports.
            this.progressBar.setMax(100);
            this.progressBar.setProgress(0);
            this.progressBar.setIndicatorColor(Color.parseColor("#7100F8"));
            this.progressBar.setTrackColor(Color.parseColor("#DCBAFF"));

            final FrameLayout.LayoutParams progressParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            this.progressBar.setLayoutParams(progressParams);
            // The bar starts hidden even when enabled.
            this.progressBar.setVisibility(GONE);
            this.addView(this.progressBar);
        }

        // run() executes from the web view's message queue once posted, so settings and the first
        // load happen after configure returns.
        this.innerWebView.post(this);
        // Reached only after the inner web view exists.
        this.created = true;
    }

    /**
     * The lock argument is unboxed into a boolean field, so a null lock throws
     * NullPointerException.
     */
    @Override
    public void Refresh(final Context context, final AppContext app,
                        final WebInteractionListener host, final IXoneObject dataObject,
                        final LayoutNode dataNode, final Boolean lock,
                        final PropertyDescriptor oCssProperty,
                        final int leftMargin, final int topMargin,
                        final int rightMargin, final int bottomMargin,
                        final int measuredWidth,
                        final List containerLinearLayouts,
                        final int widthFactor, final int heightFactor) {

        // The first refresh builds everything through createView with all three layout flags false
        // and returns.
        if (!isCreated()) {
            createView(context, app, host, dataObject, dataNode, false, false, false, lock, oCssProperty, leftMargin, topMargin, rightMargin,
                    bottomMargin, measuredWidth, containerLinearLayouts, widthFactor, heightFactor);
            return;
        }

        // Unlike createView, externalEnabled and propName are kept, so an earlier
        // setExternalEnabled(false) still applies.
        this.host = host;
        this.dataObject = dataObject;
        this.dataSource = dataNode;
        this.locked = lock;
        this.marginLeft = leftMargin;
        this.marginTop = topMargin;
        this.marginRight = rightMargin;
        this.marginBottom = bottomMargin;
        this.widthFactor = widthFactor;
        this.heightFactor = heightFactor;

        this.refreshLayout();
    }

    // Refresh layout on datachange
    private void refreshLayout() {

        // A hidden view is cleared with about:blank; loadUrl does nothing when no inner web view
        // exists.
        if (this.dataSource.isHidden()) {
            this.setVisibility(GONE);
            this.loadUrl("about:blank");
            return;
        }

        this.setVisibility(VISIBLE);

        // locked was just reset from the refresh argument, so the same raising rules as configure
        // run again.
        if (!this.locked) {
            this.locked = !externalEnabled;
        }

        if (!this.locked) {
            this.locked = ViewUtils.
                    isDisabled(this.dataObject, this.dataSource, this.propName);
        }

        // The web view is absent when configure returned early.
        if (this.innerWebView != null) {
            this.innerWebView.setLocked(this.locked);
        }

        final Context context = this.getContext();

        ViewUtils.applyLayout(this, this.dataObject, this.propName,
            this.marginLeft, this.marginTop, this.marginRight, this.marginBottom, this.widthFactor, this.heightFactor);

        // Only the value is refreshed; the image load task runs only in configure.
        this.errorImage = this.dataObject.FieldPropertyValue(this.propName, "image-error");

        String sWidthBrut = this.dataObject.FieldPropertyValue(this.propName, "width");
        String sHeightBrut = this.dataObject.FieldPropertyValue(this.propName, "height");

        final AppContext oApp = getApp();
        final int baseWidth = oApp.getThemeId();
        final int baseHeight = oApp.getVersionCode();

        final int width = Utils.getDimension(context, sWidthBrut, baseWidth, this.marginLeft, this.marginRight);
        final int height = Utils.getDimension(context, sHeightBrut, baseHeight, this.marginTop, this.marginBottom);

        this.url = this.dataObject.GetRawStringField(this.propName);

        // Credentials are reread on every refresh and replace anything set through the setters.
        this.userName = StringUtils.asString(this.dataObject.FieldPropertyValue(this.propName, "webview-username"));
        this.password = StringUtils.asString(this.dataObject.FieldPropertyValue(this.propName, "webview-password"));

        final ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        if (width >= 0) {
            layoutParams.width = Utils.scaleDimension(width, this.widthFactor);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (height >= 0) {
            layoutParams.height = Utils.scaleDimension(height, this.heightFactor);
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        this.setLayoutParams(layoutParams);

        // Reloads the stored url even when it has not changed, unless reloads are locked.
        if (!this.reloadLocked) {
            this.loadUrl(this.url);
        }
    }

    /**
     * Empty or null scripts are ignored; from KITKAT on the script runs without a result callback,
     * earlier versions fall back to a javascript: URL.
     */
    public void evaluateJavascript(final String script) {

        if (TextUtils.isEmpty(script)) {
            return;
        }

        final WebView2 webView = this.innerWebView;

        if (webView == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
            return;
        }

        webView.loadUrl("javascript:" + script);
    }

    /**
     * Negative steps go back and positive steps go forward, for example -2 returns two pages.
     */
    public void goBackOrForward(final int steps) {

        final WebView2 webView = this.innerWebView;

        if (webView == null) {
            return;
        }

        webView.goBackOrForward(steps);
    }

    /**
     * A null throwable is ignored; errors go to the activity when it is a ScreenController and to
     * the stack trace otherwise.
     */
    public void reportError(final Throwable throwable) {

        if (throwable == null) {
            return;
        }

        final Context context = getContext();

        if (context instanceof ScreenController) {

            final ScreenController screenController =
                (ScreenController) context;

            screenController.handleError(throwable);
        } else {
            throwable.printStackTrace();
        }
    }

    /**
     * True when the data object has an "onwebviewmessage" event callback bound for this property.
     */
    public boolean hasMessageCallback() {
        return
            dataObject.getEventCallback("onwebviewmessage",
                this.propName) != null;
    }

    /**
     * The package manager is queried only when Utils.shouldCheckWebViewFeature asks for it;
     * otherwise the web view is assumed available.
     */
    public final boolean hasWebViewFeature() {

        final Context context = (Context) getApp();
        if (Utils.shouldCheckWebViewFeature(context)) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
        } else {
            return true;
        }
    }

    /**
     * Each OnUiThread method delegates to its Internal counterpart and serves as the target of
     * lambdas that the script methods post to the UI thread.
     */
    public final void printOnUiThread(final String jobName) {
        this.print2(jobName);
    }

    public final Boolean canGoBackOrForwardOnUiThread(final int steps) {
        return this.canGoBackOrForwardInternal(steps);
    }

    public final void goBackOnUiThread(final int steps) {
        this.goBackOrForward(steps);
    }

    public final void goForwardOnUiThread(final int steps) {
        this.goBackOrForward(steps);
    }

    public final void loadUrlOnUiThread(final String url) {
        this.loadUrl(url);
    }

    public final Boolean pageDownOnUiThread(final boolean bottom) {
        return this.pageDownInternal(bottom);
    }

    public final Boolean pageUpOnUiThread(final boolean top) {
        return this.pageUpInternal(top);
    }

    /**
     * Click handler installed in run(): a stored url is loaded directly on the web view, while an
     * empty url loads an empty HTML page; unlike loadUrl, a url holding HTML markup is not
     * rendered as data here.
     */
    public final void reloadOnClick(final View v) {

        if (!TextUtils.isEmpty(this.url)) {
            Uri uri = Uri.parse(this.url);
            this.innerWebView.loadUrl(uri.toString());
        } else {
            this.innerWebView.loadData("", "text/html", "utf-8");
        }

        this.innerWebView.setVisibility(VISIBLE);
    }

    /**
     * Sets a client certificate request callback
     *
     * @param scriptObj The data object on which the field is defined
     * @param scriptFn  The callback function
     */
    public final void certificateRequestCallback(final IXoneObject scriptObj, final Function scriptFn) {
        // Hands the script object and function to the web view client that configure created.
        this.webViewClient.setScriptCallback(scriptObj, scriptFn);
    }

    public final void zoomByOnUiThread(final float zoomFactor) {
        this.zoomByInternal(zoomFactor);
    }

    /**
     * Returns at once when there is no inner web view, so calls before configure or after a failed
     * feature check are lost.
     */
    public void loadUrl(final String url) {

        if (this.innerWebView == null) {
            return;
        }

        if (Utils.isUiThread()) {

            // URLUtil.isValidUrl also accepts about:, file: and javascript: URLs, so reload's
            // javascript: URL and about:blank take this branch; text such as "<h1>Hi</h1>" falls
            // to the else branch and is rendered with a null base URL and the configured encoding.
            if(URLUtil.isValidUrl(url)) {
                this.innerWebView.loadUrl(url);
            } else {
                this.innerWebView.loadDataWithBaseURL(null, url, "text/html", this.encoding, null);
            }

            return;
        }

        // Off the UI thread the load is posted without waiting, so the caller returns before
        // loading starts.
        UiThreadRunner.runOnUiThread(() -> this.loadUrlOnUiThread(url));
    }

    /**
     * Returns false when there is no web view, the same answer as when scrolling did not happen.
     */
    public boolean pageDownInternal(final boolean bottom) {

        if (this.innerWebView == null) {
            return false;
        }

        return this.innerWebView.pageDown(bottom);
    }

    public boolean pageUpInternal(final boolean top) {

        if (this.innerWebView == null) {
            return false;
        }

        return this.innerWebView.pageUp(top);
    }

    public void stopLoadingInternal() {

        if (this.innerWebView == null) {
            return;
        }

        this.innerWebView.stopLoading();
    }

    /**
     * A zero factor is ignored, as are API levels below LOLLIPOP and a missing web view.
     */
    public void zoomByInternal(final float zoomFactor) {

        if (zoomFactor == 0) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (this.innerWebView == null) {
            return;
        }

        this.innerWebView.zoomBy(zoomFactor);
    }

    public void zoomInInternal() {

        if (this.innerWebView == null) {
            return;
        }

        this.innerWebView.zoomIn();
    }

    public void zoomOutInternal() {

        if (this.innerWebView == null) {
            return;
        }

        this.innerWebView.zoomOut();
    }

    /**
     * Requires LOLLIPOP, and an empty name becomes a random 5-character name; the name is returned
     * so it can be passed to getPrintJobStatus or restartPrintJob.
     */
    @ScriptAllowed
    public String addPrintJob(final Object... params) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException("AddPrintJob(): Not implemented on API levels below 21 (Android 5.0 Lollipop)");
        }

        String name = Utils.getArgument(params, 0, "");

        if (TextUtils.isEmpty(name)) {
            name = Utils.randomString(5);
        }

        if (Utils.isUiThread()) {
            print2(name);
            return name;
        }

        final String jobName = name;
        // Waits for print2 to finish, so the job is in printJobs before the name is returned.
        UiThreadRunner.runOnUiThreadAndWait(() -> this.printOnUiThread(jobName));
        return name;
    }

    /**
     * <p>
     * Returns the current canGoBack state
     * </p>
     *
     * @return the current canGoBack state
     */
    @ScriptAllowed
    public boolean canGoBack() {

        // From a worker thread this blocks until the UI thread answers.
        if (Utils.isUiThread()) {
            return canGoBackInternal();
        }

        return UiThreadRunner.callOnUiThread(this::canGoBackInternal);
    }

    /**
     * <p>
     * Returns whether or not a certain navigation history step exists
     * </p>
     *
     * @param params The navigation history step
     * @return whether or not a certain navigation history step exists
     */
    @ScriptAllowed
    public boolean canGoBackOrForward(final Object... params) {

        // Requires exactly one argument and gives 1 as the fallback to NumberUtils.toInt when
        // converting it to a step count.
        Utils.checkArgumentCount("CanGoBackOrForward", params, 1);

        final int step = NumberUtils.toInt(params[0], 1);

        if (Utils.isUiThread()) {
            return this.canGoBackOrForwardInternal(step);
        }

        return UiThreadRunner.callOnUiThread(() -> this.canGoBackOrForwardOnUiThread(step));
    }

    /**
     * <p>
     * Returns the current canGoForward state
     * </p>
     *
     * @return the current canGoForward state
     */
    @ScriptAllowed
    public boolean canGoForward() {

        if (Utils.isUiThread()) {
            return canGoForwardInternal();
        }

        return UiThreadRunner.callOnUiThread(this::canGoForwardInternal);
    }

    /**
     * <p>
     * Clears the navigation cache
     * </p>
     */
    @ScriptAllowed
    public void clearCache() {

        // Off the UI thread the clearing is posted without waiting for it.
        if (Utils.isUiThread()) {
            clearCacheInternal();
            return;
        }

        UiThreadRunner.runOnUiThread(this::clearCacheInternal);
    }

    /**
     * <p>
     * Clears all client certificates
     * </p>
     */
    @ScriptAllowed
    public void clearClientCertificates() {

        // Requires LOLLIPOP; from a worker thread the call waits until the preferences are
        // cleared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException(
                    "ClearClientCertificates(): Not implemented on API levels below 21 (Android 5.0)");
        }

        if (Utils.isUiThread()) {
            WebView.clearClientCertPreferences(null);
            return;
        }

        UiThreadRunner.runOnUiThreadAndWait(XOneWebView::clearClientCerts);
    }

    /**
     * <p>
     * Clears the navigation history
     * </p>
     */
    @ScriptAllowed
    public void clearNavigationHistory() {

        // Posted without waiting when called off the UI thread.
        if (Utils.isUiThread()) {
            clearHistoryInternal();
            return;
        }

        UiThreadRunner.runOnUiThread(this::clearHistoryInternal);
    }

    /**
     * hasLabels, FullWidth, fGrow, oCssProperty, measuredWidth and containerLinearLayouts are
     * accepted to satisfy the view interface.
     */
    @Override
    public void createView(final Context context, final AppContext app, final WebInteractionListener host,
                           final IXoneObject dataObject, final LayoutNode dataNode, final Boolean hasLabels,
                           final Boolean FullWidth, final Boolean fGrow, final Boolean lock,
                           final PropertyDescriptor oCssProperty,
                           final int leftMargin, final int topMargin,
                           final int rightMargin, final int bottomMargin,
                           final int measuredWidth,
                           final List containerLinearLayouts,
                           final int widthFactor, final int heightFactor) {

        // Cleared first so a configure that returns early leaves the view marked as not created.
        this.created = false;
        this.host = host;
        this.dataObject = dataObject;
        this.dataSource = dataNode;
        this.locked = lock;
        this.marginLeft = leftMargin;
        this.marginTop = topMargin;
        this.marginRight = rightMargin;
        this.marginBottom = bottomMargin;
        this.widthFactor = widthFactor;
        this.heightFactor = heightFactor;

        // Each rebuild starts enabled, discarding an earlier setExternalEnabled(false).
        this.externalEnabled = true;
        // The property name comes from the layout node's element, and every later property read
        // depends on it.
        this.propName = dataNode.getElement().getName();
        this.uiHandler = host.getUiHandler();
        // configure needs all fields above set, above all dataObject, dataSource and propName.
        this.configure();
    }

    @Override
    public void dispose() {

        // Releases strings and the data object but leaves the inner web view and clients attached;
        // methods that read dataObject or propName cannot be used afterwards.
        this.handleLinkExtensions = null;
        this.linkHandlerCallbackNode = null;
        this.userName = null;
        this.password = null;
        this.dataObject = null;
        this.propName = null;
        this.url = null;
    }

    @Override
    public boolean isFloating() {
        return floating;
    }

    /**
     * Every caller gets the app-wide xoneApp instance.
     */
    public AppContext getApp() {
        return xoneApp.getInstance();
    }

    /**
     * Casts the view's context, so it works only when the view was created with an
     * XoneBaseActivity; run() needs it for the JavaScript bridge.
     */
    public XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) this.getContext();
    }

    @Override
    public PropertyDescriptor getCssItem() {
        // This view has no CSS property descriptor.
        return null;
    }

    /**
     * <p>
     * Returns the current history index
     * </p>
     *
     * @return the current history index
     */
    @ScriptAllowed
    public int getCurrentHistoryIndex() {

        // A null answer from the UI thread is reported as index 0.
        if (Utils.isUiThread()) {
            return this.getCurrentHistoryIndexInternal();
        }

        final Integer index = UiThreadRunner.callOnUiThread(this::getCurrentHistoryIndexInternal);

        if (index == null) {
            return 0;
        }

        return index;
    }

    /**
     * Takes a copy of the back-forward list, so the result is a snapshot of the history.
     */
    public int getCurrentHistoryIndexInternal() {

        if (this.innerWebView == null) {
            return 0;
        }

        return this.innerWebView.copyBackForwardList().getCurrentIndex();
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    public WebDownloadListener getDownloadListener() {
        return downloadListener;
    }

    public String getErrorImage() {
        return this.errorImage;
    }

    /**
     * <p>
     * Saves the current favicon as a PNG file and returns its absolute file path
     * </p>
     *
     * @param params (Optional): String -&gt; Name of the target file, defaults to a random U.U.I.D.
     * @return the absolute path of the saved favicon, or null when there is no favicon
     * @throws IOException When favicon cannot be saved
     */
    @ScriptAllowed
    public String getFavicon(final Object... params) throws IOException {

        // Accepts zero or one argument; without a name the file gets a random UUID followed by
        // ".png".
        Utils.checkArgumentCountRange("SaveCapture", params, 0, 1);

        String name = Utils.getStringArgument(params, 0, null);

        if (TextUtils.isEmpty(name)) {
            name = UUID.randomUUID().toString().concat(".png");
        }

        final File file;
        final Bitmap capture;
        String path;
        final AppContext app = getApp();
        FileOutputStream fileOutputStream = null;

        path = Utils.getFilePath(app.getUserAgent(), app.getAppFilesPath(), name, 1);

        // The path is checked before the web view is touched, so a bad path fails without a
        // capture.
        if (TextUtils.isEmpty(path)) {
            throw new IOException("SaveCapture(): Cannot obtain favicon file path");
        }

        try {

            // Fetched through callOnUiThread on every call, with no UI-thread check; a page
            // without a favicon returns null and creates no file.
            capture = UiThreadRunner.callOnUiThread(this::getFaviconInternal);

            if (capture == null) {
                return null;
            }

            file = new File(path);
            fileOutputStream = new FileOutputStream(file);

            // PNG is lossless, so the quality value of 100 has no effect on output.
            capture.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            // The returned path is the absolute form of the written file.
            path = file.getAbsolutePath();
        } finally {
            // The stream is closed in every case, including when compression throws.
            Utils.closeSafely(fileOutputStream);
        }

        return path;
    }

    public Bitmap getFaviconInternal() {

        if (this.innerWebView == null) {
            return null;
        }

        return this.innerWebView.getFavicon();
    }

    public String[] getHandleLinkExtensions() {
        return this.handleLinkExtensions;
    }

    public boolean getHandleLinks() {
        return this.handleLinks;
    }

    /**
     * <p>
     * Returns a list of visited paths, most recently visited last
     * </p>
     *
     * @return a list of visited paths, most recently visited last
     */
    @ScriptAllowed
    public NativeArray getHistory() {

        // The Java list is converted to a script array for the caller.
        if (Utils.isUiThread()) {
            return ScriptConverters.listToScriptArray(this.getHistoryInternal());
        }

        return ScriptConverters.listToScriptArray(UiThreadRunner.callOnUiThread(this::getHistoryInternal));
    }

    /**
     * Returns null when there is no web view; entries run from index 0, the oldest, to the newest,
     * for example visiting A, B and C gives [A, B, C] even after going back to B.
     */
    public List<String> getHistoryInternal() {

        if (this.innerWebView == null) {
            return null;
        }

        final WebBackForwardList backForwardList =
            this.innerWebView.copyBackForwardList();

        final int unwrappedSize = backForwardList.getSize();
        final List<String> list = new ArrayList<>();

        for (int i = 0; i < unwrappedSize; i++) {
            // getOriginalUrl gives the URL first requested for each entry, before redirects.
            list.add(backForwardList.getItemAtIndex(i).getOriginalUrl());
        }

        return list;
    }

    /**
     * <p>
     * Returns the inner WebView being hosted by this view
     * </p>
     *
     * @return the inner WebView being hosted by this view
     */
    public WebView2 getInnerWebView() {
        return this.innerWebView;
    }

    public String getLinkHandlerCallbackNode() {
        return this.linkHandlerCallbackNode;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * <p>
     * Gets the status for a specific pending print job
     * </p>
     *
     * @param params The name of the print job
     * @return the status for a specific pending print job
     */
    @ScriptAllowed
    public String getPrintJobStatus(final Object... params) {

        // Checks run in order: non-null arguments, exactly one argument, API level, then a
        // non-empty name.
        Utils.checkNotNullArguments("GetPrintJobStatus", params);
        Utils.checkArgumentCount("GetPrintJobStatus", params, 1);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException(
                    "GetPrintJobStatus(): Not implemented on API levels below 21 (Android 5.0 Lollipop)");
        }

        final String name = StringUtils.asStringOrDefault(params[0], "");

        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("GetPrintJobStatus(): Job name argument cannot be empty");
        }

        // Both an empty map and an unknown name give "not_found" rather than an error.
        if (this.printJobs == null || this.printJobs.isEmpty()) {
            return "not_found";
        }

        final PrintJob printJob = (PrintJob) this.printJobs.get(name);

        if (printJob == null) {
            return "not_found";
        }

        // The state is read live from the PrintJob, so repeated calls follow the job, for example
        // a job in STATE_QUEUED reports "queued" and later "completed".
        switch (printJob.getInfo().getState()) {
            case PrintJobInfo.STATE_BLOCKED:
                return "blocked";
            case PrintJobInfo.STATE_CANCELED:
                return "cancelled";
            case PrintJobInfo.STATE_COMPLETED:
                return "completed";
            case PrintJobInfo.STATE_CREATED:
                return "created";
            case PrintJobInfo.STATE_FAILED:
                return "failed";
            case PrintJobInfo.STATE_QUEUED:
                return "queued";
            case PrintJobInfo.STATE_STARTED:
                return "started";
            default:
                return "unknown";
        }
    }

    /**
     * <p>
     * Returns the current progress
     * </p>
     *
     * @return the current progress
     */
    @ScriptAllowed
    public int getProgress() {

        // From a worker thread this waits for the UI thread to read the progress.
        if (Utils.isUiThread()) {
            return getProgressInternal();
        }

        return UiThreadRunner.callOnUiThread(this::getProgressInternal);
    }

    /**
     * Returns null unless "show-progress-bar" was enabled at configure time.
     */
    public ProgressBar getProgressBar() {
        return this.progressBar;
    }

    /**
     * Reports 0 when there is no web view.
     */
    public int getProgressInternal() {

        if (this.innerWebView == null) {
            return 0;
        }

        return this.innerWebView.getProgress();
    }

    @Override
    public String getPropName() {
        return this.propName;
    }

    /**
     * <p>
     * Returns the current title
     * </p>
     *
     * @return the current title
     */
    @ScriptAllowed
    public String getTitle() {

        // Returns null when no web view exists.
        if (Utils.isUiThread()) {
            return getTitleInternal();
        }

        return UiThreadRunner.callOnUiThread(this::getTitleInternal);
    }

    public String getTitleInternal() {

        if (this.innerWebView == null) {
            return null;
        }

        return this.innerWebView.getTitle();
    }

    public Handler getUiHandler() {
        return this.uiHandler;
    }

    /**
     * <p>
     * Returns the current url
     * </p>
     *
     * @return the current url
     */
    @ScriptAllowed
    public String getUrl() {

        // Reports the web view's current URL, which can differ from the url field after navigation
        // inside the page.
        if (Utils.isUiThread()) {
            return getUrlInternal();
        }

        return UiThreadRunner.callOnUiThread(this::getUrlInternal);
    }

    public String getUrlInternal() {

        if (this.innerWebView == null) {
            return null;
        }

        return this.innerWebView.getUrl();
    }

    public String getUserName() {
        return this.userName;
    }

    public String getWebViewAuthDialogTitle() {
        return this.webViewAuthDialogTitle;
    }

    /**
     * <p>
     * Navigates to a previously visited page
     * </p>
     *
     * @param params (Optional): Number of pages back
     */
    @ScriptAllowed
    public void goBack(final Object... params) {

        // Accepts zero or one argument.
        Utils.checkArgumentCountRange("GoBack", params, 0, 1);

        /* The number of pages back becomes a negative history step */
        final int steps = Utils.getIntArgument(params, 0, 1) * -1;

        if (Utils.isUiThread()) {
            this.goBackOrForward(steps);
            return;
        }

        UiThreadRunner.runOnUiThread(() -> this.goBackOnUiThread(steps));
    }

    /**
     * <p>
     * Navigates forward in the navigation history
     * </p>
     *
     * @param params (Optional): Number of pages forward
     */
    @ScriptAllowed
    public void goForward(final Object... params) {

        Utils.checkArgumentCountRange("GoForward", params, 0, 1);
        // No argument moves one page forward; GoForward(3) moves three.
        final int steps = Utils.getIntArgument(params, 0, 1);

        if (Utils.isUiThread()) {
            this.goBackOrForward(steps);
            return;
        }

        UiThreadRunner.runOnUiThread(() -> this.goForwardOnUiThread(steps));
    }

    @Override
    public boolean isCreated() {
        return this.created;
    }

    /**
     * <p>
     * Loads the given url
     * </p>
     *
     * @param params The new url to be loaded
     */
    @ScriptAllowed
    public void load(final Object... params) {

        // The argument goes to loadUrl, so it may be a URL or HTML markup.
        Utils.checkNotNullArguments("Load", params);
        Utils.checkArgumentCount("Load", params, 1);

        this.loadUrl(StringUtils.asStringOrDefault(params[0], null));
    }

    /**
     * <p>
     * Loads the contents of a supplied file path
     * </p>
     *
     * @param params The path to the file
     * @throws IOException When the file cannot be read
     */
    @ScriptAllowed
    public void loadFile(final Object... params) throws IOException {

        // The file is resolved against the app files path; an empty name or missing file throws
        // IllegalArgumentException.
        Utils.checkNotNullArguments("LoadFile", params);
        Utils.checkArgumentCount("LoadFile", params, 1);

        final String fileName = StringUtils.asStringOrDefault(params[0], null);

        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("LoadFile(): Empty file path");
        }

        final AppContext app = getApp();
        final File file = Utils.getFile(app.getUserAgent(), app.getAppFilesPath(), fileName, false);

        if (!file.exists()) {
            throw new IllegalArgumentException("LoadFile(): File does not exist");
        }

        // A ".js" file is evaluated in the current page; any other file is loaded in the web view
        // through its file URI.
        if (TextUtils.equals(Utils.getFileExtension(file), "js")) {

            // The script is run through runOnUiThreadAndWait, so this branch refuses to run on the
            // UI thread.
            if (Utils.isUiThread()) {
                throw new IllegalStateException(
                    "LoadFile(): Cannot be invoked on the UI thread");
            }

            final String jsCode = Utils.readFile(file, "UTF-8").toString();
            final WebView2 innerWebView = this.getInnerWebView();

            // With no web view the file has been read but nothing is evaluated.
            if (innerWebView == null) {
                return;
            }

            UiThreadRunner.runOnUiThreadAndWait(() -> evaluateScript(innerWebView, jsCode));
            return;
        }

        this.loadUrl(Utils.getFileUri((Context) this.getApp(), file).toString());
    }

    /**
     * <p>
     * Locks the reload method
     * </p>
     */
    @ScriptAllowed
    public void lockReload() {
        // Stops reload(), refreshLayout and run() from loading the page until unlockReload is
        // called.
        this.reloadLocked = true;
    }

    @Override
    public void onDetachedFromWindow() {

        // Replaces the page with about:blank when the view leaves the window, before the
        // FrameLayout detaches.
        if (this.innerWebView != null) {
            this.innerWebView.loadUrl("about:blank");
        }

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Stops parent scroll containers from taking over touch gestures inside this view, while
        // normal interception logic still runs.
        this.getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

        // Returning false lets back presses and other keys continue to the default handling.
        if (!enableBackKey) {
            return false;
        }

        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The listener is installed only on the inner web view, so v is a WebView.
            final WebView webView = (WebView) v;

            // The key is consumed only when there is history to go back to; otherwise the back
            // press passes on.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {

        // Touches on the web view stop parent interception and return false so the web view still
        // handles them itself.
        if (v == this.innerWebView) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }

        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: // fall-through

            case MotionEvent.ACTION_UP:

                // Other views get focus on press and release so they can receive key input.
                if (!v.hasFocus()) {
                    v.requestFocus();
                }

                break;
        }

        return false;
    }

    /**
     * <p>
     * Scrolls down the page
     * </p>
     *
     * @param params (Optional): whether or not the page should be scrolled to the bottom
     * @return whether the page was scrolled
     */
    @ScriptAllowed
    public boolean pageDown(final Object... params) {

        // Accepts zero or one argument; passing true scrolls straight to the bottom instead of one
        // page.
        Utils.checkArgumentCountRange("PageDown", params, 0, 1);
        final boolean bottom = Utils.getBooleanArgument(params, 0, false);

        if (Utils.isUiThread()) {
            return this.pageDownInternal(bottom);
        }

        return UiThreadRunner.callOnUiThread(() -> this.pageDownOnUiThread(bottom));
    }

    /**
     * <p>
     * Scrolls up the page
     * </p>
     *
     * @param params (Optional): whether or not the page should be scrolled to the top
     * @return whether the page was scrolled
     */
    @ScriptAllowed
    public boolean pageUp(final Object... params) {

        // Passing true scrolls straight to the top instead of one page.
        Utils.checkArgumentCountRange("PageUp", params, 0, 1);
        final boolean top = Utils.getBooleanArgument(params, 0, false);

        if (Utils.isUiThread()) {
            return this.pageUpInternal(top);
        }

        return UiThreadRunner.callOnUiThread(() -> this.pageUpOnUiThread(top));
    }

    /**
     * Any exception from the lookup becomes null, so callers fall back to their defaults.
     */
    public String getFieldValue(final String name) {
        try {
            return this.dataObject.FieldPropertyValue(this.propName, name);
        } catch (final Exception ex) {
            return null;
        }
    }

    /**
     * <p>
     * Reloads the current page
     * </p>
     */
    @ScriptAllowed
    public void reload() {

        // Reload goes through a javascript: URL that calls window.location.reload(true) in the
        // page, and is skipped while reloads are locked.
        if (this.reloadLocked) {
            return;
        }

        this.loadUrl("javascript:window.location.reload(true);");
    }

    /**
     * <p>
     * Requests a restart operation on the given pending print job
     * </p>
     *
     * @param params The name of the pending print job to be restarted
     */
    @ScriptAllowed
    public void restartPrintJob(final Object... params) {

        // Checks arguments, API level and name as getPrintJobStatus does; an unknown name is
        // silently ignored.
        Utils.checkNotNullArguments("RestartPrintJob", params);
        Utils.checkArgumentCount("RestartPrintJob", params, 1);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException(
                    "RestartPrintJob(): Not implemented on API levels below 21 (Android 5.0 Lollipop)");
        }

        final String name = StringUtils.asStringOrDefault(params[0], "");

        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("RestartPrintJob(): Job name argument cannot be empty");
        }

        if (this.printJobs == null || this.printJobs.isEmpty()) {
            return;
        }

        final PrintJob printJob = (PrintJob) this.printJobs.get(name);

        if (printJob == null) {
            return;
        }

        printJob.restart();
    }

    @Override
    public void run() {

        // Runs from the post in configure; any exception is passed to reportError instead of
        // escaping the message queue.
        try {

            if (this.innerWebView == null) {
                return;
            }

            final WebSettings settings = this.innerWebView.getSettings();

            // Pinch zoom is always enabled, while the zoomControls setting only shows or hides the
            // zoom buttons.
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(this.zoomControls);
            // JavaScript must be on for the "xone" bridge, runScript and the javascript: URLs used
            // by reload.
            settings.setJavaScriptEnabled(true);
            settings.setGeolocationEnabled(true);
            // Geolocation data is stored under the app's files directory.
            settings.setGeolocationDatabasePath(this.getContext().getFilesDir().getPath());
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Pages lay out at their viewport width and are then zoomed out to fit the view.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);

            // From JELLY_BEAN_MR1 media may play without a user gesture.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                settings.setMediaPlaybackRequiresUserGesture(false);
            }

            // file: URLs may be loaded, but pages loaded from them cannot read other files or
            // cross-origin content.
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);

            this.innerWebView.setInitialScale(this.initialZoom);
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            settings.setDomStorageEnabled(true);

            // Clients created in configure are attached here, after the view is in the hierarchy.
            this.innerWebView.setWebViewClient(this.webViewClient);
            this.innerWebView.setWebChromeClient(this.webChromeClient);
            this.innerWebView.setEnabled(true);
            this.innerWebView.setFocusableInTouchMode(true);
            this.innerWebView.setHorizontalScrollBarEnabled(true);
            this.innerWebView.setVerticalScrollBarEnabled(true);
            this.innerWebView.setOnTouchListener(this);
            this.setVisibility(VISIBLE);

            // First page load, unless reloads were locked before run() executed.
            if (!this.reloadLocked) {
                this.loadUrl(this.url);
            }

            this.host.onViewTapped(this);
            this.setClickable(true);
            // A click on the frame reloads the stored url through reloadOnClick.
            this.setOnClickListener(this::reloadOnClick);

            final XOneWebViewJsBridge xOneWebViewJsBridge =
                new XOneWebViewJsBridge(this, this.getBaseActivity(), this.dataObject, this.propName);

            // The bridge is exposed to page scripts as window.xone, tied to this data object and
            // property.
            this.innerWebView.addJavascriptInterface(xOneWebViewJsBridge, "xone");

        } catch (final Exception ex) {
            this.reportError(ex);
        }
    }

    /**
     * <p>
     * Executes a custom script's content inside the context of the hosted page
     * </p>
     *
     * @param params The script's text to be executed
     */
    @ScriptAllowed
    public void runScript(final Object... params) {

        // Exactly one non-null argument is required, and empty text throws
        // IllegalArgumentException.
        Utils.checkNotNullArguments("RunScript", params);
        Utils.checkArgumentCount("RunScript", params, 1);

        final String oScriptText = StringUtils.asString(params[0]);

        if (TextUtils.isEmpty(oScriptText)) {
            throw new IllegalArgumentException("RunScript(): Error, sScriptText == null");
        }

        final WebView2 oXOneWebView = getInnerWebView();

        // A missing web view throws instead of being ignored as in most other methods.
        if (oXOneWebView == null) {
            throw new NullPointerException("RunScript(): Error, cannot find inner webview in view hierarchy");
        }

        // The script runs through runOnUiThreadAndWait, so calls from the UI thread are refused.
        if (Utils.isUiThread()) {
            throw new IllegalStateException(
                "RunScript(): Cannot be invoked on the UI thread");
        }

        UiThreadRunner.runOnUiThreadAndWait(() -> evaluateScriptOnView(oXOneWebView, oScriptText));
    }

    /**
     * <p>
     * Creates and saves a capture of the current page
     * </p>
     *
     * @param params (Optional): String -&gt; target file name
     * @throws IOException When an error occurs while saving the capture
     */
    @ScriptAllowed
    @SuppressWarnings("deprecation")
    public void saveCapture(final Object... params) throws IOException {

        // Accepts zero or one argument; without a name the capture is saved as a random UUID with
        // ".png".
        Utils.checkArgumentCountRange("SaveCapture", params, 0, 1);

        File file;
        String path;
        final AppContext app;
        FileOutputStream fileOutputStream = null;
        int width;
        int height;
        String name = Utils.getStringArgument(params, 0, null);

        if (TextUtils.isEmpty(name)) {
            name = UUID.randomUUID().toString().concat(".png");
        }

        app = getApp();
        path = Utils.getFilePath(app.getUserAgent(), app.getAppFilesPath(), name, 1);

        if (TextUtils.isEmpty(path)) {
            throw new IOException("SaveCapture(): Cannot obtain capture file path");
        }

        // With no web view the method returns after the path check without writing a file.
        if (this.innerWebView == null) {
            return;
        }

        file = new File(path);

        Picture v;

        // capturePicture runs on the UI thread, directly or through a blocking call.
        if (Utils.isUiThread()) {
            v = this.innerWebView.capturePicture();
        } else {
            v = UiThreadRunner.callOnUiThread(this.innerWebView::capturePicture);
        }

        if (v == null) {
            throw new IOException("SaveCapture(): Cannot obtain WebView capture");
        }

        // The picture covers the full page content, so a long page gives a tall bitmap; a zero
        // width or height makes Bitmap.createBitmap throw IllegalArgumentException.
        width = v.getWidth();
        height = v.getHeight();
        Bitmap bitmap = null;

        try {
            bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            v.draw(new Canvas(bitmap));
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } finally {
            // The stream is closed and the bitmap recycled even when drawing or compressing fails.
            Utils.closeSafely(fileOutputStream);
            Utils.recycleBitmap(bitmap);
        }
    }

    @Override
    public void setExternalEnabled(final boolean externalEnabled) {
        // Updates the web view lock directly from the new value; refreshLayout later combines it
        // again with the other lock sources.
        this.externalEnabled = externalEnabled;

        if (this.innerWebView != null) {
            this.innerWebView.setLocked(!externalEnabled);
        }
    }

    @Override
    public void setFloating(final boolean floating) {
        this.floating = floating;
    }

    /**
     * <p>
     * Sets the client certificate request callback
     * </p>
     *
     * @param params Required: Function -&gt; onClientCertificateRequest callback
     */
    @ScriptAllowed
    public void setOnClientCertificateRequest(final Object... params) {

        // Requires exactly one argument, cast to a Rhino Function, so a non-function argument
        // throws ClassCastException; null is rejected below.
        Utils.checkArgumentCount("SetOnClientCertificateRequest", params, 1);
        final Function callback = (Function) params[0];

        if (callback == null) {
            throw new IllegalArgumentException("SetOnClientCertificateRequest(): onClientCertificateRequest callback argument cannot be null");
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException(
                    "SetOnClientCertificateRequest(): Not implemented on API levels below 21 (Android 5.0)");
        }

        // May be null when the script scope has no "self" data object.
        final IXoneObject dataObject = getSelfObject();
        // Saved certificate choices are cleared first, and the callback is registered with the web
        // view client in the completion runnable, so the next certificate request reaches it.
        WebView.clearClientCertPreferences(() -> this.certificateRequestCallback(dataObject, callback));
    }

    /**
     * <p>
     * Sets a callback for the <code>onpageloaded</code> event
     * </p>
     *
     * @param params The callback function
     */
    @ScriptAllowed
    public void setOnPageLoadedCallback(final Object... params) {

        // Requires exactly one argument; a null function throws IllegalArgumentException.
        Utils.checkArgumentCount("SetOnPageLoadedCallback", params, 1);
        final Function callback = (Function) params[0];

        if (callback == null) {
            throw new IllegalArgumentException("SetOnPageLoadedCallback(): onPageLoaded callback argument cannot be null");
        }

        final IBindable dataObject = getSelfObject();

        if (dataObject == null) {

            throw new IllegalArgumentException(
                "SetOnPageLoadedCallback(): No data object found"
            );
        }

        // Binds the callback to the "onpageloaded" event of this property on the "self" data
        // object.
        dataObject.bind(false, this.propName, "onpageloaded", callback);
    }

    /**
     * Sets a password to be used on the web view (when authentication occurs)
     *
     * @param password The password to be used on the web view (when authentication occurs)
     */
    public void setPassword(final String password) {
        // Replaced by the "webview-password" property on the next configure or refreshLayout.
        this.password = password;
    }

    /**
     * Sets a username to be used on the web view (when authentication occurs)
     *
     * @param userName The username to be used on the web view (when authentication occurs)
     */
    public void setUserName(final String userName) {
        // Replaced by the "webview-username" property on the next configure or refreshLayout.
        this.userName = userName;
    }

    /**
     * <p>
     * Stops the current pending load operation
     * </p>
     */
    @ScriptAllowed
    public void stopLoading() {

        // Posted without waiting when called off the UI thread.
        if (Utils.isUiThread()) {
            stopLoadingInternal();
            return;
        }

        UiThreadRunner.runOnUiThread(this::stopLoadingInternal);
    }

    /**
     * Called by addPrintJob on the UI thread; does nothing without a web view.
     */
    public void print2(final String name) {

        if (this.innerWebView == null) {
            return;
        }

        /* Create a PrintDocumentAdapter instance to print content from the web view */
        final PrintDocumentAdapter
            printAdapter = this.innerWebView.createPrintDocumentAdapter(name);

        /* Create a PrintJob object to start a PrintService component to handle the print process */

        final Context context = this.getContext();
        // The print dialog uses default attributes and the job name also names the print document.
        final PrintManager printManager =
            (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

        final PrintJob printJob =
            printManager.print(name, printAdapter, new PrintAttributes.Builder().build());

        /* Save the PrintJob reference for later use */
        if(this.printJobs == null) {
            this.printJobs = new HashMap();
        }

        // A job with an existing name replaces the old entry, so status and restart calls reach
        // only the latest job.
        this.printJobs.put(name, printJob);
    }

    /**
     * Returns false when there is no web view, the same as having no history.
     */
    public boolean canGoBackInternal() {

        if (this.innerWebView == null) {
            return false;
        }

        return this.innerWebView.canGoBack();
    }

    /**
     * <p>
     * Unlocks the reload method
     * </p>
     */
    @ScriptAllowed
    public void unlockReload() {
        this.reloadLocked = false;
    }

    /**
     * Positive steps check forward and negative steps check back, for example -1 is the same as
     * canGoBack.
     */
    public boolean canGoBackOrForwardInternal(final int steps) {

        if (this.innerWebView == null) {
            return false;
        }

        return this.innerWebView.canGoBackOrForward(steps);
    }

    /**
     * Returns false when there is no web view.
     */
    public boolean canGoForwardInternal() {

        if (this.innerWebView == null) {
            return false;
        }

        return this.innerWebView.canGoForward();
    }

    public void clearCacheInternal() {

        if (this.innerWebView == null) {
            return;
        }

        // Passing true also removes cached files on disk, not just memory cache.
        this.innerWebView.clearCache(true);
    }

    public void clearHistoryInternal() {

        if (this.innerWebView == null) {
            return;
        }

        // Clears the back-forward list, after which canGoBack reports false.
        this.innerWebView.clearHistory();
    }

    /**
     * <p>
     * Sets the current webview's zoom scale
     * </p>
     *
     * @param params Required: Number -&gt; The zoom factor
     */
    @ScriptAllowed
    public void zoomBy(final Object... params) {

        // Exactly one non-null argument is needed; a value that does not convert becomes 0, which
        // zoomByInternal ignores, while ZoomBy(1.5) scales the page by 1.5.
        Utils.checkNotNullArguments("ZoomBy", params);
        Utils.checkArgumentCount("ZoomBy", params, 1);

        final float factor = NumberUtils.toFloat(params[0], 0f);

        if (Utils.isUiThread()) {
            this.zoomByInternal(factor);
            return;
        }

        // Posted without waiting when called off the UI thread.
        UiThreadRunner.runOnUiThread(() -> this.zoomByOnUiThread(factor));
    }

    /**
     * <p>
     * Zooms in to the current webview
     * </p>
     */
    @ScriptAllowed
    public void zoomIn() {

        // Zooms in one step on the UI thread; from other threads the call is posted without
        // waiting.
        if (Utils.isUiThread()) {
            this.zoomInInternal();
            return;
        }

        UiThreadRunner.runOnUiThread(this::zoomInInternal);
    }

    /**
     * <p>
     * Zooms out of the current webview
     * </p>
     */
    @ScriptAllowed
    public void zoomOut() {

        // Zooms out one step on the UI thread; from other threads the call is posted without
        // waiting.
        if (Utils.isUiThread()) {
            this.zoomOutInternal();
            return;
        }

        UiThreadRunner.runOnUiThread(this::zoomOutInternal);
    }

}
