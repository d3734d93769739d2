package app.errors;

/**
 * An error that the page of a web view wrote to its console, reported as the app's error.
 */
public final class WebViewErrorException extends Exception {
    public WebViewErrorException(CharSequence message) {
        super(message == null ? null : message.toString());
    }
}
