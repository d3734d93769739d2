package com.lorlavan.tpvvinapplibrary;

/**
 * Stand-in for the payment-terminal library: told how a payment ended.
 */
public interface IPaymentResult {
    void paymentResultOK(ResultResponse result);

    void paymentResultKO(ErrorResponse result);
}
