/*
 * Declares the network helper's work: merging JSON objects, splitting key-value text into a raw
 * Pair, building JsonCommand payloads from an existing config, reporting failures, setting debug,
 * retry and user state, and sending commands, app choice and status.
 */
package activitysupport;

import android.util.Pair;

import app.webcommand.JsonCommand;

import org.json.JSONObject;

public interface NetworkHelper {

    boolean isEnabled();

    void mergeJson(JSONObject target, JSONObject source);

    Pair splitKeyValue(String input, String defaultKey);

    JsonCommand createPayload(JSONObject existingConfig);

    JsonCommand fetchConfig(JSONObject existingConfig);

    JsonCommand fetchSettings(JSONObject existingConfig);

    void reportFailure(Throwable throwable);

    void setDebugMode(boolean debugMode);

    void setRetryCount(int maxAttempts);

    void setUserId(String currentUserId);

    /** Handles a command named by the user, as from a notification of the server. */
    void dispatch(String command);

    void selectApp(JSONObject app);

    void sendStatus(String code, String status);
}
