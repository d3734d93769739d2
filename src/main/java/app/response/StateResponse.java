/*
 * Serializes success, a single name-value state pair and exception details. It builds the JSON
 * itself instead of calling the base serializer, so no status key is written.
 */
package app.response;

import android.util.Pair;

import util.JsonUtils;

import org.json.JSONObject;

import app.webcommand.JsonCommand;

public final class StateResponse extends BaseResponse {
	public final Pair state;
	public StateResponse(final Pair state){
		super();
		this.state=state;
	}

	@Override
	public JSONObject toJsonObject(){
		final JSONObject ret = new JSONObject();
		JsonCommand.putOptional(ret, "result", success);
		if(this.state==null){
			// A missing state is passed to putOptional as null.
			JsonCommand.putOptional(ret, "state", null);
		} else {
			final JSONObject stateJson = new JSONObject();
			final Pair statePair = this.state;
			// Both pair members are cast to CharSequence and written as one entry of a fresh
			// object through JsonUtils.put; its return value becomes the state value.
			JsonCommand.putOptional(ret, "state", JsonUtils.put(stateJson, (CharSequence) statePair.first, (CharSequence) statePair.second));
		}
		JsonCommand.putOptional(ret, "exceptionClass", exceptionClass);
		JsonCommand.putOptional(ret, "exceptionMessage", exceptionMessage);
		return ret;
	}

}
