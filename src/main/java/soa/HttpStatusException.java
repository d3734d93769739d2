/*
 * Keeps the status as a number and adds the connection's reason phrase to the message when it can
 * be read, e.g. "HTTP status code 500 Internal Server Error".
 */
package soa;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A SOAP broker answered with an HTTP status other than 200.
 */
public class HttpStatusException extends IOException {
    private final int statusCode;

    public HttpStatusException(int statusCode, HttpURLConnection connection) {
        super("HTTP status code " + statusCode + message(connection));
        this.statusCode = statusCode;
    }

    private static String message(HttpURLConnection connection) {
        // If the phrase cannot be read, the message holds only the code, so building this
        // exception never throws.
        try {
            String text = connection == null ? null : connection.getResponseMessage();
            return text == null ? "" : " " + text;
        } catch (IOException ex) {
            return "";
        }
    }

    public int getStatusCode() {
        return statusCode;
    }
}
