/*
 * Checks that a payment request from a script fails with an IllegalStateException reading "Not
 * ready to pay" when Google Pay cannot pay on this host.
 */
package com.pelvera.android.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.BaseActivity;

/** Google Pay is never ready on this host, so a script's payment is refused before any sheet opens. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayProviderTest {

    @Test
    public void paymentIsRefusedWhenGooglePayIsNotReady() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A BaseActivity is built and set up before the provider is created, so an activity is
        // running when the payment starts.
        Robolectric.buildActivity(BaseActivity.class).setup();

        GooglePayProvider pay = new GooglePayProvider(app);
        NativeObject setup = new NativeObject();
        // The setup keys are passed exactly as the provider's setup reads them: a test environment
        // and euro currency.
        setup.put("appEnviroment", setup, "test");
        setup.put("appCurrency", setup, "EUR");
        pay.setupProvider(setup);

        NativeObject payment = new NativeObject();
        payment.put("amount", payment, "9.99");
        payment.put("onResult", payment, "onPaid");
        payment.put("onError", payment, "onFailed");
        // fail() throws an AssertionError, which the IllegalStateException handler does not catch,
        // so a payment that returns normally fails the test.
        try {
            pay.payment(payment);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Not ready to pay", e.getMessage());
        }
    }
}
