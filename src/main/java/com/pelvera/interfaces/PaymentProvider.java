/*
 * Declares a script-callable payment contract whose methods all take untyped varargs; payment and
 * the deprecated paymentWithReference may throw InterruptedException or JSONException.
 */
package com.pelvera.interfaces;

import com.pelvera.annotations.ScriptAllowed;

import org.json.JSONException;

@ScriptAllowed
public interface PaymentProvider {
	@ScriptAllowed
	void setupProvider(Object... args);

	@ScriptAllowed
	void payment(Object... args) throws InterruptedException, JSONException;
	@ScriptAllowed
	void requestPaymentReference(Object... args);
	@Deprecated
	@ScriptAllowed
	void paymentWithReference(Object... args) throws InterruptedException, JSONException;;
}
