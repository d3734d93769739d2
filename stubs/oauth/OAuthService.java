// Stand-in for the sign-in library's authorization service. The authorization intent opens the
// provider's page in a browser; token and registration requests are not made: they answer with
// an error, so nothing signs in by itself.
package oauth;

import android.content.Context;
import android.content.Intent;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

public class OAuthService {
    public interface TokenResponseCallback {
        void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex);
    }

    public interface RegistrationResponseCallback {
        void onRegistrationRequestCompleted(RegistrationResponse response, AuthorizationException ex);
    }

    private final Context context;

    public OAuthService(Context context) {
        this.context = context;
    }

    public Intent createAuthorizationIntent(AuthRequest request) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, request.toUri());
        if (request.noHistory) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        return intent;
    }

    public void performTokenRequest(TokenRequest request, ClientAuth clientAuth, TokenResponseCallback callback) {
        callback.onTokenRequestCompleted(null, unavailable(AuthorizationException.TYPE_OAUTH_TOKEN_ERROR));
    }

    public void performRegistrationRequest(ClientRegistrationRequest request, RegistrationResponseCallback callback) {
        callback.onRegistrationRequestCompleted(null, unavailable(AuthorizationException.TYPE_OAUTH_REGISTRATION_ERROR));
    }

    private static AuthorizationException unavailable(int type) {
        return new AuthorizationException(type, 0, "unavailable", "Sign-in service not available", null, null);
    }
}
