/*
 * Wraps one replica message for the WebSocket transport. Each object draws a random UUID once, so
 * every toJson call on the same object writes the same transacid.
 */
package request;

import app.license.AppDescriptor;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import util.Base642;

/**
 * A replica message sent over the WebSocket transport as JSON: {"transacid", "method", "app",
 * "data" (the message in Base64)}. The reply carries the same transacid.
 */
public class ReplicaRequest {
    public final AppDescriptor settings;
    public final String method;
    public final byte[] data;
    public final String transactionId = UUID.randomUUID().toString();

    public ReplicaRequest(AppDescriptor settings, String method, byte[] data) {
        this.settings = settings;
        this.method = method;
        this.data = data;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Keys with nothing to hold are left out: app and license appear only when settings is set,
     * and data, as Base64 text from Base642, only when data is not null.
     */
    public JSONObject toJson() {
        try {
            final JSONObject json = new JSONObject();
            json.put("transacid", transactionId);
            json.put("method", method);
            if (settings != null) {
                json.put("app", settings.getAppName());
                json.put("license", settings.getLicense());
            }
            if (data != null) {
                json.put("data", Base642.encode(data));
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
