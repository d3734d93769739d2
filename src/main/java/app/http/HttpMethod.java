/*
 * Enumerates the HTTP request methods POST, GET, PUT, DELETE and PATCH.
 */
package app.http;

public enum HttpMethod {
    POST, GET, PUT, DELETE, PATCH
}
