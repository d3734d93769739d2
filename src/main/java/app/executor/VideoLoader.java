/*
 * Shows the video held in a data object's field inside a given container. run resolves the URL
 * from the field's path property when none is given, then picks one of two paths by the URL
 * authority. Web-player hosts get a WebView filled by loadWebPlayer; everything else gets a
 * VideoView with a media controller. The view, timer and URL fields are written by run and then
 * read by the touch, click and prepared callbacks it registers. Use of the screen in run,
 * addMediaController and onVideoTouch goes through getActivity, which gives up on a collected or
 * closing screen.
 */
package app.executor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import app.fields.FieldHelper;
import app.views.AspectRatioVideoView;
import app.webview.ImageErrorWebViewClient;
import activitysupport.AppContext;
import activitysupport.ScreenController;
import utils.NumberUtils;
import utils.StringUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class VideoLoader implements Runnable {
    /**
     * Player kinds passed to loadWebPlayer; the first two produce a generated HTML page with a
     * plugin embed, the third loads the URL itself.
     */
    private static final int PLAYER_TYPE_YOUTUBE = 0;
    private static final int PLAYER_TYPE_OOYALA = 1;
    // Any other page is loaded directly by its URL
    private static final int NO_PLAYER = 2;

    public final @NonNull WeakReference activityRef;
    public final @NonNull IXoneObject xoneObject;
    public final boolean autoPlay;

    /**
     * Optional shared list; each web view used here is added to it only once.
     */
    public final @Nullable List webViews;
    public final @NonNull ViewGroup container;
    public final @NonNull String fieldName;
    public final boolean locked;
    public final boolean keepAspectRatio;
    /**
     * Written by run and read by the callbacks; timer exists from the moment the controls are
     * shown until they are hidden again.
     */
    public VideoView videoView;
    public Timer timer;
    public WebView webView;

    /**
     * Filled in run from the field when empty, and reused by onContainerClick when the player is
     * reloaded.
     */
    public @Nullable String url;

    public VideoLoader(@NonNull ScreenController activity, @NonNull IXoneObject oXoneObject, @Nullable List lstWebViews,
                @NonNull ViewGroup container, @NonNull String fieldName, boolean locked, boolean autoPlay, @Nullable String url, boolean keepAspectRatio) {
        super();

        this.activityRef = new WeakReference(activity);
        this.xoneObject = oXoneObject;
        this.webViews = lstWebViews;
        this.container = container;
        this.fieldName = fieldName;
        this.locked = locked;
        this.autoPlay = autoPlay;
        this.url = url;
        this.keepAspectRatio = keepAspectRatio;
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Error listener for VideoViews created in run. It builds a readable line from the two codes,
     * naming the known ones and printing any other as its number, and logs it. For an unknown
     * nWhat of 700 with nExtra 0 it logs "Video file preview error. nWhat == 700 nExtra == 0".
     * Returning true marks the error as handled, so MediaPlayer does not also call a completion
     * listener.
     */
    public static boolean onVideoError(MediaPlayer mediaplayer, int nWhat, int nExtra) {
        final StringBuilder message = new StringBuilder();
        message.append("Video file preview error. ");
        message.append("nWhat == ");

        switch (nWhat) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                message.append("MEDIA_ERROR_UNKNOWN");
                break;

            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                message.append("MEDIA_ERROR_SERVER_DIED");
                break;

            default:
                message.append(nWhat);
                break;
        }

        message.append(" nExtra == ");

        switch (nExtra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                message.append("MEDIA_ERROR_IO");
                break;

            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                message.append("MEDIA_ERROR_SYSTEM");
                break;

            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                message.append("MEDIA_ERROR_MALFORMED");
                break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                message.append("MEDIA_ERROR_TIMED_OUT");
                break;

            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                message.append("MEDIA_ERROR_UNSUPPORTED");
                break;

            default:
                message.append(nExtra);
                break;
        }

        Utils.logInfo("AppFramework", message);
        return true;
    }

    /**
     * Configures the web view for zoom, scripts, plugins and overview layout, then loads content
     * by player kind. Nothing happens for a null view or null settings, and the client is set only
     * after the load has been started.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void loadWebPlayer(final @Nullable WebView wvVideoView, final @Nullable String url,
                                      final int playerType, final int autoPlayMode, final @NonNull WebViewClient webViewClient) {
        if (wvVideoView == null) return;

        WebSettings webSettings = wvVideoView.getSettings();

        if (webSettings == null) return;

        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);
        wvVideoView.setInitialScale(2);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        String videoSource = url;

        // First kind: the URL, HTML-escaped, becomes the video parameter of a local player file's
        // src, and the page is loaded from a string with no base URL.
        if (playerType == PLAYER_TYPE_YOUTUBE) {
            final StringBuilder playerHtmlData = new StringBuilder();
            playerHtmlData.append("<!DOCTYPE html>")
                    .append("<html>")
                    .append("<head>")
                    .append("<meta charset=\"utf-8\">")
                    .append("</head>")
                    .append("<body style=\"margin:0; pading:0; background-color: black;\">")
                    .append("<embed style=\"width:100%; height:100%\" ")
                    .append("src=\"./FLVPlayer.swf?fullscreen=true&video=").append(htmlAttribute(videoSource)).append("\" ")
                    .append("autoplay=\"true\" ")
                    .append("quality=\"high\" ")
                    .append("bgcolor=\"#000000\" ")
                    .append("name=\"VideoPlayer\" ")
                    .append("align=\"middle\" ")
                    .append("allowScriptAccess=\"*\" ")
                    .append("allowFullScreen=\"true\" ")
                    .append("type=\"application/x-shockwave-flash\" ")
                    .append("pluginspage=\"http://www.macromedia.com/go/getflashplayer\">")
                    .append("</embed>")
                    .append("</body>")
                    .append("</html>");
            wvVideoView.loadDataWithBaseURL(null, playerHtmlData.toString(), "text/html", "utf-8", null);
        } else if (playerType == PLAYER_TYPE_OOYALA) {
            final StringBuilder playerHtmlData = new StringBuilder();
            playerHtmlData.append("<!DOCTYPE html>")
                    .append("<html>")
                    .append("<head>")
                    .append("<meta charset=\"utf-8\">")
                    .append("</head>")
                    .append("<body style=\"margin:0; pading:0; background-color: black;\">")
                    .append("<embed style=\"width:100%; height:100%\" ")
                    .append("src=\"").append(htmlAttribute(videoSource)).append("\" ")
                    .append("bgcolor='#000000' name='ooyalaPlayer_2wsyk_h3edkka8' ")
                    .append("align='middle' play='true' loop='false' allowscriptaccess='always' ")
                    .append("allowfullscreen='true' type='application/x-shockwave-flash' ")
                    .append("flashvars='&embedCode=");

            try {
                final URI argUri = new URI(videoSource);
                // getQuery is null for a URL without a query; that exception is caught and
                // videoSource keeps the whole URL. Only the first "embedcode" pair that has a value
                // is used, matched without regard to case.
                String[] params = argUri.getQuery().split("&");
                for (String param : params) {
                    String[] pair = param.split("=");
                    if (pair[0].equalsIgnoreCase("embedcode") && pair.length > 1) {
                        videoSource = pair[1];
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            playerHtmlData.append(htmlAttribute(videoSource)).append("&videoPcode=YOUR_OOYALA_PCODE' >")
                    .append("</embed>")
                    .append("</body>")
                    .append("</html>");
            wvVideoView.loadDataWithBaseURL(null, playerHtmlData.toString(), "text/html", "utf-8", null);
        } else {
            if (videoSource.indexOf("?") > 0) {
                videoSource += "&autoplay=" + autoPlayMode;
            } else {
                videoSource += "?autoplay=" + autoPlayMode;
            }
            wvVideoView.loadUrl(videoSource);
        }

        wvVideoView.setWebViewClient(webViewClient);
    }

    /**
     * String.valueOf turns null into the text "null" before escaping. Quotes, ampersands and angle
     * brackets become entities, so a"b&c ends up as a&quot;b&amp;c inside the attribute.
     */
    private static String htmlAttribute(@Nullable String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Makes sure the container has one media controller with the shared id. It removes the
     * controller when the screen disables controllers, or reshows an existing one. Otherwise it
     * creates a new one, attaches it to the video view and adds it as a full-width child. When the
     * screen is gone the disable check is skipped and the controller is still set up.
     */
    @SuppressLint("InlinedApi")
    public final void addMediaController(final ViewGroup parent, final VideoView videoView) {
        MediaController mediaController = (MediaController) parent.findViewById(ResIds.videoMediaController);
        final ScreenController activity = getActivity();

        if (activity != null && activity.isMediaControllerDisabled()) {
            if (mediaController != null) {
                parent.removeView(mediaController);
            }
            return;
        }

        if (mediaController != null) {
            mediaController.setVisibility(View.VISIBLE);
            return;
        }

        mediaController = new MediaController(videoView.getContext());
        mediaController.setVisibility(View.VISIBLE);
        mediaController.setId(ResIds.videoMediaController);
        videoView.setMediaController(mediaController);
        ViewParent controllerParent = mediaController.getParent();

        // A view can have only one parent, so any parent the controller has is dropped first;
        // addView would throw otherwise.
        if (controllerParent instanceof ViewGroup) {
            ((ViewGroup) controllerParent).removeView(mediaController);
        }

        ViewGroup.MarginLayoutParams lp;

        // In a ConstraintLayout the controller is pinned to the parent's bottom; in any other
        // parent it gets plain linear-layout params, full width and wrapped height.
        if (parent instanceof ConstraintLayout) {
            ConstraintLayout.LayoutParams cp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.bottomToBottom = ConstraintSet.PARENT_ID;
            lp = cp;
        } else {
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        parent.addView(mediaController, lp);
    }

    /**
     * Null when the screen was collected or is closing; run, addMediaController and onVideoTouch
     * check this before using the screen.
     */
    public ScreenController getActivity() {
        final ScreenController activity = (ScreenController) activityRef.get();

        if (activity == null) return null;

        if (activity.isClosing()) return null;

        return activity;
    }

    /**
     * Touch listener for the web view: returning locked consumes every touch on a locked player,
     * so the page never receives it.
     */
    public final boolean onWebTouch(View view, MotionEvent motionEvent) {
        return locked;
    }

    /**
     * Click listener for the container. It ignores clicks from other views or before a web view
     * exists, and clears the container background. It reloads the player with the saved URL only
     * when autoPlay is set, and shows the web view in both cases. A load failure is printed and
     * the view is still shown.
     */
    public final void onContainerClick(int playerType, int autoPlayMode, ImageErrorWebViewClient webViewClient, View view) {
        if (view != container) return;
        if (webView == null) return;
        container.setBackgroundResource(0);
        if (autoPlay) {
            try {
                loadWebPlayer(webView, url, playerType, autoPlayMode, webViewClient);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Once the media is ready, moves the position to 100 ms into the video.
     */
    public final void onVideoPrepared(MediaPlayer mp) {
        if (videoView != null)
            videoView.seekTo(100);
    }

    /**
     * Toggles the controls drawn over the video when the view sits in a FrameLayout with more than
     * one child: its last child is shown if hidden and hidden otherwise. Showing also schedules a
     * task that calls this method again on the UI thread 3000 ms later. That call finds the
     * controls visible and hides them, so a single tap shows them for about three seconds.
     */
    public boolean onVideoTouch(View view, MotionEvent motionEvent) {
        if (videoView == null) return false;
        if (view != videoView) return false;

        ViewParent parent = videoView.getParent();

        if (!(parent instanceof FrameLayout)) return false;

        FrameLayout frm = (FrameLayout) parent;
        int childCount = frm.getChildCount();

        if (childCount <= 1) return false;

        final ScreenController activity = getActivity();

        if (activity == null) return false;

        // The last child of the frame is taken to be the controls, so they must be added after the
        // video view.
        final View mediaController = frm.getChildAt(childCount - 1);

        if (mediaController.getVisibility() == View.GONE) {
            // The timer task posts its call to this method to the UI thread, and visibility
            // changes are posted to it as well.
            activity.runOnUiThread(() -> show(mediaController));

            if (timer == null) {
                timer = new Timer();
            }

            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    // Passes videoView itself as the view so the check at the top passes; the null
                    // event is never read.
                    activity.runOnUiThread(() -> onVideoTouch(videoView, null));
                }
            };

            timer.schedule(task, 3000);
        } else {
            // Cancelling drops any pending auto-hide. Clearing the field lets the next show create
            // a fresh Timer, since a cancelled Timer accepts no more tasks.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            activity.runOnUiThread(() -> hide(mediaController));
        }

        // Always false, so the touch still reaches the video view's own handling.
        return false;
    }

    @Override
    public void run() {
        // Any exception after this screen check goes to the screen's handleError.
        final ScreenController activity = getActivity();

        if (activity == null) return;

        try {
            if (activity instanceof XoneBaseActivity) {
                // A false result from updateLastFocusedView2 stops the load before any view is
                // touched.
                if (!((XoneBaseActivity) activity).updateLastFocusedView2()) return;
            }

            if (container == null) return;

            // The title is set and the selection cleared before the empty-name check, so an empty
            // field name still changes both.
            activity.setTitle(fieldName);
            activity.setSelectedView(null);

            if (TextUtils.isEmpty(fieldName)) return;

            boolean isWebPlayer = false;

            // With no URL given, the field's path property is resolved against the app's user
            // agent and files path.
            if (StringUtils.isEmpty(url)) {
                final AppContext appContext = xoneApp.getInstance();
                final String userAgent = appContext.getUserAgent();
                final String deviceId = appContext.getAppFilesPath();

                url = FieldHelper.resolveUrlOrPath(userAgent, deviceId, xoneObject, fieldName,
                        xoneObject.FieldPropertyValue(fieldName, "path"));
            }

            // Only the authority decides the path: one containing either web-player marker goes to
            // the WebView branch, and any other, or none, goes to the VideoView branch.
            final String scheme = FieldHelper.getUriAuthority(url);

            if (!TextUtils.isEmpty(scheme) &&
                    (scheme.contains("youtube") || scheme.contains("ooyala"))) {
                isWebPlayer = true;
            }

            if (isWebPlayer) {
                webView = (WebView) container.findViewById(ResIds.videoWebView);

                // An existing web view with the shared id is reused; a new one is inserted at
                // index 0 so it lies beneath the container's other children.
                if (webView == null) {
                    webView = new WebView((Context) activity);

                    final ViewGroup.LayoutParams youtubePlayerViewLp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

                    container.addView(webView, 0, youtubePlayerViewLp);
                    webView.setId(ResIds.videoWebView);
                }

                webView.setOnTouchListener(this::onWebTouch);
                webView.setTag(fieldName);

                if (webViews != null) {
                    if (!webViews.contains(webView)) {
                        webViews.add(webView);
                    }
                }

                // The property is parsed with 0 as the fallback value.
                int autoPlayMode = NumberUtils.parseInt(xoneObject.FieldPropertyValue(fieldName, "autoplay-mode"), 0);
                int playerType = NO_PLAYER;

                if (scheme.contains("youtube")) {
                    playerType = PLAYER_TYPE_YOUTUBE;
                } else if (scheme.contains("ooyala")) {
                    playerType = PLAYER_TYPE_OOYALA;
                }

                final ImageErrorWebViewClient webViewClient = new ImageErrorWebViewClient(xoneObject, fieldName, container);

                loadWebPlayer(webView, url, playerType, autoPlayMode, webViewClient);

                webView.requestFocus();
                webView.setVisibility(View.VISIBLE);
                webView.setEnabled(!locked);
                container.setClickable(true);

                final int playerTypeFinal = playerType;
                container.setOnClickListener(view -> onContainerClick(playerTypeFinal, autoPlayMode, webViewClient, view));
            } else {
                View child = container.findViewById(ResIds.videoView);

                // A VideoView already carrying the shared id is reused as is; the error listener
                // and aspect-ratio setting are applied only to a newly created one.
                if (child instanceof VideoView) {
                    videoView = (VideoView) child;
                } else {
                    final AspectRatioVideoView aspectRatioVideoView = new AspectRatioVideoView((Context) activity);
                    videoView = aspectRatioVideoView;
                    aspectRatioVideoView.setKeepAspectRatio(keepAspectRatio);
                    videoView.setOnErrorListener(VideoLoader::onVideoError);

                    ViewGroup.LayoutParams vlp;

                    // In a ConstraintLayout the new view is pinned on all four sides, which
                    // centres it at its wrapped size.
                    if (container instanceof ConstraintLayout) {
                        ConstraintLayout.LayoutParams cp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        cp.topToTop = ConstraintSet.PARENT_ID;
                        cp.leftToLeft = ConstraintSet.PARENT_ID;
                        cp.rightToRight = ConstraintSet.PARENT_ID;
                        cp.bottomToBottom = ConstraintSet.PARENT_ID;
                        vlp = cp;
                    } else {
                        vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    videoView.setId(ResIds.videoView);
                    final View imageView = container.findViewById(ResIds.imageView);

                    // Inserting at the image view's index places the video before it, so the image
                    // is drawn on top; without an image view the video is appended last.
                    if (imageView != null) {
                        int pos = container.indexOfChild(imageView);
                        container.addView(videoView, pos, vlp);
                    } else {
                        container.addView(videoView, vlp);
                    }
                }

                // A parsable URI is used directly; otherwise a non-empty URL is treated as a file
                // path. An empty URL hides the video and controller, shows the logo background and
                // ends the load.
                final Uri uri = FieldHelper.parseUri(url);

                if (uri != null) {
                    videoView.setVideoURI(uri);
                } else {
                    if (TextUtils.isEmpty(url)) {
                        videoView.setVisibility(View.GONE);
                        final MediaController mediaControllerTmp = (MediaController) container.findViewById(ResIds.videoMediaController);
                        if (mediaControllerTmp != null) {
                            mediaControllerTmp.setVisibility(View.GONE);
                        }
                        container.setBackgroundResource(ResDrawables.logo);
                        return;
                    }
                    videoView.setVideoPath(url);
                }

                // Clears the logo or any earlier background once a source has been set.
                container.setBackgroundResource(0);

                addMediaController(container, videoView);

                videoView.setOnTouchListener(this::onVideoTouch);

                videoView.setOnPreparedListener(this::onVideoPrepared);
                videoView.requestFocus();
                videoView.setVisibility(View.VISIBLE);

                // Playback starts here only when autoPlay is set and the player is not locked.
                if (!locked) {
                    if (autoPlay) {
                        videoView.start();
                    }
                }
            }
        } catch (Exception ex) {
            activity.handleError(ex);
        }
    }
}
