// Stand-in for androidx.biometric.BiometricPrompt: shows the framework's biometric prompt and reports its outcome to the callback on the given executor.
package androidx.biometric;

import android.content.DialogInterface;
import android.os.CancellationSignal;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

/**
 * Keeps no state across configuration changes, while the AndroidX class holds its prompt in a
 * fragment so that it survives them.
 */
public class BiometricPrompt {

    public static final int ERROR_HW_UNAVAILABLE = 1;
    public static final int ERROR_CANCELED = 5;
    public static final int ERROR_USER_CANCELED = 10;
    public static final int ERROR_HW_NOT_PRESENT = 12;
    public static final int ERROR_NEGATIVE_BUTTON = 13;

    /** Told how an authentication ended. */
    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }

    /** A successful authentication. */
    public static class AuthenticationResult {
        private final int mAuthenticationType;

        /**
         * Carries only the authentication type; the AndroidX result also holds the CryptoObject
         * used, which this stub never has.
         */
        AuthenticationResult(int authenticationType) {
            mAuthenticationType = authenticationType;
        }

        public int getAuthenticationType() {
            return mAuthenticationType;
        }
    }

    /** The texts of the prompt. */
    public static class PromptInfo {
        final CharSequence mTitle;
        final CharSequence mSubtitle;
        final CharSequence mDescription;
        final CharSequence mNegativeButtonText;

        PromptInfo(CharSequence title, CharSequence subtitle, CharSequence description, CharSequence negativeButtonText) {
            mTitle = title;
            mSubtitle = subtitle;
            mDescription = description;
            mNegativeButtonText = negativeButtonText;
        }

        public CharSequence getTitle() {
            return mTitle;
        }

        public CharSequence getSubtitle() {
            return mSubtitle;
        }

        public CharSequence getDescription() {
            return mDescription;
        }

        public CharSequence getNegativeButtonText() {
            return mNegativeButtonText;
        }

        /** Collects the texts of a PromptInfo. */
        public static class Builder {
            private CharSequence mTitle;
            private CharSequence mSubtitle;
            private CharSequence mDescription;
            private CharSequence mNegativeButtonText;

            public Builder setTitle(CharSequence title) {
                mTitle = title;
                return this;
            }

            public Builder setSubtitle(CharSequence subtitle) {
                mSubtitle = subtitle;
                return this;
            }

            public Builder setDescription(CharSequence description) {
                mDescription = description;
                return this;
            }

            public Builder setNegativeButtonText(CharSequence negativeButtonText) {
                mNegativeButtonText = negativeButtonText;
                return this;
            }

            public PromptInfo build() {
                if (mTitle == null || mTitle.length() == 0) {
                    throw new IllegalArgumentException("Title must be set and non-empty.");
                }
                if (mNegativeButtonText == null || mNegativeButtonText.length() == 0) {
                    throw new IllegalArgumentException("Negative text must be set and non-empty.");
                }
                return new PromptInfo(mTitle, mSubtitle, mDescription, mNegativeButtonText);
            }
        }
    }

    private final FragmentActivity mActivity;
    private final Executor mExecutor;
    private final AuthenticationCallback mCallback;
    private CancellationSignal mCancellationSignal;

    /**
     * Checks only the activity; the AndroidX constructor also throws IllegalArgumentException for
     * a null executor or callback.
     */
    public BiometricPrompt(FragmentActivity activity, Executor executor, AuthenticationCallback callback) {
        if (activity == null) {
            throw new IllegalArgumentException("FragmentActivity must not be null.");
        }
        mActivity = activity;
        mExecutor = executor;
        mCallback = callback;
    }

    /**
     * Always uses the framework's biometric prompt, which needs API 28, while the AndroidX class
     * falls back to its own fingerprint dialog on older releases; there is no CryptoObject
     * overload here either.
     */
    public void authenticate(PromptInfo info) {
        android.hardware.biometrics.BiometricPrompt.Builder builder =
                new android.hardware.biometrics.BiometricPrompt.Builder(mActivity).setTitle(info.mTitle);
        if (info.mSubtitle != null) {
            builder.setSubtitle(info.mSubtitle);
        }
        if (info.mDescription != null) {
            builder.setDescription(info.mDescription);
        }
        builder.setNegativeButton(info.mNegativeButtonText, mExecutor, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCallback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, info.mNegativeButtonText);
            }
        });
        mCancellationSignal = new CancellationSignal();
        try {
            builder.build().authenticate(mCancellationSignal, mExecutor,
                    new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            mCallback.onAuthenticationError(errorCode, errString);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            mCallback.onAuthenticationFailed();
                        }

                        @Override
                        public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                            mCallback.onAuthenticationSucceeded(new AuthenticationResult(result.getAuthenticationType()));
                        }
                    });
        } catch (RuntimeException e) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mCallback.onAuthenticationError(ERROR_HW_NOT_PRESENT, "Biometric hardware not present");
                }
            });
        }
    }

    public void cancelAuthentication() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }
}
