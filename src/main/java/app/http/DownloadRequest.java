package app.http;

import android.net.Uri;

/**
 * A request whose answer goes into a file; with resume, a part already in the file is kept and
 * only the rest is asked for.
 */
public class DownloadRequest extends HttpRequest {
    public boolean resumeEnabled;

    public DownloadRequest(Uri uri) {
        super(uri);
    }

    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }
}
