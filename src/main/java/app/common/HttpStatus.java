/*
 * Maps numeric HTTP status codes to their standard reason phrases for error messages, and
 * getMessage is a second name for the same lookup. Every code missing from the table gets one
 * shared fallback text, so the phrase alone does not tell which unknown code came back.
 */
package app.common;

/**
 * Reason phrases of the HTTP status codes, for error messages.
 */
public final class HttpStatus {

    private HttpStatus() {
    }

    /**
     * The standard reason phrase of the code, or "Unknown status code" for one it does not know.
     */
    public static String getDescription(int status) {
        // The table covers common codes from 100 to 505 but leaves some out. For example,
        // getDescription(404) gives "Not Found", while getDescription(418) and getDescription(306)
        // both give "Unknown status code".
        switch (status) {
            case 100: return "Continue";
            case 101: return "Switching Protocols";
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 203: return "Non-Authoritative Information";
            case 204: return "No Content";
            case 205: return "Reset Content";
            case 206: return "Partial Content";
            case 300: return "Multiple Choices";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 305: return "Use Proxy";
            case 307: return "Temporary Redirect";
            case 308: return "Permanent Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 411: return "Length Required";
            case 412: return "Precondition Failed";
            case 413: return "Payload Too Large";
            case 414: return "URI Too Long";
            case 415: return "Unsupported Media Type";
            case 416: return "Range Not Satisfiable";
            case 417: return "Expectation Failed";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            case 505: return "HTTP Version Not Supported";
            // The fallback text leaves out the number itself, so a message built only from it
            // loses the code that arrived.
            default: return "Unknown status code";
        }
    }

    /**
     * This delegates unchanged, so both names give the same text for every code.
     */
    public static String getMessage(int status) {
        return getDescription(status);
    }
}
