// Stand-in for net.openid.appauth.RegistrationResponse: the client id (and secret) a registration endpoint gave.
package net.openid.appauth;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationResponse {

    public final String clientId;
    public final Long clientIdIssuedAt;
    public final String clientSecret;
    public final Long clientSecretExpiresAt;

    public RegistrationResponse(String clientId, Long clientIdIssuedAt, String clientSecret, Long clientSecretExpiresAt) {
        this.clientId = clientId;
        this.clientIdIssuedAt = clientIdIssuedAt;
        this.clientSecret = clientSecret;
        this.clientSecretExpiresAt = clientSecretExpiresAt;
    }

    /**
     * AppAuth's RegistrationResponse also writes its registration request and additional
     * parameters to this JSON; this stub writes only the four fields shown.
     */
    public JSONObject jsonSerialize() {
        JSONObject json = new JSONObject();
        try {
            json.put("client_id", clientId);
            json.putOpt("client_id_issued_at", clientIdIssuedAt);
            json.putOpt("client_secret", clientSecret);
            json.putOpt("client_secret_expires_at", clientSecretExpiresAt);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String jsonSerializeString() {
        return jsonSerialize().toString();
    }

    @Override
    public String toString() {
        return jsonSerializeString();
    }
}
