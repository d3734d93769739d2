/*
 * Receives download events for a single file and forwards them to script callbacks run through
 * XOneJavascript. onProgress sends rising whole percentages to the progress callback, and
 * onCompleted passes the downloaded File to handleResult. handleResult renames away a trailing
 * .partial suffix and checks the response's Content-Type against the accepted MIME type when one
 * is set. It then either calls onFileReady, which can unzip the file in place and hands its path
 * to the start callback, or deletes the file and calls the error callback. onStart clears
 * finished, and handleResult sets it when it ends by any path, so isFinished can be polled.
 */
package app.callbacks;

import transfer.DownloadListener;
import transfer.DownloadResponse;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;

import app.common.HttpStatus;

import java.io.File;
import java.io.IOException;

public final class FileDownloadCallback implements DownloadListener {
    /**
     * When true, onFileReady unzips the finished file into its own folder before the start
     * callback runs.
     */
    public final boolean makePublic;
    public final Context context;
    public final String acceptedMimeType;
    public final Object startCallback;
    public final Object progressCallback;
    public final Object errorCallback;
    /**
     * Last percentage sent to the progress callback; it only grows, because onProgress reports a
     * value only when it is higher.
     */
    public int progress;
    /**
     * Cleared by onStart and set in the finally block of handleResult.
     */
    public boolean finished;

    /**
     * Progress-only variant: the start and error callbacks stay null, so onFileReady and
     * notifyError do nothing beyond the optional work they guard.
     */
    public FileDownloadCallback(
            final Context context,
            final String acceptedMimeType,
            final Object callback) {
        this.context = context.getApplicationContext();
        this.acceptedMimeType = acceptedMimeType;
        this.startCallback = null;
        this.progressCallback = callback;
        this.errorCallback = null;
        this.makePublic = false;
    }

    public FileDownloadCallback(
            final Context context,
            final String acceptedMimeType,
            final Object startCallback,
            final Object progressCallback,
            final Object errorCallback,
            final boolean makePublic) {
        this.context = context.getApplicationContext();
        this.acceptedMimeType = acceptedMimeType;
        this.startCallback = startCallback;
        this.progressCallback = progressCallback;
        this.errorCallback = errorCallback;
        this.makePublic = makePublic;
    }

    public static void logInfo(final CharSequence text) {
        Utils.logInfo("XOneAndroidFramework", text);
    }

    /**
     * Script errors go to the application's ErrorReporter when its fragment manager is one;
     * otherwise the stack trace is only printed.
     */
    private void reportError(final Throwable t) {
        if (t == null) return;
        final AppContext app = (AppContext) context.getApplicationContext();
        final Object fragmentManager = app.getFragmentManager();
        if (fragmentManager instanceof ErrorReporter) {
            ((ErrorReporter) fragmentManager).showError(t);

        } else {
            t.printStackTrace();
        }
    }

    private void invokeScript(final Object callback, final Object... args) {
        if (callback == null) return;
        XOneJavascript.callObject(callback, args);
    }

    /**
     * Strips the last ".partial" by renaming on disk, so "/d/a.zip.partial" becomes "/d/a.zip";
     * any other name is returned unchanged, and a failed rename throws rather than returning the
     * old file.
     */
    public static File resolvePartial(final File file) throws IOException {
        if (file == null) return null;
        final String filename = file.getAbsolutePath();
        if (!filename.endsWith(".partial")) return file;
        final int idx = filename.lastIndexOf(".partial");
        final File dst = new File(filename.substring(0, idx));
        if (!file.renameTo(dst)) {
            throw new IOException("Cannot rename partially downloaded file " + file.getAbsolutePath() + " to " + dst.getAbsolutePath());
        }

        return dst;
    }

    @Override
    public void onProgress(final DownloadResponse response, final long current, final long total) {
        if (progressCallback == null) return;
        // progress holds the last reported percentage truncated to an int; 512 of 2048 bytes
        // reports 25. onStart does not reset it, so a reused instance reports only values above
        // the previous run's.
        final double fraction = (double) current / (double) total;
        final double percent = fraction * 100.0;
        if (percent > progress) {
            progress = (int)percent;
            notifyProgress(progress);
        }
    }

