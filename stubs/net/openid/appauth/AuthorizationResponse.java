// Stand-in for net.openid.appauth.AuthorizationResponse: what the authorization endpoint answered (code, state, tokens) with the request it answers, passed in intents as JSON; it makes the code-exchange TokenRequest.
package net.openid.appauth;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Unlike AppAuth, where request is an AuthorizationRequest and instances are built and checked
 * through a Builder, this stub keeps the request as plain JSON and its public constructor takes
 * any values, nulls included.
 */
public class AuthorizationResponse {

    public static final String EXTRA_RESPONSE = "net.openid.appauth.AuthorizationResponse";

    /** The request as JSON: "configuration" (with "tokenEndpoint"), "clientId", "redirectUri", "codeVerifier", "scope". */
    public final JSONObject request;
    public final String state;
    public final String tokenType;
    public final String authorizationCode;
    public final String accessToken;
    public final Long accessTokenExpirationTime;
    public final String idToken;
    public final String scope;
    public final Map<String, String> additionalParameters;

    public AuthorizationResponse(JSONObject request, String state, String tokenType, String authorizationCode,
                                 String accessToken, Long accessTokenExpirationTime, String idToken, String scope,
                                 Map<String, String> additionalParameters) {
        this.request = request == null ? new JSONObject() : request;
        this.state = state;
        this.tokenType = tokenType;
        this.authorizationCode = authorizationCode;
        this.accessToken = accessToken;
        this.accessTokenExpirationTime = accessTokenExpirationTime;
        this.idToken = idToken;
        this.scope = scope;
        // The given map is kept as it is and stays mutable, while AppAuth stores additional
        // parameters as an unmodifiable map.
        this.additionalParameters = additionalParameters == null ? new HashMap<String, String>() : additionalParameters;
    }

    private static String opt(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    public static AuthorizationResponse jsonDeserialize(JSONObject json) throws JSONException {
        if (!json.has("request")) {
            throw new IllegalArgumentException("authorization request not provided and not found in JSON");
        }
        Map<String, String> extra = new HashMap<>();
        JSONObject params = json.optJSONObject("additional_parameters");
        if (params != null) {
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
                extra.put(key, params.getString(key));
            }
        }
        return new AuthorizationResponse(json.getJSONObject("request"), opt(json, "state"), opt(json, "token_type"),
                opt(json, "code"), opt(json, "access_token"),
                json.has("expires_at") ? json.getLong("expires_at") : null,
                opt(json, "id_token"), opt(json, "scope"), extra);
    }

    public static AuthorizationResponse jsonDeserialize(String jsonStr) throws JSONException {
        return jsonDeserialize(new JSONObject(jsonStr));
    }

    public static AuthorizationResponse fromIntent(Intent dataIntent) {
        if (dataIntent == null || !dataIntent.hasExtra(EXTRA_RESPONSE)) {
            return null;
        }
        try {
            return jsonDeserialize(dataIntent.getStringExtra(EXTRA_RESPONSE));
        } catch (JSONException ex) {
            throw new IllegalArgumentException("Intent contains malformed auth response", ex);
        }
    }

    public JSONObject jsonSerialize() {
        JSONObject json = new JSONObject();
        try {
            json.put("request", request);
            json.putOpt("state", state);
            json.putOpt("token_type", tokenType);
            json.putOpt("code", authorizationCode);
            json.putOpt("access_token", accessToken);
            json.putOpt("expires_at", accessTokenExpirationTime);
            json.putOpt("id_token", idToken);
            json.putOpt("scope", scope);
            json.put("additional_parameters", new JSONObject(additionalParameters));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String jsonSerializeString() {
        return jsonSerialize().toString();
    }

    public Intent toIntent() {
        Intent data = new Intent();
        data.putExtra(EXTRA_RESPONSE, jsonSerializeString());
        return data;
    }

    public TokenRequest createTokenExchangeRequest() {
        return createTokenExchangeRequest(new HashMap<String, String>());
    }

    public TokenRequest createTokenExchangeRequest(Map<String, String> additionalExchangeParameters) {
        if (authorizationCode == null) {
            throw new IllegalStateException("authorizationCode not available for exchange request");
        }
        JSONObject configuration = request.optJSONObject("configuration");
        // If the request JSON has no configuration or no tokenEndpoint, the token request gets a
        // null endpoint here; AppAuth passes on the configuration of the typed request instead.
        String tokenEndpoint = configuration == null ? null : opt(configuration, "tokenEndpoint");
        String redirectUri = opt(request, "redirectUri");
        return new TokenRequest(tokenEndpoint == null ? null : Uri.parse(tokenEndpoint), opt(request, "clientId"),
                TokenRequest.GRANT_TYPE_AUTHORIZATION_CODE, redirectUri == null ? null : Uri.parse(redirectUri),
                authorizationCode, null, null, opt(request, "codeVerifier"), additionalExchangeParameters);
    }
}
