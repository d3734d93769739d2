// Stand-in for net.openid.appauth.TokenRequest: a request to a token endpoint (for example exchanging an authorization code).
package net.openid.appauth;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TokenRequest {

    public static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
    public static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

    public final Uri tokenEndpoint;
    public final String clientId;
    public final String grantType;
    public final Uri redirectUri;
    public final String authorizationCode;
    public final String scope;
    public final String refreshToken;
    public final String codeVerifier;
    public final Map<String, String> additionalParameters;

    /**
     * This constructor checks nothing. AppAuth's TokenRequest.Builder requires a code and redirect
     * URI for the authorization_code grant, and rejects additional parameters that repeat built-in
     * names.
     */
    public TokenRequest(Uri tokenEndpoint, String clientId, String grantType, Uri redirectUri, String authorizationCode,
                        String scope, String refreshToken, String codeVerifier, Map<String, String> additionalParameters) {
        this.tokenEndpoint = tokenEndpoint;
        this.clientId = clientId;
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.authorizationCode = authorizationCode;
        this.scope = scope;
        this.refreshToken = refreshToken;
        this.codeVerifier = codeVerifier;
        this.additionalParameters = Collections.unmodifiableMap(
                new HashMap<>(additionalParameters == null ? Collections.<String, String>emptyMap() : additionalParameters));
    }

    /** The form parameters sent to the token endpoint. */
    public Map<String, String> getRequestParameters() {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", grantType);
        if (redirectUri != null) {
            params.put("redirect_uri", redirectUri.toString());
        }
        if (authorizationCode != null) {
            params.put("code", authorizationCode);
        }
        if (refreshToken != null) {
            params.put("refresh_token", refreshToken);
        }
        if (codeVerifier != null) {
            params.put("code_verifier", codeVerifier);
        }
        if (scope != null) {
            params.put("scope", scope);
        }
        params.putAll(additionalParameters);
        return params;
    }
}
