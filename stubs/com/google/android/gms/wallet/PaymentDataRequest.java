// Stand-in for com.google.android.gms.wallet.PaymentDataRequest: the JSON request for payment data.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {

    private final String mJson;

    private PaymentDataRequest(String json) {
        mJson = json;
    }

    public static PaymentDataRequest fromJson(String paymentDataRequestJson) {
        if (paymentDataRequestJson == null) {
            throw new NullPointerException("paymentDataRequestJson cannot be null!");
        }
        return new PaymentDataRequest(paymentDataRequestJson);
    }

    public String toJson() {
        return mJson;
    }
}
