package com.lorlavan.tpvvinapplibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the payment-terminal library: starts payments through the payment gateway. This build has no gateway to reach, so every
 * payment ends unpaid: the result listener is told KO on the main thread.
 */
public final class TPVV {
    public static final String ERROR_NOT_AVAILABLE = "9999";

    private TPVV() {
    }

    public static void doWebViewPayment(Context context, String order, Double amount, String transactionType,
                                        String identifier, String description, Object extraParams,
                                        final IPaymentResult result) {
        if (result == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                result.paymentResultKO(new ErrorResponse(ERROR_NOT_AVAILABLE, "Payment gateway not available")));
    }
}
