/*
 * Collects string key-value pairs and nests them as an object under result, overwriting the
 * boolean result that the base response writes.
 */
package app.response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MapResponse extends BaseResponse {
	public final Map values = new HashMap();
	@Override
	public JSONObject toJsonObject() throws JSONException {
		final JSONObject result = new JSONObject();
		for (Object o : this.values.entrySet()) {
			final Map.Entry kz = (Map.Entry)o;
			// The casts hold as long as entries come only through putValue, which takes strings.
			result.put((String) kz.getKey(), (String) kz.getValue());
		}

		final JSONObject r = super.toJsonObject();
		r.put("result", result);
		return r;
	}
	public void putValue(final String key, final String value){
		this.values.put(key, value);
	}
}
