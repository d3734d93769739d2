package app.xmlrpc;

/**
 * An XML-RPC call failed: the server answered a fault (with its code) or the call could not be
 * made.
 */
public class RpcException extends Exception {
    private final int faultCode;

    public RpcException(String message, Throwable cause) {
        super(message, cause);
        this.faultCode = 0;
    }

    public RpcException(int faultCode, String message) {
        super(message);
        this.faultCode = faultCode;
    }

    public int getFaultCode() {
        return faultCode;
    }
}
