// Stand-in for net.openid.appauth.TokenResponse: what a token endpoint answered (tokens, type, expiry, scope).
package net.openid.appauth;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

public class TokenResponse {

    public final TokenRequest request;
    public final String tokenType;
    public final String accessToken;
    public final Long accessTokenExpirationTime;
    public final String idToken;
    public final String refreshToken;
    public final String scope;
    public final Map<String, String> additionalParameters;

    public TokenResponse(TokenRequest request, String tokenType, String accessToken, Long accessTokenExpirationTime,
                         String idToken, String refreshToken, String scope, Map<String, String> additionalParameters) {
        this.request = request;
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.accessTokenExpirationTime = accessTokenExpirationTime;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
        this.scope = scope;
        this.additionalParameters = additionalParameters == null ? Collections.<String, String>emptyMap() : additionalParameters;
    }

    /**
     * AppAuth's TokenResponse also writes its token request under "request"; this stub leaves the
     * request out of the JSON.
     */
    public JSONObject jsonSerialize() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("token_type", tokenType);
            json.putOpt("access_token", accessToken);
            json.putOpt("expires_at", accessTokenExpirationTime);
            json.putOpt("id_token", idToken);
            json.putOpt("refresh_token", refreshToken);
            json.putOpt("scope", scope);
            json.put("additionalParameters", new JSONObject(additionalParameters));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String jsonSerializeString() {
        return jsonSerialize().toString();
    }
}
