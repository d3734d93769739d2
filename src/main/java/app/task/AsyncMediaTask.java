package app.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import app.data.ImageProperties;
import async.AsyncTask2;

/**
 * Gets the media file of a field (or a given path) in the background: a URL is downloaded into
 * the app's cache folder (kept there for the next time when useCache is on), a local name is
 * found in the app's folders. The file then goes, on the UI thread, to its target: a view that
 * shows media files, an image view, or a callback with the decoded bitmap.
 */
public final class AsyncMediaTask implements AsyncTask2 {

    /** A view that shows a media file once it is on the device. */
    public interface MediaTarget {
        void onMediaLoaded(String path);
    }

    /** Receives the decoded bitmap of a file loaded for a key. */
    public interface MediaCallback {
        void onLoaded(String key, String path, Bitmap bitmap);
    }

    public final Object key;
    public final String source;
    public final String folder;
    public final WeakReference<View> viewRef;
    public final MediaCallback callback;
    public final boolean useCache;
    public final boolean abortOnError;
    public final String errorImage;

    /** The media of a field of an object, for a view. */
    public AsyncMediaTask(IXoneObject dataObject, String propName, View view, String folder, int width, int height, int mode,
                          boolean useCache, boolean keepAspect, boolean abortOnError, String errorImage) {
        this(propName, dataObject == null ? null : dataObject.GetRawStringField(propName), folder, view, null,
                useCache, abortOnError, errorImage);
    }

    /** The file of an image cell, for its view. */
    public AsyncMediaTask(ImageProperties props, View view, String width, String height, String folder, int maxWidth, int maxHeight,
                          boolean abortOnError, boolean useCache, String errorImage) {
        this(props, props.filePath, folder, view, null, useCache, abortOnError, errorImage);
    }

    /** The file at the path, decoded for the callback. */
    public AsyncMediaTask(String key, String path, MediaCallback callback, String width, String height, String folder,
                          boolean abortOnError, boolean keepAspect, boolean useCache, String errorImage) {
        this(key, path, folder, null, callback, useCache, abortOnError, errorImage);
    }

    private AsyncMediaTask(Object key, String source, String folder, View view, MediaCallback callback,
                           boolean useCache, boolean abortOnError, String errorImage) {
        this.key = key;
        this.source = source;
        this.folder = folder;
        this.viewRef = new WeakReference<>(view);
        this.callback = callback;
        this.useCache = useCache;
        this.abortOnError = abortOnError;
        this.errorImage = errorImage;
    }

    /** Where the download of a URL is kept: the file name of the URL in the app's folder. */
    public static String getCachePath(String url, String folder) {
        String name = URLUtil.guessFileName(url, null, null);
        String base = xoneApp.getInstance().getAppFilesPath();
        File dir = folder == null || folder.length() == 0 ? new File(base) : new File(base, folder);
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    public static String buildCachePath(String url, String folder) {
        return getCachePath(url, folder);
    }

    public void execute() {
        runSeriallyAsyncTask();
    }

    /** The local path of the media; a URL is downloaded first. */
    @Override
    public Object call() throws Exception {
        if (source == null || source.length() == 0)
            return null;
        if (!URLUtil.isNetworkUrl(source)) {
            // A local name is a file of the app's folders; one that stands nowhere is an error, which
            // shows the error image.
            File file = Utils.getFileSafeFromExecutionPath(xoneApp.getInstance().getUserAgent(),
                    xoneApp.getInstance().getAppFilesPath(), source, true);
            if (file == null)
                throw new java.io.FileNotFoundException(source);
            return file.getAbsolutePath();
        }
        File target = new File(getCachePath(source, folder));
        if (useCache && target.isFile() && target.length() > 0)
            return target.getAbsolutePath();
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new java.io.IOException("Cannot create " + parent);
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2)
                throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + source);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                Utils.copyStream(in, out);
            } catch (Exception e) {
                target.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
        return target.getAbsolutePath();
    }

    @Override
    public void onPostExecute(Object result) {
        String path = result instanceof String ? (String) result : null;
        if (result instanceof Exception) {
            if (abortOnError)
                throw new RuntimeException((Exception) result);
            // The error image is named as in the field's error-image: a file of the app's folder.
            File errorFile = errorImage == null || errorImage.length() == 0 ? null : Utils.getFileSafeFromExecutionPath(
                    xoneApp.getInstance().getUserAgent(), xoneApp.getInstance().getAppFilesPath(), errorImage, true);
            path = errorFile == null ? null : errorFile.getAbsolutePath();
        }
        if (path == null)
            return;
        if (callback != null) {
            callback.onLoaded((String) key, path, BitmapFactory.decodeFile(path));
            return;
        }
        View view = viewRef.get();
        if (view instanceof MediaTarget)
            ((MediaTarget) view).onMediaLoaded(path);
        else if (view instanceof ImageView)
            ((ImageView) view).setImageBitmap(BitmapFactory.decodeFile(path));
    }
}
