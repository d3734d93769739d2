/*
 * Saves files that a web page offers for download into the public Downloads folder.
 * onDownloadStart chooses by URL scheme. Script injected into the page reads a blob URL as a data
 * URL and hands it to the page's xone object. Any other URL is queued with the system download
 * manager. handleDataBlob is the return leg of the blob path: it decodes the data URL and writes
 * the bytes itself.
 */
package app.voice;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.pelvera.android.framework.views.XOneWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads what the page of a web field offers: an http(s) file through the system's download
 * manager into Downloads; a blob, which only the page can read, is asked from the page, which
 * hands it back as a data URL through the "xone" bridge (handleDataBlob) to be saved there.
 */
public final class WebDownloadListener implements DownloadListener {
    /**
     * The framework view whose inner web view runs the injected script and whose context supplies
     * the download service.
     */
    public final XOneWebView webView;

    public WebDownloadListener(XOneWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if (url.startsWith("blob:")) {
            // The page requests its own blob asynchronously and FileReader turns the response into
            // a data URL string. Loading a javascript: URL runs this in the page that is currently
            // shown.
            String js = "javascript:(function(){var x=new XMLHttpRequest();x.open('GET','" + url + "',true);"
                    + "x.responseType='blob';x.onload=function(){var r=new FileReader();"
                    + "r.onloadend=function(){xone.onDataBlobReceived(r.result);};r.readAsDataURL(x.response);};x.send();})()";
            webView.getInnerWebView().loadUrl(js);
            // Nothing is written here; the file appears only when the page calls back with the
            // data URL.
            return;
        }
        Context context = webView.getContext();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        // The page's user agent is forwarded so the server sees the same client that the page
        // used.
        request.addRequestHeader("User-Agent", userAgent);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file name is guessed from the URL, Content-Disposition and MIME type; for example,
        // attachment; filename="report.pdf" gives report.pdf.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimeType));
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without a download service the request is simply not queued.
        if (manager != null)
            manager.enqueue(request);
    }

    /** Saves a data URL ("data:type;base64,...") from the page into Downloads. */
    public void handleDataBlob(String dataUrl) {
        int comma = dataUrl.indexOf(',');
        if (!dataUrl.startsWith("data:") || comma < 0)
            throw new IllegalArgumentException("Not a data URL");
        // For "data:image/png;base64,iVBOR..." the comma is at index 21, so header is
        // "image/png;base64", the MIME type is "image/png" and the extension is "png".
        String header = dataUrl.substring(5, comma);
        String mimeType = header.contains(";") ? header.substring(0, header.indexOf(';')) : header;
        // Everything after the comma is decoded as Base64.
        byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // An unknown MIME type gives a null extension, so the file keeps the bare name
        // download_<millis>.
        File file = new File(dir, "download_" + System.currentTimeMillis() + (extension == null ? "" : "." + extension));
        try {
            // The Downloads folder is created if it does not exist yet; failing to create it is
            // reported like a write failure.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        } catch (IOException e) {
            // I/O failures reach the caller unchecked.
            throw new RuntimeException(e);
        }
    }
}
