/*
 * A server_hello command whose JSON adds a fixed protocol_version of 1 to the fields JsonCommand
 * produces.
 */
package app.response;

import org.json.JSONException;
import org.json.JSONObject;

import app.webcommand.JsonCommand;

public final class ServerHelloResponse extends JsonCommand {
	public ServerHelloResponse() {
		super();
		this.command="server_hello";
	}
	@Override
	public JSONObject toJsonObject() throws JSONException {
		final JSONObject ret = super.toJsonObject();
		putOptional(ret, "protocol_version", 1);
		return ret;
	}
}
