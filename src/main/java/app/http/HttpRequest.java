package app.http;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GET request: the address and the headers to send.
 */
public final class HttpRequest {
    public final Uri uri;
    public final Map<String, String> headers = new LinkedHashMap<String, String>();
    /** Connect and read timeout in milliseconds. */
    public int timeout = 60000;

    public HttpRequest(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public HttpRequest setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
