/*
 * Builds an IOException for a non-200 HTTP answer that keeps the status code and, when it can be
 * read, the error body as UTF-8 text. The connection constructor reads that body from the
 * connection's error stream and passes it to the string constructor, which puts both into the
 * message.
 */
package jsonapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * A web service answered with an HTTP status other than 200. The message holds the status and the
 * body of the answer.
 */
public class HttpResponseException extends IOException {
    private final int statusCode;
    private final String responseBody;

    public HttpResponseException(int statusCode, HttpURLConnection connection) {
        this(statusCode, readError(connection));
    }

    public HttpResponseException(int statusCode, String responseBody) {
        // A null or empty body leaves only the status in the message: status 404 with no body
        // gives "HTTP error 404".
        super("HTTP error " + statusCode + (responseBody == null || responseBody.isEmpty() ? "" : ": " + responseBody));
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * A null connection, a missing error stream or any read failure gives null, so creating the
     * exception never throws.
     */
    private static String readError(HttpURLConnection connection) {
        if (connection == null) {
            return null;
        }
        try (InputStream in = connection.getErrorStream()) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                bos.write(buffer, 0, read);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return null;
        }
    }
}
