package httpclient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The headers of the hotswap server's answer to a request.
 */
public final class ResponseHeaders {
    public final Map<String, String> headers = new LinkedHashMap<String, String>();

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }
}
