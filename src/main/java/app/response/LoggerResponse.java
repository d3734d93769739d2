/*
 * Wraps a caller-supplied JSON payload, or a new empty one for null. On serialization it adds
 * result true and logger true to that payload.
 */
package app.response;

import org.json.JSONObject;

import app.webcommand.JsonCommand;

public final class LoggerResponse extends JsonCommand {
	public final JSONObject payload;
	public final boolean success = true;
	public LoggerResponse(final JSONObject payload){
		super();
		if (payload==null)
			this.payload=new JSONObject();
		else
			this.payload=payload;
	}

	@Override
	public JSONObject toJsonObject() {
		// Writes into the stored payload itself, so the caller's object is modified and returned.
		putOptional(payload, "result", success);
		putOptional(payload, "logger", Boolean.TRUE);
		return payload;

	}

}
