package app.http2;

/**
 * Reordering these constants changes their ordinal() values.
 */
public enum HttpMethod {
    POST, GET, PUT, DELETE, PATCH
}
