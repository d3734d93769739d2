// Stand-in for com.honeywell.aidc.UnsupportedPropertyException: the scanner does not know a property.
package com.honeywell.aidc;

public class UnsupportedPropertyException extends AidcException {
    public UnsupportedPropertyException(String message) {
        super(message);
    }
}
