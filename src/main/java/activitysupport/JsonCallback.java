/*
 * A single callback that receives a JSONObject result.
 */
package activitysupport;

import org.json.JSONObject;

public interface JsonCallback
{
    void onJsonResult(final JSONObject json);
}
