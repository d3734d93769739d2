package transfer;

import app.http.response.HttpResponse;

import java.util.Map;
import java.util.TreeMap;

/**
 * The answer to a file download: its HTTP status and the length the server announced.
 */
public class DownloadResponse extends HttpResponse {
    public final long contentLength;
    /** The response headers, by name in any case. */
    public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public DownloadResponse(int statusCode, String statusMessage, long contentLength) {
        super(statusCode, statusMessage);
        this.contentLength = contentLength;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public long getContentLength() {
        return contentLength;
    }
}