    @Override
    public void onStart(final DownloadResponse response) {
        finished = false;
    }

    /**
     * Callers pass 0 for an exception from the transfer, -1 for a local failure such as a rename
     * or unzip, and the HTTP status otherwise.
     */
    public final void notifyError(final int statusCode, final String message) {
        if (errorCallback == null) {
            return;
        }
        try {
            invokeScript(errorCallback, statusCode, message);

        } catch (final Exception e) {
            reportError(e);
        }
    }

    public final void notifyProgress(final int progress) {
        if (progressCallback == null) {
            return;
        }
        try {
            invokeScript(progressCallback, progress);
        } catch (final Exception e) {
            reportError(e);
        }
    }

    /**
     * If unzipping fails, the error callback gets -1 and the start callback is never called;
     * otherwise the start callback receives the file's absolute path.
     */
    public final void onFileReady(final File file)  {
        try {
            if (makePublic) {
                Utils.unzipFileInItsFolder(file);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            notifyError(-1, Utils.getExceptionSummary(e));
            return;
        }
        if (startCallback == null) return;
        try {
            invokeScript(startCallback, file.getAbsolutePath());
        } catch (final Exception e) {
            reportError(e);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void onCompleted(final Exception e, final DownloadResponse response, final Object additionalData) {
       handleResult(e, response, (File) additionalData);
    }

    /**
     * Outcomes are checked in order: transfer exception, non-2xx or missing status, rename
     * failure, then MIME check; each path ends in exactly one onFileReady or notifyError call.
     */
    public void handleResult(final Exception e, final DownloadResponse response, final File downloadFile) {
        try {
            if (e != null) {
                e.printStackTrace();
                if (downloadFile != null && downloadFile.exists()) {
                    if (!downloadFile.delete()) {
                        logInfo("Cannot delete file " + downloadFile.getAbsolutePath() + "!");
                    }
                }

                notifyError(0, Utils.getExceptionSummary(e));
                return;
            }

            // Stays -1 when there is no response, which falls outside 200..299 and so takes the
            // HTTP error branch.
            int status = -1;

            if (response != null) {
                status = response.getStatusCode();
            }

            if((status >= 200) && (status <= 299)) {
                final File file;
                try {
                    file = resolvePartial(downloadFile);
                } catch (final IOException exc) {
                    exc.printStackTrace();
                    notifyError(-1, Utils.getExceptionSummary(exc));
                    return;
                }

                // No accepted type configured means any content is taken without looking at
                // headers.
                if (TextUtils.isEmpty(acceptedMimeType)) {
                    onFileReady(file);
                    return;
                }

                final String remoteMimeType = response.getHeaders().get("Content-Type");

                if (TextUtils.isEmpty(remoteMimeType)) {
                    logInfo("Error, server didn't return Content-Type header in the response, skipping mime type check");
                    onFileReady(file);
                    return;
                }

                // The comparison is exact, so "text/html; charset=utf-8" does not match an
                // accepted type of "text/html" and the file is deleted.
                if (remoteMimeType.compareTo(acceptedMimeType) == 0) {
                    onFileReady(file);
                    return;
                }

                logInfo("Mime type doesn't match the accepted one, deleting file");

                if (file != null) {
                    if (file.exists()) {
                        if (!file.delete()) {
                            logInfo("Error, cannot delete file " + file.getAbsolutePath());
                        }

                    } else {
                        logInfo("Error, cannot delete file " + file.getAbsolutePath() + ", file doesn`t exist");
                    }
                }

                notifyError(status, "Mime type doesn't match the accepted one");

            } else {
                logInfo("Error, HTTP status code " + status);
                if (downloadFile.exists()) {
                    if (!downloadFile.delete()) {
                        logInfo("Cannot delete file " + downloadFile.getAbsolutePath() + "!");
                    }
                }

                notifyError(status, HttpStatus.getMessage(status));
            }
        } finally {
            // Runs on every return above as well, so a poller sees finished even after an error.
            finished = true;
        }
    }
}
