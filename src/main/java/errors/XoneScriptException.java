package errors;

import exceptions.XoneException;

/**
 * A script failed: it could not be loaded (an include file) or it ended with an error. Callers
 * that run a node's script catch it to print it and go on.
 */
public class XoneScriptException extends XoneException {

    public XoneScriptException(int errorCode, String message) {
        super(errorCode, message);
    }

    public XoneScriptException(int errorCode, Throwable cause, String message) {
        super(errorCode, cause, message);
    }
}
