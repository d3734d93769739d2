/*
 * Builds and checks JSON replies that carry a boolean result and, on failure, an error string.
 */
package ws.rpc;

import com.pelvera.android.utils.Utils;

import util.JsonUtils;

import org.json.JSONObject;

public abstract class WsResponses {
	public static JSONObject errorResponse(String message) {
		JSONObject error = new JSONObject();
		JsonUtils.putBoolean(error, "result", false);
		JsonUtils.putString(error, "error", message);
		return error;
	}

	public static JSONObject exceptionResponse(Throwable ex) {
		return errorResponse(Utils.getExceptionSummary(ex));
	}

	/**
	 * Passes a reply through unchanged only when result is true. A missing result, a false result
	 * or any read failure, including a null reply, becomes a fresh error reply; for example,
	 * result false with error "x" becomes error "WS:RplCommand. x".
	 */
	public static JSONObject validateResult(JSONObject response) {
		try {
			if (!response.has("result")) {
				return errorResponse("WS:RplCommand. No result: " + response);
			}

			boolean result = response.getBoolean("result");
			if (!result) {
				if (!response.has("error")) {
					return errorResponse("WS:RplCommand. Result false. No message");
				}

				String error = response.getString("error");
				return errorResponse( "WS:RplCommand. " + error);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return exceptionResponse(ex);
		}
		return response;
	}
}
