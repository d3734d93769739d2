package app.http.response;

/**
 * The status line of an HTTP answer.
 */
public class HttpResponse {
    public final int statusCode;
    public final String statusMessage;

    public HttpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
