/*
 * Holds one request the server received: its method, its target parsed into a Uri, its header map
 * and the connection it arrived on. Path and query are both read from that Uri.
 */
package httpserver;

import android.net.Uri;

import httpclient.QueryParameters;

import java.util.Map;

/**
 * A request that the hotswap server (RequestRouter) received: its path, query and headers.
 */
public final class IncomingRequest {
    public final String method;
    public final Uri uri;
    public final Map<String, String> headers;
    public final RemoteConnection connection;

    public IncomingRequest(String method, String target, Map<String, String> headers, RemoteConnection connection) {
        this.method = method;
        // Uri.parse does no validation, so a malformed target still gives a Uri, but its path or
        // query may be null.
        this.uri = Uri.parse(target);
        this.headers = headers;
        this.connection = connection;
    }

    public String getPath() {
        return uri.getPath();
    }

    /**
     * Builds a new wrapper on each call, over the same Uri.
     */
    public QueryParameters getQueryParams() {
        return new QueryParameters(uri);
    }
}
