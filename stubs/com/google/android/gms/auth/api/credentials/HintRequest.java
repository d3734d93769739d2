// Stand-in for com.google.android.gms.auth.api.credentials.HintRequest: which kinds of ids the hint picker should offer.
package com.google.android.gms.auth.api.credentials;

public final class HintRequest {

    private final boolean mPhoneNumberIdentifierSupported;
    private final boolean mEmailAddressIdentifierSupported;

    HintRequest(boolean phone, boolean email) {
        mPhoneNumberIdentifierSupported = phone;
        mEmailAddressIdentifierSupported = email;
    }

    public boolean isPhoneNumberIdentifierSupported() {
        return mPhoneNumberIdentifierSupported;
    }

    public boolean isEmailAddressIdentifierSupported() {
        return mEmailAddressIdentifierSupported;
    }

    /** Collects the kinds of ids wanted. */
    public static final class Builder {
        private boolean mPhone;
        private boolean mEmail;

        public Builder setPhoneNumberIdentifierSupported(boolean supported) {
            mPhone = supported;
            return this;
        }

        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            mEmail = supported;
            return this;
        }

        public HintRequest build() {
            // Only phone and email count here, while the library's builder also accepts account
            // types as a method.
            if (!mPhone && !mEmail) {
                throw new IllegalStateException("At least one authentication method must be specified");
            }
            return new HintRequest(mPhone, mEmail);
        }
    }
}
