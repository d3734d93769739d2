/*
 * A base response whose JSON has an optional extras object merged in through
 * JsonCommand.mergeJson. With no extras, the base JSON is returned unchanged.
 */
package app.response;

import app.webcommand.JsonCommand;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExtrasResponse extends BaseResponse {
	public ExtrasResponse(final JSONObject extras) {
		this.extras = extras;
	}
	public ExtrasResponse() {
		super();
	}
	@Override
	public JSONObject toJsonObject() throws JSONException {
		return this.extras!=null
				? JsonCommand.mergeJson(super.toJsonObject(), this.extras)
				: super.toJsonObject();
	}
	public JSONObject extras;
}
