package com.lorlavan.tpvvinapplibrary;

/**
 * Stand-in for the payment-terminal library: a failed payment or request: the error code and its description.
 */
public class ErrorResponse {
    private final String code;
    private final String desc;

    public ErrorResponse(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
