/*
 * A response that bundles device information with captured log text, an exception description and
 * a stack trace. It always reports result true, ignoring the inherited success flag.
 */
package app.response;

import app.bugreport.DeviceInfo2;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceLogResponse extends BaseResponse {
    public final DeviceInfo2 deviceInfo;
    public final CharSequence logcat;
    public final CharSequence exception;
    public final CharSequence stackTrace;

    public DeviceLogResponse(final DeviceInfo2 deviceInfo, final CharSequence logcat, final CharSequence exception, final CharSequence stackTrace) {
        this.deviceInfo=deviceInfo;
        this.logcat=logcat;
        this.exception=exception;
        this.stackTrace=stackTrace;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject ret = new JSONObject();
        putOptional(ret, "result", Boolean.TRUE);
        // A missing deviceInfo becomes an empty object.
        putOptional(ret, "deviceInfo", deviceInfo==null ? new JSONObject() : deviceInfo.toJson());
        // logcat, exception and stackTrace are dereferenced with toString, so each must be
        // non-null by the time this runs.
        putOptional(ret, "logcat", logcat.toString());
        putOptional(ret, "exception", exception.toString());
        putOptional(ret, "stackTrace", stackTrace.toString());
        return ret;

    }
}
