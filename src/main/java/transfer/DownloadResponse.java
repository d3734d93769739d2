package transfer;

import app.http.response.HttpResponse;

/**
 * The answer to a file download: its HTTP status and the length the server announced.
 */
public class DownloadResponse extends HttpResponse {
    public final long contentLength;

    public DownloadResponse(int statusCode, String statusMessage, long contentLength) {
        super(statusCode, statusMessage);
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }
}
