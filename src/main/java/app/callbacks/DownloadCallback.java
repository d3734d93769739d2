/*
 * Listens to a download and, when it completes, deletes the target file if the transfer threw or
 * the HTTP status was not 200. It then marks itself finished. onStart clears the flag and
 * handleResult sets it in a finally block, so isFinished turns true once a download has ended,
 * whatever the outcome.
 */
package app.callbacks;

import transfer.DownloadListener;
import transfer.DownloadResponse;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;

public final class DownloadCallback implements DownloadListener {

    public boolean finished = false;

    @Override
    public void onStart(DownloadResponse dr) {
        finished = false;
    }

    @Override
    public void onProgress(DownloadResponse dr, long read, long total) {
        DownloadListener.super.onProgress(dr, read, total);
    }

    @Override
    public void onCompleted(Exception ex, DownloadResponse dr, Object pFile) {
        // The completion object must be a File or null, or this cast throws ClassCastException.
        handleResult(ex, dr, (File) pFile);
    }

    public final void deletePartialFile(File pFile) {
        // A delete is tried only for an existing file, and a message is logged only when the
        // delete returns false.
        if (pFile != null && pFile.exists() && !pFile.delete()) {
            Utils.logMessage("SampleAppTag",
                    "Error, cannot delete file "
                            + pFile.getAbsolutePath()
                            + " after an exception happened while downloading");
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void handleResult(Exception exception, DownloadResponse dr, File pFile) {
        try {
            // A reported exception returns before dr is read, but the finally block still marks
            // the download finished.
            if (exception != null) {
                exception.printStackTrace();
                deletePartialFile(pFile);
                return;
            }

            int responseCode = dr.getStatusCode();
            // Any status other than 200 counts as a failure; a 206 partial response, for example,
            // also deletes the file.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Utils.logMessage("SampleAppTag",
                        "Error, HTTP status code " + responseCode);
                deletePartialFile(pFile);
            }

        } finally {
            finished = true;
        }
    }
}
