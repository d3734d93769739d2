/*
 * Fetches a background image for a ContentFramePage and sets it on the page. The constructor
 * copies the image URL and the width and height attributes out of FrameProperties, and
 * onPreExecute gives the page a minimum size from them. call maps an http URL to a file under the
 * app's files path, downloads it when it is missing or empty, and decodes it into the drawable
 * field through loadDrawable. onPostExecute passes the Exception that call returned (null on
 * success) to handleResult, which either sets the drawable as the page background or reports the
 * error.
 */
package app.task;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import async.AsyncTask2;
import async.AsyncTaskHelper;
import app.data.FrameProperties;

import activitysupport.ScreenController;
import activitysupport.AppContext;

public final class ContentPageLoadTask
    implements AsyncTask2 {
    /**
     * Weakly held so a pending task does not keep the context or page alive; getContext and
     * getPage return null once they are collected, and callers check for that.
     */
    public final WeakReference contextRef;
    public final WeakReference pageRef;
    public final String url;
    public final String widthAttr;
    public final String heightAttr;
    public final String folder;
    public final boolean scaleToFit;
    /**
     * Set by call for http URLs; for any other source it must already hold a path, since call
     * fails with "Empty image path" when it is empty.
     */
    public String localPath;
    /**
     * Result of loadDrawable, read by handleResult on success; stays null if the context was gone
     * when loading.
     */
    public Drawable drawable;

    public ContentPageLoadTask(Context context, ContentFramePage page, FrameProperties frame, boolean scaleToFit, String folder) {
        this.contextRef = new WeakReference(context);
        this.pageRef = new WeakReference(page);
        this.scaleToFit = scaleToFit;
        this.folder = folder;
        this.url = frame.imageBackground;
        this.widthAttr = frame.width;
        this.heightAttr = frame.height;
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("ContentBackgroundLoadTask");
        AppContext appContext = xoneApp.getInstance();
        IXoneApp app = xoneApp.getAppData();
        // Without app data nothing is loaded and null is returned, which handleResult treats as
        // success with no drawable to apply.
        if (app == null) {
            return null;
        } else {
            Exception result;
            try {
                URL imageUrl = new URL(this.url);
                // Only http and https sources are downloaded here. A source that is not a URL at
                // all throws MalformedURLException, which the outer catch returns as the result.
                if (imageUrl.getProtocol().startsWith("http")) {
                    StringBuilder builder = new StringBuilder();
                    if (!TextUtils.isEmpty(this.folder)) {
                        builder.append("/");
                        builder.append(this.folder);
                    }

                    builder.append(imageUrl.getFile());
                    String cleanUrl = Utils.buildPathNoCreate(appContext.getAppName(), appContext.getAppFilesPath(), StringUtils.removePrefix(builder.toString(), "/"), false);
                    if (TextUtils.isEmpty(cleanUrl)) {
                        throw new IllegalArgumentException("Cannot obtain image path");
                    }

                    // Any query is folded into the file name by resolveLocalPath, and a path with
                    // a .. segment is rejected before any file is written.
                    localPath = resolveLocalPath(cleanUrl);
                    if (containsParentSegment(localPath)) {
                        throw new IllegalArgumentException("Invalid image path " + localPath);
                    }

                    File f = new File(localPath);
                    // An existing non-empty file is reused and falls through to loadDrawable
                    // below; a zero-length file is deleted and fetched again.
                    if (f.exists()) {
                        if (f.length() == 0L) {
                            if (!f.delete()) {
                                throw new IOException("Error, cannot delete temporary file " + f.getAbsolutePath());
                            }

                            Utils.downloadFromUrlObject(imageUrl, localPath);
                            loadDrawable();
                            return null;
                        }
                    } else {
                        Utils.downloadFromUrlObject(imageUrl, localPath);
                        loadDrawable();
                        return null;
                    }
                }

                if (TextUtils.isEmpty(localPath)) {
                    throw new IllegalArgumentException("Empty image path");
                }

                File imageFile = new File(localPath);
                // For a non-http source whose file is absent, the file is fetched from the app's
                // download URL rather than from the source.
                if (!imageFile.exists()) {
                    String downloadUrl = app.getDownloadFileURL();
                    if (TextUtils.isEmpty(downloadUrl)) {
                        throw new IllegalArgumentException("No download URL defined for file " + imageFile.getAbsolutePath());
                    }

                    Utils.downloadFromUrl(downloadUrl, localPath);
                    loadDrawable();
                    return null;
                }

                loadDrawable();
                result = null;
            } catch (Exception e) {
                result = e;
            }

            return result;
        }
    }

    @Override
    public void onProgressUpdate(Object... aobj) {
        AsyncTaskHelper.onProgressUpdate(this, aobj);
    }

    @Override
    public void onPreExecute() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        try {
            applyMinimumSize();
            new ProgressBar(context).setIndeterminate(true);
        } catch (Exception exception) {
            // Errors while sizing go to the activity's handleError when it is a XoneBaseActivity
            // and are otherwise only printed.
            if (context instanceof XoneBaseActivity) {
                ((XoneBaseActivity) context).handleError(exception);
            } else {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void onPostExecute(Object paramObj) {
        // call returns only an Exception or null, so the cast holds for every result it produces.
        this.handleResult((Exception) paramObj);
    }

    public void handleResult(Exception exception) {
        // A null exception counts as success even with no drawable; the background is only
        // replaced by a non-null drawable.
        if (exception == null) {
            ContentFramePage pageView = this.getPage();
            if (pageView != null) {
                if (this.drawable != null) {
                    pageView.setBackground(this.drawable);
                }
            }
        } else {
            Context context = getContext();
            // Errors go to the screen's error display when the context is a ScreenController and
            // are otherwise only printed.
            if (context instanceof ScreenController) {
                ((ScreenController) context).showError(exception);
            } else {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public Future runExecutor(ExecutorService executorService) {
        return AsyncTaskHelper.runExecutor(this, executorService);
    }

    @Override
    public Future runSerially() {
        return AsyncTaskHelper.runSerially(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return AsyncTaskHelper.runSeriallyAsyncTask(this);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return AsyncTaskHelper.postToUiThread(this, runnable);
    }

    private Context getContext() {
        return (Context) this.contextRef.get();
    }

    public final ContentFramePage getPage() {
        return (ContentFramePage) this.pageRef.get();
    }

    /**
     * Same rule as handleResult: the background is left unchanged when either argument is null.
     */
    public static void setPageBackground(ContentFramePage pageView, Drawable background) {
        if (pageView == null) {
            return;
        }

        if (background != null) {
            pageView.setBackground(background);
        }

    }

    public final void loadDrawable() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        xoneApp app = xoneApp.getInstance();
        int minWidth = (int) ((float) context.getResources().getDisplayMetrics().widthPixels
                - Utils.dpToPx(context, 10.0F));
        // The default is the screen width less 10dp converted to pixels; widthAttr overrides it,
        // and a negative parsed value falls back to it. Only the width is given to
        // getImageDrawable; height is passed as 0.
        int desiredWidth = Utils.parseDimensionOrDefault(this.widthAttr, minWidth);
        if (desiredWidth < 0) {
            desiredWidth = minWidth;
        }

        drawable = app.getImageDrawable(context, localPath,
                scaleToFit ? 0 : com.pelvera.android.framework.ResDrawables.placeholder, desiredWidth, 0);
    }

    /**
     * A lower-cased path ending in .jpg, .png, .gif or .bmp is returned without the query;
     * otherwise the query becomes a prefix of the file name, so /files/get with query id=5 gives
     * /files/id=5_get, which is then encoded by encodeUrlParam.
     */
    private String cleanImagePath(URL url) {
        String urlPath = url.getPath().toLowerCase();
        String[] supportedImgExt = new String[] {".jpg", ".png", ".gif", ".bmp"};

        for (String contentFrame : supportedImgExt) {
            if (urlPath.endsWith(contentFrame)) {
                return urlPath;
            }
        }

        String query = url.getQuery().toLowerCase();
        File urlFile = new File(urlPath);
        File contentFrame = new File(urlFile.getParentFile(), query + "_" + urlFile.getName());
        return Utils.encodeUrlParam(contentFrame.getAbsolutePath());
    }

    private static boolean containsParentSegment(String path) {
        // Splits on both / and \ so either separator is checked; only an exact .. segment matches,
        // so a name such as a..b passes.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }

        return false;
    }

    /**
     * File.toURL makes a ? in the path start a query, so getFile and getPath differ only then:
     * /files/b.png?x=1 goes through cleanImagePath and becomes /files/b.png, while a path without
     * ? is returned unchanged.
     */
    private String resolveLocalPath(String path) throws MalformedURLException {
        URL p = (new File(path)).toURL();
        return TextUtils.equals(p.getFile(), p.getPath()) ? path : cleanImagePath(p);
    }

    private void applyMinimumSize() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        ContentFramePage pageView = getPage();
        if (pageView == null) {
            return;
        }

        int maxHeight = context.getResources().getDisplayMetrics().heightPixels
                - Utils.getVisibleFrameTop(((XoneBaseActivity) context).getWindow());
        int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
        maxWidth = Utils.parseDimensionOrDefault(this.widthAttr, (int) ((float) maxWidth - Utils.dpToPx(context, 10.0F)));
        // A negative parsed width falls back to the full screen width less 50 px.
        if (maxWidth < 0) {
            maxWidth = context.getResources().getDisplayMetrics().widthPixels - 50;
        }

        // The height default is the screen height below the top of the window's visible frame.
        maxHeight = Utils.parseDimensionOrDefault(this.heightAttr, maxHeight);
        if (maxHeight < 0) {
            // A negative parsed height is derived from the width: a 1080 px screen and width 1030
            // give 1080 * 240 / 1030 = 251 with integer division.
            maxHeight = context.getResources().getDisplayMetrics().widthPixels * 240 / maxWidth;
        }

        pageView.setMinimumHeight(maxHeight);
        pageView.setMinimumWidth(maxWidth);
    }
}
