// Stand-in for com.honeywell.aidc.ScannerUnavailableException: the scanner cannot be claimed.
package com.honeywell.aidc;

public class ScannerUnavailableException extends AidcException {
    public ScannerUnavailableException(String message) {
        super(message);
    }
}
