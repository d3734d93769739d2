/*
 * Replaces a failed WebView page with a fallback image. On a load error, if the data object gives
 * an "image-error" value for the stored url, an image load task fills the separate target view
 * while the WebView is hidden and blanked.
 */
package app.webview;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvera.interfaces.IXoneObject;

import app.task.ImageViewLoadTask;
import threading.UiThreadRunner;

public final class ImageErrorWebViewClient extends WebViewClient {

    public final View view;
    public final String url;
    public final IXoneObject dataObject;

    public ImageErrorWebViewClient(IXoneObject dataObject, String url, View view) {
        super();

        this.dataObject = dataObject;
        this.url = url;
        this.view = view;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The stored url, not failingUrl, decides whether anything happens.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        try {
            String image = dataObject.FieldPropertyValue(url, "image-error");
            if (!TextUtils.isEmpty(image)) {
                // Use image loader
                ImageViewLoadTask loadTask = new ImageViewLoadTask(dataObject, this.view, url, "image-error", false, false, false, false, "cache/media");
                // this.view receives the image, while the parameter view used next is the WebView
                // that failed.
                loadTask.runExecutor(UiThreadRunner.getExecutor());
                view.setVisibility(View.GONE);
                view.loadData("", "text/html", "utf-8");
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every link loads in this same WebView, and returning true stops the default handling.
        view.loadUrl(url);
        return true;
    }

}
