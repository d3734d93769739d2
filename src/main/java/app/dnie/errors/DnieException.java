/*
 * Base unchecked exception for DNIe card errors; its message is either the text passed in or built
 * by CryptoUtils from an APDU response, or from a message plus an error detail.
 */
package app.dnie.errors;

import util.CryptoUtils;
import apdu.ApduResponse;
import apdu.ErrorDetail;

/**
 * Base runtime exception for DNIe operations.
 */
public class DnieException extends RuntimeException {
    public DnieException(String message) {
        super(message);
    }

    public DnieException(String message, Throwable cause) {
        super(message, cause);
    }

    public DnieException(ApduResponse response) {
        super(CryptoUtils.describeResponse(response));
    }

    public DnieException(String message, ErrorDetail e) {
        super(CryptoUtils.describeError(message, e));
    }

}
