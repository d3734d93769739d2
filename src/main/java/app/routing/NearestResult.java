package app.routing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The routing server's answer to a nearest-vertex query: the id of the graph vertex closest to the
 * asked point, read from "id" or from the "properties" of a GeoJSON feature.
 */
public final class NearestResult {

    public final JSONObject json;

    public NearestResult(String content) {
        try {
            this.json = new JSONObject(content);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid response from server: " + content, e);
        }
    }

    public String getId() {
        if (json.has("id")) {
            return json.optString("id");
        }
        final JSONObject properties = json.optJSONObject("properties");
        return properties != null ? properties.optString("id") : "";
    }
}
