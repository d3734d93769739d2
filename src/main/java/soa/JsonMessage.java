package soa;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SOAP message wrapped for a remote broker: the session, where the broker maps and sends it, the
 * SOAP envelope as text and its action, as one JSON object. The broker answers with JSON whose
 * "data" member holds the SOAP answer.
 */
public class JsonMessage {
    private final String sessionId;
    private final String remoteMapped;
    private final String remoteDest;
    private final String body;
    private final String soapAction;
    private final Object extra;

    public JsonMessage(String sessionId, String remoteMapped, String remoteDest, String body, String soapAction, Object extra) {
        this.sessionId = sessionId;
        this.remoteMapped = remoteMapped;
        this.remoteDest = remoteDest;
        this.body = body;
        this.soapAction = soapAction;
        this.extra = extra;
    }

    public String getJsonBody() {
        try {
            JSONObject json = new JSONObject();
            json.put("session", sessionId == null ? "" : sessionId);
            json.put("mapped", remoteMapped == null ? "" : remoteMapped);
            json.put("destination", remoteDest == null ? "" : remoteDest);
            json.put("action", soapAction == null ? "" : soapAction);
            json.put("data", body == null ? "" : body);
            if (extra != null) {
                json.put("extra", extra);
            }
            return json.toString();
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
