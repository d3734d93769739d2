// Stand-in for com.honeywell.aidc.AidcException: a scanner service error.
package com.honeywell.aidc;

public class AidcException extends Exception {
    public AidcException(String message) {
        super(message);
    }
}
