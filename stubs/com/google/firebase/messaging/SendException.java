// Stand-in for com.google.firebase.messaging.SendException: why an upstream message could not be sent.
package com.google.firebase.messaging;

public final class SendException extends Exception {

    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_INVALID_PARAMETERS = 1;
    public static final int ERROR_SIZE = 2;
    public static final int ERROR_TTL_EXCEEDED = 3;
    public static final int ERROR_TOO_MANY_MESSAGES = 4;

    private final int mErrorCode;

    public SendException(String error) {
        super(error);
        String e = error == null ? "" : error.toLowerCase(java.util.Locale.US);
        switch (e) {
            case "invalid_parameters":
            case "missing_to":
                mErrorCode = ERROR_INVALID_PARAMETERS;
                break;
            case "messagetoobig":
                mErrorCode = ERROR_SIZE;
                break;
            case "service_not_available":
                mErrorCode = ERROR_TTL_EXCEEDED;
                break;
            case "toomanymessages":
                mErrorCode = ERROR_TOO_MANY_MESSAGES;
                break;
            default:
                mErrorCode = ERROR_UNKNOWN;
                break;
        }
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
