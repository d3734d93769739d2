package app.rpl;

import java.util.List;

import org.json.JSONObject;

/**
 * Receives the reply to one WebSocket request into the single slot of the list its sender polls.
 */
public final class ResponseCollector {
    public final List results;

    public ResponseCollector(List results) {
        this.results = results;
    }

    @SuppressWarnings("unchecked")
    public void addResult(JSONObject result) {
        synchronized (results) {
            results.set(0, result);
        }
    }
}
