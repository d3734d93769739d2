/*
 * Reports the outcome of an SQL statement. It adds the statement text and a result array to the
 * base response fields, and both default to empty when missing.
 */
package app.response;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SqlResponse extends BaseResponse {
	public SqlResponse(final String sql, final JSONArray data){
		super();
		final String _sql = TextUtils.isEmpty(sql) ? "" : sql;
		final JSONArray _data = data==null ? new JSONArray() : data;
		this.sql=_sql;
		this.data=_data;
		this.success=true;
		this.status="";
	}

	/**
	 * A null exception means success with an empty status. Otherwise success is false and the
	 * status takes the exception's message.
	 */
	public SqlResponse(final String sql, final JSONArray data, final Exception e) {
		super();
		final String _sql = TextUtils.isEmpty(sql) ? "" : sql;
		final JSONArray _data = data==null ? new JSONArray() : data;
		this.sql=_sql;
		this.data=_data;
		if(e==null){
			this.success=true;
			this.status="";
		} else {
			this.success=false;
			final String message = e.getMessage();
			// With no message, the status is built from the class name and the statement, e.g.
			// "IllegalStateException(): Error while executing SQL sentence: SELECT 1".
			if (TextUtils.isEmpty(message)) {
				this.status = String.format("%1$s(): %2$s: %3$s", e.getClass().getSimpleName(), "Error while executing SQL sentence", _sql);
			} else {
				this.status=message;
			}
		}
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		final JSONObject ret = super.toJsonObject();
		putOptional(ret, "sql", this.sql);
		putOptional(ret, "data", this.data);
		return ret;
	}

	public final String sql;
	public final JSONArray data;
}
