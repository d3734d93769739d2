/*
 * A common response holding a success flag, optional status text and the simple class name and
 * message of a failure. It serializes them to JSON under result, status, exceptionClass and
 * exceptionMessage.
 */
package app.response;

import org.json.JSONException;
import org.json.JSONObject;

import app.webcommand.JsonCommand;

public class BaseResponse extends JsonCommand {
	public boolean success=true;
	public CharSequence status=null;
	public String exceptionClass;
	public String exceptionMessage;

	public BaseResponse(){
		super();
	}


	public BaseResponse(final CharSequence status){
		super();
		this.success=true;
		this.status=status;
	}

	/**
	 * Marks a failure; exception must be non-null, since its class is read immediately.
	 */
	public BaseResponse(final Throwable exception){
		super();
		this.success=false;
		this.exceptionClass=exception.getClass().getSimpleName();
		this.exceptionMessage=exception.getMessage();
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		final JSONObject ret = new JSONObject();
		putOptional(ret, "result", success);
		// A null status is written as an empty string rather than null.
		putOptional(ret, "status", status==null ? "" : status);
		putOptional(ret, "exceptionClass", exceptionClass);
		putOptional(ret, "exceptionMessage", exceptionMessage);
		return ret;
	}

}
