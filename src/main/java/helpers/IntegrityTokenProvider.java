package helpers;

import android.content.Context;

/**
 * Asks the platform's integrity service for a token bound to a nonce. No integrity service is
 * reachable in this runtime, so no token is ever issued.
 */
public final class IntegrityTokenProvider {
    private IntegrityTokenProvider() {
    }

    public static String getToken(Context context, String nonce) {
        throw new UnsupportedOperationException("GetIntegrityToken(): No integrity service available");
    }
}
