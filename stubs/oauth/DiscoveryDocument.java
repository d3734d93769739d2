// Stand-in for the sign-in library's OpenID discovery document: the endpoints that a provider's
// ".well-known/openid-configuration" names.
package oauth;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryDocument {
    public final JSONObject docJson;

    public DiscoveryDocument(JSONObject docJson) throws JSONException, DiscoveryException {
        this.docJson = docJson;
        for (String field : new String[]{"issuer", "authorization_endpoint"}) {
            if (!docJson.has(field)) {
                throw new DiscoveryException(field);
            }
        }
    }

    public String get(String field) {
        return docJson.optString(field, null);
    }
}
