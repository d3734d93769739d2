package app.http;

import android.net.Uri;

import org.json.JSONObject;

import multipart.MultipartRequestBody;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request: the address, the method (GET unless a subclass says otherwise), the headers and
 * the body to send.
 */
public class HttpRequest {
    public final Uri uri;
    public final Map<String, String> headers = new LinkedHashMap<String, String>();
    /** Connect and read timeout in milliseconds. */
    public int timeout = 60000;
    public String method = "GET";
    /** A JSON body, sent as application/json; or a multipart body. Null sends none. */
    public JSONObject jsonBody;
    public MultipartRequestBody requestBody;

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

    public HttpRequest addHeader(String name, String value) {
        return setHeader(name, value);
    }

    public void setJsonBody(JSONObject body) {
        this.jsonBody = body;
    }

    public void setRequestBody(MultipartRequestBody body) {
        this.requestBody = body;
    }
}
