package httpclient;

import android.net.Uri;

/**
 * The query parameters of a request to the hotswap server.
 */
public final class QueryParameters {
    public final Uri uri;

    public QueryParameters(Uri uri) {
        this.uri = uri;
    }

    /** The first value of the parameter, decoded, or null. */
    public String getParameter(String name) {
        return uri.getQueryParameter(name);
    }
}
