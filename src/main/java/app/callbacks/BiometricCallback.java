/*
 * Forwards BiometricPrompt authentication events to an XOneBiometricsManager: errors and rejected
 * attempts go to its failure callback and success to its success callback. Any exception thrown
 * while invoking them goes to handleError instead of back to the prompt.
 */
package app.callbacks;

import androidx.biometric.BiometricPrompt;

import com.pelvera.android.script.runtimeobjects.XOneBiometricsManager;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
	public final XOneBiometricsManager biometricsManager;

	public BiometricCallback(final XOneBiometricsManager biometricsManager) {
		this.biometricsManager = biometricsManager;
	}

	@Override
	public void onAuthenticationError(final int errorCode, final CharSequence errString) {
		try {
			final CharSequence message = errString == null ? "" : errString;
			biometricsManager.invokeOnFailureCallback(errorCode, message);
		} catch (Exception e) {
			biometricsManager.handleError(e);
		}
	}

	@Override
	public void onAuthenticationFailed() {
		try {
			// This event carries no error code, so -1 and an empty message are reported.
			biometricsManager.invokeOnFailureCallback(-1, "");
		} catch (Exception e) {
			biometricsManager.handleError(e);
		}
	}

	@Override
	public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
		try {
			biometricsManager.invokeOnSuccessCallback();
		} catch (Exception e) {
			biometricsManager.handleError(e);
		}
	}
}
