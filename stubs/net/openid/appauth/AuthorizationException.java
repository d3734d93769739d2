// Stand-in for net.openid.appauth.AuthorizationException: an OAuth error (type, code, error, description), passed in intents as JSON.
package net.openid.appauth;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike AppAuth's AuthorizationException, which counts two exceptions as equal when their type
 * and code match, this stub overrides neither equals nor hashCode, so only the same instance is
 * equal.
 */
public final class AuthorizationException extends Exception {

    public static final String EXTRA_EXCEPTION = "net.openid.appauth.AuthorizationException";

    public static final int TYPE_GENERAL_ERROR = 0;
    public static final int TYPE_OAUTH_AUTHORIZATION_ERROR = 1;
    public static final int TYPE_OAUTH_TOKEN_ERROR = 2;
    public static final int TYPE_RESOURCE_SERVER_AUTHORIZATION_ERROR = 3;
    public static final int TYPE_OAUTH_REGISTRATION_ERROR = 4;

    public final int type;
    public final int code;
    public final String error;
    public final String errorDescription;
    public final Uri errorUri;

    public AuthorizationException(int type, int code, String error, String errorDescription, Uri errorUri, Throwable rootCause) {
        super(errorDescription, rootCause);
        this.type = type;
        this.code = code;
        this.error = error;
        this.errorDescription = errorDescription;
        this.errorUri = errorUri;
    }

    public static AuthorizationException fromTemplate(AuthorizationException ex, Throwable rootCause) {
        return new AuthorizationException(ex.type, ex.code, ex.error, ex.errorDescription, ex.errorUri, rootCause);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("code", code);
            if (error != null) {
                json.put("error", error);
            }
            if (errorDescription != null) {
                json.put("errorDescription", errorDescription);
            }
            if (errorUri != null) {
                json.put("errorUri", errorUri.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public Intent toIntent() {
        Intent data = new Intent();
        data.putExtra(EXTRA_EXCEPTION, toJsonString());
        return data;
    }

    public static AuthorizationException fromJson(JSONObject json) throws JSONException {
        String uri = json.optString("errorUri", null);
        return new AuthorizationException(json.getInt("type"), json.getInt("code"),
                json.has("error") ? json.getString("error") : null,
                json.has("errorDescription") ? json.getString("errorDescription") : null,
                uri == null ? null : Uri.parse(uri), null);
    }

    public static AuthorizationException fromJson(String jsonStr) throws JSONException {
        return fromJson(new JSONObject(jsonStr));
    }

    public static AuthorizationException fromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_EXCEPTION)) {
            return null;
        }
        try {
            return fromJson(data.getStringExtra(EXTRA_EXCEPTION));
        } catch (JSONException ex) {
            throw new IllegalArgumentException("Intent contains malformed exception data", ex);
        }
    }

    @Override
    public String getMessage() {
        return errorDescription != null ? errorDescription : error;
    }

    @Override
    public String toString() {
        return "AuthorizationException: " + toJsonString();
    }
}
