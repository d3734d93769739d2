// Stand-in for com.google.android.gms.wallet.Wallet: makes a PaymentsClient for an environment.
package com.google.android.gms.wallet;

import android.content.Context;

public final class Wallet {

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient(context, options);
    }

    /** The environment payments use. */
    public static final class WalletOptions {
        /**
         * The library's options also carry a theme from Builder.setTheme; here only the
         * environment is kept.
         */
        public final int environment;

        WalletOptions(int environment) {
            this.environment = environment;
        }

        /** Builds WalletOptions. */
        public static final class Builder {
            private int mEnvironment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment) {
                mEnvironment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(mEnvironment);
            }
        }
    }
}
