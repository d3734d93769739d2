package request;

import app.license.AppDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file request over the WebSocket transport: a ReplicaRequest whose data is the file name,
 * with an optional block offset and length.
 */
public final class FileRequest extends ReplicaRequest {
    public final Long offset;
    public final Long length;

    public FileRequest(AppDescriptor settings, String method, byte[] data, Long offset, Long length) {
        super(settings, method, data);
        this.offset = offset;
        this.length = length;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        try {
            if (offset != null) {
                json.put("offset", offset.longValue());
            }
            if (length != null) {
                json.put("length", length.longValue());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
