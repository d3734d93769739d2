package com.lorlavan.tpvvinapplibrary;

/**
 * Told how a payment ended.
 */
public interface IPaymentResult {
    void paymentResultOK(ResultResponse result);

    void paymentResultKO(ErrorResponse result);
}
